package com.pelvemex.api.sorting;

import java.util.Comparator;

/**
 * Comparator that compares objects by a key derived from each object.
 */
public interface KeyComparator extends Comparator {

    /**
     * Gets the value of the key. The type of the key depends on the type of key comparator.
     */
    public Object getKey(Object obj);

}
