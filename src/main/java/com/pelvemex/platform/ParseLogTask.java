package com.pelvemex.platform;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvemex.alertmgmt.dao.SupportMessagesDAO;
import com.pelvemex.alertmgmt.dao.UserMessagesDAO;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.db.DateFormatSystemLog;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.db.transactions.SetGlobalVar;
import com.pelvemex.ipc.client.SystemManagementServiceFactory;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.snmp.SnmpApplicationConfig;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.LogThrottler;
import com.pelvemex.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Runnable that resumes reading the event log where this instance last stopped, turns tagged lines
 * into events, and stores them in batches. Reading resumes from charactersAlreadyRead. Which
 * events are accepted depends on the last timestamp stored in the global var table.
 */
public class ParseLogTask implements Runnable {
    private static final Logger logger = Logger.getLogger("monitor");

    // Log tags for the user and support events
    static final String TAG_ALERT = "USER:ALERT:";
    static final String TAG_NOTICE = "USER:NOTICE:";
    static final String TAG_AUDIT = "USER:AUDIT:";
    static final String TAG_SUPPORT_ALERT = "ALERT:";
    private static final String HA_UPGRADE_STARTED_EVENT_ID = "LOG-UPGRADEHA-0004";
    private static final String HA_UPGRADE_FAILED_EVENT_ID = "LOG-UPGRADEHA-0008";
    static final String SUPPORT_LOG_LAST_TIMESTAMP_STR = "support_log_last_read_ts";

    /**
     * Characters consumed so far, counted as each line's length plus one for its terminator. Kept
     * across runs of the same instance and reset to 0 when the file becomes shorter than this.
     */
    long charactersAlreadyRead = 0L;
    long lastMessageTimestamp = 0L;

    // A place holder for user and support messages
    private List<Event> userMessages = new ArrayList<>();
    private List<Event> supportMessages = new ArrayList<>();

    /**
     * Overridable so tests can replace syslog forwarding.
     */
    protected SyslogForwardingService getSyslogForwardingService() {
        return SyslogForwardingService.getInstance();
    }

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("snmp-parseLogTask");
            LogParser.processLogTimer.start();

