/*
 * Wraps a list of FilterConstraint objects, set once by the constructor.
 */
package com.pelvemex.oms;

import java.io.Serializable;
import java.util.List;

/**
 * Selects storage objects: every constraint must hold.
 */
public class StorageObjectFilterSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<FilterConstraint> constraints;

    public StorageObjectFilterSpec(List<FilterConstraint> constraints) {
        this.constraints = constraints;
    }

    public List<FilterConstraint> getConstraints() {
        return constraints;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a missing list instead of throwing.
        return String.valueOf(constraints);
    }
}
