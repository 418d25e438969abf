/*
 * Holds one service group id with two millisecond totals, durationMs and downTimeMs, all set once
 * by the constructor and read through getters or toString.
 */
package com.pelvemex.svg.model;

/**
 * How long a SyncRepl service group was not in sync within the sampled period.
 */
public class SyncReplStatusDowntimeRecord {
    private final String svgId;
    /**
     * Both totals are in milliseconds, and the constructor stores any long values without checking
     * them against each other.
     */
    private final long durationMs;
    private final long downTimeMs;

    public SyncReplStatusDowntimeRecord(String svgId, long durationMs, long downTimeMs) {
        this.svgId = svgId;
        this.durationMs = durationMs;
        this.downTimeMs = downTimeMs;
    }

    public String getSvgId() {
        return svgId;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getDownTimeMs() {
        return downTimeMs;
    }

    @Override
    public String toString() {
        return "SyncReplStatusDowntimeRecord{svgId=" + svgId + ", durationMs=" + durationMs + ", downTimeMs="
                + downTimeMs + "}";
    }
}
