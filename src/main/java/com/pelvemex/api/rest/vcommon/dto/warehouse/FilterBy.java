package com.pelvemex.api.rest.vcommon.dto.warehouse;

/**
 * Interface Helper Methods for all filtering attributes on objects (vm, host, vd, etc).
 *
 */
public interface FilterBy {
    /**
     * Value kinds a filter attribute can carry; SortFilterAttribute keeps one per attribute, set
     * separately from the attribute name.
     */
    public enum FilterByFieldType {
        STRING, BOOLEAN, ENUM, ENUM_SNAPSHOT_SCHEDULES, NUMERIC
    }

    /**
     * Main method responsible for applying a filterBy query to an object.
     * @param virtualObject object to check against this filter.
     * @return True if the object matches this filter.
     */
    public boolean isMatching(Object virtualObject);

    /**
     * Method that ensures filter value provided is valid for a specified filter operator.
     *
     * @param filterValue The value to be used as part of this filter query.
     * @return True if filter query is a valid based upon its filter operator and value.
     */
    public boolean validateValue(Object filterValue);
}
