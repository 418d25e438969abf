/*
 * Works out the flag set for one VM file from its file type and, for disk extents, from the end of
 * its path. The type-and-path constructor parses the type string, stores the path and then runs
 * each policy check in turn, setting one flag for each check that returns true, so a file can
 * carry several flags at once. The copy constructor instead copies the type and calls copy on the
 * other instance rather than recomputing the flags. Each check is a switch over the type that
 * throws IllegalArgumentException for any constant it does not list, so a new type must be added
 * to every switch.
 */
package com.pelvemex.vm.vcenter;

import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.vm.VmFileFlags;

public class VmwareVmFileFlags extends VmFileFlags {
    /**
     * Read only by the diskExtent branches of the hypervisor-snapshot and provisioned-size checks,
     * where the path suffix picks the flag.
     */
    private String filePath_;

    public VmwareVmFileFlags(String filePath, String fileType) {
        setType(VmFileFlags.Type.fileTypeFromString(fileType));
        filePath_ = filePath;
        // Must run after the type and path are set, because every check switches on getType() and
        // the extent checks read filePath_.
        setFileFlags();
    }

    public VmwareVmFileFlags(VmwareVmFileFlags other) {
        setType(other.getType());
        copy(other);
    }

    /**
     * Each check runs independently. For example, a swap file passes the snapshot, replicate,
     * aggressive prefetch, working set and performance checks, but not the hypervisor snapshot or
     * provisioned size checks, so it ends with five flags.
     */
    private void setFileFlags() {
        // Only the config type gets the master config flag.
        if (getType() == Type.config) {
            setFlag(VirtualMachineFileFlags.FLAG_MASTERCONFIG);
        }
        if (snapshotFile()) {
            setFlag(VirtualMachineFileFlags.FLAG_SNAPSHOT);
        }
        if (replicateFile()) {
            setFlag(VirtualMachineFileFlags.FLAG_REPLICATE);
        }
        if (vmwareSnapshotDataFile()) {
            setFlag(VirtualMachineFileFlags.FLAG_HYPERVISOR_SNAPSHOT);
        }
        if (aggressivelyPrefetchFile()) {
            setFlag(VirtualMachineFileFlags.FLAG_PREFETCH_AGGRESSIVELY);
        }
        if (workingSetFile()) {
            setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
        }
        if (performanceFile()) {
            setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
        }
        if (provisionedSizeFile()) {
            setFlag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
        }
    }

    /**
     * All 23 listed types other than log return true, including unknown. A null type would throw
     * NullPointerException from the switch itself, before the default branch is reached.
     */
    private boolean snapshotFile() {
        switch (getType()) {
        case log:
            // Do not take snapshot of log files.
            return false;
        case config:
        case diskExtent:
        case snapshotData:
        case diskReplicationState:
        case digestExtent:
        case suspend:
        case uwswap:
        case swap:
        case core:
        case diskDescriptor:
        case extendedConfig:
        case nvram:
        case screenshot:
        case snapshotList:
        case stat:
        case digestDescriptor:
        case snapshotManifestList:
        case ftMetadata:
        case guestCustomization:
        case namespaceData:
        case snapshotMemory:
        case suspendMemory:
        case unknown:
            return true;
        default:
            throw new IllegalArgumentException("Missing a file type in the snapshot policies switch statement!");
        }
    }

    // Replicated files are the same as the snapshot files.
    private boolean replicateFile() {
        // Changing snapshotFile changes both the snapshot and replicate flags, so log stays the
        // only type excluded from replication.
        return snapshotFile();
    }

