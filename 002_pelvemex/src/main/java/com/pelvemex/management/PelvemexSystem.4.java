package com.pelvemex.management;

import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_CONTACT_EMAIL;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_CONTACT_LOCATION;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_CONTACT_NAME;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_CONTACT_PHONE;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_OPT_IN;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_PROXY_HOST;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_PROXY_PASSWORD;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_PROXY_PORT;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_PROXY_USERNAME;
import static com.pelvemex.db.SystemConfigKey.PRIMARY_DNS;
import static com.pelvemex.db.SystemConfigKey.SECONDARY_DNS;
import static com.pelvemex.db.SystemConfigKey.TIME_NTP_SERVER_1;
import static com.pelvemex.db.SystemConfigKey.TIME_NTP_SERVER_2;
import static com.pelvemex.db.SystemConfigKey.TIME_TIMEZONE;
import static com.pelvemex.db.SystemConfigKey.TIME_USE_NTP;
import static com.pelvemex.util.Log.Message.OOTB_INVALID_TIME_CONFIGURATION;
import static com.pelvemex.util.Log.Message.OOTB_SET_TIME_EXEC_WARNING;
import static com.pelvemex.util.Log.Message.OOTB_SET_TIME_FAILED_EXEC_EXCEPTION;
import static com.pelvemex.util.Log.Message.OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION;
import static com.pelvemex.util.Log.Message.OOTB_START_SNMP_SERVICE_FAILED;
import static com.pelvemex.util.Log.Message.OOTB_STOP_SNMP_SERVICE_FAILED;
import static com.pelvemex.util.Log.Message.USER_ACTION_UPDATE_DNS_CONFIG;

import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.ha.HaManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import java.util.TimeZone;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Applies DNS, time and support settings to the platform, stores them as system config values and
 * pushes them to the HA peer. Each setter returns false when there is nothing to apply.
 */
public class PelvemexSystem {

    private Credentials credentialsProvider = null;

    private static final Logger logger = Logger.getLogger("management");

    /**
     * An empty string marks a server as unset, the same as null.
     */
    public static class DnsConfiguration {

        public String primaryDns;

        public String secondaryDns;

        public DnsConfiguration() {
        }

        /**
         * A null source leaves both servers null.
         */
        public DnsConfiguration(DnsConfiguration source) {
            this();
            if (source == null) {
                return;
            }
            this.primaryDns = source.primaryDns;
            this.secondaryDns = source.secondaryDns;
        }

        public void fillMissingValues(DnsConfiguration source) {
            if (source == null) {
                return;
            }
            if (primaryDns == null || primaryDns.isEmpty()) {
                primaryDns = source.primaryDns;
            }
            if (secondaryDns == null || secondaryDns.isEmpty()) {
                secondaryDns = source.secondaryDns;
            }
        }

        /**
         * The secondary server is optional; only the primary must be non-empty.
         */
        public boolean isValid() {
            return primaryDns != null && !primaryDns.isEmpty();
        }

