package com.pelvemex.warehouse;

import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;

import java.util.Arrays;

/**
 * The boolean field filter
 */
public class FilterByBooleanField extends FilterByEnumerateField<Boolean> {

    /**
     * Matches exactly one state, wrapped as a single-element list.
     */
    public FilterByBooleanField(SortFilterAttribute field, Boolean state) {
        super(field, Arrays.asList(state));
    }

    /*
     * boolean is a primitive type and set the default value to false if the passed in
     * Boolean field value is null
     */
    @Override
    public boolean validateValue(Object fieldValue) {
        // A null value counts as false, so a filter for false also matches unset fields.
        Boolean isTrue = (Boolean)fieldValue;
        
        if (fieldValue == null) {
            isTrue = new Boolean(false);
        }
        
        for (Boolean state : getStates()) {
            if (isTrue.equals(state)) {
                return true;
            }
        }
        
        return false;
    }
}
