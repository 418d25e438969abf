/*
 * Lists the kinds of snapshot, each with a fixed integer value that getValue returns.
 * toSnapshotKind turns an exact constant name into its kind and throws IllegalArgumentException
 * for null, empty or unknown names. Unlike the other enums here, this one has no lookup from an
 * integer back to a kind.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Snapshot kind.
 *
 */
@XStreamAlias("SnapshotKind")
public enum SnapshotKind
{
    SCHEDULED_SNAPSHOT(1),
    USER_GENERATED_SNAPSHOT(2),
    AUTO_GENERATED_CLONING_SNAPSHOT(3),
    VAAI_GENERATED_SNAPSHOT(4),
    ODX_GENERATED_SNAPSHOT(5),
    SCHEDULED_HIGH_FREQUENCY_SNAPSHOT(6),
    CINDER_GENERATED_SNAPSHOT(7),
    HYPERV_SHARE_SNAPSHOT(8),
    SYNCREPL_RESYNC_SNAPSHOT(9);

    /**
     * Values run 1 through 9 in declaration order and are final, so they cannot change after the
     * constants are created.
     */
    private final int value;

    private SnapshotKind(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * This compares against each name() in turn with case-sensitive equals. For example,
     * "VAAI_GENERATED_SNAPSHOT" returns that constant and "vaai_generated_snapshot" throws. A new
     * constant needs its own branch here, or its name will throw.
     */
    public static SnapshotKind toSnapshotKind(String kind)
    {
        if ((kind == null) || (kind.length() == 0))
        {
            throw new IllegalArgumentException("unknown code");
        }

        if (kind.equals(SCHEDULED_SNAPSHOT.name()))
        {
            return SCHEDULED_SNAPSHOT;
        }
        else if (kind.equals(USER_GENERATED_SNAPSHOT.name()))
        {
            return USER_GENERATED_SNAPSHOT;
        }
        else if (kind.equals(AUTO_GENERATED_CLONING_SNAPSHOT.name()))
        {
            return AUTO_GENERATED_CLONING_SNAPSHOT;
        }
        else if (kind.equals(VAAI_GENERATED_SNAPSHOT.name()))
        {
            return VAAI_GENERATED_SNAPSHOT;
        }
        else if (kind.equals(ODX_GENERATED_SNAPSHOT.name()))
        {
            return ODX_GENERATED_SNAPSHOT;
        }
        else if (kind.equals(SCHEDULED_HIGH_FREQUENCY_SNAPSHOT.name()))
        {
            return SCHEDULED_HIGH_FREQUENCY_SNAPSHOT;
        }
        else if (kind.equals(CINDER_GENERATED_SNAPSHOT.name()))
        {
            return CINDER_GENERATED_SNAPSHOT;
        }
        else if (kind.equals(HYPERV_SHARE_SNAPSHOT.name()))
        {
            return HYPERV_SHARE_SNAPSHOT;
        }
        else if (kind.equals(SYNCREPL_RESYNC_SNAPSHOT.name()))
        {
            return SYNCREPL_RESYNC_SNAPSHOT;
        }
        else
        {
            throw new IllegalArgumentException("unknown code");
        }
    }
}
