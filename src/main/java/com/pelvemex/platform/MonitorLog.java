package com.pelvemex.platform;

import com.google.common.collect.Maps;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

/**
 * Schedules the log monitor, missed e-mail and suppressed alert logging timers.
 */
public class MonitorLog {

    private Timer monitorTimer = null;
    /**
     * Used both as the first delay and as the period of the log monitor task: 9 seconds.
     */
    private final long monitorInterval = 9000L;

    /**
     * Runs the missed e-mail task every {@link #sendMissedEmailsInterval} ms, on its own timer separate from
     * {@link #monitorTimer} ({@link #monitorInterval}).
     */
    private Timer sendMissedEmailsTimer = null;
    private final long sendMissedEmailsInterval = 60000L;
    // initial delay before the missed e-mail task first runs
    private final long sendMissedEmailsDelay = 30000L;
    /**
     * 5 × 24 × 3600 × 1000 = 432,000,000 ms.
     */
    public static final long FIVE_DAYS_IN_MS = 432000000;

    // flag to indicate whether the tasks have been scheduled
    private boolean scheduled = false;
    private static final Logger logger = Logger.getLogger("management");

    // Map of message IDs to the corresponding count of suppressed alerts
    private static Map<String, Integer> messageIdSuppressedCountMap = Maps.newConcurrentMap();

    private Timer logSuppressedAlertTimer = null;

    // Timer to report how long is spent in processing log messages
    public static PerformanceTimer processLogTimer = new PerformanceTimer("processLogTimer");

    // Timer to report how long is spent in processing alerts
    public static PerformanceTimer processAlertTimer = new PerformanceTimer("processAlert");

    // Timer to report how long is spent in retrieving notifications
    public static PerformanceTimer getNotificationTimer = new PerformanceTimer("getNotification");

    /**
     * Matches, for example, "ALERT:CODE: [12] brief text", giving group 1 "CODE" and group 2
     * "brief text". The greedy (.+) splits at the last ": [digits] " in the message.
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("[A-Z]+\\:(.+)\\: \\[[0-9]+\\] (.*)");

    public static final String LOG_UPGRADE_HA_STARTED = "LOG-UPGRADEHA-0004";
    public static final String LOG_UPGRADE_HA_FAILED = "LOG-UPGRADEHA-0008";

    /**
     * Holder class: the instance is built on the first getInstance call, and JVM class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static MonitorLog ourInstance = new MonitorLog();
    }

    public static MonitorLog getInstance() {
        return SingletonHolder.ourInstance;
    }


    /**
     * Extracts the code of a short message. Messages not in the expected format are returned unchanged.
     *
     * @param message to extract the code from
     * @return the code
     */
    public static String extractCodeFromMessage(String message) {
        Matcher m = MESSAGE_PATTERN.matcher(message);
        if (m.matches()) {
            return m.group(1);
        } else {
            return message;
        }
    }

    /**
     * Extracts the brief message without the code
     *
     * @param message to extract
     * @return message without the code
     */
    public static String extractBriefMessageFromMessage(String message) {
        Matcher m = MESSAGE_PATTERN.matcher(message);
        if (m.matches()) {
            return m.group(2);
        } else {
            return message;
        }
    }

    /**
     * Private, so the throttler keys are registered once, by the single instance.
     */
    private MonitorLog() {
        // register the timers for logging thru logThrottler to be sent out only once in
        // LogInterval.TEN_MIN
        LogThrottler.register("MonitorLog.processLogTimer", LogInterval.TEN_MIN);
        LogThrottler.register("MonitorLog.processAlertTimer", LogInterval.TEN_MIN);
        LogThrottler.register("MonitorLog.getNotificationTimer", LogInterval.TEN_MIN);
    }

    /**
     * Synchronized together with the scheduled flag, so a repeated start is a no-op. A cancelled
     * java.util.Timer cannot be reused, so each start creates new timers.
     */
    public synchronized void start() {
        if (this.scheduled) {
            logger.debug("MonitorLog: start(): already scheduled");
            return;
        }

        // Daemon timers do not keep the JVM alive on shutdown.
        monitorTimer = new Timer("monitor-log", true);
        monitorTimer.schedule(new MonitorLogTask(), monitorInterval, monitorInterval);

        sendMissedEmailsTimer = new Timer("send-missed-email", true);
        sendMissedEmailsTimer.schedule(new SendMissedEmailsTask(), sendMissedEmailsDelay, sendMissedEmailsInterval);

        // Logs the suppressed alert counts once an hour
        logSuppressedAlertTimer = new Timer("log-suppressed-alerts", true);
        // First runs an hour after start, then hourly.
        logSuppressedAlertTimer.schedule(new LogSuppressedAlertsTask(), 3600000L, 3600000L);

        this.scheduled = true;
        logger.debug("MonitorLog: start(): scheduled successfully");
    }

    public synchronized void destroy() {
        if (!this.scheduled) {
            logger.debug("MonitorLog: destroy(): already unscheduled");
            return;
        }
        monitorTimer.cancel();
        sendMissedEmailsTimer.cancel();
        logSuppressedAlertTimer.cancel();
        this.scheduled = false;
        logger.debug("MonitorLog: destroy(): Cancelled log monitor");
    }

    public static void incrementSuppressedCountForMessageId(String messageId) {
        synchronized (messageIdSuppressedCountMap) {
            Integer count = messageIdSuppressedCountMap.get(messageId);
            // A message id seen for the first time starts at 1.
            if (count == null) {
                messageIdSuppressedCountMap.put(messageId, Integer.valueOf(1));
            } else {
                messageIdSuppressedCountMap.put(messageId, Integer.valueOf(count.intValue() + 1));
            }
        }
    }

    private class LogSuppressedAlertsTask extends TimerTask {

        @Override
        public void run() {

            // If there are any notifications that were being suppressed, log that as well
            if (MapUtils.isNotEmpty(messageIdSuppressedCountMap)) {
                // Logs the counts gathered since the last run, then clears them, so each report
                // covers about one hour.
                synchronized (messageIdSuppressedCountMap) {
                    logger.debug(Log.log(Log.Message.SUPPRESSED_ALERT_NOTIFICATION_COUNT, messageIdSuppressedCountMap.toString()));
                    messageIdSuppressedCountMap.clear();
                }
            }

        }

    }

}
