/*
 * Keeps a keyed map of entries plus a list of the same entries in insertion order. On lookup and
 * lookupAll it drops from the head of the list each entry whose time, read through Convert, is
 * more than secondsToKeep seconds old. insert does no purging.
 */
package com.pelvemex.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TimedMap<T> {

    public interface Convert<T> {
        String key(T entry);

        Date time(T entry);
    }

    private Map<String, T> map_ = new HashMap<String, T>();
    private List<T> timeList_ = new LinkedList<T>();
    private Convert<T> convert_;
    private long secondsToKeep_;

    public TimedMap(Convert<T> convert, long secondsToKeep) {
        secondsToKeep_ = secondsToKeep;
        convert_ = convert;
    }

    public synchronized T lookup(String key) {
        clearOld();
        return map_.get(key);
    }

    /** Returns all items in the TimedMap */
    @VisibleForTesting
    public synchronized List<T> lookupAll() {
        clearOld();
        return Lists.newArrayList(map_.values());
    }

    public synchronized void insert(T val) {
        String key = convert_.key(val);
        map_.put(key, val);
        timeList_.add(val);
    }

    private synchronized void clearOld() {
        Date now = new Date();
        long nowMs = now.getTime();
        while (!timeList_.isEmpty()) {
            T ent = timeList_.get(0);
            Date entryTime = convert_.time(ent);
            // Age is truncated to whole seconds: with secondsToKeep 10, an age of 10999 ms gives
            // 10 and is kept, while 11000 ms gives 11 and is removed. Scanning stops at the first
            // entry that is kept, so entries are expected in nondecreasing time order.
            if ((nowMs - entryTime.getTime()) / 1000 <= secondsToKeep_) {
                break;
            }
            String key = convert_.key(ent);
            timeList_.remove(0);
            // Removes the key only if it still maps to this expiring entry, so a value inserted
            // later under the same key is kept.
            if (map_.get(key) == ent) {
                map_.remove(key);
            }
        }
    }
}
