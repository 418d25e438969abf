package com.pelvemex.vm.hyperv;

import com.pelvemex.util.PelvemexException;

/**
 * A PelvemexException, so it passes through the throws clauses of createShell() and invoke().
 */
public class RemoteShellException extends PelvemexException {
	private static final long serialVersionUID = 1536126079093851356L;

	public RemoteShellException(String message) {
		super(message);
	}

	public RemoteShellException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteShellException(Throwable cause) {
		super(cause);
	}
}
