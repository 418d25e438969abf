/*
 * Applies a numeric-range filter to a value read from the object by reflection. A missing value
 * never matches. For a v300 VirtualMachine whose attribute is timeDeleted and whose value is a
 * Long, the range is checked directly, and every other case goes to the inherited validateValue.
 */
package com.pelvemex.warehouse.vm;

import com.pelvemex.api.rest.v300.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;
import com.pelvemex.warehouse.FilterByNumericField;

public class VmFilterByNumericField extends FilterByNumericField {
    public VmFilterByNumericField(SortFilterAttribute field, MinMax minMax) {
        super(field, minMax);
    }

    @Override
    public boolean isMatching(Object virtualObject) {
        Object fieldValue = ComparatorReflectUtil.getComparatorFieldValue(virtualObject, getFieldString());
        if (fieldValue == null) {
            return false;
        }
        // Deleted VMs are filtered by time range on 'timeDeleted'
        if (virtualObject instanceof VirtualMachine && fieldValue instanceof Long && getField().getAttributeName().equals("timeDeleted")) {
            long timeValue = (Long)fieldValue;
            // Both ends are inclusive: with min 100 and max 200, the values 100 and 200 match and
            // 201 does not. Any fraction in min or max is dropped by longValue.
            return (timeValue >= getMinMax().getMin().longValue()) && (timeValue <= getMinMax().getMax().longValue());
        }

        return validateValue(fieldValue);
    }
}
