package com.pelvemex.util.vmware;

import com.pelvemex.management.UpdatableTimestamp;
import com.pelvemex.vm.TagCollection;
import com.vmware.vim25.ManagedObjectReference;

import java.io.Serializable;
import java.util.List;

/**
 * Cache of a VM.
 */
public class VirtualMachineCacheObjWithNoFiles implements UpdatableTimestamp, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Interned so that it is the same instance as other interned "poweredOn" strings. isPoweredOn
     * still compares with equals.
     */
    public final static String POWERED_ON = "poweredOn".intern();
    public final static String EMPTY_STRING = "".intern();

    protected String name;
    protected Boolean template = false;
    protected boolean hasSnapshots = false;
    protected String biosUuid;
    protected String vcenterUuid;
    protected String mor;

    protected String powerState;

    protected String hostname;

    // See the comments below for SUPPORT_MODE_* in this file.
    protected String supportMode = SUPPORT_MODE_NULL;

    // Comma-separated list of type descriptions added to this VM.
    protected String typeDescription = EMPTY_STRING;

    protected long lastUpdatedInMs;

    protected String path;
    protected ManagedObjectReference parentMor;

    // can be null
    protected List<TagCollection> tagCollections;

    // No support mode has been determined yet.
    public static final String SUPPORT_MODE_NULL = "supportModeNull".intern();

    // VM is supported.
    public static final String SUPPORT_MODE_YES = "supportModeYes".intern();

    // VM has supported disks as well as disks that use a not recognized disk format.
    // This is the only "SUPPORT_MODE_PARTIAL_*".
    public static final String SUPPORT_MODE_PARTIAL_DISK_FORMAT = "supportModePartialDiskFormat".intern();

    // VM has one or more disks that use a disk format that we do not recognize or support.
    public static final String SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT = "supportModeUnrecognizedDiskFormat".intern();

    // VM is missing one or more disks that are supposed to be present for the VM.
    public static final String SUPPORT_MODE_MISSING_DISKS = "supportModeMissingDisks".intern();

    // VM is a recovery placeholder VM.
    public static final String SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM = "supportModeRecoveryPlaceholderVm".intern();

    protected VirtualMachineCacheObjWithNoFiles() {
    }

    /**
     * Copies only the scalar fields and references of a full VM. Files and disks are dropped, and
     * the tag list is shared rather than copied.
     */
    protected VirtualMachineCacheObjWithNoFiles(VirtualMachineCacheObj vm) {
        this.name = vm.name;
        this.template = vm.template == null ? false : vm.template;
        this.hasSnapshots = vm.hasSnapshots;
        this.biosUuid = vm.biosUuid;
        this.vcenterUuid = vm.vcenterUuid;
        this.mor = vm.getMor();
        this.powerState = vm.powerState;
        this.hostname = vm.hostname;
        this.supportMode = vm.supportMode;
        this.typeDescription = vm.typeDescription;
        this.lastUpdatedInMs = vm.getLastUpdated();
        this.path = vm.getPath();
        this.parentMor = vm.getParentMor();
        this.tagCollections = vm.getTagCollections();
    }

    /**
     * Checks the argument, not the field. Null, "" and SUPPORT_MODE_NULL all count as
     * undetermined.
     */
    public boolean supportModeIsNull(String supportMode) {
        return (supportMode == null || supportMode.isEmpty() || supportMode.equals(SUPPORT_MODE_NULL));
    }

    private boolean supportModeIsYes(String supportMode) {
        if (supportModeIsNull(supportMode)) {
            return false;
        }
        return supportMode.equals(SUPPORT_MODE_YES);
    }

    private boolean supportModeIsPartial(String supportMode) {
        if (supportModeIsNull(supportMode)) {
            return false;
        }
        return supportMode.equals(SUPPORT_MODE_PARTIAL_DISK_FORMAT);
    }

    private boolean supportModeIsUnregonizedDiskFormat(String supportMode) {
        if (supportModeIsNull(supportMode)) {
            return false;
        }
        return supportMode.equals(SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT);
    }

    private boolean supportModeIsMissingDisk(String supportMode) {
        if (supportModeIsNull(supportMode)) {
            return false;
        }
        return supportMode.equals(SUPPORT_MODE_MISSING_DISKS);
    }

    protected void addSupportMode(String supportMode) {
        // Combines the new support mode with the current one: a null mode is ignored, partial and missing disks
        // always replace the current mode, and SUPPORT_MODE_YES together with SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT
        // (in either order) becomes SUPPORT_MODE_PARTIAL_DISK_FORMAT. Otherwise the current mode is kept.
        if (supportModeIsNull(supportMode)) {
            return;
        }

        // Any determined mode replaces an undetermined one, including RECOVERY_PLACEHOLDER_VM.
        if (supportModeIsNull(this.supportMode)) {
            this.supportMode = supportMode;
            return;
        }

        // Partial and missing disks replace each other, so the last one added wins. YES then
        // MISSING_DISKS gives MISSING_DISKS; MISSING_DISKS then YES stays MISSING_DISKS; YES then
        // RECOVERY_PLACEHOLDER_VM stays YES.
        if (supportModeIsPartial(supportMode)) {
            this.supportMode = supportMode;
            return;
        }

        if (supportModeIsMissingDisk(supportMode)) {
            this.supportMode = supportMode;
            return;
        }

        if ((supportModeIsYes(this.supportMode)) && (supportModeIsUnregonizedDiskFormat(supportMode))) {
            this.supportMode = SUPPORT_MODE_PARTIAL_DISK_FORMAT;
            return;
        }

        if ((supportModeIsUnregonizedDiskFormat(this.supportMode)) && (supportModeIsYes(supportMode))) {
            this.supportMode = SUPPORT_MODE_PARTIAL_DISK_FORMAT;
            return;
        }
    }

    /**
     * Null or empty descriptions are ignored. Starting from "", adding "A" then "B" gives "A, B".
     */
    protected void addDescription(String description) {
        if (description == null || description.isEmpty()) {
            return;
        }

        // A null description string is treated as empty.
        if (typeDescription == null) {
            typeDescription = "";
        }

        // This is a substring test, so a description that appears anywhere inside the current
        // string is not added again.
        if (typeDescription.contains(description)) {
            // already have this description in the current string
            return;
        }

        if (!typeDescription.isEmpty()) {
            // the current string is not empty and so we append this description. But we first add a comma
            typeDescription += ", ";
        }

        typeDescription += description;
    }

    public String getName() {
        return name;
    }

    /**
     * A null template flag reads as false.
     */
    public Boolean isTemplate() {
        return template == null ? false : template;
    }

    public Boolean hasSnapshots() {
        return hasSnapshots;
    }

    public void setHasSnapshots(boolean hasSnaps) {
        hasSnapshots = hasSnaps;
    }

    public String getVCenterUuid() {
        return vcenterUuid;
    }

    public String getMor() {
        return mor;
    }

    public String getPowerState() {
        return powerState;
    }

    /**
     * The match is case-sensitive, and a null power state counts as not powered on.
     */
    public boolean isPoweredOn() {
        return (powerState != null && powerState.equals(POWERED_ON));
    }

    public String getHostname() {
        return hostname;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    public String getSupportMode() {
        return supportMode;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public ManagedObjectReference getParentMor() {
        return parentMor;
    }

    public List<TagCollection> getTagCollections() {
        return tagCollections;
    }

    @Override
    public String toString() {
        String tagStr = "";
        if (tagCollections == null) {
            tagStr = "null";
        } else {
            tagStr += tagCollections.size();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("OWNERVIRTUALMACHINE[");
        sb.append("name='").append(name).append('\'');
        // Unlike isTemplate(), this prints a null flag as "null".
        sb.append(",template=").append(template == null ? "null" : template);
        sb.append(",vcenterUuid='").append(vcenterUuid).append('\'');
        sb.append(",powerState='").append(powerState).append('\'');
        sb.append(",hasSnapshots='").append(hasSnapshots).append('\'');
        sb.append(",typeDescription='").append(typeDescription).append('\'');
        sb.append(",supportMode='").append(supportMode).append('\'');
        sb.append(",path='").append(path).append('\'');
        sb.append(",parentMor='").append(parentMor).append('\'');
        sb.append(",tags='").append(tagStr).append('\'');
        sb.append(']');
        return sb.toString();
    }

    @Override
    public void setLastUpated(long timestampInMs) {
        lastUpdatedInMs = timestampInMs;
    }

    @Override
    public long getLastUpdated() {
        return lastUpdatedInMs;
    }
}
