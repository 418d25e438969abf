package com.pelvemex.collector;

import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotDeletionState;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFilter;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.syncvm.vmware.VmsdFileParser;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.SnapshotException;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers that map vCenter instance uuids to Pelvemex uuids, check snapshot records and find
 * VM config files among snapshot file paths.
 */
public class SnapshotInventoryHelper {

    /**
     * Only a throttle key. It must match the key registered in the static block, or logWarn calls
     * under it are not throttled daily.
     */
    private final static String SnapshotAttribBlankVmIdLogThrottleKey = "SnaptshotService.SnapshotAttribBlankVmId";

    private static Logger logger = Logger.getLogger("collector");

    // Don't flood the log file. Print a log only once each day for a blank vmId
    // in snapshot attributes.
    static {
        LogThrottler.register(SnapshotAttribBlankVmIdLogThrottleKey, LogInterval.DAY);
    }

    // Transform instance-uuid in the snapshot filter to pelvemex-uuid
    public static void replaceInstanceUuidByPelvemexUuid(SnapshotFilter sf) {
        // A null filter is silently left alone, while the SnapshotAttributes overload throws on
        // null.
        if (sf != null) {
            sf.id = UuidAssociation.getInstance().getPelvemexUuid(sf.id);
        }
    }

    // Transform instance-uuid taken from newly created snapshot to pelvemex-uuid
    public static void replaceInstanceUuidByPelvemexUuid(SnapshotAttributes sa) throws PelvemexThriftException {
        if (sa != null) {
            String instanceUuid = sa.getVcenterInstanceUUID();
            if (StringUtils.isBlank(instanceUuid)) {
                throw new PelvemexThriftException("Snapshot attribute  vmId, expected to be instance uuid, is blank.");
            }

            sa.setVmId(UuidAssociation.getInstance().getPelvemexUuid(instanceUuid));
            sa.vcenterInstanceUUID = instanceUuid;
        } else {
            throw new PelvemexThriftException("Snapshot attribute is null");
        }
    }

    // Transform instance-uuid taken from newly created snapshots to pelvemex-uuid
    public static void replaceInstanceUuidByPelvemexUuid(List<SnapshotAttributes> sas) throws PelvemexThriftException {
        // A null or empty list throws. A null element throws partway through, and the elements
        // before it stay converted.
        if (sas != null && !sas.isEmpty()) {
            for (SnapshotAttributes sa : sas) {
                replaceInstanceUuidByPelvemexUuid(sa);
            }
        } else {
            throw new PelvemexThriftException("Empty Snapshot Attribute list.");

        }
    }

