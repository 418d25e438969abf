/*
 * Background task that removes disks attached for a file-level restore once their auto-detach time
 * has passed. Each run reads the recorded sync configs of all VMs, skips VMs that the hypervisor
 * multiplexor does not know or that are not live, and selects the disks whose time added plus
 * auto-detach minutes lies before now. It deletes the selected disks for each VM in one call and
 * logs success or failure.
 */
package com.pelvemex.job.syncvm;

import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.config.VmConfigManager;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sync vm file level restore auto detaches the disk based on the user specified time frame (e.g. 24 hours).
 * This is a background operation.
 */
public class SyncVmFlrAutoDetachDisks implements Runnable {

    private static Logger logger = Logger.getLogger("util");

    @Override
    public void run() {
        // One timestamp is taken per run, so every disk is compared against the same instant.
        Date now = Calendar.getInstance().getTime();
        logger.debug("SyncVmFlrAutoDetachDisks starts. Now: " + now);

        Map<String, List<VirtualDisk>> map = getVmConfigManager().getAllSyncVmFlrConfigs();
        for (String key : map.keySet()) {
            List<VirtualDisk> disks = map.get(key);
            if (disks == null || disks.isEmpty()) {
                continue;
            }

            VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(key);
            if (vm == null) {
                logger.debug("Skip VM that is not in SM: " + key);
                continue;
            }

            if (!vm.syntheticType().isLiveVM()) {
                logger.debug("Skip non-live VM: " + key);
                continue;
            }

            List<String> targetDisks = new ArrayList<>();
            for (VirtualDisk disk : disks) {
                SyncVmConfig syncVmConfig = disk.getSyncVmConfig();
                if (syncVmConfig != null && syncVmConfig.isDiskAutoDetach()) {
                    assert syncVmConfig.getDiskWhenAdded() != null;

                    // The long literal keeps the multiply in 64 bits. For example, 2880 minutes *
                    // 60 * 1000 = 172,800,000 ms, so a disk added at 10:00 expires 48 hours later
                    // and is selected only strictly after that instant.
                    long retentionTimeInMs = disk.getSyncVmConfig().getDiskAutoDetachInMinutes() * 60L * 1000;
                    Date expireDate = new Date(syncVmConfig.getDiskWhenAdded().getTime() + retentionTimeInMs);
                    if (expireDate.getTime() < now.getTime()) {
                        logger.debug("Found expire auto-detach disk: " + syncVmConfig);
                        targetDisks.add(disk.displayPath());
                    }
                }
            }

            logger.debug("targeted disks: " + targetDisks);
            if (!targetDisks.isEmpty()) {
                // A failed delete is logged with its backtrace, and the loop moves on to the next
                // VM.
                try {
                    // Delete disks.
                    vm.deleteDisks(targetDisks);

                    Log.log(Log.Message.SYNC_VM_BACKGROUND_DELETE_FLR_DISK_OK, targetDisks, vm.name());
                } catch (VirtualMachineOperationException ex) {
                    logger.debug(Log.backtrace(ex));
                    Log.log(Log.Message.SYNC_VM_BACKGROUND_DELETE_FLR_DISK_FAILED, targetDisks, vm.name());
                }
            }
        }

        logger.debug("SyncVmFlrAutoDetachDisks ends.");
    }

    /**
     * Returns the shared singleton; because it is public, a subclass can override it to supply
     * another instance.
     */
    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    public VmConfigManager getVmConfigManager() {
        return VmConfigManagerImpl.getInstance();
    }
}
