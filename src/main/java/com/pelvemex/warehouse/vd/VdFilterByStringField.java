/*
 * String filter for virtual disks: the field named by getFieldString is read reflectively through
 * ComparatorReflectUtil and checked by the inherited validateValue.
 */
package com.pelvemex.warehouse.vd;

import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;
import com.pelvemex.warehouse.FilterByStringField;

public class VdFilterByStringField extends FilterByStringField{

    public VdFilterByStringField(SortFilterAttribute field, String matchPattern) {
        super(field, matchPattern);
    }

    @Override
    public boolean isMatching(Object virtualObject) {
        Object fieldValue = ComparatorReflectUtil.getComparatorFieldValue(virtualObject, getFieldString());
        return validateValue(fieldValue);
    }
}
