/*
 * Holds one filter condition as three final fields set once by the constructor and read back
 * through getters; toString joins them with spaces for logging.
 */
package com.pelvemex.oms;

import java.io.Serializable;

/**
 * One condition of a filter: a named property compared with a value (a list of values for IN
 * and NOT_IN).
 */
public class FilterConstraint implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ComparisonOperator {
        EQUALS,
        NOT_EQUALS,
        CONTAINS,
        NOT_CONTAINS,
        IN,
        NOT_IN
    }

    private final String propertyname;
    private final Object propertyValue;
    private final ComparisonOperator comparisonOp;

    /**
     * Nothing is checked, so any argument may be null, and the value reference is stored as
     * passed.
     */
    public FilterConstraint(String propertyname, Object propertyValue, ComparisonOperator comparisonOp) {
        this.propertyname = propertyname;
        this.propertyValue = propertyValue;
        this.comparisonOp = comparisonOp;
    }

    public String getPropertyname() {
        return propertyname;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }

    public ComparisonOperator getComparisonOp() {
        return comparisonOp;
    }

    @Override
    public String toString() {
        // For example, name "size", operator EQUALS and value 10 give "size EQUALS 10"; a null
        // name or value prints as "null".
        return propertyname + " " + comparisonOp + " " + propertyValue;
    }
}