    // Creates uuidAssocation between instance-uuid in snapshot and Pelvemex UUID
    // of the VM.
    public static void populateUuidAssocRecordFromSnapshot(SnapshotAttributes sa) {
        // A null attribute is a no-op here and creates no association.
        if (sa != null) {
            // This should not happen. Put a throttled warning message to track
            // if this happens.
            if (StringUtils.isBlank(sa.getVmId())) {
                LogThrottler.logWarn(logger, SnapshotAttribBlankVmIdLogThrottleKey,
                        "Unexpected error, blank vmId encountered in SnapshotAttributes. Attributes are: " + sa.toString());
                // Without a vmId there is no key for the association, so nothing is recorded.
                return;
            }

            String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(sa.getVmId());

            // Only an unknown vmId gets a new record here. An existing association is kept unless
            // the snapshot's own instance uuid differs, which is handled below.
            if (instanceUuid == null) {
                // No association yet, take the instance uuid from the snapshot
                // attributes.
                instanceUuid = sa.vcenterInstanceUUID;
                if (StringUtils.isBlank(instanceUuid)) {
                    // Fall back to the Pelvemex UUID as instance UUID
                    instanceUuid = sa.getVmId();
                    LogThrottler.logDaily(Log.Message.VCACHE_USING_PELVEMEX_UUID_AS_INSTANCE_UUID_NOTICE, sa.getVmId(), sa.getSnapshotGlobalId(),
                            sa.getSnapshotKind());
                }

                try {
                    UuidAssociation.UuidAssocRecord rec = new UuidAssociation.UuidAssocRecord(sa.getVmId(), instanceUuid, sa.fileIds,
                            UuidAssociation.UuidAssocRecord.GenerationType.SNAPSHOT_SERVICE);
                    UuidAssociation.getInstance().addUuidAssociation(rec);
                } catch (IOException e) {
                    logger.error("Error persisting new UUID association between " + sa.getVmId() + "  and instance UUID - "
                            + sa.vcenterInstanceUUID + " supplied by File System - " + e.toString());
                    // With assertions off, a persist failure is only logged and processing
                    // continues.
                    assert false : "Add UUID Assocaition record failed when processing snapshots";
                }
            }

            // If both instance uuid in uuidAssoc and snapshotAttribute are
            // present, but they are not same,
            // give priority to snapshotAttribute.
            if (StringUtils.isNotBlank(sa.vcenterInstanceUUID)) {
                if (!instanceUuid.equals(sa.vcenterInstanceUUID)) {
                    try {
                        UuidAssociation.UuidAssocRecord rec = new UuidAssociation.UuidAssocRecord(sa.getVmId(), sa.vcenterInstanceUUID, sa.fileIds,
                                UuidAssociation.UuidAssocRecord.GenerationType.SNAPSHOT_SERVICE);
                        UuidAssociation.getInstance().addUuidAssociation(rec);
                    } catch (IOException e) {
                        logger.error("Error persisting new UUID association between " + sa.getVmId() + "  and instance UUID - "
                                + sa.vcenterInstanceUUID + " supplied by File System - " + e.toString());
                        assert false : "Add UUID Assocaition record failed when processing snapshots";
                    }
                    instanceUuid = sa.vcenterInstanceUUID;
                }
            } else {
                LogThrottler.logDaily(Log.Message.VCACHE_INSTANCE_UUID_EMPTY_IN_SNAPSHOT, sa.getVmId(), sa.getSnapshotGlobalId(),
                        sa.getSnapshotKind());
            }
        }
    }

    public static boolean isSnapshotGlobalIdValid(SnapshotGlobalIdWrapper snapshotId) {
        if (snapshotId == null) {
            return false;
        }
        if (StringUtils.isBlank(snapshotId.getCreatorFilesystemUUID())) {
            return false;
        }
        // A creator snapshot id of 0 passes here, although isSnapshotAttributesValid rejects it.
        if (snapshotId.getCreatorSnapshotId() <= -1) {
            return false;
        }
        return true;
    }

    public static boolean isSnapshotAttributesValid(SnapshotAttributes snapshot) {
        if (snapshot == null) {
            return false;
        }
        if (snapshot.getErrorCode() == SnapshotErrorCode.SNAPSHOT_NOT_FOUND) {
            return false;
        }
        if (snapshot.getSnapshotGlobalId() == null) {
            return false;
        }
        // Ids must be strictly positive. Snapshots being deleted or pending deletion also count as
        // invalid.
        if (snapshot.getSnapshotGlobalId().getCreatorSnapshotId() <= 0) {
            return false;
        }
        if (snapshot.getDeletionState() == SnapshotDeletionState.SNAPSHOT_DELETION_IN_PROGRESS
                || snapshot.getDeletionState() == SnapshotDeletionState.SNAPSHOT_DELETION_PENDING) {
            return false;
        }
        return true;
    }

    /**
     * Returns the snapshot count parsed from a VMware .vmsd file read out of the given snapshot. A
     * blank path returns 0 without reading.
     */
    public static int parseSnapshotConfigFileForNumVmwareSnapshots(String configFilePath, SnapshotAttributes snapshot) throws SnapshotException {
        int numSnapshots = 0;
        if (StringUtils.isBlank(configFilePath)) {
            return numSnapshots;
        }
        logger.debug("Vmware config file: " + configFilePath);

        String strContents = null;
        FileOperationsResult result = null;
        try {
            // Read at most 1 MiB of the file
            result = ServiceFactory.getFileOperationsService().readFileFromSnapshot(configFilePath, snapshot.getSnapshotGlobalId(),
                    1048576L);

            if (result == null) {
                throw new SnapshotException("Failed to read configuration file - " + configFilePath + ", got errorCode: [result is null]");
            } else if (FileOperationsErrorCode.NO_ERROR != result.getErrorCode()) {
                logger.debug("FileOperationsResult: " + result.getErrorCode());
                throw new SnapshotException("Failed to read configuration file - " + configFilePath + ", got errorCode: "
                        + result.getErrorCode());
            }
        } catch (Exception ex) {
            String message = "Operation failed due to : " + (ex.getMessage() != null ? ex.getMessage() : ex.toString());

            logger.info(message);
            logger.error(Log.backtrace(ex));
            throw new SnapshotException(message);
        }

        // Get the string contents
        List<Byte> contents = result.getContents();
        // Decodes with the platform default charset.
        strContents = new String(SnapshotUtils.toByteArray(contents));

        VmsdFileParser vmsdParser = new VmsdFileParser(logger);

        try {
            numSnapshots = vmsdParser.parseForNumSnapshots(strContents);
        } catch (Exception e) {
            throw new SnapshotException(e);
        }
        return numSnapshots;
    }

