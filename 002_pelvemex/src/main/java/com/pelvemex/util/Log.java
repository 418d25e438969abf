package com.pelvemex.util;

import com.google.gson.Gson;
import com.pelvemex.log.AlertMessage;
import com.pelvemex.log.LogBase;
import com.pelvemex.log.SeverityType;
import com.pelvemex.vm.VirtualMachineManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("checkstyle:SummaryJavadoc")
public class Log extends LogBase {
    public enum Message implements MessageBase {
                ;
                

        private final String message;
        private final String identifier;
        private final SeverityType severity;
        private final String annotation;
        private final List<SeverityType> nestedList =  new ArrayList<>();
        private final Map<Integer, String> replMessageMap = new HashMap<>();

        /**
         * An empty nestedTypes array leaves the nested list empty.
         */
        private Message(SeverityType severity, String identifier, String message, String annotation, SeverityType... nestedTypes)
        {
            this.message = message;
            this.identifier = identifier;
            this.severity = severity;
            this.annotation = annotation;
            for(SeverityType type : nestedTypes)
            {
                nestedList.add(type);
            }
        }

        /**
         * The description fills the template's format specifiers. A later call with the same error
         * code replaces the earlier text. Enum constants are single instances, so this map is
         * shared by every caller of the constant.
         */
        public void buildReplMessage(int errorCode, String errorDescription) {

            String output = String.format(message, errorDescription);
            replMessageMap.put(new Integer(errorCode), output);
        }

        @Override
        public String getFormattedMessage(Object... args) {
            String result = String.format(message, args);
            return result;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        /**
         * With no stored entry for the code, the text ends in "message=null", e.g. "Message:
         * identifier=ID, severity=S, message=null".
         */
        public String getReplErrorKey(int errorCode) {

            StringBuilder buf = new StringBuilder();

            buf.append("Message: ");
            buf.append("identifier=");
            buf.append(identifier);
            buf.append(", severity=");
            buf.append(severity.toString());
            String errorDescription = replMessageMap.get(new Integer(errorCode));
            buf.append(", message=");
            buf.append(errorDescription);

            return buf.toString();
        }

        @Override
        public List<SeverityType> getNestedBaseSeverities()
        {
            // Returns the enum's own list, not a copy.
            return nestedList;
        }

        @Override
        public SeverityType getBaseSeverityType() {
            return severity;
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder();

            buf.append("Message: ");
            buf.append("identifier=");
            buf.append(identifier);
            buf.append(", severity=");
            buf.append(severity.toString());
            return buf.toString();
        }

        @Override
        public String getCode() {
            return identifier;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getRuntimeMessageTemplate() {
            return message;
        }

        @Override
        public String getAnnotaion() {
            return annotation;
        }

    }

    public static void buildFormattedReplMessage(Message m, int errorCode, String errorDescription)
    {
        m.buildReplMessage(errorCode, errorDescription);
    }

    /**
     * The accumulated log gets the raw message and arguments before the normal log call formats
     * them.
     */
    public static String log(Message m, Object... args) {
        if (logAccumulationEnabled) {
            accumulatedLog.log(m, args);
        }
        return LogBase.log(m, args);
    }

    public static String log(UUID operationId, Message m, Object... args) {
        if (logAccumulationEnabled) {
            accumulatedLog.log(m, args);
        }
        return LogBase.log(operationId, m, args);
    }

    /**
     * Create log with details
     *
     * @param m           Message
     * @param args        Arguments
     * @param state       Alert state, or null for the default state
     * @param sourceObjId ID of the source object which raised the alert
     * @param affected    Affected object
     * @param action      Action
     * @return the alert message as JSON
     */
    public static String logWithDetails(Message m, Object[] args, AlertMessage.AlertState state, String sourceObjId,
                                 String affected, String action) {
        // The raw message and arguments are accumulated, not the JSON built below.
        if (logAccumulationEnabled) {
            accumulatedLog.log(m, args);
        }
        String message = m.getFormattedMessage(args);
        AlertMessage alertMsg;
        if (state != null) {
            alertMsg = new AlertMessage(state, sourceObjId, message, affected, action);
        } else {
            alertMsg = new AlertMessage(sourceObjId, message, affected, action);
        }
        String messageStr = new Gson().toJson(alertMsg);
        // Logged at the message's base severity, with the JSON text in place of the plain
        // formatted message.
        logByType(m.getBaseSeverityType(), m, messageStr, null);
        return messageStr;
    }

    /**
     * Accumulated under the test message whatever level the logger is set to.
     */
    public static void logDebug(Logger logger, String message) {
        if (logAccumulationEnabled) {
            accumulatedLog.log(Message.TEST_ACCUMULATED_LOG, message);
        }
        logger.debug(message);
    }

    public static void logInfo(Logger logger, String message) {
        if (logAccumulationEnabled) {
            accumulatedLog.log(Message.TEST_ACCUMULATED_LOG, message);
        }
        logger.info(message);
    }

    public static void logError(Logger logger, String message) {
        if (logAccumulationEnabled) {
            accumulatedLog.log(Message.TEST_ACCUMULATED_LOG, message);
        }
        logger.error(message);
    }

    public static String backtrace(Throwable t) {
        String trace = ExceptionUtils.getStackTrace(t);
        // Mask the password carried by a refresh error
        if (t instanceof VirtualMachineManager.RefreshError) {
            VirtualMachineManager.RefreshError re = (VirtualMachineManager.RefreshError) t;
            if (re.getPassword() != null && trace != null) {
                trace = trace.replace(re.getPassword(), "****");
            }
        }
        return trace;
    }

    public static void handleUnexpected(String message, Logger l, Exception e) {
        LogBase.handleUnexpected(message, l, e);
    }

    public static void handleUnexpected(Logger l, Exception e) {
        LogBase.handleUnexpected(l, e);
    }

    public static void handleUnexpected(Exception e) {
        LogBase.handleUnexpected(e);
    }

    private static AccumulatedLog accumulatedLog;
    private static boolean logAccumulationEnabled = false;

    public static synchronized void enableLogAccumulation() {
        // Calling enableLogAccumulation() after it has already been enabled is allowed.
        if (!logAccumulationEnabled) {
            // A new log is made only on the first enable, so repeated calls keep what has gathered
            // so far.
            accumulatedLog = new AccumulatedLog();
            logAccumulationEnabled = true;
        }
    }

    /**
     * Returns null while accumulation is disabled.
     */
    public static AccumulatedLog getAccumulatedLog() {
        return accumulatedLog;
    }

    public static synchronized AccumulatedLog disableLogAccumulation() {
        // The caller takes the gathered entries. This is null if accumulation was never enabled,
        // and the next enable starts an empty log.
        AccumulatedLog accumulatedSoFar = accumulatedLog;
        accumulatedLog = null;
        logAccumulationEnabled = false;
        return accumulatedSoFar;
    }

    public static boolean isLogAccumulationEnabled() {
        return logAccumulationEnabled;
    }
}
