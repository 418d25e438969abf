package com.pelvemex.util;

import java.util.Map;

/**
 * Null-safe equals and hashCode of maps, for the equals and hashCode of classes that hold one.
 */
public class MapHelpers<K, V> {
    public int getHashCode(Map<K, V> map) {
        return (map == null) ? 0 : map.hashCode();
    }

    public boolean isEquals(Map<K, V> map1, Map<K, V> map2) {
        if (map1 == null) {
            return map2 == null;
        }
        return map1.equals(map2);
    }
}
