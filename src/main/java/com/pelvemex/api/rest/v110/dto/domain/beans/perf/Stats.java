/*
 * Gathers performance slices of type T into a set kept in sort order and tracks the time window
 * they span, plus a creation time, for XML output through the annotated getters. Slices come in
 * one at a time through addSlice, which widens the start and end times as it goes, or in bulk
 * through setSortedStats, which merges them and then takes the window from the first and last
 * slices. The first slice in sort order is returned by getLatestSlice and also serves as the
 * comparison object when containers of these are sorted.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.perf;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.sorting.ComparableContainer;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.CollectionUtils;

/**
 * The Statistics.
 *
 */
@XmlRootElement
public class Stats<T extends BaseStat> extends PelvemexObject implements ComparableContainer {

    /**
     * Default time value for start and end time.
     */
    public static final long DEFAULT_TIME_VALUE = -1;

    // Creation Time
    private long creationTime;

    // start Time
    private long startTime = DEFAULT_TIME_VALUE;

    // end Time
    private long endTime = DEFAULT_TIME_VALUE;

    // Sorted Stats
    private SortedSet<T> sortedStats;

    // UUID
    private Uuid commonUuid;

    /**
     * Empty Constructor.
     */
    public Stats() {
        // The slice set is created only here, so every constructor must call initialize before any
        // slice is added.
        initialize();
    }

    /**
     * @param ct creation time
     */
    public Stats(long ct) {
        initialize();
        // Only this constructor sets the creation time; the empty one leaves it at 0.
        this.creationTime = ct;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // A TreeSet built with no comparator orders slices by their natural ordering, so T must be
        // Comparable. A slice that compares equal to one already held is dropped.
        sortedStats = new TreeSet<T>();
    }

    @XmlAttribute
    public long getCreationTime() {
        return creationTime;
    }

    @XmlAttribute
    public long getStartTime() {
        return startTime;
    }

    @XmlAttribute
    public long getEndTime() {
        return endTime;
    }

    /**
     * Counts distinct slices only, since equal-comparing duplicates are never stored.
     */
    public int getNumberOfSlices() {
        return sortedStats.size();
    }

    @XmlElementWrapper(name = "sortedStats")
    @XmlElement(name = "sortedStat")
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
     * Example: with both times at -1, adding a 100–200 slice sets start 100 and end 200. Adding
     * 50–150 next moves start to 50 and keeps end at 200. A null slice throws instead of being
     * added.
     */
    public void addSlice(T s) {
        if (s != null) {
            sortedStats.add(s);
            long incomingStartTime = s.getTimeStartMs();
            long incomingEndTime = s.getTimeEndMs();
            // -1 marks the time as unset, so a slice whose real start is -1 is treated the same as
            // no start.
            if (startTime == DEFAULT_TIME_VALUE) {
                startTime = incomingStartTime;
            } else if (startTime > incomingStartTime) {
                startTime = incomingStartTime;
            }
            if (endTime == DEFAULT_TIME_VALUE) {
                endTime = incomingEndTime;
            } else if (endTime < incomingEndTime) {
                endTime = incomingEndTime;
            }
        } else {
            throw new NullPointerException("Attempt to add null slice in SlicePack.");
        }
    }

    public void setSortedStats(List<T> sortedStats) {
        // Adds to whatever slices are already held rather than replacing them.
        this.sortedStats.addAll(sortedStats);
        this.startTime = DEFAULT_TIME_VALUE;
        this.endTime = DEFAULT_TIME_VALUE;
        if (this.sortedStats != null && this.sortedStats.size() > 0) {
            if (this.sortedStats.first() != null) {
                // The window comes from the first and last slices in sort order, not from a min
                // and max over every slice as addSlice does.
                this.startTime = this.sortedStats.first().getTimeStartMs();
            }
            if (this.sortedStats.last() != null) {
                this.endTime = this.sortedStats.last().getTimeEndMs();
            }
        }
    }

    @XmlTransient
    public T getLatestSlice() {
        // Returns null when the set is empty.
        T result = null;
        // Assumes stats are sorted with the latest time at the first index.
        if (!CollectionUtils.isEmpty(sortedStats)) {
            result = sortedStats.first();
        }
        return result;
    }

    @Override
    @XmlTransient
    public Object getComparisonObject() {
        // Lets sorting code order whole Stats objects by their first slice.
        return getLatestSlice();
    }
}
