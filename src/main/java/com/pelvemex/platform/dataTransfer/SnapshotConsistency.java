/*
 * Maps the consistency level of a snapshot request to and from the codes 1 to 3 and to and from
 * the constant names. Unknown codes, unknown names, and null or empty names all throw
 * IllegalArgumentException.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * User requested consistency of the snapshot request.
 *
 */
@XStreamAlias("SnapshotConsistency")
public enum SnapshotConsistency
{
    CRASH_CONSISTENT(1),
    VM_CONSISTENT(2),
    APP_CONSISTENT(3);

    private int code;
    SnapshotConsistency(int c)
    {
        this.code = c;
    }

    /**
     * An int argument selects this overload instead of the built-in valueOf(String). For example,
     * valueOf(3) returns APP_CONSISTENT.
     */
    public static SnapshotConsistency valueOf(int c)
    {
        switch (c)
        {
            case 1:
                return CRASH_CONSISTENT;
            case 2:
                return VM_CONSISTENT;
            case 3:
                return APP_CONSISTENT;
            default:
                throw new IllegalArgumentException("unknown code");
        }
    }

    @Override
    public String toString()
    {
        switch (this.code)
        {
            case 1:
                return CRASH_CONSISTENT.name();
            case 2:
                return VM_CONSISTENT.name();
            case 3:
                return APP_CONSISTENT.name();
            default:
                throw new IllegalArgumentException("unknown code");
        }
    }

    /**
     * This matches exact, case-sensitive constant names, so "crash_consistent" throws. A null
     * input throws IllegalArgumentException here, where the built-in Enum.valueOf would throw
     * NullPointerException.
     */
    public static SnapshotConsistency toSnapshotConsistency(String consistency)
    {
        if ((consistency == null) || (consistency.length() == 0))
        {
            throw new IllegalArgumentException("unknown code");
        }

        if (consistency.equals(CRASH_CONSISTENT.name()))
        {
            return CRASH_CONSISTENT;
        }
        else if (consistency.equals(VM_CONSISTENT.name()))
        {
            return VM_CONSISTENT;
        }
        else if (consistency.equals(APP_CONSISTENT.name()))
        {
            return APP_CONSISTENT;
        }
        else
        {
            throw new IllegalArgumentException("unknown code");
        }
    }

}
