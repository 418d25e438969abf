/*
 * Contract for reloading, reading, listing, saving and deleting persisted VM configurations keyed
 * by VM instance UUID.
 */
package com.pelvemex.vm.config.persist;

import com.pelvemex.vm.config.VmConfigException;

import java.util.List;

public interface VmConfigPersistence {

    void reset();

    PersistedVmConfig getConfig(String vmInstanceUuid);

    List<PersistedVmConfig> getAllConfigs();

    PersistedVmConfig updateConfig(PersistedVmConfig config) throws VmConfigException;

    PersistedVmConfig deleteConfig(String vmInstanceUuid) throws VmConfigException;
}
