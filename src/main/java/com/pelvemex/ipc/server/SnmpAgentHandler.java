/*
 * Serves the SnmpAgent Thrift service, covering HA role changes, configuration reloads, test
 * syslog and trap sends, process shutdown, and read-only queries whose results come from
 * AlertDataManager. The query methods and updateNotifications first call validateCompatibility,
 * which fails until getJvmTimeZoneId has been called at least once; the other methods skip this
 * check. The gate is the static timeZoneFetched flag, shared by every handler instance and worker
 * thread. Each gated method runs inside a PerformanceTimer and turns any Throwable into a
 * PelvemexThriftException carrying the cause's text. Its debug line is rate-limited under its own
 * LogThrottler key.
 */
package com.pelvemex.ipc.server;

import com.pelvemex.ha.AlertDataManager;
import com.pelvemex.ha.SnmpHaManager;
import com.pelvemex.ha.NotificationManager;
import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.generated.SnmpConfigurationType;
import com.pelvemex.ipc.generated.SnmpTrapTarget;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.SyslogForwardingService;
import com.pelvemex.snmp.SnmpTrapService;
import com.pelvemex.util.Log;
import com.pelvemex.util.LogThrottler;
import com.pelvemex.util.PerformanceTimer;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

@SuppressWarnings("nls")
public class SnmpAgentHandler implements SnmpAgent.Iface {
    private static final Logger logger = Logger.getLogger("thrift");
    private static final String COMPATIBILITY_ERR_MSG = "Invalid API sequence. The time zone API must be invoked first.";
    /**
     * getJvmTimeZoneId sets this flag and validateCompatibility reads it; because it is static and
     * atomic, one call through any instance on any thread unlocks the gated methods for all of
     * them, and nothing in this handler clears it again.
     */
    public static AtomicBoolean timeZoneFetched = new AtomicBoolean(false);

    /**
     * Each key is passed to LogThrottler.logDebug by exactly one query method, so each method's
     * debug output is throttled independently of the others.
     */
    public static final String NOTIFICATIONS = "notifications";
    public static final String USER_MSG = "getUserMessages";
    public static final String SUPPORT_MSG = "getSupportMessages";
    public static final String ALERTS = "getAlerts";
    public static final String SNMP_NOTIFICATIONS = "getSnmpNotifications";
    public static final String SUPPORT_NOTIFICATIONS = "getSupportNotifications";
    public static final String NOTIFICATION_POLICIES = "getNotificationPolicies";

    /**
     * Registers every throttle key with the LONG interval before any query method logs under it.
     */
    public SnmpAgentHandler() {
            LogThrottler.register(NOTIFICATIONS, LogThrottler.LogInterval.LONG);
            LogThrottler.register(USER_MSG, LogThrottler.LogInterval.LONG);
            LogThrottler.register(SUPPORT_MSG, LogThrottler.LogInterval.LONG);
            LogThrottler.register(ALERTS,  LogThrottler.LogInterval.LONG);
            LogThrottler.register(SNMP_NOTIFICATIONS, LogThrottler.LogInterval.LONG);
            LogThrottler.register(SUPPORT_NOTIFICATIONS,  LogThrottler.LogInterval.LONG);
            LogThrottler.register(NOTIFICATION_POLICIES, LogThrottler.LogInterval.LONG);
    }

    @Override
    public void becomePrimary() throws PelvemexThriftException, TException {
        // Catching Throwable means even Errors are logged and reported to the caller as a
        // PelvemexThriftException with the cause's text.
        try {
            SnmpHaManager.becomePrimary();
        } catch(Throwable e) {
            Log.log(Log.Message.HA_BECOME_PRIMARY_FAILED, e.toString());
            throw new PelvemexThriftException("Error becoming primary: " + e.toString());
        }
    }

    @Override
    public void reloadConfiguration(SnmpConfigurationType type) throws PelvemexThriftException, TException {
        logger.debug("reloadConfiguration(): type = " + type);
        // ignore config changes if we are in non-primary (Standby) state.
        if (!com.pelvemex.snmp.SnmpAgent.getInstance().isPrimaryState()) {
          return;
        }

        com.pelvemex.snmp.SnmpAgent snmpAgent = com.pelvemex.snmp.SnmpAgent.getInstance();
        try {
            // Only the cases that break reach updateView; SYSLOG_CONFIGURATION and unlisted types
            // return first. A null type makes the enum switch throw NullPointerException, which
            // the catch below logs and wraps, but only on a primary instance, since the state
            // check comes first.
            switch (type) {
            case AGENT_CONFIGURATION:
                snmpAgent.loadSnmpConfiguration();
                break;
            case USER_PROFILE:
                snmpAgent.loadSnmpUsers();
                snmpAgent.addUsmUser(null);
                break;
            case SNMP_TRAP_TARGET:
                // stopSnmpAgent ends the process with System.exit(0), so this case never reaches
                // updateView.
                stopSnmpAgent();
                break;
            case SYSLOG_CONFIGURATION:
                SyslogForwardingService.getInstance().loadSyslogForwardingConfiguration();
                return;
            case MAINTENANCE_MODE_CONFIGURATION:
                snmpAgent.loadMaintenanceModeConfiguration();
                break;
            default:
                return;
            }

            // Update the view with the new configurations.
            snmpAgent.updateView(null);

        } catch (Exception e) {
            Log.log(Log.Message.SNMP_LOAD_CONFIGURATION_FAILED, e.toString(), Log.backtrace(e));
            throw new PelvemexThriftException("Error during loading new configuration: " + e.toString());
        }
    }