    /**
     * @param paths
     *            - list of file paths
     * @return - the first file path that ends with .vmx or .vmtx. null if none
     *         exist.
     */
    public static String getVmwareVmxFile(List<String> paths) {
        if (CollectionUtils.isEmpty(paths)) {
            return null;
        }

        for (String path : paths) {
            // The match is case-sensitive, and the first hit in list order wins.
            if (path.endsWith(".vmx") || path.endsWith(".vmtx")) {
                return path;
            }
        }

        return null;
    }

    /**
     * @param paths
     *            - list of file paths
     * @param filename
     *            - file name to search
     * @return - the first file path which ends with the given file name. null if
     *         none exist.
     */
    public static String getVmwareFile(List<String> paths, String filename) {
        if (CollectionUtils.isEmpty(paths)) {
            return null;
        }

        for (String path : paths) {
            // This is a plain suffix match, not a base-name match. Searching for "vm.vmx" also
            // returns "/ds/oldvm.vmx".
            if (path.endsWith(filename)) {
                return path;
            }
        }

        return null;
    }

    /**
     * @param snapAttr
     *            - snapshot attributes whose file paths are searched
     * @return - the first config file path whose base name matches the VM's
     *         instance uuid. null if none exist.
     */
    public static String getHyperVConfigFile(SnapshotAttributes snapAttr) {
        // Unlike the other lookups there is no null or empty guard. snapAttr and its filePaths
        // must be non-null.
        String vmInstanceUuid = snapAttr.getVcenterInstanceUUID();
        for (String path : snapAttr.filePaths) {
            if (HyperVUtil.compareBaseFileNametoVmUuid(vmInstanceUuid, path) && HyperVVirtualMachineFile.isConfigFile(path)) {
                return path;
            }
        }
        return null;
    }

    /**
     * @param paths
     *            - list of file paths
     * @return - the first file path that ends with .vmsd. null if none exist.
     */
    public static String getVmwareVmsdFile(List<String> paths) {
        if (CollectionUtils.isEmpty(paths)) {
            return null;
        }

        for (String path : paths) {
            if (path.endsWith(".vmsd")) {
                return path;
            }
        }

        return null;
    }

    /**
     * Check if a snapshot has [Partial] or [Missing Disks] at the end of the name.
     */
    public static boolean isPartialSnapshot(SnapshotAttributes snap) {
        // A null snapshot or a blank name counts as not partial. Trailing whitespace is trimmed
        // first, so "daily [Partial]  " matches. The match is case-sensitive.
        String snapshotName = snap != null && StringUtils.isNotBlank(snap.getSnapshotName()) ? snap.getSnapshotName().trim() : "";
        if (snapshotName.endsWith("[Partial]")
                || snapshotName.endsWith("[Missing Disks]")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Filter invalid snapshot out of the list of snapshot attributes.
     */
    public static void filteringInvalidSnapshot(List<SnapshotAttributes> snapshots) {
        // The list must support Iterator.remove. Null entries are removed too.
        if (CollectionUtils.isNotEmpty(snapshots)) {
            Iterator<SnapshotAttributes> itr = snapshots.iterator();
            while (itr.hasNext()) {
                SnapshotAttributes ss = itr.next();
                if (!isSnapshotAttributesValid(ss)) {
                    logger.debug("Snapshot inventory will not add the following invalid snapshot to inventory, reason:"
                            + (ss == null || ss.getSnapshotGlobalId() == null ? "snapshot is null" : "SnasphotGlobalId - "
                                    + ss.getSnapshotGlobalId().toString() + " errorCode - " + ss.getErrorCode()));
                    itr.remove();
                }
            }
        }
    }
}
