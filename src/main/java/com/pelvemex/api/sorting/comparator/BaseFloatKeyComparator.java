/*
 * Orders objects by a Float key from getKey using the sign of the difference, negated unless the
 * sort order is exactly ASC.
 */
package com.pelvemex.api.sorting.comparator;

import com.pelvemex.api.sorting.BaseKeyComparator;

/**
 * A generic base class for Float Comparators
 */
public class BaseFloatKeyComparator extends BaseKeyComparator {

    public BaseFloatKeyComparator(String keyFieldName, String sortOrder) {
        super(keyFieldName, sortOrder);
    }
    
    @Override
    public int compare(Object obj1, Object obj2) {
        Float key1 = (Float) getKey(obj1);
        Float key2 = (Float) getKey(obj2);
        if (key1 == null || key2 == null) {
            return 0;
        }
        
        float diff = key1 - key2;
        // 2.5 minus 1.0 gives 1; a NaN difference matches neither test and gives 0.
        int compValue = (diff > 0.0f) ? 1 : ((diff < 0.0f) ? -1 : 0);
        if (sortOrder.equalsIgnoreCase(BaseComparator.Sort.ASC.name())) {
            return compValue;
        } else {
            return -compValue;
        }
    }

    @Override
    public Object getKey(Object obj) {
        // Every object gets 0.0, so pairs compare equal.
        return new Float(0.0f);
    }

}
