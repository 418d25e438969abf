/*
 * Enumerates the kinds of entity a request can target, each with a short type name and a display
 * name. getType resolves text to a constant by comparing it, ignoring case, with each constant's
 * short name, enum name and display name in turn.
 */
package com.pelvemex.api.rest.v310.dto;

import javax.xml.bind.annotation.XmlEnum;

import org.apache.commons.lang.StringUtils;

@XmlEnum(String.class)
public enum EntityTargetType {
    VM("vm", "VM"),
    VDISK("vd", "vDisk"),
    SNAPSHOT("ss", "Snapshot"),
    JOB("job", "Job"),
    ALERTS("alerts", "Alerts"),
    DATASTORE_STAT("datastore_stat", "DatastoreStats"),
    VM_STAT("vm_stat", "VMStat"),
    VDISK_STAT("vdisk_stat", "vDiskStat"),
    SERVICE_GROUP("svg", "ServiceGroup"),
    GENERIC_INTERFACE("generic_int", "GenericInterface");

    private String typeName;
    private String displayName;

    EntityTargetType(String typeName, String displayName) {
        this.typeName = typeName;
        this.displayName = displayName;
    }

    /**
     * Hand-kept text of every constant name; it is not derived from values(), so it must be edited
     * whenever a constant is added or renamed.
     */
    public static final String allValues = "VM, VDISK, SNAPSHOT, JOB, ALERTS, DATASTORE_STAT, VM_STAT, VDISK_STAT, SERVICE_GROUP, GENERIC_INTERFACE";

    /**
     * "ss", "SNAPSHOT" and "snapshot" all resolve to SNAPSHOT. Constants are checked in
     * declaration order and the first match wins. Blank input and input with no match both throw
     * IllegalArgumentException rather than returning null.
     */
    public static EntityTargetType getType(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Target type is null or empty.");
        }

        for (EntityTargetType tType : EntityTargetType.values()) {
            if (name.equalsIgnoreCase(tType.typeName) || name.equalsIgnoreCase(tType.name())
                    || name.equalsIgnoreCase(tType.displayName)) {
                return tType;
            }
        }
        throw new IllegalArgumentException("Unrecognized target type: " + name);
    }
}
