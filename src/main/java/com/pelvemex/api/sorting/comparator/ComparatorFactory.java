package com.pelvemex.api.sorting.comparator;

import java.util.Comparator;

/**
 * Factory class for comparators
 */
public interface ComparatorFactory {

    /**
     * Creates a comparator for the specified key field and sort order
     * 
     */
    public Comparator<?> getComparator(String fieldName, String sortOrder);
}
