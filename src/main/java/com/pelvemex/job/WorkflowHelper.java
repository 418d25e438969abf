/*
 * Provides the shared collaborators and lookups that clone workflows use. Each collaborator sits
 * in a static field that its getter fills from the matching singleton or factory on first use, and
 * a setter or same-package access can replace it. The lookup methods read workflow data: getVMM
 * picks the manager that clones go to, and getVMUUID finds the workflow's VM UUID and stores it
 * back into the data map. When one of these lookups fails, it marks the task FINISHED_FAILED and
 * returns null, so callers must check for null before going on.
 */
package com.pelvemex.job;

import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManager;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.FileShareServiceFactory;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileShare;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Common place for helper function used by clone workflows.
 *
 */
public class WorkflowHelper {
    static Logger logger = Logger.getLogger("workflow");

    /**
     * Cached collaborators, filled lazily by the getters below. The package-private ones can also
     * be replaced directly from within com.pelvemex.job.
     */
    static HypervisorMultiplexorManager multiplexor = null;
    static FileOperations.Iface fileOpService = null;
    static SnapshotInventory snapshotInventoryImpl = null;
    static UuidAssociation uuidAssociation = null;
    static JobService jobService = null;

    /**
     * These caches are set only through their own setters or lazy getters, and reset() does not
     * clear them.
     */
    private static FileShare.Iface fileShareService = null;
    private static CrashpointManager crashpointManager = null;
    private static RbacManagerImpl rbacManagerImpl = null;

    /**
     * On the first call this caches the HypervisorMultiplexor singleton, and later calls return
     * the cached manager. getVmNames, getVMM and getVmmManagerName all reach the hypervisor layer
     * through this getter.
     */
    public static HypervisorMultiplexorManager getHypervisorMultiplexor() {
        if (multiplexor == null) {
            multiplexor = HypervisorMultiplexor.getInstance();
        }

        return multiplexor;
    }

    /**
     * Passing null here clears the cache, so the next getter call goes back to the singleton. The
     * same holds for every other setter in this class.
     */
    public static void setHypervisorMultiplexor(HypervisorMultiplexorManager vmm) {
        multiplexor = vmm;
    }

    public static void setFileShareService(FileShare.Iface service) {
        fileShareService = service;
    }
    public static FileShare.Iface getFileShareService() {
        if (fileShareService == null) {
            fileShareService = FileShareServiceFactory.getFileShareService();
        }

        return fileShareService;
    }

    public static CrashpointManager getCrashpointManager() {
        if (crashpointManager == null) {
            crashpointManager = CrashpointManagerImpl.getInstance();
        }
        return crashpointManager;
    }

    public static void setCrashpointManager(CrashpointManager manager) {
        crashpointManager = manager;
    }

    public static RbacManagerImpl getRbacManagerImpl() {
        if (rbacManagerImpl == null) {
            // getInstance() is cast to the concrete RbacManagerImpl because the field and the
            // return type use the implementation class.
            rbacManagerImpl = (RbacManagerImpl) RbacManagerImpl.getInstance();
        }
        return rbacManagerImpl;
    }

    public static void setRbacManagerImpl(RbacManagerImpl manager) {
        rbacManagerImpl = manager;
    }

    public static FileOperations.Iface getFileOperationService() {
        if (fileOpService == null) {
            fileOpService = ServiceFactory.getFileOperationsService();
        }

        return fileOpService;
    }

    public static void setFileOperationService(FileOperations.Iface service) {
        fileOpService = service;
    }

    public static SnapshotInventory getSnapshotInventoryImpl() {
        if (snapshotInventoryImpl == null) {
            snapshotInventoryImpl = SnapshotInventoryImpl.getInstance();
        }

        return snapshotInventoryImpl;
    }

    public static void setSnapshotInventoryImpl(SnapshotInventory snapshotInventoryImpl) {
        WorkflowHelper.snapshotInventoryImpl = snapshotInventoryImpl;
    }

    public static UuidAssociation getUuidAssociation() {
        if (uuidAssociation == null) {
            uuidAssociation = UuidAssociation.getInstance();
        }

        return uuidAssociation;
    }

    public static void setUuidAssociation(UuidAssociation uuidAssociation) {
        WorkflowHelper.uuidAssociation = uuidAssociation;
    }

    // Reset the cached multiplexor, file operation service, snapshot inventory and uuid association.
    public static void reset() {
        // Only these four caches are cleared. The file share service, crashpoint manager, RBAC
        // manager and job service keep their cached instances.
        multiplexor = null;
        fileOpService = null;
        snapshotInventoryImpl = null;
        uuidAssociation = null;
    }

    /**
     * Get the names of the VMs for a given list of uuids. UUIDs that seem to be invalid VM UUIDs will be
     * left as is (instead of throwing an exception).
     */
    public static List<String> getVmNames(List<String> instanceUuids) {
        List<String> names = new ArrayList<String>();
        // A null or empty input gives an empty list. Otherwise the output has one entry per input,
        // in the same order and duplicates included. For example, ["u1", "x"] where only u1
        // resolves to a VM named "web" gives ["web", "x"].
        if (CollectionUtils.isNotEmpty(instanceUuids)) {
            for (String uuid : instanceUuids) {
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(uuid);
                if (vm != null)
                    names.add(vm.name());
                else
                    names.add(uuid);
            }
        }

        return names;
    }

