/*
 * Holds one phase of a timed run. setDataPoint copies the stats id, name, start time and elapsed
 * milliseconds from the current ResultSet row, and the accessors expose them, with DateTime
 * conversion offered only on the setter side.
 */
package com.pelvemex.db.phasetimer;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * One phase of a phase timer run: a row of phasetimer_phase_stats.
 */
public class PhaseTimerPhaseDataPoint {
    public static final String PHASE_ID = "phase_id";
    public static final String STATS_ID = "phasetimer_stats_id";
    public static final String NAME = "name";
    public static final String TIMESTAMP = "timestamp";
    public static final String ELAPSED = "elapsed";

    /**
     * The phasetimer_stats row this phase belongs to, which ties it to its run; it has no setter
     * and changes only through setDataPoint.
     */
    private long phaseTimerStatsId;
    private String name;
    /** Start of the phase, in milliseconds since the epoch. */
    private long timestamp;
    /** Milliseconds the phase took. */
    private int elapsed;

    /**
     * Reads a row of GetPhaseTimerStats' phase query.
     */
    public void setDataPoint(ResultSet rs) throws SQLException {
        phaseTimerStatsId = rs.getLong(STATS_ID);
        name = rs.getString(NAME);
        // The timestamp column must be non-null because getTime is called on it directly, while a
        // SQL NULL elapsed reads as 0.
        timestamp = rs.getTimestamp(TIMESTAMP).getTime();
        elapsed = rs.getInt(ELAPSED);
    }

    public long getPhaseTimerStatsId() {
        return phaseTimerStatsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestampUsingDateTime(DateTime dateTime) {
        this.timestamp = dateTime.getMillis();
    }

    public int getElapsed() {
        return elapsed;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    @Override
    public String toString() {
        return "PhaseTimerPhaseDataPoint [statsId=" + phaseTimerStatsId + ", name=" + name
                + ", timestamp=" + timestamp + ", elapsed=" + elapsed + "]";
    }
}
