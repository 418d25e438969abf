/*
 * Exception raised for failures coming from the SRA, extending PelvemexException with a mutable
 * fix hint alongside the reason.
 */
package com.pelvemex.recovery;

import com.pelvemex.util.PelvemexException;

/**
 * Segregate exceptions originating from the SRA.
 */
public class SraException extends PelvemexException {

	private static final long serialVersionUID = 31406795741587477L;

	/**
	 * Stays null for the cause-based constructors unless setFixHint is called later.
	 */
	private String fixHint;

	public SraException(String reason, String fixHint) {
		super(reason);
		setFixHint(fixHint);
	}

	public SraException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public SraException(Throwable cause) {
		super(cause);
	}

	public String getFixHint() {
		return fixHint;
	}

	public void setFixHint(String fixHint) {
		this.fixHint = fixHint;
	}
}
