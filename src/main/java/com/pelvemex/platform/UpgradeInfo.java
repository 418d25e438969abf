package com.pelvemex.platform;

/**
 * Plain holder with public mutable fields and no checks. Any field may be null until assigned.
 */
public class UpgradeInfo {
    public static enum UpgradeState {
        UPGRADEINPROGRESS,
        UPLOADINPROGRESS,
        GOODFILE,
        BADFILE,
        NOFILE
    }

    // State of the current upgrade.
    public UpgradeState state;
    // Version of the upgrade bundle.
    public String version;
    // Checksum of the upgrade bundle.
    public String checksum;
    // On error, this contains the reason.
    public String errorMessage;
}
