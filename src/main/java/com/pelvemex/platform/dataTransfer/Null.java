/*
 * Serializable singleton marker; readResolve swaps any deserialized copy for instance, so identity
 * checks against Null.instance still hold after serialization.
 */
package com.pelvemex.platform.dataTransfer;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class Null implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Null instance = new Null();

    private Null() {
    }

    private Object readResolve() throws ObjectStreamException {
        return instance;
    }
}
