/*
 * Lists the supported filesystem space properties, tying each dotted property name to a threshold
 * id. A static map built from values() gives the reverse lookup from a property name to its
 * constant.
 */
package com.pelvemex.systemproperty;

import com.pelvemex.ipc.generated.FilesystemSpaceThresholdId;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration for FS space property names which is used in {@link FsSystemPropertyDao}.
 *
 * 'propertyName' represents a human readable name of a property.
 * 'fsSpaceThresholdId' is an associated enumeration value defined in {@link FilesystemSpaceThresholdId}.
 */
public enum FsSystemPropertyName
{
    SPACE_USED_PERCENT_DISABLE_REPLICATION_THRESHOLD(
            "com.pelvemex.space.usedPercentDisableReplicationThreshold",
            FilesystemSpaceThresholdId.SPACE_THRESHOLD_DISABLE_REPLICATION),
    SPACE_USED_PERCENT_DISABLE_SNAPSHOTS_THRESHOLD(
            "com.pelvemex.space.usedPercentDisableSnapshotsThreshold",
            FilesystemSpaceThresholdId.SPACE_THRESHOLD_DISABLE_SNAPSHOTS);

    /**
     * Filled in the static block, which runs after every constant has been built, so the enum
     * constructor cannot use this map.
     */
    private static final Map<String, FsSystemPropertyName> enumByPropertyName;
    private String propertyName;
    private FilesystemSpaceThresholdId fsSpaceThresholdId;
    static {
        // If two constants shared a property name, the one declared later would replace the
        // earlier one in the map.
        enumByPropertyName = new HashMap<>();
        for (FsSystemPropertyName fsSystemPropertyName : FsSystemPropertyName.values()) {
            enumByPropertyName.put(fsSystemPropertyName.getPropertyName(), fsSystemPropertyName);
        }
    }

    FsSystemPropertyName(String propertyName, FilesystemSpaceThresholdId fsSpaceThresholdId)
    {
        this.propertyName = propertyName;
        this.fsSpaceThresholdId = fsSpaceThresholdId;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public FilesystemSpaceThresholdId getFsSpaceThresholdId()
    {
        return fsSpaceThresholdId;
    }

    /**
     * Matches the exact, case-sensitive string. For example,
     * "com.pelvemex.space.usedPercentDisableSnapshotsThreshold" returns
     * SPACE_USED_PERCENT_DISABLE_SNAPSHOTS_THRESHOLD, and any other string, including null, throws
     * SystemPropertyUnsupportedException.
     */
    public static FsSystemPropertyName fromPropertyName(String propertyName)
            throws SystemPropertyUnsupportedException
    {
        FsSystemPropertyName fsSystemPropertyName = enumByPropertyName.get(propertyName);
        if (fsSystemPropertyName == null) {
            throw new SystemPropertyUnsupportedException(propertyName + " is not a valid system property name.");
        }
        return fsSystemPropertyName;
    }

    /**
     * Uses the same map lookup as fromPropertyName but returns false instead of throwing.
     */
    public static boolean isFsPropertyName(String propertyName)
    {
        return enumByPropertyName.get(propertyName) != null;
    }
}
