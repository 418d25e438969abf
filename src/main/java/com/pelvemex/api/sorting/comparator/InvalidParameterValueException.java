/*
 * Checked exception whose message is thrown back when a sort field path cannot be validated.
 */
package com.pelvemex.api.sorting.comparator;

import com.pelvemex.util.PelvemexException;

public class InvalidParameterValueException extends PelvemexException {
	private static final long serialVersionUID = 1L;

	public InvalidParameterValueException(String message) {
		super(message);
	}
}
