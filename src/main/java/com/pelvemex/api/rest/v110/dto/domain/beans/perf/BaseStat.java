/*
 * Base for statistics that cover a time window: a start and end in epoch milliseconds plus the
 * interval length in whole seconds. Subclasses fill these values through the protected
 * constructor; the no-argument constructor leaves all three at zero. equals and hashCode use all
 * three values plus the exact runtime class, and compareTo orders instances by start time, then
 * end time.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.perf;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Base class for all statistics.
 */
@XmlRootElement
public class BaseStat extends PelvemexObject implements Comparable<BaseStat> {

    private long timeStartMs;
    private long timeEndMs;
    private long intervalSeconds;

    public BaseStat() {
    }

    /**
     * With a null end, the end equals the start and the interval is 0. Integer division truncates,
     * so a start of 0 and an end of 1500 ms give an interval of 1 second.
     */
    protected BaseStat(Date start, Date end) {
        this.timeStartMs = start.getTime();
        this.timeEndMs = end != null ? end.getTime() : timeStartMs;
        this.intervalSeconds = (timeEndMs - timeStartMs) / 1000;
    }

    @XmlAttribute
    public long getTimeStartMs() {
        return timeStartMs;
    }

    @XmlAttribute
    public long getTimeEndMs() {
        return timeEndMs;
    }

    @XmlAttribute
    public long getIntervalSeconds() {
        return intervalSeconds;
    }

    @Override
    public int compareTo(BaseStat o) {
        int result = -1;
        if (o == null) {
            throw new NullPointerException("Argument is null");
        }
        if (this.equals(o)) {
            result = 0;
        } else {
            // This is reached only when equals failed, so an object of another subclass is
            // rejected even if its times match.
            if (!o.getClass().equals(getClass())) {
                throw new IllegalArgumentException("Argument type is different. Expected type: " + getClass().getName() + " Found type: " + o.getClass().getName());
            }
            // A start of 1000 sorts before a start of 2000 whatever the end times are; end times
            // are compared only when the starts match.
            if (this.timeStartMs < o.timeStartMs) {
                result = -1;
            } else if (this.timeStartMs == o.timeStartMs) {
                if (this.timeEndMs < o.timeEndMs) {
                    result = -1;
                } else if (this.timeEndMs == o.timeEndMs) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else {
                result = 1;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object arg) {
        boolean result = false;
        // Comparing getClass rather than using instanceof keeps two different subclasses with the
        // same window unequal, which matches the class check in compareTo.
        if (arg != null && arg.getClass().equals(getClass())) {
            BaseStat bsArg = (BaseStat) arg;
            if (this.timeEndMs == bsArg.timeEndMs && this.timeStartMs == bsArg.timeStartMs && this.intervalSeconds == bsArg.intervalSeconds) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low halves; for example, a start
        // of 4294967296 (1 shifted left 32) folds to 1. The same three fields as in equals feed
        // the hash, so equal objects hash alike.
        int result = (int) (timeStartMs ^ (timeStartMs >>> 32));
        result = 31 * result + (int) (timeEndMs ^ (timeEndMs >>> 32));
        result = 31 * result + (int) (intervalSeconds ^ (intervalSeconds >>> 32));
        return result;
    }
}
