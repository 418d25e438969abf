package com.pelvemex.log;

import com.pelvemex.db.AuditEvent;
import com.pelvemex.sm.common.util.LRUCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * LogBase routes messages to the user and support syslog loggers according
 * to their severity types and keeps audit events per operation id.
 */
public class LogBase {

    /**
     * Base interface for log messages. A message provides its identifier,
     * severities, template and formatted text.
     */
    public interface MessageBase {

        /**
         * logByType writes these prefixes as string literals, so changes here and there must be
         * kept in step.
         */
        public final static String LOG_IDENTIFIER_SUPPORT_ALERT_PATTERN = "ALERT:";
        public final static String LOG_IDENTIFIER_AUDIT_EVENT_PATTERN = "EVENT:AUDIT:";
        public final static String LOG_IDENTIFIER_USER_AUDIT_PATTERN = "USER:AUDIT:";
        public final static String LOG_IDENTIFIER_USER_NOTICE_PATTERN = "USER:NOTICE:";
        public final static String LOG_IDENTIFIER_USER_ALERT_PATTERN = "USER:ALERT:";

        public static final String SRA_LOG_CODE_IDENTIFIER = "LOG-SRA";
        public static final String LOG_OPERATION_ID_PATTERN = "EVENT-OPERATION-ID:";
        public final static String LOG_IDENTIFIER_ACTION = "ACTION: ";

        /** Produces a string from the arguments formatted according to the template. **/
        public String getFormattedMessage(Object... args);

        public String getIdentifier();

        public SeverityType getBaseSeverityType();

        public String getCode();

        public String getMessage();

        public String getRuntimeMessageTemplate();

        public String getAnnotaion();

        public List<SeverityType> getNestedBaseSeverities();
    }

    public static final DateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static final String CONTACT_SUPPORT = "\nContact support.";

    /** Stores Audit Event related to an Event Op Id. **/
    private static LRUCache<UUID, List<AuditEvent>> auditEventOperationMap = new LRUCache<UUID, List<AuditEvent>>(10);

    protected static final Logger SYSLOG_USER = Logger.getLogger("syslog.user");
    protected static final Logger SYSLOG_SUPPORT = Logger.getLogger("syslog.support");

    /**
     * Logger for unexpected exceptions.
     */
    protected static final Logger UNHANDLED_EXCEPTIONS = Logger
            .getLogger("unhandled.exceptions");

    /**
     * Custom log level for alerts.
     */
    private static final Level ALERT =
            new Level(45000, "ALERT", 1) {
            };

    /**
     * One counter is shared by every severity. A message logged under several severities gets a
     * distinct number for each line.
     */
    private static long logSequenceNumber = 0;

    /**
     * Synchronized so that concurrent log calls never receive the same number.
     */
    private static synchronized long getNextLogSequenceNumber() {
        return ++logSequenceNumber;
    }

    /**
     * Formats the message with the given arguments and logs it under its base
     * severity and each nested severity. Returns the formatted text.
     */
    public static String log(MessageBase m, Object... args) {
        return log(null, m, args);
    }

    /**
     * The base severity is logged first, then each nested severity in list order. A null
     * operationId means no audit caching and no operation tag. The formatted text is returned
     * whether or not anything was written.
     */
    public static String log(UUID operationId, MessageBase m, Object... args) {
        String output = m.getFormattedMessage(args);

        logByType(m.getBaseSeverityType(), m, output, operationId);

        for (SeverityType type : m.getNestedBaseSeverities()) {
            logByType(type, m, output, operationId);
        }

        return output;
    }

    public static void logByType(SeverityType type, MessageBase m, String output) {
        logByType(type, m, output, null);
    }

