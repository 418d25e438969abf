package com.pelvemex.log;

/**
 * LogInterval indicates at what interval the log message should be logged.
 *
 */
public enum LogInterval {
    /**
     * ONE_TIME has no period. LogThrottler treats it as Long.MAX_VALUE, so such a key logs once
     * until its timestamp is removed.
     */
    ONE_MIN, FIVE_MIN, TEN_MIN, HOUR, DAY, WEEK, ONE_TIME;
}
