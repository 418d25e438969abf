package com.pelvemex.api.sorting;

/**
 * To support Sorting and Filtering, many domain objects should be wrapped around their
 * comparable object
 */
public interface ComparableContainer {

    /**
     * Return Domain object that holds the corresponding Field(s) and Method(s) by user-given field name
     * to access and sort by.
     */
    public Object getComparisonObject();

}
