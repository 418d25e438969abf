package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.Pageable;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.sorting.ComparableContainer;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;

/**
 * Slices are kept in a TreeSet, so their order comes from the slice type's compareTo. Two slices
 * that compare equal count as duplicates, and only the first is kept.
 */
@XmlRootElement
public class Stats<T extends BaseStat> extends PelvemexObject implements ComparableContainer, Pageable, LastUpdatedTime {
    /**
     * The epoch is the "never set" sentinel. A real slice that starts or ends exactly at the epoch
     * looks unset, and the next slice added replaces it.
     */
    public static final DateTime DEFAULT_TIME_VALUE = new DateTime(0);

    private DateTime startTime = DEFAULT_TIME_VALUE;
    private DateTime endTime = DEFAULT_TIME_VALUE;

    private SortedSet<T> sortedStats;
    private Uuid commonUuid; // commonUuid -- optional field.

    public Stats() {
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Runs from the constructor, so the set exists before any slice is added.
        sortedStats = new TreeSet<>();
    }

    @XmlAttribute
    public DateTime getStartTime() {
        return startTime;
    }

    @XmlAttribute
    public DateTime getEndTime() {
        return endTime;
    }

    /**
     * Counts distinct slices after the TreeSet has dropped duplicates.
     */
    @XmlAttribute
    public int getNumberOfSlices() {
        return sortedStats.size();
    }

    /**
     * Returns the live set. Adding to it directly skips the startTime and endTime updates done by
     * addSlice.
     */
    @XmlElement(name = "sortedStats")
    public Collection<T> getSortedStats() {
        return sortedStats;
    }

    public Uuid getCommonUuid() {
        return commonUuid;
    }

    public void setCommonUuid(Uuid commonUuid) {
        this.commonUuid = commonUuid;
    }

    /**
     * addSlice, add a inputSlice of type T -- besides adding, check the time
     * component of the provided inputSlice. If inputSlice has a smaller-start
     * time than our startTime; accept this as the new startTime. If inputSlice
     * has a larger end time than out endTime; accept this time for our endTime.
     *
     * @param s the slice to add; must not be null
     */
    public void addSlice(T s) {
        if (s != null) {
            sortedStats.add(s);
            DateTime incomingStartTime = s.getTimeStart();
            DateTime incomingEndTime = s.getTimeEnd();

            // Example: a first slice of 10:00 to 10:05 sets both bounds. A later slice of 09:55 to
            // 10:00 lowers the start to 09:55 and leaves the end at 10:05.
            if (startTime.equals(DEFAULT_TIME_VALUE)) {
                // we have never processed any time values,
                // always accept the first ones we see.
                startTime = incomingStartTime;
            } else if (startTime.isAfter(incomingStartTime)) {
                // we have seen an incoming time window with a startTime
                // prior to our own -- accept it.
                startTime = incomingStartTime;
            }

            if (endTime.equals(DEFAULT_TIME_VALUE)) {
                // we have never processed any time values,
                // always accept the first ones we see.
                endTime = incomingEndTime;
            } else if (endTime.isBefore(incomingEndTime)) {
                // we have seen an incoming time window with a endTime
                // beyond our own -- accept it.
                endTime = incomingEndTime;
            }
        } else {
            throw new NullPointerException("Attempt to add null slice in SlicePack.");
        }
    }

    /**
     * Appends to the slices already held rather than replacing them. It then resets the bounds to
     * the first slice's start and the last slice's end in sort order. A null list throws
     * NullPointerException.
     */
    public void setSortedStats(List<T> sortedStats) {
        this.sortedStats.addAll(sortedStats);

        startTime = DEFAULT_TIME_VALUE;
        endTime = DEFAULT_TIME_VALUE;
        if (this.sortedStats != null && this.sortedStats.size() > 0) {
            if (this.sortedStats.first() != null) {
                startTime = this.sortedStats.first().getTimeStart();
            }

            if (this.sortedStats.last() != null) {
                endTime = this.sortedStats.last().getTimeEnd();
            }
        }
    }

    @XmlTransient
    public T getLatestSlice() {
        T result = null;
        // Returns null when there are no slices.
        if (!CollectionUtils.isEmpty(sortedStats)) {
            result = sortedStats.last();
        }
        return result;
    }

    @XmlTransient
    public T getOldestSlice() {
        T result = null;
        if (!CollectionUtils.isEmpty(sortedStats)) {
            result = sortedStats.first();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @XmlTransient
    public Object getComparisonObject() {
        return getLatestSlice();
    }

    @Override
    public DateTime getFirstTimestamp(PageFilterSpec spec) {
        if (getOldestSlice() != null) {
            return getOldestSlice().getTimeStart();
        }
        return new DateTime(0);
    }

    /**
     * Uses the latest slice's start time, not its end. With no slices it returns the epoch.
     */
    @Override
    public DateTime getLastTimestamp(PageFilterSpec spec) {
        if (getLatestSlice() != null) {
            return getLatestSlice().getTimeStart();
        }
        return new DateTime(0);
    }

    @Override
    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    public DateTime getLastUpdatedTime() {
        if (getLatestSlice() != null) {
            return getLatestSlice().getTimeStart();
        }
        return new DateTime(0);
    }

    /**
     * Empty on purpose. The value is always derived from the latest slice, so a value set here or
     * unmarshalled is dropped.
     */
    @Override
    public void setLastUpdatedTime(DateTime time) {
    }
}
