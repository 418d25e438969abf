/*
 * Test subclass of VirtualMachineCacheObj. Its constructor fills the remaining superclass
 * arguments with fixed values, and it lets a test attach files, swap files and disks built from
 * file collections.
 */
package com.pelvemex.util.vmware;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class for unit tests
 *
 */
public class FakeVirtualMachineCacheObj
extends VirtualMachineCacheObj {


    private static final long serialVersionUID = 1L;

    public FakeVirtualMachineCacheObj(
            String name, Boolean isTemplate, String biosUuid, String managerUuid,
            String morReference, String powerState, String hostName) {
        // The extra superclass arguments are fixed: a null support mode, the current time, null,
        // an empty datacenter name and null tags.
        super(name, isTemplate, biosUuid, managerUuid,
              morReference, powerState, hostName, VirtualMachineCacheObj.SUPPORT_MODE_NULL,
              System.currentTimeMillis(), null, "" /* dcName */, null /* tags */);
    }

    @Override
    public void addFile(VirtualMachineFileCacheObj obj) {
        super.addFile(obj);
    }

    @Override
    public void addSwapFile(VirtualMachineFileCacheObj obj) {
        super.addSwapFile(obj);
    }

    public void addDisk(String name, Collection<VirtualMachineFileCacheObj> files) {
        // Each disk gets the fixed label "SCSI 9:9" and mode "persistent"; files are added in the
        // collection's iteration order before the disk is attached.
        VirtualMachineCacheObj.Disk disk = new VirtualMachineCacheObj.Disk(name, "SCSI 9:9", "persistent", null, System.currentTimeMillis());
        for (Iterator<VirtualMachineFileCacheObj> iter = files.iterator(); iter.hasNext(); ) {
            VirtualMachineFileCacheObj  file = iter.next();
            disk.addFile(file);
        }
        super.addDisk(disk);
    }

}
