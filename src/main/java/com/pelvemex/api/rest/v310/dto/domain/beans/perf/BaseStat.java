/*
 * Gives each performance sample a time window, built from two java.util.Date values, and the
 * window's length in whole seconds, all written as XML attributes. compareTo orders samples of the
 * same class by window start and then by window end, so they can be kept in sorted sets.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * Base type for the stats. Stats use time window semantics: start of the time window, and end of the time window.
 */
@XmlRootElement
public class BaseStat extends PelvemexObject implements Comparable<BaseStat> {

    private DateTime timeStart;

    private DateTime timeEnd;

    private long intervalSeconds;

    public BaseStat() {
    }

    public BaseStat(final Date start, final Date end) {
        this.timeStart = start != null ? new DateTime(start) : null;
        // A null end falls back to the start, giving a zero-length window; if start is null,
        // intervalSeconds stays 0.
        this.timeEnd = end != null ? new DateTime(end) : this.timeStart;
        if ((timeEnd != null) && (timeStart != null)) {
            // Integer division truncates: an end 301900 ms after the start gives 301, not 302.
            this.intervalSeconds = (timeEnd.getMillis() - timeStart.getMillis()) / 1000;
        }
    }

    @XmlAttribute
    public DateTime getTimeStart() {
        return timeStart;
    }

    @XmlAttribute
    public DateTime getTimeEnd() {
        return timeEnd;
    }

    @XmlAttribute
    public long getIntervalSeconds() {
        return intervalSeconds;
    }

    @Override
    public int compareTo(final BaseStat o) {
        int result = -1;
        if (o != null) {
            if (this.equals(o)) {
                result = 0;
            } else if (!o.getClass().equals(this.getClass())) {
                throw new IllegalArgumentException("Argument type is different. "
                        + "Expected type: " + this.getClass().getName() + " Found type: " + o.getClass().getName());
            } else {

                // A null start counts as 0 ms, so such a sample sorts before any sample whose
                // start lies after the epoch.
                if ((this.timeStart != null ? this.timeStart.getMillis() : 0L) <
                        (o.timeStart != null ? o.timeStart.getMillis() : 0L)) {
                    result = -1;
                } else if ((this.timeStart != null ? this.timeStart.getMillis() : 0L) ==
                        (o.timeStart != null ? o.timeStart.getMillis() : 0L)) {

                    // Reached only when the starts are equal; a null end likewise counts as 0 ms.
                    if ((this.timeEnd != null ? this.timeEnd.getMillis() : 0L) <
                            (o.timeEnd != null ? o.timeEnd.getMillis() : 0L)) {
                        result = -1;
                    } else if ((this.timeEnd != null ? this.timeEnd.getMillis() : 0L) ==
                            (o.timeEnd != null ? o.timeEnd.getMillis() : 0L)) {
                        // Distinct slices of one window, e.g. phase timers of one timestamp, all
                        // stay in a Stats TreeSet.
                        result = -1;
                    } else {
                        result = 1;
                    }
                } else {
                    result = 1;
                }


            }
        } else {
            throw new NullPointerException("Argument is null");
        }
        return result;
    }
}
