package com.pelvemex.warehouse.vm;

import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.warehouse.SortBy;

/**
 * Sort specification for VMs: a VmAttribute plus the order kept by SortBy.
 */
public class VmSortBy extends SortBy {
    /**
     * Sort attribute
     */
    private VmAttribute sortAttribute;

    /**
     * Initialize Sort By
     *
     * @param sortAttribute
     * @param sortOrder
     * @throws IllegalArgumentException
     */
    public VmSortBy(final VmAttribute sortAttribute, final BaseComparator.Sort sortOrder) throws IllegalArgumentException {
        super(sortOrder);
        // Stored as given; a null attribute is not rejected here.
        this.sortAttribute = sortAttribute;
    }

    /**
     * Returns the sort attribute
     * @return
     */
    @Override
    public VmAttribute getSortAttribute() {
        return sortAttribute;
    }
}
