/*
 * Adds a per-key cap on top of DelayLogThrottler's delay logic. register starts a counter at zero
 * for the key. log raises the counter each time the parent actually emits the message. When the
 * counter reaches the maximum, log emits VCACHE_ALERT_GENERATION_STOPPED once and drops every
 * later call. reset zeroes the counter along with the parent's state. A key must be registered
 * before log is called on it.
 */
package com.pelvemex.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LimitedLoggingDelayLogThrottler extends DelayLogThrottler {

	/*
	 * This constant dictates how many alerts will be generated for a given alert message ID before that particular alert
	 * are throttled and no subsequent alerts will be generated.
	 */
	private int maximum_logging_count = Constants.getAsInt("pelvemex.com.logthrottler.maximum.logging.count", 2);
	private Map<String, Integer> throttlerCountSettings = new HashMap<String, Integer>();

	public LimitedLoggingDelayLogThrottler() {
		// empty constructor
	}

	/**
	 * The given count replaces the configured default cap.
	 */
	public LimitedLoggingDelayLogThrottler(int count) {
		this.maximum_logging_count = count;
	}

	@Override
	public void register(String key, Log.Message message, long delayInMs, long intervalInMs) {
		register(key, message, delayInMs, intervalInMs, false);
	}

	@Override
	public void register(String key, Log.Message message, long delayInMs, long intervalInMs, boolean logOnce) {
		super.register(key, message, delayInMs, intervalInMs, logOnce);
		// Registering a key again restarts its counter at zero.
		throttlerCountSettings.put(key, 0);
	}

	@Override
	public void reset(String key) {
		super.reset(key);
		Integer loggingCount = throttlerCountSettings.get(key);
		// Only keys that are already registered are reset; an unknown key is not added here.
		if (loggingCount != null) {
			throttlerCountSettings.put(key, 0);
		}
	}

	@Override
	public String log(String key, Object... args) {
		synchronized (this) {
			Integer loggingCount = throttlerCountSettings.get(key);
			// With assertions disabled, an unregistered key instead fails when the null count is
			// unboxed in the comparison below.
			assert (loggingCount != null) : "Please first register the Log.Message " + key;
			// With a cap of 2, two emitted messages bring the count to 2. The next call then logs
			// the stop alert and sets the count to 3. Every later call returns null without
			// reaching the parent.
			if (loggingCount == this.maximum_logging_count) {
				loggingCount += 1;
				throttlerCountSettings.put(key, loggingCount);

				return Log.log(Log.Message.VCACHE_ALERT_GENERATION_STOPPED, key, this.getThrottlerSetting(key).getMessage()
						.getFormattedMessage(args));
			} else if (loggingCount > this.maximum_logging_count) {
				debug("Maximum logging count reached and cannot generate log event: " + key
						+ " - " + this.getThrottlerSetting(key).getMessage().getFormattedMessage(args));
				return null;
			}

			String loggedMessage = super.log(key, args);
			// The count rises only when the parent actually emits the message, so calls suppressed
			// by the delay do not use up the cap.
			if (loggedMessage != null) {
				loggingCount += 1;
				throttlerCountSettings.put(key, loggingCount);
				debug("logging count for " + key + " is " + loggingCount);
			}
			return loggedMessage;
		}
	}

	@Override
	public void dumpCache(String message) {
		debug("Dumping DelayLogThrottler cache: " + message);

		ThrottlerSetting object;
		for (Iterator<ThrottlerSetting> iterator = this.getThrottleSettings().values().iterator(); iterator.hasNext();) {
			object = iterator.next();
			String message_ = object.toString();
			// Drops the last character of the parent's text, then appends the logging count and a
			// closing bracket.
			String message2 = message_.substring(0, message_.length() - 1);
			message2 += ", loggingCount=" + throttlerCountSettings.get(object.getKey()) + "]";

			debug(message2);
		}
	}

}
