/*
 * A mutable, serializable pair whose equals and hashCode compare both values. Either value may be
 * null, and the no-argument constructor leaves both null.
 */
package com.pelvemex.platform.dataTransfer;

import java.io.Serializable;

/**
 * A pair of values, such as a snapshot id and the error met while creating it.
 */
public class Tuple<T0, T1> implements Serializable {
    private static final long serialVersionUID = -3162862389045467914L;

    private T0 t0;
    private T1 t1;

    public Tuple() {
    }

    public Tuple(T0 t0, T1 t1) {
        this.t0 = t0;
        this.t1 = t1;
    }

    public T0 getT0() {
        return t0;
    }

    public void setT0(T0 t0) {
        this.t0 = t0;
    }

    public T1 getT1() {
        return t1;
    }

    public void setT1(T1 t1) {
        this.t1 = t1;
    }

    /**
     * The setters change the hash, so a tuple used as a map key or set element must not be
     * modified while it is stored there.
     */
    @Override
    public int hashCode() {
        // For example, t0 hashing to 2 and t1 to 3 gives 31*2 + 3 = 65; a null side counts as 0.
        return 31 * ((t0 == null) ? 0 : t0.hashCode()) + ((t1 == null) ? 0 : t1.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        // Only the raw class is checked, because type arguments are erased; a Tuple holding 1 and
        // 2 equals any other Tuple holding equal values, whatever its declared types.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) o;
        return (t0 == null ? other.t0 == null : t0.equals(other.t0))
                && (t1 == null ? other.t1 == null : t1.equals(other.t1));
    }

    @Override
    public String toString() {
        return "(" + t0 + ", " + t1 + ")";
    }
}
