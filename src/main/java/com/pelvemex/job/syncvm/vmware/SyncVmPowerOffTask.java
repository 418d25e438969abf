/*
 * Powers off each target VM of a sync workflow, saves one setting per VM for SyncVmPowerOnTask,
 * and then builds a temporary clone path per target. The snapshot's configuration is first read
 * into a placeholder setting, and its BIOS UUID and NIC configs are copied into every per-VM
 * setting. Each VM is refreshed by instance UUID, its disks are mapped, and its setting is
 * recorded before power-off is skipped for file-level restore, for a VDISK sync that skips reboot,
 * or for a VM already off. Failures are collected and stored as one list. Clone paths are set on
 * the workflow only when no VM failed.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Power off the target VMs and save their settings into the workflow.
 */
@XStreamAlias("SyncVmPowerOffTask")
public class SyncVmPowerOffTask extends Task {

    /**
     * The workflow is transient, so XStream leaves it out of the task's saved state; it is
     * reassigned from the context at the start of every execImpl call.
     */
    private transient SyncVmWorkflow workflow;

    public SyncVmPowerOffTask() {
        // tryLimit and tryDelay are inherited Task fields, set from the same configuration keys
        // that the other sync tasks read.
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (SyncVmWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);

        List<String> instanceUuids = workflow.getTargetVmIds();
        // The assert runs only when the JVM has assertions enabled.
        assert CollectionUtils.isNotEmpty(instanceUuids) : "vmIds is null or empty";
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmPowerOffTask.Before");

        // read virtual machine configuration data from snapshot object.
        SyncVmSavedVmSetting snapshotVmSetting = new SyncVmSavedVmSetting(UUID.randomUUID().toString(),
                UUID.randomUUID().toString(), "", "", false, null);
        // The placeholder gets random name and UUID values and serves only as a container;
        // getSnapshotConfigData fills it, and afterwards only its BIOS UUID and NIC configs are
        // read.
        try {
            WorkflowHelper.getSnapshotInventoryImpl().getSnapshotConfigData(
                    workflow.getSnapshotId(), snapshotVmSetting);
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
            logger.debug("Failed to get snasphot config data for snapshot "
                    + workflow.getSnapshotId());
            // A failure to read the snapshot is reported through handleFailure with a fixed
            // message, and the backtrace goes only to the debug log.
            handleFailure(workflow,
                    "Failed to read virtual machine configuration data from snapshot.");
        }

        List<SyncVmSavedVmSetting> savedVmSettings = new ArrayList<SyncVmSavedVmSetting>();
        List<String> failedPoweredOffVms = new ArrayList<String>();
        // power off the to-be-cloned virtual machine if not powered off
        for (String instanceUuid : instanceUuids) {
            // get the VM by this instance UUID.
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().refreshVm(instanceUuid);
            // A VM that cannot be refreshed is recorded by its bare instance UUID and gets no
            // saved setting, so SyncVmPowerOnTask never sees it.
            if (vm == null) {
                logError(this, workflow.getId(),
                        "Failed to refresh virtual machine by instance UUID: " + instanceUuid);
                failedPoweredOffVms.add(instanceUuid);
                continue;
            }
            
            Map<String, String> diskMap = new HashMap<String, String>();
            Collection<VirtualDisk> disks = vm.disks();
            if (disks != null) {
                for (VirtualDisk d : disks) {
                    assert (d.label() != null) : "d.label() is null";
                    // Keys are labels lowercased with all whitespace removed, so "Hard disk 1"
                    // maps to "harddisk1". If two labels normalize to the same key, the later
                    // disk's UUID wins.
                    diskMap.put(d.label().toLowerCase().replaceAll("\\s", ""), d.uuid());
                }
            }

            SyncVmSavedVmSetting vmSetting = new SyncVmSavedVmSetting(vm.name(), vm.uuid(),
                    vm.getMor(), vm.getManagerName(), false, diskMap);
            // Every VM receives the same BIOS UUID and NIC configs, taken from the snapshot rather
            // than from the VM.
            vmSetting.setBiosUuid(snapshotVmSetting.getBiosUuid());
            vmSetting.setNicConfigs(snapshotVmSetting.getNicConfigs());
            // save settings
            savedVmSettings.add(vmSetting);

            // The setting is saved before the skip checks, so skipped VMs are still listed, with
            // poweredOffByPelvemex false.
            if (workflow.isFileLevelRestore() == true) {
                // Skip to power off and power on in file level restore case.
                logger.debug("skip poweroff because FLR op.");
                continue;
            } 
            
            // Both flags must be true; a VDISK sync alone still powers the VM off.
            if (workflow.getIsVdiskSync() == true && workflow.getIsSkipReboot() == true) {
                // Skip power off operation if VDISK operation
                // and skipReboot is true
            	logger.debug("skip poweroff because isSkipReboot is TRUE for VDISK operation.");
            	continue;
            }

            // Skip VMs that are already powered off.
            if ("poweredOff".equalsIgnoreCase(vm.powerState())) {
                // The comparison ignores case. An already-off VM keeps poweredOffByPelvemex false,
                // so the power-on task leaves it off.
                continue;
            }

            try {
                vm.powerOff();
                // The flag is set only after powerOff returns normally, and it is what
                // SyncVmPowerOnTask checks before powering a VM back on.
                vmSetting.setPoweredOffByPelvemex(true);
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
                // Power-off failures are recorded as "name:uuid", unlike refresh failures, which
                // hold only the instance UUID.
                logger.debug("Failed to power off VM: " + vm.name() + ", " + vm.uuid());
                // TODO: check if the VM still powered on.
                failedPoweredOffVms.add(vm.name() + ":" + vm.uuid());
            }
        }

        // The settings list is stored in the workflow before any failure is reported, so it also
        // holds VMs that were powered off in this run.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmPowerOffTask.After");
        // save vm settings into workflow.
        workflow.setSavedVmSettings(savedVmSettings);

        // Any entry fails the task, whether from a refresh or a power-off, and clone names are
        // then not set.
        if (CollectionUtils.isNotEmpty(failedPoweredOffVms)) {
            message = Log.log(Log.Message.WF_SYNC_VM_POWER_OFF_FAILED, new Object[]{failedPoweredOffVms});
            logDebug(this, workflow.getId(), message);
            handleFailure(workflow, message);
        } else {

            // naming the cloned VMs as this format:
            // SYNCVM_TEMP_VM_PREFIX + time + "." + instance UUID
            String firstInstanceUuid = instanceUuids.get(0);
            // Only the first target VM is used to find the mount directory, and that one directory
            // prefixes every clone path.
            VirtualMachine firstVm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(firstInstanceUuid);
            assert firstVm != null : "Unexpected error: firstVm is not found.";

            String relativeMountDir = null;
            try {
                relativeMountDir = workflow.getRelativeMountDirectory(this, firstInstanceUuid);
            } catch (SyncVmException ex) {
                logDebug(this, workflow.getId(), Log.backtrace(ex));
                // A blank exception message falls back to the exception's toString.
                message = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
                Log.log(Log.Message.WF_SYNC_VM_NO_DATASTORE_FOUND, new Object[]{firstVm.name(), message});
                handleFailure(workflow, ex);
            }
            logDebug(this, workflow.getId(), "relativeMountDir: " + relativeMountDir);

            // One nanoTime value is shared by all paths, so clones from a single run differ only
            // in instance UUID. For example, time 123456789 and UUID "u1" give
            // SYNCVM_TEMP_VM_PREFIX + "123456789.u1".
            long time = System.nanoTime();
            List<String> paths = new ArrayList<String>();
            for (String instanceUuid : instanceUuids) {
                String path = SyncVmWorkflow.SYNCVM_TEMP_VM_PREFIX + Long.toString(time) + "." + instanceUuid;
                // With no mount directory the bare name is used; otherwise it becomes
                // relativeMountDir, then the platform file separator, then the name.
                if (relativeMountDir != null) {
                    path = relativeMountDir + File.separator + path;
                }
                paths.add(path);
            }

            assert paths.size() == workflow.getTargetVmIds().size() : "clone paths size is different than target VMs size.";

            // Paths follow the order of getTargetVmIds, one per target.
            workflow.setCloneNames(paths);

            message = getClass().getSimpleName() + " completed.";
            logDebug(this, workflow.getId(), message);
            workflow.updateTaskStatus(this, message);
            // FINISHED_OK is set only on this branch, after every VM succeeded.
            outcome = TaskOutcome.FINISHED_OK;
        }
    }

}
