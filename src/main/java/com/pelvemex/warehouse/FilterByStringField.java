/*
 * Case-insensitive substring filter on a reflected attribute value; subclasses supply isMatching,
 * and validateValue accepts a String, a String array or a List.
 */
package com.pelvemex.warehouse;

import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;

import java.util.List;

public abstract class FilterByStringField implements FilterBy {
    private SortFilterAttribute field;
    private String matchPattern;

    public FilterByStringField(SortFilterAttribute field, String matchPattern) {
        super();
        this.field = field;
        this.matchPattern = matchPattern;
    }

    public SortFilterAttribute getField() {
        return field;
    }

    public String getFieldString() {
        return field.getActualAttributeName();
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    @Override
    public boolean validateValue(Object fieldValue) {
        boolean result = false;

        if (fieldValue == null) {
            return result;
        }

        if (fieldValue instanceof String) {
            // Both sides are lower-cased, so pattern "Vm" matches "prod-vm-01"; an empty pattern
            // matches any string, since indexOf("") is 0.
            result = fieldValue.toString().toLowerCase().indexOf(matchPattern.toLowerCase()) != -1;
        } else if (fieldValue instanceof String[]) {
            String[] valueArray = (String[]) fieldValue;
            // Returns on the first matching element; if none matches, result keeps false from the
            // last element, and an empty array leaves it false.
            for (String value : valueArray) {
                result = value.toString().toLowerCase().indexOf(matchPattern.toLowerCase()) != -1;
                if (result) return result;
            }
        } else if (fieldValue instanceof List) {
            List <?> valueList = (List) fieldValue;
            for (Object value : valueList) {
                // Non-String list elements are skipped rather than converted, so a List of
                // Integers never matches.
                if (value instanceof String) {
                    result = value.toString().toLowerCase().indexOf(matchPattern.toLowerCase()) != -1;
                    if (result) return result;
                }
            }
        }
        
        return result;
    }	
}
