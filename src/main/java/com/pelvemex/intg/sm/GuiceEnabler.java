package com.pelvemex.intg.sm;

import com.google.inject.Inject;

/**
 * Hands the storage management managers to code that Guice does not build; the injector of
 * VmstoreGuiceConfiguration fills it.
 */
public enum GuiceEnabler {
    INSTANCE;

    @Inject
    private StorageContainerManager storageContainerManager;

    @Inject
    private VirtualVolumeManager virtualVolumeManager;

    public StorageContainerManager getStorageContainerManager() {
        return storageContainerManager;
    }

    public VirtualVolumeManager getVirtualVolumeManager() {
        return virtualVolumeManager;
    }
}
