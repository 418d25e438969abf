/*
 * Orders objects by a Boolean key from getKey, false as 0 and true as 1, negated unless the sort
 * order is exactly ASC.
 */
package com.pelvemex.api.sorting.comparator;

import com.pelvemex.api.sorting.BaseKeyComparator;

/**
 * A generic base class for Boolean Comparators
 */
public class BaseBooleanKeyComparator extends BaseKeyComparator {

    public BaseBooleanKeyComparator(String keyFieldName, String sortOrder) {
        super(keyFieldName, sortOrder);
    }
    
    @Override
    public int compare(Object obj1, Object obj2) {
        Boolean key1 = (Boolean) getKey(obj1);
        Boolean key2 = (Boolean) getKey(obj2);
        if (key1 == null || key2 == null) {
            return 0;
        }
        
        int val1 = key1 ? 1 : 0;
        int val2 = key2 ? 1 : 0;
        
        // true against false gives 1, so ASC puts false first and DESC puts true first.
        int compValue = val1 - val2;
        if (sortOrder.equalsIgnoreCase(BaseComparator.Sort.ASC.name())) {
            return compValue;
        } else {
            return -compValue;
        }
    }

    @Override
    public Object getKey(Object obj) {
        // Every object gets false, so pairs compare equal.
        return new Boolean(false);
    }

}