            String fileName = Constants.get("log.file.path");
            readLog(fileName);
        } catch (Throwable e) {
            // Nothing is rethrown so that the task keeps running
            Log.log(Log.Message.SNMP_MONITOR_LOG_FAILED, e.getMessage(), Log.backtrace(e));
        } finally {
            LogParser.processLogTimer.stop();
        }
        LogThrottler.logDebug(logger, "LogParser.processLogTimer", LogParser.processLogTimer.toString());
    }

    @VisibleForTesting
    protected long getLastMessageTimetampFromDB() {
        // Default start of the window is now minus 7,200,000 ms (2 hours). It is used when the
        // stored value is missing, unparsable, unreadable, or not newer than the window start.
        long lastMessageTs = Calendar.getInstance().getTimeInMillis() -
                7200000L; // 2 hours ago

        String timestampStr = null;
        try {
            timestampStr = new GetGlobalVar(SUPPORT_LOG_LAST_TIMESTAMP_STR).execute();

            if (timestampStr != null) {
                long dbLastMessageTimestamp = Long.parseLong(timestampStr);
                if (dbLastMessageTimestamp <= lastMessageTs) {
                    LogThrottler.logWarn(logger, "LogParser.TimestampOlderThan2Hr",
                            "Database has user log timestamp older than 2 hours. " +
                            "Alert service will begin monitor user log starting from the last 2 hours.");
                } else {
                    lastMessageTs = dbLastMessageTimestamp;
                }
            }
        } catch (PersistenceException e) {
            Log.log(Log.Message.SNMP_MONITOR_LOG_IO_ERROR, e.getMessage());
        } catch (NumberFormatException e) {
            Log.log(Log.Message.SNMP_MONITOR_INVALID_TIMESTRING_NUMBER_FORMAT, timestampStr, Log.backtrace(e));
        }
        return lastMessageTs;
    }

    /**
     * Failures are only logged, so the stored timestamp stays at its older value and a new
     * instance re-reads from there.
     */
    protected void persistLastTimestamp(long ts) {
        try {
            logger.debug("Save log last processed timestamp to global_var table. Timestamp = " + ts);
            new SetGlobalVar(SUPPORT_LOG_LAST_TIMESTAMP_STR, Long.toString(ts)).execute();
        } catch (PersistenceException e) {
            Log.log(Log.Message.SNMP_MONITOR_LOG_IO_ERROR, e.getMessage());
        }
    }

    public void readLog(String filename) {
        logger.trace("Starting parsing of log file " + filename);

        // Reloaded on every run, so the stored value wins over whatever the previous run left in
        // memory.
        lastMessageTimestamp = getLastMessageTimetampFromDB();
        BufferedReader br = null;
        // The lists are kept across runs: events left unsaved by a failed insert in the previous
        // run are retried with this run's events.

        try {
            File logFile = new File(filename);
            long logFileLength = logFile.length();
            // Compares the character count with the file's byte length; a shorter file means it
            // was truncated or replaced, so reading restarts from the top.
            if (logFileLength < charactersAlreadyRead) {
                // File has been truncated
                charactersAlreadyRead = 0L;
            }

            FileReader fileReader = new FileReader(logFile);
            br = new BufferedReader(fileReader);

            // Skipping to one before the saved offset lands on the terminator of the last consumed
            // line, so this readLine returns an empty line. If the file was rewritten, it instead
            // discards the partial line the offset falls in.
            if (charactersAlreadyRead > 0) {
                br.skip(charactersAlreadyRead - 1);
                br.readLine();
            }

            // parseLogLine never returns less than the value passed in, so this only moves
            // forward.
            long newMessageTimestamp = lastMessageTimestamp;

            String line = br.readLine();
            int numOfMessagesProcessed = 0;
            while (line != null) {

                try {
                    newMessageTimestamp = parseLogLine(line, newMessageTimestamp);
                } catch (Exception e) {
                    Log.log(Log.Message.SNMP_MONITOR_LOG_FAILED, e.getMessage(), Log.backtrace(e));
                }

                // If we have processed a log line, increase the counter for number messages processed since last persistence
                if (lastMessageTimestamp <= newMessageTimestamp) {
                    numOfMessagesProcessed++;
                    lastMessageTimestamp = newMessageTimestamp;

                    /* After 10 messages have been processed, these user and support messages will be saved in the
                     DB and we will keep track of the last timestamp we have saved in the DB.
                     */
                    if (numOfMessagesProcessed >= 10) {
                        // On DAOException the unsaved lists and counter are kept, so the counter stays at
                        // 10 or more and the insert is retried after the next line.
                        try {

                            if (userMessages.size() > 0) {
                                getUserMessagesDAOInstance().insert(userMessages);
                                userMessages.clear();
                            }
                            if (supportMessages.size() > 0) {
                                getSupportMessagesDAOInstance().insert(supportMessages);
                            }

                            logger.debug("Successfully saved " + userMessages.size() + " user messages and " + supportMessages.size() + " support messages in the DB.");
                            // The timestamp is stored only after both inserts succeed, so a
                            // restart re-reads events rather than skipping unsaved ones.
                            persistLastTimestamp(lastMessageTimestamp);

                            // Reset the counter for messages processed since last persistence, clear the user
                            // and support message lists, once they are saved.
                            numOfMessagesProcessed = 0;
                            userMessages.clear();
                            supportMessages.clear();
                        } catch (DAOException e) {
                            logger.error("Error persisting user or support messages in the DB, Cause: " + e.toString());
                        }
                    }
                }
                // The +1 accounts for the line terminator that readLine strips.
                charactersAlreadyRead += line.length() + 1;
                line = br.readLine();
            }

            // Flushes the remainder of fewer than 10 lines, or a batch whose last insert failed.
            persistMessagesAndTimestamp(numOfMessagesProcessed, newMessageTimestamp);

        } catch (IOException e) {
            Log.log(Log.Message.SNMP_MONITOR_LOG_IO_ERROR, e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.log(Log.Message.SNMP_MONITOR_LOG_CLOSING_BUFFER_FAILED, e.getMessage());
            }
        }
        LogThrottler.logDebug(logger, "LogParser.processLogLineTimer", LogParser.processLogLineTimer.toString());
    }

    /**
     * Does nothing when no lines were counted. The lists are cleared here once saved; unsaved
     * ones are kept for the next run.
     */
    private void persistMessagesAndTimestamp(int numOfMessagesProcessed, long newMessageTimestamp) {
        if (numOfMessagesProcessed > 0) {
            lastMessageTimestamp = newMessageTimestamp;

            try {

                if (userMessages.size() > 0) {
                    getUserMessagesDAOInstance().insert(userMessages);
                    userMessages.clear();
                }
                if (supportMessages.size() > 0) {
                    getSupportMessagesDAOInstance().insert(supportMessages);
                }

                logger.debug("Successfully saved " + userMessages.size() + " user messages and " + supportMessages.size() + " support messages in the DB.");
                persistLastTimestamp(lastMessageTimestamp);
                supportMessages.clear();

            } catch (DAOException e) {
                logger.error("Error persisting user or support messages in the DB, Cause: " + e.toString());
            }
        }

    }

    /**
     * Try to parse the passed in line into an event or ignore it. Lines tagged as user alert, user notice,
     * user audit or support alert are turned into events. Otherwise the line is ignored.
     *
     * @param line log line to parse
     * @return Timestamp of this log line as milliseconds since January 1, 1970, 00:00:00 GMT, or the passed in
     * last timestamp if the line was ignored.
     */
    public long parseLogLine(String line, long lastTimestamp) {

        LogParser.processLogLineTimer.start();
        String messageType;
        EventType eventType;
        if (line.contains(TAG_ALERT)) {
            messageType = TAG_ALERT;
            eventType = EventType.USER_ALERT;
        } else if (line.contains(TAG_NOTICE)) {
            messageType = TAG_NOTICE;
            eventType = EventType.USER_NOTICE;
        } else if (line.contains(TAG_AUDIT)){
            messageType = TAG_AUDIT;
            eventType = EventType.USER_AUDIT;
        } else if (line.contains(TAG_SUPPORT_ALERT)){
            messageType = TAG_SUPPORT_ALERT;
            eventType = EventType.SUPPORT_ALERT;
        } else { // No type found.
            LogParser.processLogLineTimer.stop();
            return lastTimestamp;

        }
        // Copy of the line with its tag still present, used for syslog forwarding.
        String originalLine = new String(line);

        // remove the message type from the log message
        line = line.replace(messageType, "");

        Event event = parseEventFields(line, eventType);

        if (event == null) {
            Log.log(Log.Message.SNMP_MONITOR_LOG_IGNORED_INCOMPLETE_NOTIFICATION, line);
            LogParser.processLogLineTimer.stop();
            return lastTimestamp;
        }

        Timestamp timestamp = event.getTimestamp();

        // Only strictly older events are dropped. An event with the same millisecond as the stored
        // timestamp is accepted again after a restart.
        if (timestamp.getTime() < lastTimestamp) {
            logger.debug(String.format("Alert is not processed. Alert timestamp %d is older than last processed timestamp %d",
                    timestamp.getTime(), lastTimestamp));
        } else {
            if (eventType.equals(EventType.USER_ALERT) || eventType.equals(EventType.USER_NOTICE) || eventType.equals(EventType.USER_AUDIT)) {
                userMessages.add(event);
                // forward user notices or audits or alerts to the syslog service as well.
                getSyslogForwardingService().sendLog(originalLine);
            } else {
                supportMessages.add(event);
            }
            // Only accepted events can trigger the upgrade notification.
            notifyTomcatOfUpgrade(event);
            LogParser.processLogLineTimer.stop();
            return timestamp.getTime();
        }
        LogParser.processLogLineTimer.stop();
        return lastTimestamp;
    }

    /**
     * A separate thread per matching event, so the retries (by default 15 × 20 s = 5 min) never
     * block parsing.
     */
    private void notifyTomcatOfUpgrade(Event event) {
        String eventMsgId = event.getMessageId();
        if(HA_UPGRADE_STARTED_EVENT_ID.equals(eventMsgId) || HA_UPGRADE_FAILED_EVENT_ID.equals(eventMsgId)) {
            logger.debug("Attempting to notify Tomcat of HA upgrade event ID: " + eventMsgId);
            Thread notificationThread = new Thread(new NotifyHaUpgrade(eventMsgId));
            notificationThread.start();
        }
    }

    /**
     * Expects "<time> <vmstore>[#<controller>] <subsystem>: [LEVEL :] <messageId>: [prefix]
     * <message>" with the tag already removed. Returns null when there is no space, no colon after
     * the subsystem, no colon after the message id, or an unparsable time.
     */
    protected Event parseEventFields(String line, EventType eventType) {
        String timeStr = "";
        String vmstore = "";
        String controller = "";
        String subsystem = "";
        String messageId = "";
        String message = "";
        int startIndex = 0;
        int endIndex = 0;
        endIndex = line.indexOf(" ");
        if (endIndex < 0) {
            return null;
        }
        timeStr = line.substring(startIndex, endIndex).trim();

        startIndex = endIndex + 1;
        endIndex = line.indexOf(" ", startIndex);
        if (endIndex < 0) {
            return null;
        }
        vmstore = line.substring(startIndex, endIndex).trim();

        // "vs1#B" gives vmstore "vs1" and controller "B".
        int separatorIndex = vmstore.indexOf('#');
        if (separatorIndex != -1) {
            controller = vmstore.substring(separatorIndex + 1);
            vmstore = vmstore.substring(0, separatorIndex);
        }

        startIndex = endIndex + 1;
        endIndex = line.indexOf(":", startIndex);
        if (endIndex < 0) {
            return null;
        }
        subsystem = line.substring(startIndex, endIndex).trim();

        // The marker is looked for right after the subsystem. When present, one more colon field is
        // skipped: "sub: INFO : ID-1: text" gives messageId "ID-1".
        if (line.substring(endIndex + 1).trim().startsWith("INFO : ") || line.substring(endIndex + 1).trim().startsWith("WARN : ")) {
            startIndex = line.indexOf(":", endIndex + 1) + 1;
            endIndex = line.indexOf(":", startIndex);
        } else {
            startIndex = endIndex + 1;
            endIndex = line.indexOf(":", startIndex);
        }
        // Need to handle the messageId case where there is no message id
        if (endIndex < 0) {
            return null;
        }

        messageId = line.substring(startIndex, endIndex).trim();

        startIndex = endIndex+1;
        endIndex = line.indexOf("]", startIndex);
        // skip a bracketed prefix if present.
        if ((endIndex > 0) && line.substring(startIndex).trim().startsWith("[")) {
            startIndex = endIndex + 1;
        }
        message =  line.substring(startIndex).trim();

        Timestamp timestamp = null;
        try {
            timestamp = DateFormatSystemLog.parse(timeStr);
        } catch (NumberFormatException e) {
            Log.log(Log.Message.SNMP_MONITOR_INVALID_TIMESTRING_NUMBER_FORMAT, timeStr, Log.backtrace(e));
            return null;
        } catch (Exception e) {
            Log.log(Log.Message.SNMP_MONITOR_INVALID_TIMESTRING, timeStr, Log.backtrace(e));
            return null;
        }

        // Need to handle the logs containing thread id in the message
        if (message.startsWith("[tid ")) {
            // When there is no "]", indexOf returns -1, so substring(0) keeps the whole message.
            endIndex = message.indexOf("]");
            message = message.substring(endIndex+1).trim();
        }

        // JSON messages are unmarshalled into the event directly
        if (!message.isEmpty() && message.charAt(0) == '{' && message.charAt(message.length() - 1) == '}') {
            try {
                Event event = new Gson().fromJson(message, Event.class);
                event.setMessageId(messageId);
                event.setType(eventType);
                event.setTimestamp(timestamp);
                event.setSubsystem(subsystem);
                if (StringUtils.isNotEmpty(controller)) {
                    event.setController(controller);
                }
                logger.debug("Event object parsed from JSON log message =  " + event);
                return event;
            } catch (JsonSyntaxException e) {
                // Falls through, so the raw JSON text becomes the message of a plain event.
                logger.warn("Error unmarshalling JSON from message string = " + message, e);
            }
        }

        // fall-back case, populate the event based on message id and other strings
        Event event = new Event(messageId, eventType, timestamp, message, subsystem);
        if (StringUtils.isNotEmpty(controller)) {
            event.setController(controller);
        }
        return event;
    }

    @VisibleForTesting
    protected UserMessagesDAO getUserMessagesDAOInstance() {
        return UserMessagesDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    @VisibleForTesting
    protected SupportMessagesDAO getSupportMessagesDAOInstance() {
        return SupportMessagesDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    @VisibleForTesting
    protected List<Event> getUserMessages() {
        return userMessages;
    }

    @VisibleForTesting
    protected List<Event> getSupportMessages() {
        return supportMessages;
    }

    /**
     * Sends one upgrade notification, retrying only on Thrift exceptions, with a 20 s sleep after
     * every failed attempt, including the last.
     */
    private class NotifyHaUpgrade implements Runnable {
        private int retryCount = 0;
        private Exception lastException;
        private String eventMsgId;

        private NotifyHaUpgrade(String eventMsgId) {
            this.eventMsgId = eventMsgId;
        }

        @Override
        public void run() {
            // With the default of 15, the thread gives up after about 15 × 20 s = 300 s.
            int maxRetryCount = Constants.getAsInt("ha.upgrade.notification.retry.count", 15);
            //Retry in 20 seconds for the maximum retry count
            while(retryCount < maxRetryCount) {
                try {
                    SystemManagementServiceFactory.getSystemManagementService().notifiyUpgrade(eventMsgId);
                    // Successfully notified
                    return;
                } catch (PelvemexThriftException | TException e) {
                    lastException = e;
                    retryCount++;
                    Util.sleep(20000L);
                }
            }
            Log.log(Log.Message.HA_UPGRADE_NOTIFICATION_FAILED, lastException.toString());
        }

    }

}