        @Override
        public String toString() {
            return "DnsConfiguration [primaryDns:" + primaryDns + ", secondaryDns:" + secondaryDns + "]";
        }
    }

    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Message msg, Object... args) {
            super(msg, args);
        }
    }

    /**
     * Set DNS configuration.
     *
     * @param config
     *            Dns configuration object
     * @return false if the configuration is invalid or already set with these values
     * @throws ConfigurationException
     */
    public boolean setDnsConfiguration(DnsConfiguration config)
            throws ConfigurationException {

        // A DNS entry given as 0.0.0.0 is cleared
        if ("0.0.0.0".equals(config.primaryDns)) {
            config.primaryDns = "";
        }
        if ("0.0.0.0".equals(config.secondaryDns)) {
            config.secondaryDns = "";
        }

        if (!config.isValid()) {
            logger.error("CONFIGURATION setDnsConfiguration: END config is not valid");
            return false;
        }

        // Only stored values are compared. On a match, the platform, SNMP and the HA peer are left
        // untouched.
        try {
            // Nothing to do if the configuration is already set with the same values
            if (systemConfigEquals(PRIMARY_DNS, new SystemConfigValue(config.primaryDns))
                    && systemConfigEquals(SECONDARY_DNS, new SystemConfigValue(config.secondaryDns))) {
                return false;
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setDnsConfiguration", Message.OOTB_SET_DNS_FAILED_PERSISTENCE_EXCEPTION
                    .getFormattedMessage(e));
            throw new ConfigurationException(Message.OOTB_SET_DNS_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        logger.debug("CONFIGURATION setDnsConfiguration: START config:" + config);

        // The lock covers the platform call, the database write and the SNMP restart. The HA push
        // below runs after the lock is released.
        Platform.acquireLock();
        try {
            try {
                logger.debug("CONFIGURATION setDnsConfiguration: calling platform");
                // Faked runs skip both the platform call and the audit entry, yet the values are
                // still stored and pushed to the HA peer.
                if (!FakeStub.FAKE_SET_DNS && !FakeStub.FAKE_ALL) {
                    // Pass the secondary DNS only when one is given
                    if (config.secondaryDns != null && !config.secondaryDns.equals("")) {
                        Platform.get().setDnsServers(config.primaryDns, config.secondaryDns);
                    } else {
                        Platform.get().setDnsServers(config.primaryDns);
                    }

                    String primaryDnsString = StringUtils.isBlank(config.primaryDns) ? "" : config.primaryDns;
                    String secondaryDnsString = StringUtils.isBlank(config.secondaryDns) ? "" : config.secondaryDns;
                    Log.log(USER_ACTION_UPDATE_DNS_CONFIG,
                            new Object[]{credentialsProvider.getUsername(),
                            primaryDnsString,
                            secondaryDnsString});
                }// fake
            } catch (ExecFailedException e) {
                LogThrottler.logInfo(logger, "setDnsConfiguration",
                        Message.OOTB_SET_DNS_FAILED_EXEC_EXCEPTION.getFormattedMessage(e));
                throw new ConfigurationException(Message.OOTB_SET_DNS_FAILED_EXEC_EXCEPTION, e.getMessage());
            }

            // The database is written only after the platform call succeeds. On an
            // ExecFailedException, the stored values still describe the old settings.
            try {
                logger.debug("CONFIGURATION setDnsConfiguration: store to db");
                changeSystemConfig(PRIMARY_DNS, new SystemConfigValue(config.primaryDns));
                changeSystemConfig(SECONDARY_DNS, new SystemConfigValue(config.secondaryDns));
            } catch (PersistenceException e) {
                LogThrottler.logInfo(logger, "setDnsConfiguration",
                        Log.log(Message.OOTB_SET_DNS_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e}));
                throw new ConfigurationException(Message.OOTB_SET_DNS_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
            }

            // A failed SNMP restart is only logged; the call still returns true.
            try {
                logger.info("CONFIGURATION setDnsConfiguration: restarting SNMP");
                Platform.get().restartSnmp();
            } catch (Exception e) {
                LogThrottler.logInfo(logger, "setDnsConfiguration",
                        Message.OOTB_RESTART_SNMP_SERVICE_FAILED.getFormattedMessage(e));
            }

        } finally {
            Platform.releaseLock();
        }

        // A failed push is only logged and does not undo the local change.
        try {
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
        } catch (Exception e) {
            // Don't throw, just log
            LogThrottler.logInfo(logger, "setDnsConfiguration",
                    Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e));
        }

        logger.debug("CONFIGURATION setDnsConfiguration: END");
        return true;
    }

    /**
     * Returns false when config is invalid or nothing needs applying, and true once the settings
     * are applied. Platform and persistence failures throw ConfigurationException.
     */
    public boolean setTimeConfiguration(TimeConfiguration config)
            throws ConfigurationException {

        if (!config.isValid()) {
            // Only the primary logs, throttled to once per ten minutes, and only for incomplete
            // configurations. Other invalid input is dropped silently.
            if (HaManager.isPrimary() && config.isIncomplete()) {
                LogThrottler.logEveryTenMins(OOTB_INVALID_TIME_CONFIGURATION, config);
            }
            return false;
        }

        // If any parameters changed, then need to apply these settings to the platform.
        boolean timeZoneChanged = false;
        try {
            // If the time zone has changed need to stop SNMP and restart afterwards.
            timeZoneChanged = !systemConfigEquals(TIME_TIMEZONE, new SystemConfigValue(config.timeZone));
            // With the zone unchanged, a useNtp change always proceeds. With NTP on, the call
            // proceeds only if a server differs. With NTP off, it proceeds whenever a time is
            // given, even if no stored value differs.
            if (!timeZoneChanged) {
                if (!systemConfigEquals(TIME_USE_NTP, new SystemConfigValue(config.useNtp))) {
                    // useNtp changed, whether it is to true or false, we need to do something.
                } else if (config.useNtp) {
                    // No change, and use NTP, check any change to ntpServers
                    if (systemConfigEquals(TIME_NTP_SERVER_1, new SystemConfigValue(config.ntpServer1))
                            && systemConfigEquals(TIME_NTP_SERVER_2, new SystemConfigValue(config.ntpServer2))) {
                        // Nothing else changed. Return false
                        return false;
                    }
                } else if (config.time == null) {
                    // No change, and not using NTP, and time passed in null.
                    // Nothing else changed. Return false
                    return false;
                }
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setTimeConfiguration", 
                    OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        logger.debug("CONFIGURATION setTimeConfiguration: START config:" + config);

        Platform.acquireLock();
        try {
            // Faked runs skip every OS change but still store the values and push them to the HA
            // peer.
            if (FakeStub.FAKE_SET_TIME || FakeStub.FAKE_ALL) {
                // Faked, don't actually change OS settings.
            } else {
                try {
                    logger.debug("CONFIGURATION setTimeConfiguration: calling platform");
                    // SNMP is stopped before the zone is changed. A stop failure is rethrown and
                    // wrapped by the outer catch, so the zone is left as it was.
                    if (timeZoneChanged) {
                        try {
                            // Stop SNMP before changing the time zone
                            logger.info("CONFIGURATION setTimeConfiguration: stopping SNMP");
                            Platform.get().stopSnmp();
                        } catch (ExecFailedException e) {
                            LogThrottler.logInfo(logger, "setTimeConfiguration", 
                                    OOTB_STOP_SNMP_SERVICE_FAILED.getFormattedMessage(e));
                            throw e;
                        }

                        Platform.get().setTimeZone(config.timeZone);
                    }  // timeZoneChanged

                    logger.info("setTimeConfiguration.setTimeZone: " + config.timeZone);
                    if (config.useNtp) {
                        String infoList = null;
                        if (config.ntpServer2 != null && !config.ntpServer2.equals("")) {
                            infoList = Platform.get().setNtpServers(config.ntpServer1, config.ntpServer2);
                            logger.info("setTimeConfiguration.setNtpServers: " + config.ntpServer1
                                    + " and " + config.ntpServer2);
                        } else {
                            infoList = Platform.get().setNtpServers(config.ntpServer1);
                            logger.info("setTimeConfiguration.setNtpServer: " + config.ntpServer1);
                        }
                        // Any returned text is logged as a warning and fails the call.
                        if (infoList != null && infoList.length() > 0) {
                            Log.log(OOTB_SET_TIME_EXEC_WARNING, new Object[]{infoList});
                            logger.info("setTimeConfiguration.setNtpServer: " + infoList);
                            // Thrown before the database write, so the stored time settings keep
                            // their old values.
                            throw new ConfigurationException(OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION, infoList);
                        }
                    } else {
                        // Only set time if specified.
                        if (config.time != null) {
                            Platform.get().setClock(config.year, config.month, config.day, config.time);
                            Log.log(Log.Message.USER_ACTION_UPDATE_SYSTEM_TIME,
                                    new Object[]{credentialsProvider.getUsername(), config.time});
                        }
                    }
                } catch (ExecFailedException e) {
                    LogThrottler.logInfo(logger, "setTimeConfiguration", 
                            OOTB_SET_TIME_FAILED_EXEC_EXCEPTION.getFormattedMessage(e));
                    throw new ConfigurationException(OOTB_SET_TIME_FAILED_EXEC_EXCEPTION, e.getMessage());
                }
            }

            // The clock time itself is only logged, not stored
            try {
                logger.info("setTimeConfiguration.db: timeZone=" + config.timeZone + " useNtp=" + config.useNtp);
                // The zone and useNtp are always written. The NTP servers are written only when
                // NTP is on, so turning NTP off keeps the previously stored servers.
                changeSystemConfig(TIME_TIMEZONE, new SystemConfigValue(config.timeZone));
                changeSystemConfig(TIME_USE_NTP, new SystemConfigValue(config.useNtp));
                if (config.useNtp) {
                    logger.info("setTimeConfiguration.db: ntpServer1=" + config.ntpServer1 + " ntpServer2=" + config.ntpServer2);
                    changeSystemConfig(TIME_NTP_SERVER_1, new SystemConfigValue(config.ntpServer1));
                    changeSystemConfig(TIME_NTP_SERVER_2, new SystemConfigValue(config.ntpServer2));
                } else {
                    logger.info("setTimeConfiguration.db: y" + config.year + " m" + config.month + " d" + config.day + " t" + config.time);
                }
            } catch (PersistenceException e) {
                LogThrottler.logInfo(logger, "setTimeConfiguration", 
                        OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
                throw new ConfigurationException(OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
            }

            try {
                // Unlike the DNS setter, this push runs inside the lock and before the database
                // restart.
                HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
            } catch (Exception e) {
                // Don't throw, just log
                LogThrottler.logInfo(logger, "setTimeConfiguration", 
                        Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e));
            }

            // The restart sequence runs only for a zone change in a non-faked run. SNMP, stopped
            // earlier, is started only after the database restart succeeds.
            if (timeZoneChanged) {
                if (!FakeStub.FAKE_SET_TIME && !FakeStub.FAKE_ALL) {
                    logger.info("CONFIGURATION setTimeConfiguration: restarting postgres database");
                    try {
                        // By now the new zone is already stored and pushed to the HA peer. If this
                        // restart fails, the call throws, but a repeated call sees an unchanged
                        // zone and returns false without restarting anything.
                        Platform.get().restartPostgresDB();
                    } catch (ExecFailedException e) {
                        LogThrottler.logInfo(logger, "setTimeConfiguration", 
                                OOTB_SET_TIME_FAILED_EXEC_EXCEPTION.getFormattedMessage(e.getMessage()));
                        throw new ConfigurationException(OOTB_SET_TIME_FAILED_EXEC_EXCEPTION, e.getMessage());
                    }
                    try {
                        logger.info("CONFIGURATION setTimeConfiguration: starting SNMP");
                        // A failed SNMP start is only logged.
                        Platform.get().startSnmp();
                    } catch (Exception e) {
                        LogThrottler.logInfo(logger, "setTimeConfiguration", 
                                OOTB_START_SNMP_SERVICE_FAILED.getFormattedMessage(e));
                    }
                    // Also update JVM's time zone whenever we change the system time zone
                    try {
                        logger.info("CONFIGURATION setTimeConfiguration: setting JVM time zone: " + config.timeZone);
                        // TimeZone.getTimeZone returns GMT for an unrecognized ID rather than
                        // throwing, so an unknown zone leaves the JVM on GMT.
                        TimeZone.setDefault(TimeZone.getTimeZone(config.timeZone));
                    } catch (Exception e) {
                        LogThrottler.logInfo(logger, "setTimeConfiguration", 
                                "Unable to set JVM time zone to " + config.timeZone + ": " + e.toString());
                    }
                }
            }
        } finally {
            Platform.releaseLock();
        }
        logger.debug("CONFIGURATION setTimeConfiguration: END");
        return true;
    }

    /**
     * Passing validateInput as false skips the input checks entirely. Returns false when all nine
     * stored values already match.
     */
    public boolean setSupportConfiguration(SupportConfiguration config, boolean validateInput) throws ConfigurationException {
        if (validateInput) {
            String inputErrors = config.getValidationErrors();
            if (!StringUtils.isBlank(inputErrors)) {
                LogThrottler.logInfo(logger, "setSupportConfiguration", 
                        Message.OOTB_SET_SUPPORT_CONFIG_INVALID_INPUT_ALERT.getFormattedMessage(inputErrors));
                throw new ConfigurationException(Message.OOTB_SET_SUPPORT_CONFIG_INVALID_INPUT_ALERT, inputErrors);
            }
        }

        // The comparison uses the untrimmed proxy host, so " host" differs from a stored "host"
        // and the call proceeds. The password is compared too.
        try {
            // Nothing to do if the configuration is already set with the same values
            if (systemConfigEquals(PHONE_HOME_OPT_IN, new SystemConfigValue(config.optIn))
                    && systemConfigEquals(PHONE_HOME_CONTACT_NAME, new SystemConfigValue(config.name))
                    && systemConfigEquals(PHONE_HOME_CONTACT_EMAIL, new SystemConfigValue(config.email))
                    && systemConfigEquals(PHONE_HOME_CONTACT_PHONE, new SystemConfigValue(config.phone))
                    && systemConfigEquals(PHONE_HOME_CONTACT_LOCATION, new SystemConfigValue(config.location))
                    && systemConfigEquals(PHONE_HOME_PROXY_HOST, new SystemConfigValue(config.proxyHost))
                    && systemConfigEquals(PHONE_HOME_PROXY_PORT, new SystemConfigValue(config.proxyPort))
                    && systemConfigEquals(PHONE_HOME_PROXY_USERNAME, new SystemConfigValue(config.proxyUsername))
                    && systemConfigEquals(PHONE_HOME_PROXY_PASSWORD, new SystemConfigValue(config.proxyPassword))) {
                return false;
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setSupportConfiguration", 
                    Message.OOTB_SET_SUPPORT_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(Message.OOTB_SET_SUPPORT_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        logger.debug("CONFIGURATION setSupportConfiguration: START config:" + config.toString());

        try {
            logger.debug("CONFIGURATION setSupportConfiguration: calling platform");
            if (FakeStub.FAKE_SET_SUPPORT || FakeStub.FAKE_ALL) {
                // Faked, don't actually change OS settings.
            } else {
                // The lock is taken only around the platform calls and only in non-faked runs. The
                // database write and the HA push run without it.
                Platform.acquireLock();
                try {
                    Platform.get().setPhoneHomeEnabled(config.optIn);
                    // The trimmed host is written back into config, so the trimmed form is what
                    // gets stored and pushed.
                    config.proxyHost = config.proxyHost.trim();
                    if (!config.proxyHost.equals("")) {
                        Platform.get().setPhoneHomeProxy(config.proxyHost, config.proxyPort);
                    } else {
                        // An empty host is sent to the platform as the placeholder <NONE> with
                        // port 0.
                        Platform.get().setPhoneHomeProxy("<NONE>", 0);
                    }
                } finally {
                    Platform.releaseLock();
                }
            }
        } catch (ExecFailedException e) {
            LogThrottler.logInfo(logger, "setSupportConfiguration", 
                    Message.OOTB_SET_SUPPORT_FAILED_EXEC_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(Message.OOTB_SET_SUPPORT_FAILED_EXEC_EXCEPTION, e.getMessage());
        }

        try {
            logger.debug("CONFIGURATION setSupportConfiguration: store to db");
            changeSystemConfig(PHONE_HOME_OPT_IN, new SystemConfigValue(config.optIn));
            changeSystemConfig(PHONE_HOME_CONTACT_NAME, new SystemConfigValue(config.name));
            changeSystemConfig(PHONE_HOME_CONTACT_EMAIL, new SystemConfigValue(config.email));
            changeSystemConfig(PHONE_HOME_CONTACT_PHONE, new SystemConfigValue(config.phone));
            changeSystemConfig(PHONE_HOME_CONTACT_LOCATION, new SystemConfigValue(config.location));
            changeSystemConfig(PHONE_HOME_PROXY_HOST, new SystemConfigValue(config.proxyHost));
            changeSystemConfig(PHONE_HOME_PROXY_USERNAME, new SystemConfigValue(config.proxyUsername));
            changeSystemConfig(PHONE_HOME_PROXY_PASSWORD, new SystemConfigValue(config.proxyPassword));
            // A port of zero or less is not stored, so the previously stored port is kept.
            if (config.proxyPort > 0) {
                changeSystemConfig(PHONE_HOME_PROXY_PORT, new SystemConfigValue(config.proxyPort));
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setSupportConfiguration", 
                    Message.OOTB_SET_SUPPORT_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(Message.OOTB_SET_SUPPORT_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        try {
            // A failed push is only logged; the call still returns true.
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
        } catch (Exception e) {
            // Don't throw, just log
            LogThrottler.logInfo(logger, "setSupportConfiguration", 
                    Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e.getMessage()));
        }

        logger.debug("CONFIGURATION setSupportConfiguration: END");
        return true;
    }

}
