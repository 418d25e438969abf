package com.pelvemex.util;

import com.pelvemex.ha.SyncDataWithKVStore;
import com.pelvemex.intg.sm.GuiceEnabler;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.tso.StorageObject;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VasaUtil {
    private static final Logger logger = Logger.getLogger("management");
    /**
     * Get the name of the file extent of the VVOL which contains the data blocks for the virtual machine disk.
     * This file is the backing file for the VMDK. The first entry in the returned list of file extents is used
     * as the data extent.
     * @param vVol
     *      - VVOL object for which we will attempt to fetch the file extent names.
     * @return
     *      - Full path of the file extent name for the VVOL, null if none was found or the query failed.
     */
    public static String getDiskExtentFilePathForVVol (StorageObject vVol) {
        String diskExtentFilePath = null;
        // A null VVOL is rejected outright. A failed query is only logged, and like an empty
        // result it yields null.
        if(vVol == null) {
            throw new IllegalArgumentException("VVOL object cannot be null");
        }

        logger.debug("Looking up disk extent file path for VVOL with id : " + vVol.getId());
        try {
            List<String> filePaths = GuiceEnabler.INSTANCE.getVirtualVolumeManager().getFilesForVVol(vVol);
            // A null or empty list leaves the result null; when there are several paths, only the
            // first is used.
            if (CollectionUtils.isNotEmpty(filePaths)) {
                diskExtentFilePath = filePaths.get(0);
            }
            logger.debug("Path of disk extent file for VVOL : " + diskExtentFilePath);
        } catch (StorageObjectException | NotReadyException ex) {
            logger.error("Exception while querying object repository for data VVOL", ex);
        }
        return diskExtentFilePath;
    }

    /**
     * Search filesystem for a data VVOL corresponding to a VM instance and descriptor file name.
     * @param vCenterUuid - VM instance UUID from vCenter.
     * @param descriptorFileName - Name of the disk descriptor of the VMDK.
     * @return
     *      StorageObject - Corresponding VVOL of type data located on the filesystem
     *      null - if the query failed
     */
    public static StorageObject getDataVVol (String vCenterUuid, String descriptorFileName) {
        // The uuid must contain non-whitespace, while the descriptor name only has to be
        // non-empty, so "   " passes the second check.
        if (StringUtils.isBlank(vCenterUuid)) {
            throw new IllegalArgumentException("getDataVVol: VM instance uuid cannot be blank");
        }
        if (StringUtils.isEmpty(descriptorFileName)) {
            throw new IllegalArgumentException("getDataVVol: Descriptor file name cannot be blank");
        }

        logger.debug("Looking up data VVOL with VM instance uuid = " + vCenterUuid + " and disk descriptor name = " +
                descriptorFileName);
        try {
            return GuiceEnabler.INSTANCE.getVirtualVolumeManager().getDataVVol(vCenterUuid, descriptorFileName);
        } catch (StorageObjectException | NotReadyException ex) {
            logger.error("Exception while querying object repository for data VVOL", ex);
        }
        return null;
    }

    /**
     * Search filesystem for a swap VVOL corresponding to a VM instance and descriptor file name.
     * @param vCenterUuid - VM instance UUID from vCenter.
     * @param descriptorFileName - Name of the descriptor of the swap file.
     * @return
     * StorageObject - Corresponding VVOL of type swap located on the filesystem.
     * null - if the query failed.
     */
    public static StorageObject getSwapVVol (String vCenterUuid, String descriptorFileName) {
        if (StringUtils.isBlank(vCenterUuid)) {
            throw new IllegalArgumentException("getSwapVVol: VM instance uuid cannot be blank");
        }
        if (StringUtils.isEmpty(descriptorFileName)) {
            throw new IllegalArgumentException("getSwapVVol: Swap file name cannot be blank");
        }
        logger.debug("Looking up swap VVOL with VM instance uuid : " + vCenterUuid + " and swap file name : "
            + descriptorFileName);
        try {
            return GuiceEnabler.INSTANCE.getVirtualVolumeManager().getSwapVVol(vCenterUuid, descriptorFileName);
        } catch (StorageObjectException | NotReadyException ex) {
            logger.error("Exception while querying object repository for swap VVOL", ex);
        }
        return null;
    }

    /**
     * Search filesystem for snapshot VVOLs corresponding to a data VVOL.
     * @param vvolId - VVOL id for which snapshot VVOLs have to be
     *                                 fetched.
     *
     * @return
     * Collection<StorageObject>  - A Collection containing all the snapshot VVOLs found on the filesystem for a given VVOL.
     * null - if the query failed.
     */
    public static Collection<StorageObject> getSnapshotsForVVol(String vvolId) {

        // vvolId is passed on unchecked. Null is returned only on a query failure, so callers must
        // tell that apart from an empty collection.
        try {
            return GuiceEnabler.INSTANCE.getVirtualVolumeManager().getSnapshotsForVVol(vvolId);
        } catch (NotReadyException | StorageObjectException ex) {
            logger.error("Exception while querying object repository for snapshot VVOLs", ex);
        }
        return null;
    }

    /**
     * Validates whether the given datastore is a storage container or not. Return false if
     * the storage container is not valid, otherwise return true.
     *
     * @param logger
     *            - Logger that calls this utility method.
     * @param containerId
     *            - Id of the datastore that needs to be validated.
     * @return true, if the datastore is a storage container, otherwise false.
     * @throws NotReadyException
     *             - When the storage DB is not ready for operations.
     */
    public static boolean datastoreIsStorageContainer(Logger logger, String containerId)
            throws NotReadyException {
        boolean result = false;
        // Do not proceed if storage DB - SyncDataWithKVStore is not complete.
        if (SyncDataWithKVStore.getInstance().isSyncComplete()) {
            try {
                // Any non-null answer counts as a valid container.
                if (GuiceEnabler.INSTANCE.getStorageContainerManager().isValidContainer(containerId) != null) {
                    result = true;
                }
            } catch (Exception e) {
                String message = "Unable to fetch the Storage Container records from the storage repository. " +
                        "Reason: " + e.getLocalizedMessage();
                LogThrottler.logWarn(logger, message, message);
            }
        } else {
            throw new NotReadyException("SyncDataWithKVStore",
                    "SyncDataWithKVStore is still running. Please try again after some time.");
        }
        return result;
    }

    /**
     * Method to extract the the Storage Container UUID from Storage container URL
     *
     * @param url
     *            - Storage Container URL
     * @return the UUID of the Storage Container for that URL
     */
    public static String getStorageContainerIdFromDatastoreUrl(String url) {
        String containerId = null;
        // A null url throws NullPointerException. Only the text between the first "vvol:" and any
        // later one is used, and a url without "vvol:" returns null.
        String[] matches = url.split("vvol:");
        if(matches != null && matches.length > 1) {
            containerId = matches[1];
            // Only one trailing slash is removed.
            if(containerId.endsWith("/")) {
                containerId = containerId.substring(0, containerId.length() - 1);
            }
            // Dashes are removed and re-inserted in 8-4-4-4-12 groups, so input with or without
            // dashes is accepted. For example, "vvol:0123456789abcdef0123456789abcdef/" becomes
            // "01234567-89ab-cdef-0123-456789abcdef". Any other shape leaves the regex unmatched,
            // and UUID.fromString then throws IllegalArgumentException.
            containerId = containerId.replaceAll("-", "").replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})",
                    "$1-$2-$3-$4-$5");
            // Parsing and printing through UUID yields lowercase hex, so ids that differ only in
            // case compare equal afterwards.
            containerId = UUID.fromString(containerId).toString();
        }
        return containerId;
    }

    /**
     * Method to obtain the Storage Container Mount Directory from Storage Container ID
     *
     * @param containerId
     *            - UUID of the Storage Container
     * @return the Storage Container Mount Directory
     */
    public static String getStorageContainerMountDirectory(String containerId) {
        // Has no null check or catch of its own; whatever the container manager does with the id
        // applies unchanged.
        return GuiceEnabler.INSTANCE.getStorageContainerManager().getCompleteStorageContainerPath(containerId);
    }
}
