/*
 * Sets up and tears down VM discovery around the shared HypervisorMultiplexor. At start it
 * registers the synthetic VM managers, then the vCenters stored in the database, then the
 * OpenStack manager. Last, it loads persisted VM records and refreshes the name and uuid tracker.
 * At stop, shutdown is handed to the multiplexor.
 */
package com.pelvemex.vm;

import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.sim.vmware.VmwareSimVirtualMachineManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.shim.ShimVirtualMachineManager;
import com.pelvemex.vm.synthetic.OpenStackSyntheticManager;
import com.pelvemex.vm.synthetic.ReplConfigVirtualMachineManager;
import com.pelvemex.vm.synthetic.SharedDiskSyntheticManager;
import com.pelvemex.vm.synthetic.SnapshotVirtualMachineManager;

import java.util.List;

public class VCenterCacheService implements ManagementService {
    public static final String SERVICE_NAME = "VcenterCacheService";


    @Override
    public void onServerStart() {
        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);

        HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();

        // The simulated VM manager is added only when pelvemex.vmware.vm.sim.enable is enabled.
        boolean useSim = Constants.getAsBoolean("pelvemex.vmware.vm.sim.enable", Boolean.FALSE);
        if (useSim) {
            hm.addSyntheticVmManager(new VmwareSimVirtualMachineManager("Simulated VMware Manager"));
        }

        SharedDiskSyntheticManager shareDiskManager = new SharedDiskSyntheticManager();
        // The shared-disk manager is registered through a ShimVirtualMachineManager wrapper rather
        // than directly, as is the OpenStack manager below.
        ShimVirtualMachineManager shimSharedDiskManager = new ShimVirtualMachineManager(shareDiskManager);
        hm.addSyntheticVmManager(shimSharedDiskManager);

        hm.addSyntheticVmManager(new SnapshotVirtualMachineManager(SnapshotInventoryImpl.getInstance()));

        hm.addSyntheticVmManager(new ReplConfigVirtualMachineManager());

        // Register the vCenters stored in the database
        try {
            // A PersistenceException skips the remaining vCenters and the SERVICE_STARTED message.
            // The steps after the catch still run, so the OpenStack manager is added and records
            // are loaded.
            List<VcenterConfigSo> vcenters = new GetVcenterConfig().execute();
            for (VcenterConfigSo c : vcenters) {
                PelvemexSystem.addNewVCenter(hm, c, false);
            }
            Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
        } catch (PersistenceException e) {
            Log.log(Log.Message.DISCOVERY_GET_VCENTER_INFO_FROM_DB, e.getMessage());
        }

        OpenStackSyntheticManager openStackSyntheticMgr = new OpenStackSyntheticManager();
        ShimVirtualMachineManager shimOpenStackSyntheticManager = new ShimVirtualMachineManager(openStackSyntheticMgr);
        hm.addSyntheticVmManager(shimOpenStackSyntheticManager);

        // Runs last, after every manager and vCenter has been added to the multiplexor.
        hm.loadAllVmPersistentRecordsAndRefreshVmNameUuidTracker();
    }

    @Override
    public void onServerStop() {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);

        HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();
        hm.onServerStop();

        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }
}