    public static void logByType(SeverityType type, MessageBase m, String output, UUID operationId) {
        // The tag is appended only on EVENT_AUDIT lines.
        final String OPERATION_ID_TAG = (operationId != null) ? " [EVENT-OPERATION-ID:" + operationId.toString() + "]"
                : "";

        // A null type throws NullPointerException. A severity without a case here throws
        // IllegalArgumentException.
        switch (type) {
        case DEBUG:
            SYSLOG_SUPPORT.debug(m.getIdentifier() + ": [" + getNextLogSequenceNumber() + "] " + output);
            break;
        case SUPPORT_NOTICE:
            SYSLOG_SUPPORT.info(m.getIdentifier() + ": [" + getNextLogSequenceNumber() + "] " + output);
            break;
        case SUPPORT_ALERT:
            SYSLOG_SUPPORT.info("ALERT:" + m.getIdentifier() + ": [" + getNextLogSequenceNumber() + "] " + output);
            break;
        case EVENT_AUDIT:
            // The audit event is cached before the syslog line is written.
            updateAuditEventCache(output, operationId, m.getIdentifier(), m.getAnnotaion());
            SYSLOG_SUPPORT.info("EVENT:AUDIT:" + m.getIdentifier() + ": [" + getNextLogSequenceNumber() + "] "
                    + output + OPERATION_ID_TAG);
            break;
        case USER_AUDIT:
            SYSLOG_USER.warn("USER:AUDIT:" + m.getIdentifier() + ": [" + getNextLogSequenceNumber() + "] " + output);
            break;
        case USER_NOTICE:
            SYSLOG_USER.warn("USER:NOTICE:" + m.getIdentifier() + ": [" + getNextLogSequenceNumber() + "] " + output);
            break;
        case USER_ALERT:
            SYSLOG_USER.warn("USER:ALERT:" + m.getIdentifier() + ": [" + getNextLogSequenceNumber() + "] " + output);
            break;
        default:
            throw new IllegalArgumentException("Unsure how to handle severity " + type.toString());
        }
    }

    /**
     * Events without an operation id are never cached.
     */
    private static void updateAuditEventCache(String message, UUID operationId, String messageIdentifier, String annotation) {
        // Guard clause
        if (operationId == null) {
            return;
        }
        // The lookup, the list creation and the add run under one lock. Otherwise two threads
        // seeing a new id could each store a list, and one thread's events would be lost.
        synchronized (auditEventOperationMap) {
            AuditEvent auditEvent = new AuditEvent(new Date(), messageIdentifier, operationId.toString(), message,
                    annotation);
            List<AuditEvent> events = auditEventOperationMap.get(operationId);
            if (events == null) {
                events = new ArrayList<AuditEvent>();
                auditEventOperationMap.put(operationId, events);
            }

            events.add(auditEvent);
        }
    }

    /**
     * Never returns null: an id with no cached events gets a new empty list, which is not stored
     * in the cache.
     */
    public static List<AuditEvent> getAuditEventsByOperationId(UUID operationId) {
        List<AuditEvent> events = null;
        synchronized (auditEventOperationMap) {
            List<AuditEvent> cached = auditEventOperationMap.get(operationId);
            if (cached != null) {
                events = new ArrayList<AuditEvent>(cached);
            }
        }

        // Return an empty list if no event.
        if (events == null) {
            events = new ArrayList<AuditEvent>();
        }

        return events;
    }

    /**
     * Returns a backtrace when handling an exception for logging or
     * including in exception to report strange situations.
     */
    public static String backtrace(Throwable t) {
        return ExceptionUtils.getStackTrace(t);
    }

    private static String UNEXPECTED_EXCEPTION = "Unexpected exception.";

    /**
     * handleUnexpected() logs a warning for an exception reached in
     * unexpected circumstances.
     *
     * @param l         The logger to use.
     * @param e         The exception thrown or discovered.
     * @param message   Additional context for the exception.
     */
    public static void handleUnexpected(String message, Logger l, Exception e) {
        // The message follows the fixed prefix after two spaces. The two-argument overload passes
        // the prefix itself as the message, so its line reads "Unexpected exception.  Unexpected
        // exception.".
        l.warn(UNEXPECTED_EXCEPTION + "  " + message, e);
    }

    public static void handleUnexpected(Logger l, Exception e) {
        handleUnexpected(UNEXPECTED_EXCEPTION, l, e);
    }

    /**
     * Goes to the "unhandled.exceptions" logger.
     */
    public static void handleUnexpected(Exception e) {
        handleUnexpected(UNHANDLED_EXCEPTIONS, e);
    }
}
