/*
 * Holds keys, values and timestamps as three lists, keeping the references passed to the
 * constructor without copying them or checking that their lengths agree.
 */
package com.pelvemex.oms;

import java.util.List;

public class KeyValueStoreData {

    private List<String> keys;
    private List<String> values;
    private List<Long> timestamps;

    public KeyValueStoreData(List<String> keys, List<String> values, List<Long> timestamps) {
        this.keys = keys;
        this.values = values;
        this.timestamps = timestamps;
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<String> getValues() {
        return values;
    }

    public List<Long> getTimestamps() {
        return timestamps;
    }
}
