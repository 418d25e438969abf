package com.pelvemex.sm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of bounded size that drops its least recently used entry when a put goes beyond the
 * capacity. The last entry dropped that way is kept until the caller resets it.
 */
public class LRUCache<K, V> {
    private final int cacheSize;
    private K eldestRemovedEntryKey;
    private V eldestRemovedEntryValue;

    protected final Map<K, V> map;

    public LRUCache(int cacheSize) {
        this.cacheSize = cacheSize;
        // Access order: a get moves the entry to the most recently used end.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                if (size() > LRUCache.this.cacheSize) {
                    eldestRemovedEntryKey = eldest.getKey();
                    eldestRemovedEntryValue = eldest.getValue();
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized int usedEntries() {
        return map.size();
    }

    /**
     * A copy, least recently used first.
     */
    public synchronized Collection<V> values() {
        return new ArrayList<V>(map.values());
    }

    public synchronized K getEldestRemovedEntryKey() {
        return eldestRemovedEntryKey;
    }

    public synchronized V getEldestRemovedEntryValue() {
        return eldestRemovedEntryValue;
    }

    public synchronized void resetEldestRemovedEntryKey() {
        eldestRemovedEntryKey = null;
    }

    public synchronized void resetEldestRemovedEntryValue() {
        eldestRemovedEntryValue = null;
    }
}