    @Override
    public void updateNotifications(String json) throws PelvemexThriftException, TException {
        // Time the calls.
        PerformanceTimer updateChangeTimer = new PerformanceTimer("ha-update-timer");
        try {
            updateChangeTimer.start();
            // Runs before JSON parsing; without a prior getJvmTimeZoneId call the caller gets
            // "Error in update: java.lang.Exception: Invalid API sequence. The time zone API must
            // be invoked first."
            validateCompatibility();
            // Malformed JSON fails inside fromJson and is wrapped by the same catch, so
            // NotificationManager only ever receives a parsed list.
            NotificationManager.NotificationList nlist = new NotificationManager.NotificationList().fromJson(json);
                NotificationManager.getInstance().updateNotifications(nlist);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in update: " + e.toString());
        } finally {
            updateChangeTimer.stop();
        }
    }

    @Override
    public void writeStats() throws PelvemexThriftException, TException {
    }

    /**
     * This and the following query methods share one shape: start the timer, check the time zone
     * gate, log a throttled debug line, then return AlertDataManager's string for the given lower
     * bound and generation number, passed through unchanged.
     */
    @Override
    public String notifications(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException,
            TException {
        // Time the calls.
        PerformanceTimer notificationsTimer = new PerformanceTimer("ha-notifications-timer");
        try {
            notificationsTimer.start();
            validateCompatibility();
            // The format string is built on every call, even when the throttler suppresses the
            // line.
            LogThrottler.logDebug(logger, NOTIFICATIONS, String.format(
                    "notifications(minSequenceNumber=%d,databaseGenerationNumber=%d)",
                    minSequenceNumber, databaseGenerationNumber));
            return AlertDataManager.getInstance().getNotifications(minSequenceNumber, databaseGenerationNumber);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error in notifications: " + e.toString());
        } finally {
            notificationsTimer.stop();
        }
    }

    @Override
    public String getUserMessages(long minSequenceNumber, long databaseGenerationNumber)
            throws PelvemexThriftException, TException {
        // Time the calls.
        PerformanceTimer userMsgsTimer = new PerformanceTimer("ha-usermessages-timer");
        try {
            userMsgsTimer.start();
            validateCompatibility();
            LogThrottler.logDebug(logger, USER_MSG, String.format(
                    "getUserMessages(minSequenceNumber=%d,databaseGenerationNumber=%d)",
                    minSequenceNumber, databaseGenerationNumber));
            return AlertDataManager.getInstance().getUserMessages(minSequenceNumber, databaseGenerationNumber);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error getting user messages: " + e.toString());
        } finally {
            userMsgsTimer.stop();
        }
    }

    @Override
    public String getSupportMessages(long minSequenceNumber, long databaseGenerationNumber)
            throws PelvemexThriftException, TException {
        // Time the calls.
        PerformanceTimer supportMsgsTimer = new PerformanceTimer("ha-supportmessages-timer");
        try {
            supportMsgsTimer.start();
            validateCompatibility();
            LogThrottler.logDebug(logger, SUPPORT_MSG, String.format(
                    "getSupportMessages(minSequenceNumber=%d,databaseGenerationNumber=%d)",
                    minSequenceNumber, databaseGenerationNumber));
            return AlertDataManager.getInstance().getSupportMessages(minSequenceNumber, databaseGenerationNumber);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error getting support messages: " + e.toString());
        } finally {
            supportMsgsTimer.stop();
        }
    }

    /**
     * Unlike the sequence-number queries, this one bounds results by fromTime.
     */
    @Override
    public String getAlerts(long fromTime, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        // Time the calls.
        PerformanceTimer alertsTimer = new PerformanceTimer("ha-alerts-timer");
        try {
            alertsTimer.start();
            validateCompatibility();
            LogThrottler.logDebug(logger, ALERTS, String.format("getAlerts(fromTime=%d,databaseGenerationNumber=%d)",
                    fromTime, databaseGenerationNumber));
            return AlertDataManager.getInstance().getAlerts(fromTime, databaseGenerationNumber);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error getting alert instances: " + e.toString());
        } finally {
            alertsTimer.stop();
        }
    }

    @Override
    public String snmpNotifications(long minSequenceNumber, long databaseGenerationNumber)
            throws PelvemexThriftException, TException {
        // Time the calls.
        PerformanceTimer snmpNotificationsTimer = new PerformanceTimer("ha-snmpnotifications-timer");
        try {
            snmpNotificationsTimer.start();
            validateCompatibility();
            // Logs under the getSnmpNotifications key and label although the Thrift method is
            // named snmpNotifications.
            LogThrottler.logDebug(logger, SNMP_NOTIFICATIONS, String.format(
                    "getSnmpNotifications(minSequenceNumber=%d,databaseGenerationNumber=%d)",
                    minSequenceNumber, databaseGenerationNumber));
            return AlertDataManager.getInstance().getSnmpNotifications(minSequenceNumber, databaseGenerationNumber);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error getting SNMP notifications: " + e.toString());
        } finally {
            snmpNotificationsTimer.stop();
        }
    }

    @Override
    public String supportNotifications(long minSequenceNumber, long databaseGenerationNumber)
            throws PelvemexThriftException, TException {
        // Time the calls.
        PerformanceTimer supportNotificationsTimer = new PerformanceTimer("ha-supportnotifications-timer");
        try {
            supportNotificationsTimer.start();
            validateCompatibility();
            // Logs under the getSupportNotifications key and label although the Thrift method is
            // named supportNotifications.
            LogThrottler.logDebug(logger, SUPPORT_NOTIFICATIONS, String.format(
                    "getSupportNotifications(minSequenceNumber=%d,databaseGenerationNumber=%d)",
                    minSequenceNumber, databaseGenerationNumber));
            return AlertDataManager.getInstance().getSupportNotifications(minSequenceNumber, databaseGenerationNumber);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error getting support notifications: " + e.toString());
        } finally {
            supportNotificationsTimer.stop();
        }
    }

    /**
     * Like getAlerts, this query bounds results by fromTime rather than by a sequence number.
     */
    @Override
    public String getNotificationPolicies(long fromTime, long databaseGenerationNumber)
            throws PelvemexThriftException, TException {
        // Time the calls.
        PerformanceTimer policiesTimer = new PerformanceTimer("ha-notification-policies-timer");
        try {
            policiesTimer.start();
            validateCompatibility();
            LogThrottler.logDebug(logger, NOTIFICATION_POLICIES, String.format(
                    "getNotificationPolicies(fromTime=%d,databaseGenerationNumber=%d)",
                    fromTime, databaseGenerationNumber));
            return AlertDataManager.getInstance().getNotificationPolicies(fromTime, databaseGenerationNumber);
        } catch (Throwable e) {
            throw new PelvemexThriftException("Error getting notification policies: " + e.toString());
        } finally {
            policiesTimer.stop();
        }
    }

    /**
     * Logs the shutdown, asks the HA peer to stop its agent, then terminates the JVM, so the
     * method never returns to its caller and neither declared exception is thrown.
     */
    @Override
    public void stopSnmpAgent() throws PelvemexThriftException, TException {
        Log.log(Log.Message.SHUTDOWN);

        try {
            SnmpHaManager.get().stopSnmpAgent();
        } catch (Exception e) {
            // A failure here is only traced, so shutdown still reaches System.exit.
            logger.trace("Expected exception from stop HA peer SNMP agent: " + e.getMessage());
        }
        System.exit(0);
    }

    @Override
    public void sendTestSyslogMessage(String remoteServer) throws PelvemexThriftException, TException {
        // This method does not check the time zone gate.
        try {
            SyslogForwardingService.getInstance().sendTestSyslogMessage(remoteServer);
        } catch (Exception e) {
            Log.log(Log.Message.SNMP_SEND_SYSLOG_TEST_MESSAGE_FAILED, e.toString(), Log.backtrace(e));
            throw new PelvemexThriftException("Failed to send syslog test message: " + e.toString());
        }
    }

    @Override
    public void sendTestTrap(SnmpTrapTarget targetInfo) throws PelvemexThriftException, TException {
        try {
            SnmpTrapService.getInstance().sendTestTrap(targetInfo);
        } catch (Exception e) {
            Log.log(Log.Message.SNMP_SEND_SNMP_TEST_TRAP_FAILED, e.toString(), Log.backtrace(e));
            throw new PelvemexThriftException("Failed to send SNMP test trap: " + e.toString());
        } finally {
            // Runs after both success and failure, so the agent reloads its configuration whatever
            // the test trap did; if the refresh itself throws, that exception replaces the wrapped
            // one.
            com.pelvemex.snmp.SnmpAgent.getInstance().refreshAllConfiguration();
        }
    }

    /**
     * The plain Exception thrown here is caught by each caller's Throwable handler and converted
     * to a PelvemexThriftException.
     */
    private void validateCompatibility() throws Exception {
        if (!timeZoneFetched.get()) {
            logger.debug(COMPATIBILITY_ERR_MSG);
            throw new Exception(COMPATIBILITY_ERR_MSG);
        }
    }

    @Override
    public String getJvmTimeZoneId() throws PelvemexThriftException, TException {
        // The flag is set before the zone is read, so it becomes true even if reading the default
        // zone fails.
        try{
            // Record that the time zone API has been invoked.
            timeZoneFetched.set(true);

            // Return current JVM time zone.
            return TimeZone.getDefault().getID();
        }
        catch(Throwable e) {
            throw new PelvemexThriftException("Error getting JVM time zone ID: " + e.toString());
        }
    }
}
