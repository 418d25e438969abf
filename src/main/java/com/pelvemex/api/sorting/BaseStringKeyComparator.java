/*
 * Orders objects by the String from getKey, ignoring case, and negates the result for any sort
 * order but ASC.
 */
package com.pelvemex.api.sorting;

import com.pelvemex.api.sorting.comparator.BaseComparator;

/**
 * A generic base class for String Comparators
 */
public class BaseStringKeyComparator extends BaseKeyComparator {

    public BaseStringKeyComparator(String keyFieldName, String sortOrder) {
        super(keyFieldName, sortOrder);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        String key1 = (String) getKey(obj1);
        String key2 = (String) getKey(obj2);
        // The inherited getKey maps null to an empty string, so only an override can yield a null
        // key here.
        if (key1 == null || key2 == null) {
            return 0;
        }

        int compValue = key1.compareToIgnoreCase(key2);
        if (sortOrder.equalsIgnoreCase(BaseComparator.Sort.ASC.name())) {
            return compValue;
        } else {
            return -compValue;
        }

    }
}
