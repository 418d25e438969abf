package com.pelvemex.util;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;

import java.util.Enumeration;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggerFactory;

/**
 * This is a custom Pelvemex logger for use with debug statements at different levels in the code.
 *
 * Usage:
 * <pre>
 *   PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger(SomeClass.class);
 *   logger.debug1("some message");
 *   logger.debug5("some lengthy message");
 * </pre>
 */
public class PelvemexDebugLogger extends Logger {

    /**
     * The level is read through Constants on every log call, so a change takes effect without
     * recreating loggers.
     */
    public static final String PELVEMEX_DEBUG_LEVEL_PROPERTY = "com.pelvemex.util.pelvemex.loglevel";
    public static final String MDC_LOG_LEVEL = "com.pelvemex.util.pelvemex.mdc.loglevel";

    // The levels currently supported are: 1 - 5
    // Where 1 is less logging and 5 is more logging
    public static final int PELVEMEX_DEBUG_LEVEL1 = 1;
    public static final int PELVEMEX_DEBUG_LEVEL2 = 2;
    public static final int PELVEMEX_DEBUG_LEVEL3 = 3;
    public static final int PELVEMEX_DEBUG_LEVEL4 = 4;
    public static final int PELVEMEX_DEBUG_LEVEL5 = 5;

    // Logger prefix
    public static final String PELVEMEX_LOGGER_PREFIX = "PelvemexDebugLogger.";

    // Is tracking the last message behavior enabled
    private boolean isTrackLastMessage = false;

    // The last message which is logged with current configure logging level
    private Object lastMessage = null;

    static {
        // Throttle debug loggers with a 10 minute interval
        LogThrottler.register(PELVEMEX_LOGGER_PREFIX, LogInterval.TEN_MIN);
    }

    /**
     * Protected ctors for the PelvemexDebugLogger.
     *
     * @param name
     *            the logger name
     */
    protected PelvemexDebugLogger(final String name) {
        super(name);
    }

    /**
     * Returns an PelvemexDebugLogger object for the supplied name.
     *
     * @param name
     *            the logger name
     * @return the logger instance
     */
    public static PelvemexDebugLogger getLogger(final String name) {
        // The prefixed name keeps these loggers apart from the plain logger of the same name. If a
        // non-PelvemexDebugLogger is already registered under the prefixed name, the cast throws
        // ClassCastException.
        final PelvemexDebugLogger logger = (PelvemexDebugLogger) LogManager.getLogger(PELVEMEX_LOGGER_PREFIX + name,
                new PelvemexDebugLoggerFactory());

        // With level ALL, log4j never filters these messages; gating is done only by the Pelvemex
        // debug level.
        logger.setLevel(Level.ALL);

        // Inherit appenders from the original logger
        // and add them to the current PelvemexDebugLogger instance
        Enumeration<Appender> appenders = LogManager.getLogger(name).getAllAppenders();
        while (appenders.hasMoreElements()) {
            logger.addAppender(appenders.nextElement());
        }
        return logger;
    }

    /**
     * Returns an PelvemexDebugLogger object for the supplied class.
     *
     * @param clazz
     *            the supplied class
     * @return the logger instance
     */
    public static PelvemexDebugLogger getLogger(@SuppressWarnings("rawtypes") final Class clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * Not supported; always throws UnsupportedOperationException.
     *
     * @param name
     *            the logger name
     * @param factory
     *            a factory that can make sub-classes of Logger
     * @return never returns
     */
    public static PelvemexDebugLogger getLogger(final String name, final LoggerFactory factory) {
        // This static method hides Logger.getLogger(String, LoggerFactory) when called through
        // this class, so callers cannot pick another factory.
        throw new UnsupportedOperationException("Please use base class method Logger.getLogger(String name, LoggerFactory factory);");
    }

    /**
     * Internal log method that handles the logging based on Debug level.
     *
     * @param logLevel
     *            the log-level
     * @param message
     *            the message to log
     */
    private void log(final int logLevel, final Object message) {
        // Cleared on every call, so lastMessage holds a message only if this call logged it with
        // tracking on.
        lastMessage = null;
        if (isDebugLevelEnabled(logLevel)) {
            debug(message);
            if (isTrackLastMessage) {
                lastMessage = message;
            }
        }
    }

    /**
     * Reads the Pelvemex Debug level from the system property, defaulting to 1.
     *
     * @return the current debug-logging level
     */
    public static int getCurrentDebugLoggingLevel() {
        return Constants.getAsIntSilently(PELVEMEX_DEBUG_LEVEL_PROPERTY, 1);
    }

    /**
     * A wrapper util API which is visible outside this package.
     *
     * @param level
     *            the level on which the debug logging should occur
     * @return true if debug level is enabled
     */
    public static boolean isDebugLevelEnabled(final int level) {
        // For example, a configured level of 3 enables debug1 through debug3 and suppresses debug4
        // and debug5.
        return getCurrentDebugLoggingLevel() >= level;
    }

    /**
     * Util method to debug at level 1.
     *
     * @param message
     *            the message to log
     */
    public void debug1(final Object message) {
        log(PELVEMEX_DEBUG_LEVEL1, message);
    }

    /**
     * Util method to debug at level 2.
     *
     * @param message
     *            the message to log
     */
    public void debug2(final Object message) {
        log(PELVEMEX_DEBUG_LEVEL2, message);
    }

    /**
     * Util method to debug at level 3.
     *
     * @param message
     *            the message to log
     */
    public void debug3(final Object message) {
        log(PELVEMEX_DEBUG_LEVEL3, message);
    }

    /**
     * Util method to debug at level 4.
     *
     * @param message
     *            the message to log
     */
    public void debug4(final Object message) {
        log(PELVEMEX_DEBUG_LEVEL4, message);
    }

    /**
     * Util method to debug at level 5.
     *
     * @param message
     *            the message to log
     */
    public void debug5(final Object message) {
        log(PELVEMEX_DEBUG_LEVEL5, message);
    }

    /**
     * Debug the message based on the supplied custom logging level.
     *
     * @param logLevel
     *            the log-level
     * @param message
     *            the message to log
     */
    public void debug(final int logLevel, final Object message) {
        log(logLevel, message);
    }

    /**
     * Log at the level stored in the MDC under MDC_LOG_LEVEL, or at level 1
     * if none is set.
     *
     * @param message
     *            the message to log
     */
    public void debugByMDC(final Object message) {
        Integer logLevel = PELVEMEX_DEBUG_LEVEL1;
        try {
            // The MDC value must be an Integer; any other type throws here and falls back to level
            // 1.
            final Integer mdcLevel = (Integer) MDC.get(MDC_LOG_LEVEL);
            if (mdcLevel != null) {
                logLevel = mdcLevel;
            }
        } catch (Throwable e) {
            // A failure reading the MDC level is logged and the default level is used
            debug(ExceptionUtils.getFullStackTrace(e));
        }
        // The MDC level goes through the same gate as debugN, so it is still compared with the
        // configured level.
        debug(logLevel.intValue(), message);
    }

    /**
     * Enable the TrackLastMessage behavior.
     *
     * @param newState
     *            the log state(true or false)
     */
    @VisibleForTesting
    public void setEnableTrackLastMessage(boolean newState) {
        isTrackLastMessage = newState;
    }

    /**
     * Gets the last message if the TrackLastMessage behavior is enabled.
     *
     * @return the last message object
     */
    @VisibleForTesting
    public Object getLastTrackMessage() {
        return lastMessage;
    }
}
