/*
 * Lists the hypervisor kinds, each with a display name and a fixed integer code. fromString
 * matches the name ignoring case and returns null when nothing matches, while findByValue maps a
 * code back to its constant.
 */
package com.pelvemex.vm;

/**
 * Supported hypervisor types.
 */
public enum HypervisorType {
    VMWARE("VMWare", 0), RHEV("RHEV", 1), HYPERV("HYPERV", 2), SCVMM("SCVMM", 3), OPENSTACK("OPENSTACK", 4), XENSERVER("XENSERVER", 5),
    VMWARE_VVOL("VMWARE_VVOL", 6), GENERIC("GENERIC", 7), UNKNOWN("UNKNOWN", 99);

    private String name;
    private final int value;

    private HypervisorType(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public static HypervisorType fromString(String s) {
        for (HypervisorType m: values()) {
            // A null s matches no constant, since equalsIgnoreCase returns false for null, so the
            // method returns null.
            if (m.name.equalsIgnoreCase(s)) {
                return m;
            }
        }
        return null;
    }

    public static HypervisorType findByValue(int value) {
        // Unlisted codes fall back to UNKNOWN rather than null, so both 8 and 99 give UNKNOWN.
        switch (value) {
            case 0:
                return VMWARE;
            case 1:
                return RHEV;
            case 2:
                return HYPERV;
            case 3:
                return SCVMM;
            case 4:
                return OPENSTACK;
            case 5:
                return XENSERVER;
            case 6:
                return VMWARE_VVOL;
            case 7:
                return GENERIC;
            default:
                return UNKNOWN;
        }
    }
}
