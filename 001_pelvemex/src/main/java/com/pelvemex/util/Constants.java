package com.pelvemex.util;

/**
 * Configuration keys resolved through JVM system properties, plus fixed time and port values.
 * ONE_HOUR_IN_MS is 3,600,000 and ONE_YEAR_IN_MS is 31,536,000,000, using a 365-day year.
 */
public class Constants {
    /**
     * Context lookup key for log file path.
     */
    public static final String CONTEXT_LOG_FILE_PATH = "log.file.path";

    /*
     * Maximum size of log file(s).
     */
    public static final String CONTEXT_LOG_FILE_MAXSIZE_KB = "log.file.maxsize";

    /**
     * Context lookup key for user log file path.
     */
    public static final String CONTEXT_USER_LOG_FILE_PATH = "user.log.file.path";

    /**
     * Context lookup key for UI log directory path.
     */
    public static final String CONTEXT_UI_LOG_DIRECTORY_PATH = "ui.log.directory.path";

    /**
     * Context lookup key for the thrift server host name.
     */
    public static final String CONTEXT_SM_THRIFTSERVER_HOSTNAME = "sm.thriftserver.hostname";

    /**
     * Context lookup key for HA peer's host name.
     */
    public static final String CONTEXT_HA_PEER_HOSTNAME = "ha.peer.hostname";

    /**
     * Context lookup key for ha peer HA state snapshot data max limit.
     */
    public static final String CONTEXT_HA_SYNC_DATA_APPROX_LIMIT = "ha.sync.data.approx.limit";

    /**
     * Keys for e-mail notice settings.
     */
    public static final String CONTEXT_EMAIL_NOTICE_ENABLED = "email.notice.enabled";
    /**
     * Shares the e-mail notice Javadoc above.
     */
    public static final String CONTEXT_LIMIT_EMAILS_DAYS_OLD = "limit.emails.days.old";
 
    /**
     * Key to signify if snmp alerting service enabled or not
     */
    public static final String CONTEXT_ALERT_SERVICE_ENABLED ="snmp.alert.service.enabled";
    /**
     * Key to represent root directory on the local storage.
     */
    public static final String PERSIST_ROOT_DIR_KEY = "persist.root";

    /**
     * Key to represent sync directory on the local storage.
     */
    public static final String  SYNC_DIRECTORY = "persist.syncdir";

    /**
     * Key to represent the maximum thrift server pool size.
     */
    public static final String  THRIFTSERVER_MAX_POOLSIZE = "pelvemex.ipc.thrifserver.maxpoolsize";

    /**
     * Key to represent the maximum thrift server queue size.
     */
    public static final String  THRIFTSERVER_MAX_QUEUESIZE = "pelvemex.ipc.thrifserver.maxqueuesize";

    /**
     * Key for the JNDI name of the DB resource.
     */
    public static final String CONTEXT_DB_JNDI_NAME = "db.jndi.name";

    /**
     * Key to represent the sendTrap rate limit.
     */
    public static final String SNMP_TRAP_RATE_LIMIT = "snmp.sendtrap.rate.limit";

    /**
     * Key to represent the size of the sendTrap request queue
     */
    public static final String SNMP_TRAP_MAX_QUEUESIZE= "snmp.sendtrap.max.queuesize";

    /**
     * Key to represent the maximum number of retries for sendTrap
     */
    public static final String SNMP_TRAP_MAX_RETRIES = "snmp.sendtrap.max_retries";

    /**
     * Key to represent the timeout for sendTrap
     */
    public static final String SNMP_TRAP_TIMEOUT = "snmp.sendtrap.timeout";

    /**
     * Key to represent the listening port for SNMP messages
     */
    public static final String SNMP_LISTENING_PORT = "snmp.listening.port";

    /**
     * Key to represent the hosting address for SNMP messages
     */
    public static final String SNMP_ADDRESS = "snmp.address";

    /**
     * Key to represent frequency in which log files are monitored.
     */
    public static final String LOG_MONITORING_INTERVAL = "snmp.log.monitoring.interval";

    /**
     * Key to represent frequency in which log files are checked for a size limit.
     */
    public static final String LOG_SIZE_CHECK_INTERVAL = "snmp.log.size.check.interval";

    /**
     * The interval by which to wait for log file to be created if it does not exist. The
     * value in msec.
     */
     public static final String LOG_CREATION_WAIT_INTERVAL_MS = "log.file.creation.wait.interval.ms";

