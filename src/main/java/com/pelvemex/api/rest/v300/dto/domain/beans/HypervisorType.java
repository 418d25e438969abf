/*
 * Lists the hypervisor kinds, with two case-insensitive lookups by constant name. They differ only
 * on failure: toSnapshotType throws IllegalArgumentException, while fromString returns null.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans;

import javax.xml.bind.annotation.XmlEnum;

import org.apache.commons.lang.StringUtils;

@XmlEnum
public enum HypervisorType {
    VMWARE, RHEV, HYPERV, UNKNOWN, OPENSTACK;

    public static HypervisorType toSnapshotType(String type) {
        // A null or empty string fails here, before the loop runs.
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("unknown code");
        }
        for (HypervisorType t : HypervisorType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown code");
    }

    /**
     * For null input, every equalsIgnoreCase(null) call is false, so the method returns null.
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
