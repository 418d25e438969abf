/*
 * Holds a serializable description of one virtual machine file: its owning VM, label, path, file
 * type, uuid, support mode, type description and numeric id. Type strings from outside are turned
 * into VmFileType by fileTypeFromString, which falls back to unknown. The shorter constructor
 * delegates to the full one with SUPPORT_MODE_NULL and an empty description. Only fileId can
 * change after construction, through its setter.
 */
package com.pelvemex.util.vmware;

import java.io.Serializable;

/**
 * The object to represent a vmware vm file.
 */
public class VirtualMachineFileCacheObj implements Serializable
{
    private static final long serialVersionUID = 1L;

    private VirtualMachineCacheObjWithNoFiles ownerVm;
    private String label;
    private String path;
    private VmFileType type;
    private String uuid;
    /**
     * These initial values hold only for the protected no-arg constructor, because the full
     * constructor overwrites both with its arguments, null included.
     */
    private String supportMode = VirtualMachineCacheObj.SUPPORT_MODE_NULL;
    private String typeDescription = "";
    private long fileId;

    public enum VmFileType {
        config,
        core,
        diskDescriptor,
        diskExtent,
        extendedConfig,
        log,
        nvram,
        screenshot,
        snapshotData,
        snapshotList,
        stat,
        suspend,
        swap,
        digestDescriptor,
        digestExtent,
        diskReplicationState,
        snapshotManifestList,
        uwswap,
        ftMetadata,
        guestCustomization,
        namespaceData,
        snapshotMemory,
        suspendMemory,
        // Fallback for names that match no other constant
        unknown;

        /**
         * valueOf needs the exact, case-sensitive constant name, so "Config" or "disk" map to
         * unknown rather than failing; a null argument throws NullPointerException, which this
         * catch does not handle.
         */
        public static VmFileType fileTypeFromString(String t) {
            try {
                return VmFileType.valueOf(t);
            }catch(IllegalArgumentException e) {
                return VmFileType.unknown;
            }
        }
    }

    /**
     * Leaves every field at its default: object fields null except supportMode (SUPPORT_MODE_NULL)
     * and typeDescription (empty), and fileId 0.
     */
    protected VirtualMachineFileCacheObj()
    {
        super();
    }

    public VirtualMachineFileCacheObj(VirtualMachineCacheObjWithNoFiles ownerVm, String label, String path, VmFileType type,
            String uuid, long fileId)
    {
        this(ownerVm, label, path, type, uuid, VirtualMachineCacheObj.SUPPORT_MODE_NULL,
                "", fileId);
    }

    public VirtualMachineFileCacheObj(VirtualMachineCacheObjWithNoFiles ownerVm, String label, String path, VmFileType type,
            String uuid, String supportMode, String typeDescription, long fileId)
    {
        super();

        this.ownerVm = ownerVm;
        this.label = label;
        this.path = path;
        this.type = type;
        this.uuid = uuid;
        // Stored as passed with no null or blank check, so callers decide what a missing support
        // mode or description looks like.
        this.supportMode = supportMode;
        this.typeDescription = typeDescription;
        setFileId(fileId);

    }

    public VirtualMachineCacheObjWithNoFiles getOwnerVm() {
        return ownerVm;
    }

    public String getLabel()
    {
        return label;
    }


    public String getPath()
    {
        return path;
    }


    public VmFileType getType()
    {
        return type;
    }


    public String getUuid()
    {
        return uuid;
    }


    public String getTypeDescription() {
        return typeDescription;
    }

    public String getSupportMode() {
        return supportMode;
    }

    public boolean isVmwareSnapshot() {
        // Counts only disk extents whose path ends with "-delta.vmdk", matched case-sensitively:
        // "vm-000001-delta.vmdk" gives true, "vm-flat.vmdk" gives false, and a delta file typed as
        // any other VmFileType also gives false.
        return type == VmFileType.diskExtent && path.endsWith("-delta.vmdk");
    }

    /**
     * Convenience function to identify in the logs.
     */
    @Override
    public String toString() {
        // Reads the owner's name, so ownerVm must be set before this is called.
        return "VMFILE[label=" + label + ", path=" + path + ", type=" + type + ", parent=" + ownerVm.getName() +
                ", typeDescription="+typeDescription + ", supportMode="+supportMode +
                "]";
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
