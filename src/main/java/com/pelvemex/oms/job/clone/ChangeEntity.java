package com.pelvemex.oms.job.clone;

import java.io.Serializable;

/**
 * A value before and after a change, e.g. a file name that a clone changed.
 */
public class ChangeEntity<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final T oldValue;
    private final T newValue;

    public ChangeEntity(T oldValue, T newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public T getOldValue() {
        return oldValue;
    }

    public T getNewValue() {
        return newValue;
    }
}
