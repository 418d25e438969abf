/*
 * Sort specification for virtual disks, pairing a VdAttribute with the order kept in SortBy;
 * getSortAttribute narrows the return type to VdAttribute.
 */
package com.pelvemex.warehouse.vd;

import com.pelvemex.api.rest.vcommon.dto.warehouse.VdAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.warehouse.SortBy;

public class VdSortBy extends SortBy {

    private VdAttribute sortAttribute;

    public VdSortBy(VdAttribute sortAttribute, BaseComparator.Sort sortOrder) throws IllegalArgumentException {
        super(sortOrder);
        this.sortAttribute = sortAttribute;
    }

    @Override
    public VdAttribute getSortAttribute() {
        return sortAttribute;
    }
}
