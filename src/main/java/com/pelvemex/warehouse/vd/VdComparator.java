/*
 * Orders null objects itself, then defers to BaseComparator for all other pairs.
 */
package com.pelvemex.warehouse.vd;

import com.pelvemex.api.sorting.comparator.BaseComparator;

public class VdComparator extends BaseComparator {

    public VdComparator(String fieldName, String sortOrder) {
        super(fieldName, sortOrder);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // Nulls sort first when ascending and last when descending; e.g. ascending, compare(disk,
        // null) returns 1, so null goes before disk.
        if (obj1 == null && obj2 == null) {
            return 0;
        } else if (obj1 != null && obj2 == null) {
            return isAscending() ? 1 : -1;
        } else if (obj1 == null && obj2 != null) {
            return isAscending() ? -1 : 1;
        }
        return super.compare(obj1, obj2);
    }

}
