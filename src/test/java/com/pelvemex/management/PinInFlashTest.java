/*
 * Builds one simulated VMware VM, adds its manager to the hypervisor multiplexor, and pins and
 * unpins it through PelvemexSystemManagedObjects. After each step the test reads the pinning
 * status. The steps run in order on the same rows: pin the VM, unpin it, pin one disk, unpin that
 * disk. The VM's disk follows the VM's pinning, while pinning the disk alone leaves the swap disk
 * unpinned. vmState and vdState pick the VM's rows out of each status snapshot.
 */
package com.pelvemex.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvemex.db.LocalAppliance;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.db.PinningStatus;
import com.pelvemex.db.PinningStatusVd;
import com.pelvemex.db.PinningStatusVm;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.sim.vmware.VmwareSimVirtualMachineManager;
import com.pelvemex.util.Util;
import com.pelvemex.util.WebAppSettings;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Pinning in flash: a simulated VMware VM (its files on the engine stand-in, registered in the
 * hypervisor multiplexor as the vCenter cache service does) is pinned, unpinned, and one of its
 * vDisks pinned through PelvemexSystemManagedObjects; the vm_pinned and vd_pinned rows follow.
 */
public class PinInFlashTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    private static VirtualMachine vm;

    @BeforeClass
    public static void createSimulatedVm() throws Exception {
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
        // Both properties are set before the simulator is built and refreshed; the test uses the
        // first VM it returns.
        System.setProperty("pelvemex.vmware.vm.sim.count", "1");
        System.setProperty("pelvemex.vmware.vm.sim.name.prefix", "pin");
        VmwareSimVirtualMachineManager sim = new VmwareSimVirtualMachineManager("Simulated VMware Manager");
        sim.refresh();
        HypervisorMultiplexor.getInstance().addSyntheticVmManager(sim);
        vm = sim.allVirtualMachines().iterator().next();
    }

    /**
     * Builds a request. For a VM, parentId is null; for a disk, parentId is the owning VM's
     * pelvemex uuid.
     */
    private static InParamSo param(String objType, String id, String parentId) {
        InParamSo in = new InParamSo();
        in.objType = objType;
        in.id = id;
        in.parentId = parentId;
        in.name = "pin-0";
        return in;
    }

    /**
     * Returns the pinnedState of the vm_pinned row whose vmUuid is the VM's instance uuid (1 after
     * pinning, 0 after unpinning in this test). A missing row throws AssertionError, so it is
     * never read as unpinned.
     */
    private static int vmState(PinningStatus status) {
        for (PinningStatusVm s : status.vmStatus) {
            if (vm.uuid().equals(s.vmUuid)) {
                return s.pinnedState;
            }
        }
        throw new AssertionError("no vm_pinned row for " + vm.uuid());
    }

    /**
     * A row must match both the VM's instance uuid and the given disk uuid. The disk uuid must not
     * be null, because it is the receiver of equals.
     */
    private static int vdState(PinningStatus status, String vdUuid) {
        for (PinningStatusVd s : status.vdStatus) {
            if (vm.uuid().equals(s.vmUuid) && vdUuid.equals(s.vdUuid)) {
                return s.pinnedState;
            }
        }
        throw new AssertionError("no vd_pinned row for " + vdUuid);
    }

    @Test
    public void aVmAndItsDisksArePinnedUnpinnedAndADiskAlonePinned() throws Exception {
        PelvemexSystemManagedObjects objects = new PelvemexSystemManagedObjects(new DefaultPelvemexSystemCredentialsProvider());
        VirtualDisk disk = vm.disks().iterator().next();
        // vdState calls equals on this uuid, so a null would end in a NullPointerException instead
        // of a clear failure.
        assertNotNull(disk.uuid());

        // the API names the VM by its pelvemex uuid; the rows carry its instance uuid
        objects.pinInFlash(param(Util.VIRTUAL_MACHINE, vm.getPelvemexUuid(), null));
        PinningStatus status = objects.getPinningStatus();
        assertEquals(1, vmState(status));
        assertEquals(1, vdState(status, disk.uuid()));

        objects.unpinInFlash(param(Util.VIRTUAL_MACHINE, vm.getPelvemexUuid(), null));
        status = objects.getPinningStatus();
        assertEquals(0, vmState(status));
        assertEquals(0, vdState(status, disk.uuid()));

        // pinning only the data disk leaves the swap disk unpinned
        objects.pinInFlash(param(Util.VIRTUAL_DISK, disk.uuid(), vm.getPelvemexUuid()));
        status = objects.getPinningStatus();
        assertEquals(1, vdState(status, disk.uuid()));
        // The swap file's disk also has a vd_pinned row; it must stay at 0 when only the data disk
        // is pinned.
        assertEquals(0, vdState(status, vm.swapFile().uuid()));

        objects.unpinInFlash(param(Util.VIRTUAL_DISK, disk.uuid(), vm.getPelvemexUuid()));
        assertEquals(0, vdState(objects.getPinningStatus(), disk.uuid()));
    }
}
