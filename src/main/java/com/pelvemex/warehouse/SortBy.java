/*
 * Abstract sort specification: the order is held here, each subclass supplies the attribute to
 * sort on, and isEmpty lets callers skip sorting when either part is unusable.
 */
package com.pelvemex.warehouse;

import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;

import org.apache.commons.lang.StringUtils;

public abstract class SortBy {

    private BaseComparator.Sort sortOrder;

    public SortBy(BaseComparator.Sort sortOrder) {
        this.sortOrder = sortOrder;
    }

    public BaseComparator.Sort getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(BaseComparator.Sort sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isAscending() {
        // ASC_ABS also counts as ascending, so direction checks treat it like ASC.
        return sortOrder == BaseComparator.Sort.ASC || sortOrder == BaseComparator.Sort.ASC_ABS;
    }

    /**
     * True when the attribute, its actual name or the order is missing.
     */
    public boolean isEmpty() {
        return getSortAttribute() == null ||
                getSortAttribute().getActualAttributeName() == null ||
                getSortOrder() == null ||
                StringUtils.isBlank(getSortOrder().name());
    }

    /**
     * Gets the sortAttribute.
     */
    public abstract SortFilterAttribute getSortAttribute();
}
