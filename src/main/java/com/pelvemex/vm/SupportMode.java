/*
 * Names the support states of a VM, each with the string that toSoap returns, and merges two
 * states through combine.
 */
package com.pelvemex.vm;

/**
 * Support mode of a VM.
 */
public enum SupportMode {
    SUPPORT_MODE_NULL("supportModeNull"),
    SUPPORT_MODE_YES("supportModeYes"),
    SUPPORT_MODE_PARTIAL_DISK_FORMAT("supportModePartialDiskFormat"),
    SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT("supportModeUnrecognizedDiskFormat"),
    SUPPORT_MODE_MISSING_DISKS("supportModeMissingDisks"),
    SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM("supportModeRecoveryPlaceholderVm");
    
    private final String mode;
    
    private SupportMode(String m) {
        mode = m;
    }
    
    public String toSoap() {
        return mode;
    }
    
    public static SupportMode fromString(String s) {
        for (SupportMode m : SupportMode.values()) {
            // Compares references, so s must be the same String instance, such as a toSoap result;
            // an equal string built at runtime gives null.
            if (m.mode == s) { //Best used on internal, guaranteed matched objects
                return m;
            }
        }
        return null;
    }

    /**
     * Precedence is MISSING_DISKS, then RECOVERY_PLACEHOLDER_VM, then PARTIAL_DISK_FORMAT; NULL
     * yields the other side and equal modes stay. Any other mix, such as YES with
     * UNRECOGNIZED_DISK_FORMAT, gives PARTIAL_DISK_FORMAT.
     */
    public SupportMode combine(SupportMode other) {
        if (this == SUPPORT_MODE_MISSING_DISKS || other == SUPPORT_MODE_MISSING_DISKS) {
            return SUPPORT_MODE_MISSING_DISKS;
        }
        if (this == SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM || other == SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM) {
            return SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM;
        }
        if (this == SUPPORT_MODE_PARTIAL_DISK_FORMAT || other == SUPPORT_MODE_PARTIAL_DISK_FORMAT) {
            return SUPPORT_MODE_PARTIAL_DISK_FORMAT;
        }
        if (other == SUPPORT_MODE_NULL) {
            return this;
        }
        if (this == SUPPORT_MODE_NULL) {
            return other;
        }
        if (this == other) {
            return this;
        }
        return SUPPORT_MODE_PARTIAL_DISK_FORMAT;
    }
}
