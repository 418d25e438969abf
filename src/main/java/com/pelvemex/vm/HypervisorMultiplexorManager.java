package com.pelvemex.vm;

import java.util.Map;

/**
 * A VirtualMachineManager that also resolves a VM uuid or manager name to a manager, in plain and
 * "Real" variants.
 */
public interface HypervisorMultiplexorManager extends VirtualMachineManager {

    public VirtualMachineManager getManagerForVM(String uuid);
    public VirtualMachineManager getRealManagerForVM(String uuid);
    public VirtualMachineManager getMangerByName(String managerName);
    public VirtualMachineManager getRealManagerByName(String managerName);
    public String getVmNameByInstanceUuid(String uuid);

    /**
     * Refresh VM name UUID tracker.
     */
    public void refreshVmNameUuidTracker();

    /**
     * Loads all VM persistent records and refreshes the VM name UUID tracker.
     */
    public Map<String, Map<String, VirtualMachine>> loadAllVmPersistentRecordsAndRefreshVmNameUuidTracker();
}
