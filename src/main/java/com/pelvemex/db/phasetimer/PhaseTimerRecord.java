/*
 * Maps a phasetimers row to an object, either filled from a ResultSet by setRecord or built in
 * memory by the three-argument constructor, in which case id stays 0. Its parseJson helper is also
 * used by PhaseTimerDataPoint to turn JSON text columns into objects.
 */
package com.pelvemex.db.phasetimer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row of phasetimers in the performance database: one per timer name and version.
 */
public class PhaseTimerRecord {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String VERSION = "version";
    public static final String METADATA = "metadata";

    private long id;
    private String name;
    private String version;
    private JsonObject metadata = new JsonObject();

    public PhaseTimerRecord() {
    }

    /**
     * Goes through setMetadata so a null argument becomes an empty object.
     */
    public PhaseTimerRecord(String name, String version, JsonObject metadata) {
        this.name = name;
        this.version = version;
        setMetadata(metadata);
    }

    public void setRecord(ResultSet rs) throws SQLException {
        id = rs.getLong(ID);
        name = rs.getString(NAME);
        version = rs.getString(VERSION);
        metadata = parseJson(rs.getString(METADATA));
    }

    /**
     * A null or empty column gives an empty object.
     */
    static JsonObject parseJson(String json) {
        if (json == null || json.isEmpty()) {
            return new JsonObject();
        }
        // Non-empty text must hold a JSON object: {"a":1} gives that object, while [1] makes
        // getAsJsonObject throw IllegalStateException and malformed text makes the parser throw.
        return JsonParser.parseString(json).getAsJsonObject();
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

    public JsonObject getMetadata() {
        return metadata;
    }

    /**
     * Null becomes an empty object, which keeps getMetadata from returning null.
     */
    public void setMetadata(JsonObject metadata) {
        this.metadata = (metadata == null) ? new JsonObject() : metadata;
    }

    @Override
    public String toString() {
        return "PhaseTimerRecord [id=" + id + ", name=" + name + ", version=" + version + ", metadata=" + metadata
                + "]";
    }
}
