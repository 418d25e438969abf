package com.pelvemex.intg.sm;

import com.pelvemex.tso.StorageObject;

/**
 * The storage containers (VVOL datastores) of the storage management integration.
 */
public interface StorageContainerManager {

    /**
     * The storage container with this id, or null when there is none.
     */
    StorageObject isValidContainer(String containerId) throws Exception;

    /**
     * The directory where the storage container is mounted.
     */
    String getCompleteStorageContainerPath(String containerId);
}