    /**
     * The maximum time to wait for log file to be created if it does not exist. The
     * value in msec.
     */
     public static final String LOG_CREATION_WAIT_MAX_MS = "log.file.creation.wait.max.ms";

    /**
     * Key used to store the system property for number of retries for ha upgrade notification.
     */
    public static final String HA_UPGRADE_NOTIFICATION_RETRY_COUNT = "ha.upgrade.notification.retry.count";

    /**
     * One hour in milliseconds
     */
    public static final long   ONE_HOUR_IN_MS = 60L * 60L * 1000L;

    /**
     * One day in milliseconds
     */
    public static final long   ONE_DAY_IN_MS = ONE_HOUR_IN_MS * 24L;

    /**
     * One Year in milliseconds
     */
    public static final long   ONE_YEAR_IN_MS = ONE_DAY_IN_MS * 365L;

    /**
     * Default snmp port.
     */
    public static final int DEFAULT_SNMP_PORT = 161;

    /**
     * Default trap port.
     */
    public static final int DEFAULT_TRAP_PORT = 162;

    /*
     * Mask shown in place of a password.
     */
    public static final String PASSWORD_MASK_STR = "****";

    /*
     * Extension for backup log files.
     */
    public static final String LOG_BACKUP_FILE_EXT = ".backup";

    /*
     * Timeout (in milliseconds) for thrift server sockets.
     */
    public static final String THRIFT_SERVER_SOCKET_TIMEOUT_MS = "pelvemex.thriftserver.socket.timeout.ms";

    /**
     * Fails fast when the key is unset. The failure is logged, then thrown as
     * IllegalStateException with the same formatted text.
     */
    public static String get(String key)
    {
        String value = System.getProperty(key);
        if(value == null) {
            Log.log(Log.Message.SNMP_GET_CONFIGURATION_FOR_KEY_FAILED, key);
            throw new IllegalStateException(Log.Message.SNMP_GET_CONFIGURATION_FOR_KEY_FAILED.getFormattedMessage(key));
        }
        return(value);
    }

    /**
     * Returns the default only when the property is absent. An empty string is returned as is.
     */
    public static String get(String key, String defaultValue)
    {
        String value = System.getProperty(key);
        if(value == null) {
            value = defaultValue;
        }
        return(value);
    }
    /**
     * Throws IllegalStateException when unset and NumberFormatException when the text is not a
     * long.
     */
    public static long getAsLong(String key)
    {
        String valueAsString = get(key);
        return(Long.parseLong(valueAsString));
    }

    /**
     * Same failure rules as getAsLong, with int range: "3000000000" throws NumberFormatException.
     */
    public static int getAsInt(String key)
    {
        String valueAsString = get(key);
        return(Integer.parseInt(valueAsString));
    }

    /**
     * Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" read as false. An
     * unset key still throws.
     */
    public static boolean getAsBoolean(String key)
    {
        return(Boolean.valueOf(get(key)));
    }

    /**
     * Gets the value of the key provided in the system properties and returns
     * the boolean form of it. If the key is not found, it returns the default
     * value provided. It also returns the default value when the lookup
     * fails with an exception.
     *
     * @param key The key to look for in the system properties.
     *
     * @param defaultValue The default value to return when the key is not found.
     *
     * @return Boolean representation of the value looked up for the key provided. The
     * default value is returned if the key is not found.
     */
    public static boolean getAsBoolean(String key, boolean defaultValue)
    {
        String value = System.getProperty(key);

        if(value == null) {
            return(defaultValue);
        }
        // The property is read again inside get. If it vanished between the two reads, the
        // IllegalStateException is caught here and the default returned.
        try {
            return(Boolean.valueOf(get(key)));
        }
        catch (Exception ex) {
            return(defaultValue);
        }
    }

    /**
     * Throws IllegalStateException when unset and NumberFormatException on unparsable text.
     */
    public static double getAsDouble(String key)
    {
        String valueAsString = get(key);
        return(Double.parseDouble(valueAsString));
    }

    /**
     * The default covers only an absent key. A present but non-numeric value still throws
     * NumberFormatException.
     */
    public static int getAsInt(String key, int defaultValue)
    {
    	String value = System.getProperty(key);

    	if(value == null) {
    		return(defaultValue);
    	}
    	return(Integer.parseInt(value));
    }

    /**
     * No default, so an unset timeout property throws IllegalStateException.
     */
    public static int getThriftServerSocketTimeoutInMs()
    {
        return getAsInt(THRIFT_SERVER_SOCKET_TIMEOUT_MS);
    }
}
