/*
 * Numeric filter for virtual disks: the disk field named by getFieldString is read reflectively
 * through ComparatorReflectUtil, and the inherited validateValue decides whether that value
 * passes.
 */
package com.pelvemex.warehouse.vd;

import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;
import com.pelvemex.warehouse.FilterByNumericField;

public class VdFilterByNumericField extends FilterByNumericField {

    public VdFilterByNumericField(SortFilterAttribute field, MinMax minMax) {
        super(field, minMax);
    }

    @Override
    public boolean isMatching(Object virtualObject) {
        Object fieldValue = ComparatorReflectUtil.getComparatorFieldValue(virtualObject, getFieldString());
        return validateValue(fieldValue);
    }
}
