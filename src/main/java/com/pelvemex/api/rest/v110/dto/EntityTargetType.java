/*
 * Lists the kinds of object a query can target, each with a short code and a display label.
 * getType turns a request string into a constant by matching it, case-insensitively, against the
 * code, the constant name or the label.
 */
package com.pelvemex.api.rest.v110.dto;

import javax.xml.bind.annotation.XmlEnum;

import org.apache.commons.lang.StringUtils;

/**
 * To indicate a particular target type a query is aimed for.
 *
 */
@XmlEnum(String.class)
public enum EntityTargetType {
    VM("vm", "VM"), VDISK("vd", "vDisk"), SNAPSHOT("ss", "Snapshot"), JOB("job", "Job"), ALERTS("alerts", "Alerts"), DATASTORE_STAT(
            "datastore_stat", "DatastoreStats"), VM_STAT("vm_stat", "VMStat"), VDISK_STAT("vdisk_stat", "vDiskStat");

    private String typeName;

    private String displayName;

    private EntityTargetType(String alphaCode, String displayName) {
        this.typeName = alphaCode;
        this.displayName = displayName;
    }

    /**
     * This method takes a String and returns its corresponding type.
     */
    public static EntityTargetType getType(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Target type is null or empty.");
        }
        for (EntityTargetType tType : EntityTargetType.values()) {
            // Constants are tried in declaration order, so "vdisk_stat", "VDISK_STAT" and
            // "vDiskStat" all return VDISK_STAT, while a string that is only whitespace was
            // already rejected above as blank.
            if (name.equalsIgnoreCase(tType.typeName) || name.equalsIgnoreCase(tType.name()) || name.equalsIgnoreCase(tType.displayName)) {
                return tType;
            }
        }
        throw new IllegalArgumentException("Unrecognized target type: " + name);
    }
}
