/*
 * An XML enum of hypervisor kinds, with two case-insensitive lookups by constant name.
 * toSnapshotType throws IllegalArgumentException when no constant matches, and fromString returns
 * null instead. allValues spells out every constant in one comma-separated string that is kept by
 * hand, so it needs editing whenever a constant is added.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType(name = "HypervisorType", namespace = "/v310/dto/domain/beans/HypervisorType")
@XmlEnum
public enum HypervisorType {
    VMWARE,
    RHEV,
    HYPERV,
    UNKNOWN,
    OPENSTACK,
    XENSERVER,
    VMWARE_VVOL,
    GENERIC;

    public static final String allValues = "VMWARE, RHEV, HYPERV, OPENSTACK, XENSERVER, VMWARE_VVOL, GENERIC, UNKNOWN";

    public static HypervisorType toSnapshotType(String type) {
        // Null and the empty string both throw here, before the loop runs.
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("unknown code");
        }
        for (final HypervisorType t : values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown code");
    }

    /**
     * Matching ignores case, so "vmware" yields VMWARE. Null or an unmatched string yields null,
     * because equalsIgnoreCase(null) is false.
     */
    public static HypervisorType fromString(String s) {
        for (HypervisorType m : HypervisorType.values()) {
            if (m.name().equalsIgnoreCase(s)) {
                return m;
            }
        }
        return null;
    }
}
