/*
 * PersistenceException subtype that carries only a message string.
 */
package com.pelvemex.db;

public class UserNotFoundException extends PersistenceException {
	public UserNotFoundException (String m) {
		super(m);
	}
}