    /**
     * Return VM manager
     *
     * @return null on error, a valid reference otherwise
     */
    public static VirtualMachineManager getVMM(Workflow context, Task task, String vmId, List<String> filteredCloneNames) {

        // These asserts run only with -ea. With assertions off, a null context fails later at
        // getDataMap() with a NullPointerException, inside no try block.
        assert context != null: "context is null.";
        assert task != null: "task is null.";
        assert vmId != null: "vmId is null or empty.";
        assert filteredCloneNames != null: "filteredCloneName is null or empty.";

        // When the data map holds a CloneDestParam under key 235, its vCenter host name chooses
        // the manager. Otherwise the manager that owns the source VM is used.
        CloneDestParam dest = (CloneDestParam) context.getDataMap().get(235);
        VirtualMachineManager vmm = null;
        if (dest != null) {
            logger.info("CloneDestParam: " + dest.toString());
            // When vCenter host name is specified, we should add clones to this
            // vCenter.
            vmm = getHypervisorMultiplexor().getMangerByName(dest.getvCenterHostName());
        } else {
            vmm = getHypervisorMultiplexor().getManagerForVM(vmId);
        }

        // No manager was found. The clone names are compacted into ranges for the user log, and
        // the task is failed.
        if (vmm == null) {
            String formattedNames = Util.rangeCompactedRepresentation(filteredCloneNames, "-", logger);
            logger.error("Unable to get manager for uuid:" + vmId);
            Log.log(Log.Message.WF_CLONE_FAIL_ADD_CLONE_SRC_VM_NOT_FOUND, formattedNames);
            task.setOutcome(TaskOutcome.FINISHED_FAILED);
        } else {
            VirtualMachineManager.Type vmmType = vmm.getType();

            // Clones of synthetic (replication or snapshot) VMs cannot be added to vCenter.
            if (vmmType == VirtualMachineManager.Type.REPLICATION || vmmType == VirtualMachineManager.Type.SNAPSHOT) {
                logger.error("Cannot add clones of synthetic VM to vCenter. Synthetic type=" + vmmType);
                Log.log(Log.Message.WF_CLONE_VCENTER_NOT_SETUP, Util.rangeCompactedRepresentation(filteredCloneNames, "-", logger), vmId);
                task.setOutcome(TaskOutcome.FINISHED_FAILED);
                vmm = null;
            }
        }
        return vmm;
    }

    /**
     * Get the Vm UUID on which the workflow is running.
     * When the workflow has no VM UUID, it is looked up from the snapshot attributes
     * of the workflow's snapshot id and stored in the workflow data.
     * Task would be marked as failed when the lookup fails.
     *
     * @return String : Workflow's VM UUID
     */
    public static String getVMUUID(Workflow context, Task task) {

        assert context != null: "context is null.";
        assert task != null: "task is null";

        String vmUUID = null;
        try {
            // Any exception in this block, including one from this conversion, goes to the catch
            // below and fails the task.
            SnapshotGlobalIdWrapper snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(context.getDataMap().get(Integer.valueOf(105)));
            vmUUID = (String) context.getDataMap().get(101);
            // Only when key 101 is empty is the snapshot inventory queried. The results are stored
            // under keys 101 and 110, so later calls on the same workflow skip the inventory.
            if (vmUUID == null) {
                logger.debug("workflow started with snapshot id, query realstore for vm UUID");
                SnapshotAttributes s = getSnapshotInventoryImpl().getSnapshotAttributes(snapshotId);
                logger.debug("realstore returned with attribute:" + s);
                String vmInstanceUuid = s.getVcenterInstanceUUID();
                vmUUID = vmInstanceUuid;
                context.getDataMap().put(101, vmUUID);
                context.getDataMap().put(110, s.getVmSnapshotId());
            }
            return vmUUID;
        } catch(Exception e) {
            logger.error("Failed to get VM UUI. Exception: " + e.toString() + " : " + Log.backtrace(e));
            Log.log(Log.Message.WF_CLONE_GET_VMUUID_FAILED);
            task.setOutcome(TaskOutcome.FINISHED_FAILED);
            return null;
        }
    }

    /**
     * @param vmUUID VM UUID
     * @return Returns manager (vcenter/scvmm or Esxi host) associated with vmUUID
     */
    public static String getVmmManagerName(String vmUUID) {
        // Returns "unknown" rather than null when no manager owns the VM, so the result can go
        // straight into messages.
        VirtualMachineManager vmm = getHypervisorMultiplexor().getManagerForVM(vmUUID);

        if (vmm == null) {
            return "unknown";
        } else {
            return vmm.managerName();
        }
    }

    /**
     * Cached like the others but with no setter. Within the package it can be replaced through the
     * field.
     */
    public static JobService getJobService() {
        if (jobService == null) {
            jobService = JobService.getInstance();
        }

        return jobService;
    }
}
