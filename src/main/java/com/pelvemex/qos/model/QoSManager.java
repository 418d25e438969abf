/*
 * Contract for saving, deleting and querying per-VM QoS configs, along with IOPS totals.
 * QoSPersistenceImpl implements it over an in-memory cache backed by persistence.
 */
package com.pelvemex.qos.model;

import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.collector.CollectorVirtualMachine;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Storage and query operations for per-VM QoS configs, keyed by Pelvemex UUID.
 */
public interface QoSManager {

    public String saveVMQoSConfig(VirtualMachineQoSConfig model) throws QoSConfigException;

    /**
     * QoSPersistenceImpl throws when no cached config matches the UUID, and otherwise returns the
     * config as written.
     */
    public VirtualMachineQoSConfig deleteVMQoSConfig(String pelvemexUUID) throws QoSConfigException;

    public VirtualMachineQoSConfig getVMQoSConfig(String pelvemexUuid);

    /**
     * QoSPersistenceImpl scans every cached config and returns the first match, or null if none
     * matches.
     */
    public VirtualMachineQoSConfig getVMQoSConfigByInstanceUuid(String instanceUuid);

    public List<VirtualMachineQoSConfig> getVMQoSConfigs();

    public List<String> getVMQoSConfigPelvemexUuids();

    public long getSystemSupportedIopsTotal();

    /**
     * Sum of the minimum normalized IOPS across configs that are not pending delete.
     */
    public long getVmMinAlloatedTotal();

    public void updateFilesystemQoSConfig(Collection<CollectorVirtualMachine> vmsToUpdate)
            throws QoSConfigException;

    public void updateQoSForConfigs(VirtualMachineQoSConfig newQoSConfig,
            Set<String> propertiesToBeUpdated) throws ValidationException, QoSConfigException;
}