    private boolean vmwareSnapshotDataFile() {
        switch (getType()) {
        case log:
        case config:
        case snapshotData:
        case diskReplicationState:
        case digestExtent:
        case suspend:
        case uwswap:
        case swap:
        case core:
        case diskDescriptor:
        case extendedConfig:
        case nvram:
        case screenshot:
        case snapshotList:
        case stat:
        case digestDescriptor:
        case snapshotManifestList:
        case ftMetadata:
        case guestCustomization:
        case namespaceData:
        case snapshotMemory:
        case suspendMemory:
        case unknown:
            return false;
        case diskExtent:
            // Only a disk extent can qualify. A path such as "vm-000001-delta.vmdk" gives true and
            // "vm-flat.vmdk" gives false; the match is case-sensitive.
            return filePath_.endsWith("-delta.vmdk");
        default:
            throw new IllegalArgumentException("Missing a file type in the hypervisor snapshot switch statement!");
        }
    }

    private boolean provisionedSizeFile() {
        switch (getType()) {
        case log:
        case config:
        case snapshotData:
        case diskReplicationState:
        case digestExtent:
        case suspend:
        case uwswap:
        case swap:
        case core:
        case diskDescriptor:
        case extendedConfig:
        case nvram:
        case screenshot:
        case snapshotList:
        case stat:
        case digestDescriptor:
        case snapshotManifestList:
        case ftMetadata:
        case guestCustomization:
        case namespaceData:
        case snapshotMemory:
        case suspendMemory:
        case unknown:
            return false;
        case diskExtent:
            // A "-flat.vmdk" extent gets the provisioned size flag, while a "-delta.vmdk" extent
            // gets the hypervisor snapshot flag instead. An extent with neither suffix gets
            // neither flag.
            return filePath_.endsWith("-flat.vmdk");
        default:
            throw new IllegalArgumentException("Missing a file type in the hypervisor provisioned size switch statement!");
        }
    }

    /**
     * Only the two swap types, uwswap and swap, are marked for aggressive prefetch.
     */
    private boolean aggressivelyPrefetchFile() {
        switch (getType()) {
        case log:
        case config:
        case diskExtent:
        case snapshotData:
        case diskReplicationState:
        case digestExtent:
        case suspend:
        case core:
        case diskDescriptor:
        case extendedConfig:
        case nvram:
        case screenshot:
        case snapshotList:
        case stat:
        case digestDescriptor:
        case snapshotManifestList:
        case ftMetadata:
        case guestCustomization:
        case namespaceData:
        case snapshotMemory:
        case suspendMemory:
        case unknown:
            return false;
        case uwswap:
        case swap:
            return true;
        default:
            throw new IllegalArgumentException("Missing a file type in the aggressive prefetch policies switch statement!");
        }

    }

    /**
     * Four types qualify: diskExtent, uwswap, swap and guestCustomization.
     */
    private boolean workingSetFile() {
        switch (getType()) {
        case log:
        case config:
        case snapshotData:
        case diskReplicationState:
        case digestExtent:
        case suspend:
        case core:
        case diskDescriptor:
        case extendedConfig:
        case nvram:
        case screenshot:
        case snapshotList:
        case stat:
        case digestDescriptor:
        case snapshotManifestList:
        case ftMetadata:
        case namespaceData:
        case snapshotMemory:
        case suspendMemory:
        case unknown:
            return false;
        case diskExtent:
        case uwswap:
        case swap:
        case guestCustomization:
            return true;
        default:
            throw new IllegalArgumentException("Missing a file type in the working set policies switch statement!");
        }
    }

    /**
     * The 24 types are split 12 and 12. unknown falls on the true side, so an unrecognized file
     * still gets the performance flag, along with the snapshot and replicate flags.
     */
    private boolean performanceFile() {
        switch (getType()) {
        case log:
        case config:
        case diskDescriptor:
        case extendedConfig:
        case nvram:
        case screenshot:
        case snapshotList:
        case stat:
        case digestDescriptor:
        case snapshotManifestList:
        case ftMetadata:
        case namespaceData:
            return false;
        case diskExtent:
        case snapshotData:
        case diskReplicationState:
        case digestExtent:
        case suspend:
        case uwswap:
        case swap:
        case core:
        case guestCustomization:
        case snapshotMemory:
        case suspendMemory:
        case unknown:
            return true;
        default:
            throw new IllegalArgumentException("Missing a file type in the performance policies switch statement!");
        }
    }
}
