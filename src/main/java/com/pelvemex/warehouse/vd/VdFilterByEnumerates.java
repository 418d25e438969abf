/*
 * Enumerated-value filter for virtual disks; isMatching hands every call unchanged to
 * FilterByEnumerateField, so its results match the parent's.
 */
package com.pelvemex.warehouse.vd;

import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.warehouse.FilterByEnumerateField;

import java.util.Collection;

public class VdFilterByEnumerates<T> extends FilterByEnumerateField<T> {

    public VdFilterByEnumerates(SortFilterAttribute field, Collection<T> states) {
        super(field, states);
    }

    @Override
    public boolean isMatching(Object virtualObject) {
        return super.isMatching(virtualObject);
    }
}
