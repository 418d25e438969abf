package com.pelvemex.intg.sm;

import com.google.inject.AbstractModule;
import com.pelvemex.tso.StorageObject;

import java.util.Collections;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Guice module of the storage management (VASA) provider, which is a separate
 * program not shipped here. Without it no storage container or VVOL exists, so the managers it
 * binds find none.
 */
public class VasaModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(StorageContainerManager.class).toInstance(new StorageContainerManager() {
            @Override
            public StorageObject isValidContainer(String containerId) {
                return null;
            }

            @Override
            public String getCompleteStorageContainerPath(String containerId) {
                return null;
            }
        });
        bind(VirtualVolumeManager.class).toInstance(new VirtualVolumeManager() {
            @Override
            public List<String> getFilesForVVol(StorageObject vVol) {
                return Collections.emptyList();
            }

            @Override
            public StorageObject getDataVVol(String vCenterUuid, String descriptorFileName) {
                return null;
            }

            @Override
            public StorageObject getSwapVVol(String vCenterUuid, String swapFileName) {
                return null;
            }

            @Override
            public Collection<StorageObject> getSnapshotsForVVol(String vvolId) {
                return Collections.emptyList();
            }
        });
    }
}
