/*
 * Builds one simulated VMware VM, as the pinning test does but with the "rpo" prefix, and drives
 * its high-frequency snapshot config through RPOSnapshotManagerImpl. The first test enables and
 * saves a config keyed by the VM's pelvemex uuid. It then reads the config back with the instance
 * uuid and hypervisor type, sees the VM in both enabled-uuid sets, and deletes it. The second test
 * checks that a one-minute replica expires 60000 ms after it is created. Both tests share the
 * static VM made once per class.
 */
package com.pelvemex.rposnapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.db.LocalAppliance;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.sim.vmware.VmwareSimVirtualMachineManager;
import com.pelvemex.util.WebAppSettings;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * High frequency (RPO) snapshot config of a simulated VMware VM: enabled on the engine stand-in,
 * saved, read back, and deleted again through the RPO snapshot manager.
 */
public class RPOSnapshotManagerTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    private static VirtualMachine vm;

    @BeforeClass
    public static void createSimulatedVm() throws Exception {
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
        System.setProperty("pelvemex.vmware.vm.sim.count", "1");
        System.setProperty("pelvemex.vmware.vm.sim.name.prefix", "rpo");
        VmwareSimVirtualMachineManager sim = new VmwareSimVirtualMachineManager("Simulated VMware Manager");
        sim.refresh();
        HypervisorMultiplexor.getInstance().addSyntheticVmManager(sim);
        vm = sim.allVirtualMachines().iterator().next();
    }

    @Test
    public void aVmsHighFrequencyConfigIsSetReadBackAndDeleted() throws Exception {
        RPOSnapshotManager manager = RPOSnapshotManagerImpl.getInstance();
        String pelvemexUuid = vm.getPelvemexUuid();
        // Starting from null makes sure that the config read back later comes from this test.
        assertNull(manager.getRPOSnapshot(pelvemexUuid));

        manager.enableHighFrequencySnapshots(pelvemexUuid, true);
        // The saved record carries two ids: the pelvemex uuid as its key and the VM instance uuid.
        // Both are checked after the read back.
        manager.saveRPOSnapshot(new RPOSnapshot(pelvemexUuid, vm.uuid(), vm.getHypervisorType()));

        RPOSnapshot saved = manager.getRPOSnapshot(pelvemexUuid);
        assertNotNull(saved);
        assertEquals(vm.uuid(), saved.getVmInstanceUUID());
        assertEquals(HypervisorType.VMWARE, saved.getHypervisorType());
        assertFalse(saved.isPendingDelete());
        assertTrue(manager.getEnabledRPOVmPelvemexUuids().contains(pelvemexUuid));
        // The enabled VMs can be listed by pelvemex uuid and by instance uuid; the VM must be in
        // both sets.
        assertTrue(manager.getEnabledRPOVmInstanceUuids().contains(vm.uuid()));

        manager.deleteHighFrequencySnapshots(pelvemexUuid);
        // After the delete, the lookup by pelvemex uuid gives null again, and the VM is gone from
        // the pelvemex-uuid enabled set.
        assertNull(manager.getRPOSnapshot(pelvemexUuid));
        assertFalse(manager.getEnabledRPOVmPelvemexUuids().contains(pelvemexUuid));
    }

    @Test
    public void aHighFrequencyReplicaExpiresWithinItsOneMinuteRetention() {
        SnapshotAttributes attr = ((RPOSnapshotManagerImpl) RPOSnapshotManagerImpl.getInstance()).createOneMinuteSnapshotAttributes(vm, true);
        assertEquals(1L, attr.getReplicaRetentionMinutes());
        // The expiry is the creation time plus the retention in ms: 1 minute × 60000 = 60000, so a
        // creation time of 1000 ms gives an expiry of 61000 ms.
        assertEquals(attr.getCreationTimeMs() + 60000L, SnapshotManager.getInstance().getExpirationTimeInMs(attr));
    }
}
