package com.pelvemex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a hash map whose entries expire once their time is older than the
 * configured number of seconds. Expired entries are removed on lookup, insert
 * and getAllValues.
 */
public class TimedMapAdvanced<T> {
    protected Map<String, T> map_ = new HashMap<String, T>();
    protected TimedMap.Convert<T> convert_;
    protected long secondsToKeep_;

    public TimedMapAdvanced(TimedMap.Convert<T> convert, long secondsToKeep) {
        secondsToKeep_ = secondsToKeep;
        convert_ = convert;
    }

    /**
     * Only the requested key is checked here; other expired entries stay until insert or
     * getAllValues.
     */
    public synchronized T lookup(String key) {
        T val = map_.get(key);
        if ((val != null) && isExpired(val)) {
            map_.remove(key);
            val = null;
        }
        return val;
    }

    public synchronized void insert(T val) {
        // A full scan on every insert, so the cost grows with the map size.
        clearOld();
        String key = convert_.key(val);
        map_.put(key, val);
    }

    public synchronized void insert(Collection<T> vals) {
        clearOld();
        for (T val : vals) {
            String key = convert_.key(val);
            map_.put(key, val);
        }
    }

    private synchronized void clearOld() {
        Iterator<Map.Entry<String, T>> itr = map_.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, T> entry = itr.next();
            if (isExpired(entry.getValue())) { // Remove
                itr.remove();
            }
        }
    }

    /**
     * A null value counts as expired; otherwise the age in whole seconds must exceed
     * secondsToKeep.
     */
    private boolean isExpired(T val) {
        if (val == null) {
            return true;
        }
        Date entryTime = convert_.time(val);
        if ((System.currentTimeMillis() - entryTime.getTime()) / 1000 > secondsToKeep_) {
            // We have an expired entry
            return true;
        }
        return false;
    }

    /**
     * Returns all active entries.
     */
    public synchronized Collection<T> getAllValues() {
        clearOld();
        // This is a read-only copy of the current entries; later inserts and removals do not show in it.
        return Collections.unmodifiableCollection(new ArrayList<T>(map_.values()));
    }

    /**
     * The count can include expired entries that have not yet been removed.
     */
    public int size() {
        return map_.size();
    }
}
