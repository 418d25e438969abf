package com.pelvemex.intg.sm;

import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.tso.StorageObject;

import java.util.Collection;
import java.util.List;

/**
 * The virtual volumes (VVOLs) of the storage management integration.
 */
public interface VirtualVolumeManager {

    /**
     * The paths of the file extents of a VVOL, the data extent first.
     */
    List<String> getFilesForVVol(StorageObject vVol) throws StorageObjectException, NotReadyException;

    StorageObject getDataVVol(String vCenterUuid, String descriptorFileName)
            throws StorageObjectException, NotReadyException;

    StorageObject getSwapVVol(String vCenterUuid, String swapFileName) throws StorageObjectException, NotReadyException;

    Collection<StorageObject> getSnapshotsForVVol(String vvolId) throws StorageObjectException, NotReadyException;
}
