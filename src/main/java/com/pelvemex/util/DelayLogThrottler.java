package com.pelvemex.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * <p>
 * DelayLogThrottler keeps state and exposes an API that is used to determine if a given log message should
 * be published. It (1) will delay for a configured period before it first publishes the given message, and (2) it will
 * only allow messages to be published per configured interval.
 * </p>
 *
 * <p>Intended for repeatedly called methods (e.g. timer tasks, or methods called by loops). Caution needs to be used when
 * using this class in combination with methods where the log messages may be a function of a state change.
 * The following is a valid use case:</p>
 * <code>
 * if (cache.lastLookupFailed) {
 *      <br>
 *      delayLogThrottler.log(key, message)<br>
 * }<br>
 * // do work
 * </code>
 */
public class DelayLogThrottler {
    private static final Logger logger = Logger.getLogger("vcentercache");

    public static final long ONE_MINUTE_IN_MS = 60 * 1000;
    private static final long ONE_HOUR = 60 * ONE_MINUTE_IN_MS;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long ONE_WEEK = 7 * ONE_DAY;

    /**
     * Throttler settings by key.
     */
    protected Map<String, ThrottlerSetting> settings;

    public DelayLogThrottler() {
        this.settings = new HashMap<>();
    }

    /**
     * The given map is used directly, so both sides see every registration and timing change.
     */
    public DelayLogThrottler(Map<String, ThrottlerSetting> settings) {
        this.settings = settings;
    }

    /**
     * Register the given log message with a throttler setting
     */
    public void register(String key, Log.Message message, long delayInMs, long intervalInMs) {
        register(key, message, delayInMs, intervalInMs, false);
    }

    /**
     * Register the given log message with a throttler setting
     */
    public void register(String key, Log.Message message, long delayInMs, long intervalInMs, boolean logOnce) {
        // The key cannot be null because log() looks the setting up by it. Registering an existing
        // key again replaces its setting and discards its timings.
        if (null == key) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        ThrottlerSetting setting = new ThrottlerSetting(key, message, delayInMs, intervalInMs, logOnce);
        this.settings.put(key, setting);
        debug("Register: " + setting.toString());
    }

    /**
     * Log a message after caller-supplied delay and can only be logged once a day
     *
     * @return message that was logged, if any
     */
    public String logDaily(String key, long delayInMs, Log.Message message, Object... args) {
        return registerAndLog(key, delayInMs, ONE_DAY, message, args);
    }

    /**
     * Log a message after caller-supplied delay and only once a week
     *
     * @return message that was logged, if any
     */
    public String logWeekly(String key, long delayInMs, Log.Message message, Object... args) {
        return registerAndLog(key, delayInMs, ONE_WEEK, message, args);
    }

    private String registerAndLog(String key, long delayInMs, long intervalInMs, Log.Message message, Object... args) {
        // A null key falls back to the formatted message, so each distinct set of argument values
        // is throttled separately.
        key = null == key ? message.getFormattedMessage(args) : key; // set to formatted message
        ThrottlerSetting setting = this.settings.get(key);
        // An existing registration is kept, so the delay and interval passed on later calls are
        // ignored.
        if (null == setting) {
            // register first, the setting is then looked up by log()
            register(key, message, delayInMs, intervalInMs);
        }
        return log(key, args);
    }

    /**
     * Log (i.e. publish) the given type of message. Typically, the arguments used in the message are transient state based
     * on a code execution time, yet constant reference params (like keys) should be registered with the throttler
     *
     * @return message that was logged, if it was published
     */
    public String log(String key, Object... args) {
        ThrottlerSetting setting = this.settings.get(key);
        // The assertion only runs when assertions are enabled. Otherwise an unregistered key fails
        // with a NullPointerException in canLog.
        assert (setting != null) : "Please first register the Log.Message " + key;

        long now = System.currentTimeMillis();
        debug("now is: " + now);
        if (canLog(setting, now)) {
            String message = Log.log(setting.getMessage(), args);
            // Only a published message moves lastPublished forward; a suppressed call leaves it
            // unchanged.
            setting.setLastPublishedInMs(now);
            return message;
        }
        return null;
    }

