/*
 * Reads named global variables from the database through GetGlobalVar and parses them as numbers.
 * The generation is fetched once and kept in a static field. The version is read again on every
 * call and falls back to 0 when its text does not parse.
 */
package com.pelvemex.db;

import com.pelvemex.db.transactions.GetGlobalVar;

public class GlobalVar {

	public static final String DB_VERSION = "DB_VERSION";

	public static final String DB_GENERATION = "DB_GENERATION";

	public static final String PASSWORDS_ENCRYPTED = "passwords_encrypted";

	private static long currentDatabaseGeneration = 0;
	
	/**
	 * Accessor method for the DB generation.
	 */
	public static long getDatabaseGeneration() throws PersistenceException {
		// Zero doubles as the not-yet-loaded marker, so a stored generation of 0 is fetched again
		// on every call. Non-numeric text throws NumberFormatException.
		if (currentDatabaseGeneration == 0) {
			String generationString = new GetGlobalVar(DB_GENERATION).execute();
			currentDatabaseGeneration = Long.parseLong(generationString);
		}
		return currentDatabaseGeneration;
	}

	/**
	 * Accessor method for the DB version.
	 */
	public static long getDatabaseVersion() throws PersistenceException {
		String dbVersionString;

		dbVersionString = new GetGlobalVar(DB_VERSION).execute();
		try {
			return Long.parseLong(dbVersionString);
		} catch (Exception e) {
			return 0;
		}
	}
}
