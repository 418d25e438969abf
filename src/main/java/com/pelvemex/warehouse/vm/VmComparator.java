/*
 * Orders VM objects for sorting on the field name and direction held by BaseComparator. Nulls are
 * settled first: two nulls are equal, and a null sorts before a non-null when ascending and after
 * it when descending. For replication-related fields, replication.isEnabled decides the order when
 * the two flags differ or are both false. When either flag is null or both are true, the
 * comparison falls through to BaseComparator.compare.
 */
package com.pelvemex.warehouse.vm;

import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;

public class VmComparator extends BaseComparator {
    public VmComparator(String fieldName, String sortOrder) {
        super(fieldName, sortOrder);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) {
            return 0;
        } else if (obj1 != null && obj2 == null) {
            return isAscending()? 1 : -1;
        } else if (obj1 == null && obj2 != null) {
            return isAscending()? -1 : 1;
        }

        // For replication fields, VMs with replication disabled sort before those with it enabled
        if (getFieldName().startsWith("stat.latestSlice.replication") || getFieldName().equals("snapshot.latestReplicated" +
                ".createTime")){
            // The value is read by reflection along a dotted path, and a non-Boolean result makes
            // the cast throw ClassCastException.
            Boolean isReplicationEnable1 = (Boolean) ComparatorReflectUtil.getComparatorFieldValue(obj1, "replication.isEnabled");
            Boolean isReplicationEnable2 = (Boolean) ComparatorReflectUtil.getComparatorFieldValue(obj2, "replication.isEnabled");
            if (isReplicationEnable1 != null && isReplicationEnable2 != null) {
                if (isReplicationEnable1 && ! isReplicationEnable2) {
                    return isAscending()? 1 : -1;
                } else if (! isReplicationEnable1 && isReplicationEnable2) {
                    return isAscending() ? -1 : 1;
                }  else if (! isReplicationEnable1 && ! isReplicationEnable2){
                    // Two disabled VMs count as equal, so their replication field is not compared,
                    // while two enabled VMs go on to the base comparison.
                    return 0;
                }
            }
        }
        return super.compare(obj1, obj2);
    }
}
