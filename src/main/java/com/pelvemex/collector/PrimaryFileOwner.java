/*
 * Chooses one primary owner among all VM references to the same underlying file and marks every
 * other reference as not primary. computeFileOwners gives VM-only files priority 2 and hands each
 * disk's files to addFiles, and addFile keeps in map the highest-priority reference seen so far
 * for each file key. The map belongs to the instance, so a later call is compared against owners
 * from earlier calls.
 */
package com.pelvemex.collector;

import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.synthetic.SharedSynthethicDisk;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class PrimaryFileOwner {

    protected static Logger logger = Logger.getLogger("collector");

    boolean isDebug = false;

    /**
     * Keyed by file id, or by path hash when the id is -1. Each entry holds the current owner.
     */
    private HashMap<Long, CollectorVirtualMachine.File> map = new HashMap<Long, CollectorVirtualMachine.File>();

    PrimaryFileOwner() {
    }

    public void computeFileOwners(Collection<CollectorVirtualMachine> vms) {

        for (CollectorVirtualMachine vm : vms) {
            for (CollectorVirtualMachine.File f : vm.vmOnlyFiles()) {
                addFile(f, 2);
            }
            for (CollectorVirtualMachine.Disk d : vm.disksAndSwap()) {
                addFiles(d);
            }
        }

        if (isDebug) {
            logger.debug(map);
        }
    }

    private void addFiles(CollectorVirtualMachine.Disk disk) {
        // Synthetic disks get priority 1 and other disks get 3, and shared synthetic disks are
        // raised to 3. A base extent gets 0, the lowest, so it keeps ownership only while no
        // higher-priority reference appears.
        int priority = disk.disk().synthetic() ? 1 : 3;

        if (disk.disk() instanceof SharedSynthethicDisk) {
            priority = 3;
        }

        for (CollectorVirtualMachine.File file : disk.files()) {
            int filePriority = priority;
            for (VirtualMachineFile base : disk.disk().baseExtents()) {
                if (base.fileId() == file.file().fileId()) {
                    filePriority = 0; // base extent
                }
            }

            addFile(file, filePriority);
        }
    }

    private Long fileKey(CollectorVirtualMachine.File f) {
        assert f != null : "f is invalid.";
        assert f.file() != null : "f.file() is invalid.";
        assert f.file().path() != null : "f.file().path() is invalid.";

        // A file id of -1 falls back to the path's hashCode, widened to long.
        if (f.file().fileId() == -1) {
            return (long) f.file().path().hashCode();
        } else {
            return f.file().fileId();
        }
    }

    private void addFile(CollectorVirtualMachine.File file, int priority) {
        Long key = fileKey(file);
        CollectorVirtualMachine.File currentOwner = map.get(key);

        if (currentOwner == null) {
            file.primaryOwner(true, priority);
            file.file().flags().setFlag(VirtualMachineFileFlags.FLAG_PRIMARY_OWNER);
            map.put(key, file);
        } else if (currentOwner.ownerPriority() < priority) {
            currentOwner.primaryOwner(false, 0);
            currentOwner.file().flags().notPrimaryOwner();
            file.primaryOwner(true, priority);
            file.file().flags().setFlag(VirtualMachineFileFlags.FLAG_PRIMARY_OWNER);
            map.put(key, file);
        } else {
            file.primaryOwner(false, 0);
            file.file().flags().notPrimaryOwner();
        }
    }

}
