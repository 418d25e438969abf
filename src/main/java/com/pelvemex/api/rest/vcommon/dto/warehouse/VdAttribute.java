package com.pelvemex.api.rest.vcommon.dto.warehouse;

import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;

/**
 *
 * Mapping between user-given simplified VD field name & actual field name to be used internally.
 */
public class VdAttribute extends SortFilterAttribute {
    /** Highest versioned DTO class associated with this attribute **/
    private static final Class<?> highestVersionDTO = VirtualDisk.class;

    // Define all user-supported vd attributeNames here
    public static final String INSTANCE_ID = "instanceUuid";
    public static final String PATH = "path";
    public static final String VDISK_NAME = "name";
    public static final String VM_NAME = "vmName";
    public static final String IS_AUTO_ALIGNED = "isAutoAligned";

    /** Reference to desired internal unique key name by end-user **/
    private String mappedAttributeName;

    /**
     * The mapping is identity: the user-facing name is used unchanged as the internal name.
     */
    public VdAttribute(String attributeName) {
        super(attributeName);
        // Initialize Mapping between User-Supplied Attribute (Simpl-Syntax) and objectname to support Dynamic Object referencing
        buildInternalMapping(attributeName);
    }

    @Override
    public String getActualAttributeName() {
        return mappedAttributeName;
    }

    // Create Mapping between User Attribute (simplified syntax) and internal Object (and its fields) references
    private void buildInternalMapping(String attributeName) {
        // No translation: "vmName" passed to the constructor is returned by getActualAttributeName
        // as "vmName".
        mappedAttributeName = attributeName;
    }

    @Override
    public String getAssociatedDTOSimpleName() {
        // Always "VirtualDisk", taken from the v310 DTO class.
        return highestVersionDTO.getSimpleName();
    }
}
