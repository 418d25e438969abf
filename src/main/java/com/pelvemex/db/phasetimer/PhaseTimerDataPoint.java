/*
 * Holds one timed run for reporting. setDataPoint fills every field from the current row of a
 * ResultSet and parses the two JSON text columns through PhaseTimerRecord.parseJson, and the
 * getters and setters then expose or adjust those values. The JSON fields start as empty objects
 * and their setters turn null into an empty object, so the JSON getters never return null.
 */
package com.pelvemex.db.phasetimer;

import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * One run of a phase timer: a row of phasetimer_stats joined with its phasetimers row (name,
 * version and info metadata).
 */
public class PhaseTimerDataPoint {
    /**
     * Column labels read by setDataPoint; the name, version and info metadata come instead from
     * the joined phasetimers columns phasetimer_name, version and info_metadata.
     */
    public static final String ID = "id";
    public static final String RECORD_ID = "phasetimers_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String TOTAL_ELAPSED = "total_elapsed";
    public static final String METADATA = "metadata";

    /**
     * Set only by setDataPoint; there is no setter.
     */
    private long id;
    private String name;
    private String version;
    private JsonObject infoMetadata = new JsonObject();
    /** Start of the run, in milliseconds since the epoch. */
    private long timestamp;
    /** Milliseconds from the first start to the end of the last phase. */
    private int totalElapsed;
    private JsonObject metadata = new JsonObject();

    /**
     * Reads a row of GetPhaseTimerStats' timer query.
     */
    public void setDataPoint(ResultSet rs) throws SQLException {
        id = rs.getLong(ID);
        name = rs.getString("phasetimer_name");
        version = rs.getString("version");
        infoMetadata = PhaseTimerRecord.parseJson(rs.getString("info_metadata"));
        // The timestamp column must be non-null because getTime is called on it directly, while a
        // SQL NULL total_elapsed reads as 0 through getInt.
        timestamp = rs.getTimestamp(TIMESTAMP).getTime();
        totalElapsed = rs.getInt(TOTAL_ELAPSED);
        metadata = PhaseTimerRecord.parseJson(rs.getString(METADATA));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public JsonObject getInfoMetadata() {
        return infoMetadata;
    }

    public void setInfoMetadata(JsonObject infoMetadata) {
        this.infoMetadata = (infoMetadata == null) ? new JsonObject() : infoMetadata;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Wraps the stored milliseconds in a DateTime in the default time zone;
     * setTimestampUsingDateTime does the reverse through getMillis.
     */
    public DateTime getTimestampAsDateTime() {
        return new DateTime(timestamp);
    }

    public void setTimestampUsingDateTime(DateTime dateTime) {
        this.timestamp = dateTime.getMillis();
    }

    public int getTotalElapsed() {
        return totalElapsed;
    }

    public void setTotalElapsed(int totalElapsed) {
        this.totalElapsed = totalElapsed;
    }

    public JsonObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JsonObject metadata) {
        this.metadata = (metadata == null) ? new JsonObject() : metadata;
    }

    @Override
    public String toString() {
        // Leaves out infoMetadata.
        return "PhaseTimerDataPoint [id=" + id + ", name=" + name + ", version=" + version + ", timestamp="
                + timestamp + ", totalElapsed=" + totalElapsed + ", metadata=" + metadata + "]";
    }
}
