package com.pelvemex.oms;

import java.util.List;

/**
 * Storage objects or relations in their stored form: ids, json strings and last modified
 * timestamps, matched by index, as the key-value store takes them.
 */
public class StorageObjectDataCollection {

    private final List<String> ids;
    private final List<String> jsonStrings;
    private final List<Long> lastModifiedTimestamps;

    public StorageObjectDataCollection(List<String> ids, List<String> jsonStrings, List<Long> lastModifiedTimestamps) {
        this.ids = ids;
        this.jsonStrings = jsonStrings;
        this.lastModifiedTimestamps = lastModifiedTimestamps;
    }

    public List<String> getIds() {
        return ids;
    }

    public List<String> getJsonStrings() {
        return jsonStrings;
    }

    public List<Long> getLastModifiedTimestamps() {
        return lastModifiedTimestamps;
    }
}
