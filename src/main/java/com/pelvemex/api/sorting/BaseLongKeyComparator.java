/*
 * Orders objects by a Long key from getKey, negating the result unless the sort order is exactly
 * ASC, so ASC_ABS sorts descending.
 */
package com.pelvemex.api.sorting;

import com.pelvemex.api.sorting.comparator.BaseComparator;

/**
 * A generic base class for Long Comparators
 */
public class BaseLongKeyComparator extends BaseKeyComparator {

    public BaseLongKeyComparator(String keyFieldName, String sortOrder) {
        super(keyFieldName, sortOrder);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        Long key1 = (Long) getKey(obj1);
        Long key2 = (Long) getKey(obj2);
        if (key1 == null || key2 == null) {
            return 0;
        }
        // Keys 5 and 9 give -1, returned as 1 under DESC.
        int compValue = Long.compare(key1, key2);
        if (sortOrder.equalsIgnoreCase(BaseComparator.Sort.ASC.name())) {
            return compValue;
        } else {
            return -compValue;
        }
    }

    @Override
    public Object getKey(Object obj) {
        // With this key every pair compares equal.
        return new Long(0L);
    }

}
