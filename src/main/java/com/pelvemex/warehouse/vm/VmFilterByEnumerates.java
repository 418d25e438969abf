/*
 * Filters on an enumerated field the same way FilterByEnumerateField does, but rejects a null
 * field value before the inherited check runs, so null never matches, whatever states were given.
 */
package com.pelvemex.warehouse.vm;

import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.warehouse.FilterByEnumerateField;

import java.util.Collection;

public class VmFilterByEnumerates<T> extends FilterByEnumerateField<T> {
    public VmFilterByEnumerates(SortFilterAttribute field, Collection<T> states) {
        super(field, states);
    }

    @Override
    public boolean validateValue(Object fieldValue) {
        if (fieldValue == null) {
            return false;
        }

        return super.validateValue(fieldValue);
    }
}