    /**
     * Checks the associated time settings to see if a log message should be published (or delayed).
     * On the first execution, this also sets the firstSeen time.
     *
     * @return <code>true</code> if we should log
     */
    private boolean canLog(ThrottlerSetting setting, long now) {
        // always set the first time we see it
        if (setting.getFirstSeenInMs() == 0) {
            // Zero means "not seen yet". reset() relies on this to restart the delay.
            setting.setFirstSeenInMs(now);
            debug(setting.getKey() + ", " + "set firstSeen to now: " + now);
        }

        // delay cycle counts from whenever we first see it
        boolean delayHasPassed = false;
        // For example, first seen at 1000 with a delay of 5000 gives a delayDiff of 0 at now =
        // 6000, so logging is allowed from then on.
        long delayDiff = now - setting.getDelayInMs() - setting.getFirstSeenInMs();
        if (delayDiff >= 0) {
            delayHasPassed = true;
        }
        debug(setting.getKey() + ", " + "delayHasPassed is " + delayHasPassed);

        // log only once and after delay has passed
        if (delayHasPassed && setting.isLogOnce()) {
            // log only if we haven't logged first time
            boolean flag = false;
            if (setting.getLastPublishedInMs() == 0) {
                flag = true;
            }
            debug(setting.getKey() + ", " + "logOnce case: " + flag);
            return flag;
        }

        // interval cycle counts from whenever we last logged
        boolean intervalHasPassed = false;
        // lastPublished starts at 0, so with epoch milliseconds this difference is now minus the
        // interval. That is positive for any interval shorter than the time since the epoch, so
        // the first publish happens as soon as the delay has passed.
        long intervalDiff = now - setting.getLastPublishedInMs() - setting.getIntervalInMs();
        if (intervalDiff >= 0) {
            intervalHasPassed = true;
        }
        debug(setting.getKey() + ", " + "intervalHasPassed is: " + intervalHasPassed);

        // log only if delay has passed AND interval has passed
        if (delayHasPassed && intervalHasPassed) {
            return true;
        }

        return false;
    }

    /**
     * Reset the stored timings, thereby logging (depending on the configuration) again first after delay then
     * per configured interval.
     *
     * @param key
     *            - of the stored throttling setting
     */
    public void reset(String key) {
        // An unknown key is ignored.
        ThrottlerSetting setting = this.settings.get(key);
        if (setting != null) {
            setting.setFirstSeenInMs(0);
            setting.setLastPublishedInMs(0);
        }
    }

    public void dumpCache(String message) {
        debug("Dumping DelayLogThrottler cache: " + message);
        for (ThrottlerSetting object : this.settings.values()) {
            debug(object.toString());
        }
    }

    String printThrottlerSetting(String key) {
        ThrottlerSetting setting = this.settings.get(key);
        if (setting != null) {
            return setting.toString();
        }
        return null;
    }

    void debug(String message) {
        if (Constants.getDelayLogThrottler()) {
            logger.debug(message);
        }
    }

    protected ThrottlerSetting getThrottlerSetting(String key) {
        return this.settings.get(key);
    }

    /**
     * This is a read-only view of the live map, so it still reflects later registrations.
     */
    protected Map<String, ThrottlerSetting> getThrottleSettings() {
        return Collections.unmodifiableMap(settings);
    }

    /**
     * Logs the given message only if the message registered under the given key has been published
     * at least once before (regardless of interval).
     */
    public void logMessageAfterAnotherHasPublished(String keyOfPublishedMessage, Log.Message messageToLog,
                                                   Object... args) {
        ThrottlerSetting setting = getThrottlerSetting(keyOfPublishedMessage);
        // if it has already been logged, then log the given message too
        if (setting != null && setting.getLastPublishedInMs() > 0) {
            Log.log(messageToLog, args);
        }
    }

    /**
     * In-memory specification of how often a message can be logged.
     */
    public class ThrottlerSetting {
        private String key;
        private Log.Message message;
        private long delayInMs;
        private long intervalInMs;
        private long firstSeenInMs;
        private long lastPublishedInMs;
        private boolean logOnce;

        public ThrottlerSetting(String key, Log.Message message, long delayInMs, long intervalInMs, boolean logOnce) {
            this.key = key;
            this.message = message;
            this.delayInMs = delayInMs;
            this.intervalInMs = intervalInMs;
            this.logOnce = logOnce;
        }

        public long getDelayInMs() {
            return this.delayInMs;
        }

        public long getIntervalInMs() {
            return this.intervalInMs;
        }

        public Object getKey() {
            return this.key;
        }

        public Log.Message getMessage() {
            return this.message;
        }

        public long getFirstSeenInMs() {
            return this.firstSeenInMs;
        }

        public boolean isLogOnce() {
            return this.logOnce;
        }

        public void setFirstSeenInMs(long timeInMs) {
            this.firstSeenInMs = timeInMs;
        }

        public long getLastPublishedInMs() {
            return this.lastPublishedInMs;
        }

        public void setLastPublishedInMs(long timeInMs) {
            this.lastPublishedInMs = timeInMs;
        }

        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            }
            if (object == this) {
                return true;
            }
            if (object.getClass() != getClass()) {
                return false;
            }

            ThrottlerSetting rhs = (ThrottlerSetting) object;
            return new EqualsBuilder().append(getKey(), rhs.getKey()).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(getKey()).toHashCode();
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();

            buf.append("ThrottlerSetting [");
            buf.append("key=").append(key);
            buf.append(", message=").append(message.getIdentifier());
            buf.append(", delayInMs=").append(delayInMs);
            buf.append(", intervalInMs=").append(intervalInMs);
            buf.append(", firstSeenInMs=").append(firstSeenInMs);
            buf.append(", lastPublishedInMs=").append(lastPublishedInMs);
            buf.append("]");

            return buf.toString();
        }
    }
}
