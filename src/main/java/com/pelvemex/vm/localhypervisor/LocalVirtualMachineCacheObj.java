/*
 * A cache object for a local hypervisor VM that produces LocalDisk instances through createDisk
 * and redeclares the base class's protected mutators. Protected members that are declared in
 * another package are reachable there only through subclass access, but overriding them in this
 * package also makes them callable by any class in com.pelvemex.vm.localhypervisor. Instances are
 * made through the protected constructor and are then filled with files, disks, support modes and
 * descriptions by calling those forwarding methods.
 */
package com.pelvemex.vm.localhypervisor;

import com.pelvemex.util.vmware.VirtualMachineCacheObj;
import com.pelvemex.util.vmware.VirtualMachineFileCacheObj;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.TagCollection;
import com.vmware.vim25.ManagedObjectReference;

import java.util.Collection;
import java.util.List;

/**
 * LocalVirtualMachineCacheObj
 *
 * Virtual machine cache object for the local hypervisor. It exposes the
 * cache mutators of VirtualMachineCacheObj to this package.
 */

public class LocalVirtualMachineCacheObj extends VirtualMachineCacheObj {

    /**
     * Redeclares Disk.addFile in the same way, so a class in this package can add files to a disk.
     */
    public static class LocalDisk extends Disk {
        protected LocalDisk(String uuid, String label, String displayPath,
                Datastore datastore, long lastUpdated) {
            super(uuid, label, displayPath, datastore, lastUpdated);
        }

        @Override
        protected void addFile(VirtualMachineFileCacheObj f) {
            super.addFile(f);
        }
    }

    /**
     * Only this package or subclasses can construct one; every argument goes to the base
     * constructor unchanged.
     */
    protected LocalVirtualMachineCacheObj(String name, Boolean isTemplate,
            String serverUuid, String mor, String moRef, String powerState,
            String hostname, long lastUpdated,
            ManagedObjectReference parentMor, List<TagCollection> tagCollections) {
        super(name, isTemplate, serverUuid, mor, moRef, powerState, hostname,
                lastUpdated, parentMor, tagCollections);
    }

    /**
     * Each disk it creates is a LocalDisk, so the disk's addFile can be called from this package
     * once the disk is seen as a LocalDisk.
     */
    protected Disk createDisk(String uuid, String label, String displayPath,
            Datastore datastore, long lastUpdated) {
        return new LocalDisk(uuid, label, displayPath, datastore, lastUpdated);
    }

    /**
     * This override and the ones below only delegate to super. They exist so classes in
     * com.pelvemex.vm.localhypervisor can call the inherited mutators.
     */
    @Override
    protected void addSwapFile(VirtualMachineFileCacheObj f) {
        super.addSwapFile(f);
    }

    @Override
    protected void addFile(VirtualMachineFileCacheObj f) {
        super.addFile(f);
    }

    @Override
    protected void addFiles(Collection<VirtualMachineFileCacheObj> fs) {
        super.addFiles(fs);
    }

    @Override
    protected void removeAllFiles() {
        super.removeAllFiles();
    }

    @Override
    protected void addDisk(Disk d) {
        // It accepts any Disk, including the LocalDisk that createDisk returns.
        super.addDisk(d);
    }

    @Override
    protected void addDisks(Collection<Disk> allDisks) {
        super.addDisks(allDisks);
    }

    @Override
    protected void addSupportMode(String supportMode) {
        super.addSupportMode(supportMode);
    }

    @Override
    protected void addDescription(String description) {
        super.addDescription(description);
    }
}
