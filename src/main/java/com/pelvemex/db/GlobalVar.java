/*
 * Reads and writes named global variables, which are stored as strings in the database, each
 * through one GetGlobalVar or SetGlobalVar transaction, and turns them into numbers or a
 * FilesystemSpaceAccountingMode. Readers take a database id and writers take none. The database
 * generation is cached in a static field after its first non-zero read, while every other getter
 * queries again on each call. Most readers turn a missing or unparseable value into 0 or null
 * instead of failing, and writers log a failure before rethrowing it as PersistenceException.
 */
package com.pelvemex.db;

import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.db.transactions.SetGlobalVar;
import com.pelvemex.ipc.generated.FilesystemSpaceAccountingMode;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;

public class GlobalVar {
	/**
	 * Names of the stored variables; some getters below pass the same text as literals, so a
	 * rename must change both places.
	 */
	public static final String DB_VERSION = "DB_VERSION";
	public static final String DB_GENERATION  = "DB_GENERATION";
	public static final String SPACE_ACCOUNTING_MODE  = "SPACE_ACCOUNTING_MODE";
	public static final String REPL_PASS_PORT_LAST_UPDATE_TIME_IN_MS = "REPL_DS_CONFIG_UPDATE_TS_MS";
	public static final String USER_MESSAGES_LAST_READ_TS = "user_msgs_last_read_ts";
	public static final String SUPPORT_MESSAGES_LAST_READ_TS = "support_msgs_last_read_ts";
	public static final String ALERTS_READ_LAST_TIMESTAMP = "alerts_last_read_timestamp";
	public static final String SUPPORT_LOG_LAST_TIMESTAMP_STR = "support_log_last_read_ts";
    public static final String PASSWORDS_ENCRYPTED = "passwords_encrypted";

	/**
	 * Cache for getDatabaseGeneration; 0 means not yet loaded, so a stored generation of 0 is read
	 * from the database again on every call.
	 */
	private static long currentDatabaseGeneration = 0;

	protected static final Logger logger = Logger.getLogger("transactions");

	public static long getDatabaseGeneration(DatabaseOperation.DatabaseId databaseId) throws PersistenceException {
		// The cache ignores databaseId: whichever database answers first fixes the value returned
		// for every id afterwards.
		if (currentDatabaseGeneration == 0) {
			String generationString = new GetGlobalVar("DB_GENERATION", databaseId).execute();
			// A value that is not a number throws NumberFormatException out of this method, unlike
			// the getters below, and leaves the cache at 0.
			currentDatabaseGeneration = Long.parseLong(generationString);
		}
		return currentDatabaseGeneration;
	}

	public static long getDatabaseGeneration() throws PersistenceException {
		return getDatabaseGeneration(DatabaseOperation.DatabaseId.ConfigurationDatabase);
	}

	public static long getDatabaseVersion(DatabaseOperation.DatabaseId databaseId) throws PersistenceException {
		String dbVersionString = new GetGlobalVar("DB_VERSION", databaseId).execute();
		try {
			return Long.parseLong(dbVersionString);
		} catch (Exception e) {
			// A missing or unparseable version reads as 0.
			return 0;
		}
	}

	public static FilesystemSpaceAccountingMode getSpaceAccountingMode(DatabaseOperation.DatabaseId databaseId) throws PersistenceException {
		String spaceAccountModeStr = new GetGlobalVar("SPACE_ACCOUNTING_MODE", databaseId).execute();
		try {
			Integer value = Integer.parseInt(spaceAccountModeStr);
			if (value == null) {
				return null;
			}
			return FilesystemSpaceAccountingMode.findByValue(value);
		} catch (Exception e) {
			return null;
		}
	}

	public static void setSpaceAccountingMode(FilesystemSpaceAccountingMode mode) throws PersistenceException {

		// A null mode throws NullPointerException here, before the try, so it is not logged.
		Integer value = mode.getValue();
		// Failures are logged and then rethrown to the caller.
		try {
			new SetGlobalVar("SPACE_ACCOUNTING_MODE", value.toString()).execute();
		} catch(Exception ex) {
		    Log.log(Log.Message.ERROR_WHILE_ACCESSING_DATABASE, new Object[]{"setSpaceAccountingMode( " + mode.toString() + ")", ex.getLocalizedMessage()});
		    throw new PersistenceException(ex.getLocalizedMessage());
		}
	}

	public static long getReplPassphrasePortLastupdatedTimeInMs(DatabaseOperation.DatabaseId databaseId) throws PersistenceException {
		String timestampInString = new GetGlobalVar(REPL_PASS_PORT_LAST_UPDATE_TIME_IN_MS, databaseId).execute();
		try {
			return Long.parseLong(timestampInString);
		} catch (Exception e) {
			return 0;
		}
	}

	public static void setReplPassphrasePortLastupdatedTimeInMs(long time) throws PersistenceException {
		try {
			new SetGlobalVar(REPL_PASS_PORT_LAST_UPDATE_TIME_IN_MS, Long.toString(time)).execute();
		} catch(Exception ex) {
	    	Log.log(Log.Message.ERROR_WHILE_ACCESSING_DATABASE, new Object[]{"setReplPassphrasePortLastupdatedTimeInMs()", ex.getLocalizedMessage()});
	    	// As in setSpaceAccountingMode, a failed write is logged and then rethrown.
	    	throw new PersistenceException(ex.getLocalizedMessage());
		}
	}
}
