/*
 * Filters on a string field read from the object by reflection through getFieldString. The result,
 * null included, goes straight to the inherited validateValue for the pattern test.
 */
package com.pelvemex.warehouse.vm;

import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;
import com.pelvemex.warehouse.FilterByStringField;

public class VmFilterByStringField extends FilterByStringField {
    public VmFilterByStringField(SortFilterAttribute field, String matchPattern) {
        super(field, matchPattern);
    }

    @Override
    public boolean isMatching(Object virtualObject) {
        Object fieldValue = ComparatorReflectUtil.getComparatorFieldValue(virtualObject, getFieldString());
        return validateValue(fieldValue);
    }
}
