package com.pelvemex.api.rest.vcommon.dto.warehouse;

import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;

/**
 *
 * Mapping between user-given simplified VM field name & actual field name to be used internally.
 */
public class VmAttribute extends SortFilterAttribute {

    /** Highest versioned DTO class associated with this attribute **/
    private static final Class<?> highestVersionDTO = VirtualMachine.class;

    // Define all user-supported vm attributeNames here
    public static final String CLONE_FROM = "snapshot.cloneFromSnapshot";
    /**
     * Because the mapping is identity, each value is both the key users send and the internal
     * name; changing a value changes the accepted key.
     */
    public static final String HOST = "vmware.host";
    public static final String HYPERVISOR_PATH = "vmware.hypervisorPath";
    public static final String VCENTER_NAME = "vmware.vcenterName";
    public static final String NAME = "vmware.name";
    public static final String IS_DELETED = "isDeleted";

    // Replication Destination & Source Attribute Mapping
    public static final String REPL_DESTINATION = "replication.replDestination";
    public static final String REPL_SOURCE = "replication.replSource";
    public static final String LATEST_SLICE_UUID = "stat.latestSlice.uuid.uuid";
    public static final String SERVICE_GROUP_NAME = "serviceGroup.name";
    public static final String SERVICE_GROUP_ID = "serviceGroup.groupId";
    public static final String HAS_SNAPSHOTS = "vmware.hasSnapshots";
    public static final String USE_DEFAULT_SYSTEM_SCHEDULE = "snapshot.useDefaultSystemSchedule";
    public static final String IS_SYNCREPL_VMSTORE_PRIMARY = "serviceGroup.syncReplStateInfo.isPrimary";
    public static final String IS_SYNCREPL_VMSTORE = "serviceGroup.syncReplEnabled";
    public static final String REPLICATION_STATE = "replication.replicationState";
    public static final String IS_LIVE = "isLive";
    public static final String IS_POWERED = "vmware.isPowered";
    public static final String IS_TEMPLATE = "vmware.isTemplate";
    public static final String SNAPSHOT_SCHEDULE_TYPE = "snapshot.schedulesInternal";
    public static final String TIME_DELETED = "timeDeleted";

    /** Reference to desired internal unique key name by end-user **/
    private String mappedAttributeName;

    /**
     * Stores the name unchanged; names outside the constants above are not rejected here.
     */
    public VmAttribute(String attributeName) {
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
        // Identity mapping, e.g. "vmware.name" maps to "vmware.name".
        mappedAttributeName = attributeName;
    }

    @Override
    public String getAssociatedDTOSimpleName() {
        // Always "VirtualMachine", taken from the v310 DTO class.
        return highestVersionDTO.getSimpleName();
    }
}
