/*
 * Lists six server states, each tied to a fixed integer code from 1 to 6. valueOf(int) turns a
 * code back into its constant, and toString turns the code into the constant's name; both throw
 * IllegalArgumentException for any code outside 1 to 6.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("PelvemexAppServerState")
public enum PelvemexAppServerState {
	STARTING(1), WAITING_FOR_DB(2), STARTING_SERVICES(3), RUNNING(4), STOPPING(5), FAILED(6);

	private int code;

	PelvemexAppServerState(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		switch (code) {
		case 1:
			return STARTING.name();
		case 2:
			return WAITING_FOR_DB.name();
		case 3:
			return STARTING_SERVICES.name();
		case 4:
			return RUNNING.name();
		case 5:
			return STOPPING.name();
		case 6:
			return FAILED.name();
		default:
			throw new IllegalArgumentException("unknown code");
		}
	}

	/**
	 * Overloads the built-in valueOf(String) with an integer lookup; for example valueOf(4)
	 * returns RUNNING and valueOf(0) throws.
	 */
	public static PelvemexAppServerState valueOf(int val) {
		switch (val) {
		case 1:
			return STARTING;
		case 2:
			return WAITING_FOR_DB;
		case 3:
			return STARTING_SERVICES;
		case 4:
			return RUNNING;
		case 5:
			return STOPPING;
		case 6:
			return FAILED;
		default:
			throw new IllegalArgumentException("unknown code");
		}
	}
}
