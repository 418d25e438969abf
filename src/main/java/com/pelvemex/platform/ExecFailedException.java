/*
 * Exception for a failed command execution that can carry the exit code and captured standard
 * output. errorCode stays -1 and stdout stays null unless the three-argument constructor is used.
 */
package com.pelvemex.platform;

import com.pelvemex.util.PelvemexException;

public class ExecFailedException extends PelvemexException {

	private int errorCode = -1;
	private String stdout;

	public ExecFailedException(String message, int errorCode, String stdout) {
		super(message);
		this.errorCode = errorCode;
		this.stdout = stdout;
	}

	public ExecFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExecFailedException(String message) {
		super(message);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getStandardOutput() {
		return stdout;
	}
}
