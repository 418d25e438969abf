/*
 * Extends LRUCache by remembering the key and time of the most recent put, so getLatest can return
 * that value and drop it once it is more than five minutes old. remove and clear reset this
 * tracking when the newest entry goes, and toString lists the keys with the list size of any
 * BaseListSo values.
 */
package com.pelvemex.management;

import com.pelvemex.platform.dataTransfer.BaseListSo;
import com.pelvemex.sm.common.util.LRUCache;

import java.util.Map;

/**
 * Extends put and adds getLatest with an expire mechanism.
 */
public class SoLRUCache<K, V> extends LRUCache<K, V> {
    private static final int PURGE_THRESHOLD_TIME = 300000;	// 5 minutes
    private K newestKey = null;
    /**
     * Milliseconds from System.currentTimeMillis; 0 means no newest entry is tracked.
     */
    private long newestKeyTimestamp = 0;

    public SoLRUCache(int cacheSize) {
        super(cacheSize);
        resetNewestKey();
    }

    @Override
    public void put(K key, V value) {
        // Every put, including one for an existing key, makes that key the newest and restarts its
        // expire time.
        super.put(key, value);
        this.newestKey = key;
        this.newestKeyTimestamp = System.currentTimeMillis();
    }

    @Override
    public V remove(K key) {
    	V result = map.remove(key);

    	// Removing some other key leaves the newest-key tracking in place.
    	if(key != null && newestKey != null && key.equals(newestKey)) {
    		resetNewestKey();
    	}

    	return result;
    }

    @Override
    public void clear() {
    	resetNewestKey();
    	super.clear();
    }

    private void resetNewestKey() {
    	this.newestKey = null;
    	this.newestKeyTimestamp = 0;
    }

    /**
     * Get the latest object put in the LRUCache.
     */
    public V getLatest() {
    	if (map.isEmpty()) {
    		return null;
    	}

    	// The age check uses the put time, not the read time: a value put at t expires once read
    	// after t + 300000 ms.
    	V result = map.get(newestKey);
    	if( result != null && newestKey != null &&
    			newestKeyTimestamp + PURGE_THRESHOLD_TIME < System.currentTimeMillis()) {
            // This is beyond the expire time.  Remove it.
            map.remove(newestKey);
            // The expired value is still returned from this call; only the entry and its tracking
            // are dropped.
            resetNewestKey();
        }
    	return result;
    }

    public K getLatestKey() {
    	return newestKey;
    }

    /**
     * Get the LRUCache information.
     */
    @Override
    public String toString() {
    	if (map.isEmpty()) {
    		return "LRUCache, size: 0";
    	}

    	StringBuilder buf = new StringBuilder();
    	for (Map.Entry<K, V> item : map.entrySet()) {
    		if (buf.length() > 0) {
    			buf.append("\n ");
    		}

    		buf.append(item.getKey());

			V value = item.getValue();
    		// List results show their full list size so the cache contents can be judged from the
    		// log.
    		if (value != null && value instanceof BaseListSo) {
				buf.append(", size: " + ((BaseListSo)value).getFullList().size());
    		}
    	}

		StringBuilder result = new StringBuilder();
		result.append("LRUCache, size: ");
		result.append(map.size());
		result.append(", keys: \n");
		result.append(buf.toString());
		return result.toString();
    }
}
