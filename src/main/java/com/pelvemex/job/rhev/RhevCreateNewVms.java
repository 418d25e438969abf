/*
 * Runs a workflow task that adds RHEV virtual machines for a list of clone names, running one
 * pooled worker per clone with at most ten workers at once. execImpl first loads its inputs from
 * the workflow data map in init and clears the restart flag. It then resolves the VM UUID,
 * querying snapshot attributes when the UUID is absent, picks a RHEV manager, and hands control to
 * createClones. Subclasses, chosen by getInstance, supply createRhevClone, and they share the
 * atomic counters, the latch and the synchronized name lists with createClones.
 * processResultAndSetOutcome turns those counters into the task outcome. Helpers move disk images
 * out of a clone directory and remove such directories through the file operation service.
 */
package com.pelvemex.job.rhev;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.rhev.RhevVersion;
import com.pelvemex.vm.rhev.RhevVirtualMachineManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

@XStreamAlias("RhevCreateNewVms")
public abstract class RhevCreateNewVms extends Task {

    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Caps the worker pool: 25 clones get a pool of 10, while 3 clones get a pool of 3.
     */
    protected final static int MAX_THREAD_POOL_SIZE = 10;

    /**
     * Disk attribute keys and their accepted values, kept protected so subclasses can use them
     * when building disk settings.
     */
    protected static final String DISK_SIZE = "size";
    protected static final String DISK_ACTUAL_SIZE = "actual_size";
    protected static final String DISK_VOLUME_FORMAT = "volume-format";
    protected static final String DISK_VOLUME_FORMAT_COW = "cow";
    protected static final String DISK_VOLUME_FORMAT_RAW = "raw";
    protected static final String DISK_INTERFACE = "disk-interface";
    protected static final String DISK_INTERFACE_IDE = "ide";
    protected static final String DISK_INTERFACE_SPAPR_VSCSI = "spapr_vscsi";
    protected static final String DISK_INTERFACE_VIRTIO = "virtio";
    protected static final String DISK_INTERFACE_VIRTIO_SCSI = "virtio_scsi";
    protected static final String DISK_BOOT = "boot";
    protected static final String DISK_SHAREABLE = "shareable";
    protected static final String DISK_WIPE_AFTER_DELETE = "wipe-after-delete";
    protected static final String DISK_STORAGE_DOMAIN_ID = "storage_domain_id";

    /**
     * Set by execImpl; every later updateTaskStatus call in this class goes through it.
     */
    protected transient Workflow context;

    /**
     * Filled by getVMUUID, either from data map key 101 or from the snapshot attributes.
     */
    protected transient String vmUUID;
    protected transient String managerName;

    static transient PerformanceTimer readFilePerfTimer = new PerformanceTimer("create new vms");

    protected transient boolean sourceAndDestinationClusterAreTheSame;

    protected transient String baseCloneName;

    /**
     * startedClones is raised once per submitted worker in createClones; after the latch opens,
     * started must equal inFlight + successful + failed, and processResultAndSetOutcome compares
     * successful with started.
     */
    protected transient AtomicInteger successfulClones;
    protected transient AtomicInteger failedClones;
    protected transient AtomicInteger startedClones;
    protected transient AtomicInteger inFlightClones;
    /**
     * Created in createClones with a count equal to clones.size(); createClones blocks until it
     * reaches zero.
     */
    protected transient CountDownLatch latch;

    /**
     * The parsed VM configuration stored at data map key 404, the key RhevGetConfigFile.saveConfig
     * writes.
     */
    protected transient Map<String, Object> baseVmConfig;
    protected transient ArrayList<String> clones;
    /**
     * Read from data map key 235; when it is non-null, the manager is looked up by name instead of
     * by VM.
     */
    protected transient CloneDestParam dest;

    protected transient Boolean systemRestart = false;

    /**
     * The workflow's shared data map, indexed by integer keys; init takes it from the context.
     */
    protected transient Map<Integer, Object> dataMap;

    /**
     * Unlike the transient fields above, these lists are not transient, so XStream serializes them
     * with the task; init makes them synchronized because clone workers run concurrently.
     */
    protected List<String> filteredCloneNames;
    protected List<String> dupeCloneNames;

    /**
     * tryLimit is inherited from Task and is taken from the clone retry limit constant.
     */
    public RhevCreateNewVms() {
        tryLimit = Constants.getWorkflowCloneVcOpRetryLimit();
        logger.debug("Retry limit: " + tryLimit);
    }

    /**
     * Only RHEV40 maps to a subclass; any other value, including null, throws a RuntimeException.
     */
    public static RhevCreateNewVms getInstance(RhevVersion rhevVersion) {
        if (rhevVersion == RhevVersion.RHEV40) {
            return new RhevCreateNewVms40();
        } else {
            throw new RuntimeException("The RHEV version is not supported");
        }
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        this.context = context;
        context.updateTaskStatus(this, "start RhevCreateNewVms");
        // init must run before turnOffSystemRestartFlag and getVMUUID, because both of them read
        // dataMap.
        init();
        // The default outcome is OK; the helpers below overwrite it with FINISHED_FAILED, so the
        // early returns leave that failure in place.
        outcome = TaskOutcome.FINISHED_OK;

        turnOffSystemRestartFlag();

        dest = (CloneDestParam) dataMap.get(235);
        boolean uuidExists = getVMUUID();
        if (!uuidExists) {
            logger.debug("VM UUID is missing - exiting");
            return;
        }

        // This uses the private getVmm, which looks managers up by real manager, and not the
        // protected getVMM.
        RhevVirtualMachineManager vmm = getVmm(vmUUID);
        if (vmm == null) {
            logger.info("VMM is missing - exiting");
            return;
        }
        managerName = vmm.managerName();

        createClones(vmm);
    }

    /**
     * With a destination, the manager is found by the destination's vCenter host name; otherwise
     * it is found by the VM id. A missing manager, or a REPLICATION or SNAPSHOT type, sets
     * FINISHED_FAILED and returns null.
     */
    private RhevVirtualMachineManager getVmm(String vmId) {
        RhevVirtualMachineManager vmm = null;
        if (dest != null) {
            logger.info("CloneDestParam: " + dest.toString());
            vmm = (RhevVirtualMachineManager) getHypervisorMultiplexor().getRealManagerByName(dest.getvCenterHostName());
        } else {
            vmm = (RhevVirtualMachineManager) getHypervisorMultiplexor().getRealManagerForVM(vmId);
        }
        if (vmm == null) {
            logger.error("Unable to get manager for uuid:" + vmId);
            Log.log(Log.Message.WF_RHEV_CLONE_FAILED_TO_ADD_ANY_CLONES, baseCloneName, "Unkown RHEV-M");
            outcome = TaskOutcome.FINISHED_FAILED;
        } else {
            VirtualMachineManager.Type vmmType = vmm.getType();
            if ((vmmType == VirtualMachineManager.Type.REPLICATION) || (vmmType == VirtualMachineManager.Type.SNAPSHOT)) {
                logger.error("Cannot add clones of synthetic VM to vCenter. Synthetic type=" + vmmType);
                Log.log(Log.Message.WF_RHEV_CLONE_FAILED_TO_ADD_ANY_CLONES, baseCloneName, "Unkown RHEV-M");
                outcome = TaskOutcome.FINISHED_FAILED;
                vmm = null;
            }
        }

        return vmm;
    }

    /**
     * Resets the counters, lists and latch so each execution starts from zero. The asserts only
     * act when assertions are enabled; otherwise a missing entry surfaces later, for example as a
     * null clones list in createClones. A value of the wrong type fails at the casts.
     */
    private void init() {
        dataMap = context.getDataMap();
        assert (dataMap != null) : "RhevCreateNewVms::init::dataMap is null";

        baseCloneName = (String) dataMap.get(207);
        assert (!StringUtils.isBlank(baseCloneName)) : "RhevCreateNewVms::init::baseCloneName is blank";

        // These lists are synchronized because workers running concurrently may add names to them.
        filteredCloneNames = Collections.synchronizedList(new ArrayList<>());
        dupeCloneNames = Collections.synchronizedList(new ArrayList<>());

        successfulClones = new AtomicInteger(0);
        failedClones = new AtomicInteger(0);
        inFlightClones = new AtomicInteger(0);
        startedClones = new AtomicInteger(0);
        latch = null;
        sourceAndDestinationClusterAreTheSame = false;

        baseVmConfig = (Map<String, Object>) dataMap.get(404);
        assert (baseVmConfig != null) : "RhevCreateNewVms::init::baseVmConfig is null";

        clones = (ArrayList<String>) dataMap.get(402);
        assert (clones != null) : "RhevCreateNewVms::init::clones is null";
        assert (clones.size() > 0) : "RhevCreateNewVms::init::clones has no entries";
    }

    private void createClones(final RhevVirtualMachineManager vmm) {
        ExecutorService executorService = null;
        try {
            assert (vmm != null) : "RhevCreateNewVms::createClones::vmm is null";
            assert (baseVmConfig != null) : "RhevCreateNewVms::createClones::baseVmConfig is null";
            assert (clones != null) : "RhevCreateNewVms::createClones::clones is null";
            assert (clones.size() > 0) : "RhevCreateNewVms::createClones::clones.size() is zero";

            // One count per clone: with 4 clones, await returns only after four countDown calls.
            latch = new CountDownLatch(clones.size());

            int poolSize = Math.min(clones.size(), MAX_THREAD_POOL_SIZE);
            assert (poolSize > 0 && poolSize <= MAX_THREAD_POOL_SIZE) : "RhevCreateNewVms::execImpl::poolSize = " + poolSize;
            executorService = Executors.newFixedThreadPool(poolSize);

            // Each clone gets its own Runnable; an exception from createRhevClone is logged and
            // swallowed inside the worker, so it never reaches the catch below.
            for (final String clone : clones) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            createRhevClone(clone, baseVmConfig, vmm);
                        } catch (Exception e) {
                            logger.error("Create clone failed for clone " + clone, e);
                        }
                    }
                };
                // The counter is raised before execute, so a worker can never finish before it is
                // counted as started.
                startedClones.incrementAndGet();
                executorService.execute(r);
            }

            // startedClones starts at zero in init and rises once per clone, so after a complete
            // loop it equals clones.size().
            if (startedClones.get() == clones.size()) {
                // Blocks until createRhevClone calls have counted the latch down once per clone;
                // nothing in this class counts it down.
                latch.await();
                assert startedClones.get() == (inFlightClones.get() + successfulClones.get() + failedClones.get()) :
                        "RhevCreateNewVms::createClones::clone calculation failed: started clones = " +
                        startedClones.get() + " inFlightClones = " + inFlightClones.get() +
                        " successfulClones = " + successfulClones.get() + " failedClones = " + failedClones.get();

                processResultAndSetOutcome();
                executorService.shutdown();
                // Nulling the executor keeps the finally block from shutting it down a second
                // time.
                executorService = null;
            }
        } catch (Exception e) {
            outcome = TaskOutcome.FINISHED_FAILED;
            throw new RuntimeException("Rhev clone operation FINISHED_FAILED", e);
        } finally {
            if (executorService != null) {
                executorService.shutdown();
            }
            // cleanUp runs on both success and failure.
            cleanUp();
        }
    }

    /**
     * Runs on a pool thread, once per clone; implementations must update the counters and count
     * down the latch, or createClones waits indefinitely.
     */
    protected abstract void createRhevClone(String clone, Map<String, Object> baseVmConfig, RhevVirtualMachineManager vmm) throws Exception;

    protected abstract void revertClone(Object target);

    /**
     * Lists the directory and unlinks each entry except "." and "..", then removes the directory
     * itself. Because opResult is overwritten by rmdir, only the rmdir result is reported. Thrift
     * errors are logged and not rethrown.
     */
    protected void removeArrayCloneDirectory(String name) {
        try {
            FileOperationsReaddirResult readDirResult = WorkflowHelper.getFileOperationService().readdir(name);
            FileOperationsResult opResult = null;
            logger.debug("Reading directory for " + name + ", result: " + readDirResult.getErrorCode());
            if (readDirResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                List<FileAttr> dirEntries = readDirResult.dirEntries;
                for (FileAttr fileAttr : dirEntries) {
                    assert (!StringUtils.isBlank(fileAttr.getName())) : "RhevCreateNewVms::removeCloneDirectory::fileAttr.getName() = " + fileAttr.getName();
                    String fileName = name + "/" + fileAttr.getName();
                    if (!fileAttr.getName().equals(".") && !fileAttr.getName().equals("..")) {
                        opResult = WorkflowHelper.getFileOperationService().unlink(fileName);
                    }
                }
            }
            // rmdir is attempted even when readdir did not return NO_ERROR.
            opResult = WorkflowHelper.getFileOperationService().rmdir(name);
            if (opResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                logger.debug("Removed " + name + ", result: " + opResult.getErrorCode());
            } else {
                logger.error("Failed to remove " + name + ", result: " + opResult.getErrorCode());
            }
        } catch (PelvemexThriftException ex) {
            logger.error("Failed to unlink file: " + name + ". Reason: " + ex.getMessage());
        } catch (TException ex) {
            logger.error("Failed to unlink file: " + name + ". Reason: " + ex.getMessage());
        }
    }

    /**
     * Strips one leading slash, so "/vm01" becomes "vm01"; the remaining name must contain no
     * slash. An empty string throws StringIndexOutOfBoundsException at charAt when assertions are
     * off.
     */
    protected String getNewVmName(String clone) {
        assert (!StringUtils.isEmpty(clone)) : "RhevCreateNewVms::getNewVmName::clone is empty";
        String vmName = clone;
        if (vmName.charAt(0) == '/') {
            vmName = vmName.substring(1);
        }
        assert(vmName.indexOf("/") == -1) : "RhevCreateNewVms:getNewVmName::vmName = " + vmName;
        assert(!StringUtils.isEmpty(vmName)) : "RhevCreateNewVms:getNewVmName::vmName = " + vmName;
        return vmName;
    }

    /**
     * A missing or TRUE value at key 219 is treated as a restart or failover start; FALSE is
     * written back, so the flag reads false from then on, while systemRestart keeps the value that
     * was read.
     */
    protected void turnOffSystemRestartFlag() {
        systemRestart = (Boolean) dataMap.get(219);
        if ((systemRestart == null) || (systemRestart == Boolean.TRUE)) {
            logger.debug("starting task from a system restart or failover");
            dataMap.put(219, Boolean.FALSE);
        }
    }

    // Get VM UUID out of dataMap. If not there, query the snapshot attributes.
    protected boolean getVMUUID() {
        // Returns true on both paths, even when the snapshot attributes give a null instance UUID;
        // any exception sets FINISHED_FAILED and returns false.
        try {
            SnapshotGlobalIdWrapper snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(
                    dataMap.get(105));

            vmUUID = (String) dataMap.get(101);
            if (vmUUID == null) {

                logger.debug("workflow started with snapshot id, query realstore for vm UUID");
                context.updateTaskStatus(this, "ipc starts: snapshotAttributes: query vm UUID");
                SnapshotAttributes s = SnapshotInventoryImpl.getInstance().getSnapshotAttributes(snapshotId);
                context.updateTaskStatus(this, "ipc ends: snapshotAttributes: query vm UUID");
                logger.debug("realstore returned with attribute:" + s);

                String vmInstanceUuid = s.getVcenterInstanceUUID();
                vmUUID = vmInstanceUuid;
                // The looked-up values are stored back at keys 101 and 110 in the shared data map.
                dataMap.put(101, vmUUID);
                dataMap.put(110, s.getVmSnapshotId());
            }

            return true;

        } catch (Exception e) {
            logger.error("Failed to get VM UUID. Exception: " + e.toString() + " : " + Log.backtrace(e));
            Log.log(Log.Message.WF_CLONE_GET_VMUUID_FAILED);
            outcome = TaskOutcome.FINISHED_FAILED;
            return false;
        }
    }

    // get VMM object given uuid
    protected VirtualMachineManager getVMM(String vmId) {
        // Unlike getVmm, which execImpl calls, this variant looks the manager up by
        // dest.getVmmName() and reports the filtered clone names when it fails.
        VirtualMachineManager vmm = null;
        // If this workflow has been passed a destination for the clone, look up the VMM for addition
        // of th clone onto in the availible vmm's
        if (dest != null) {
            logger.info("CloneDestParam: " + dest.toString());
            vmm = getHypervisorMultiplexor().getMangerByName(dest.getVmmName());
        } else {
            vmm = getHypervisorMultiplexor().getManagerForVM(vmId);
        }
        if (vmm == null) {
            String formattedNames = Util.rangeCompactedRepresentation(filteredCloneNames, "-", logger);
            logger.error("Unable to get manager for uuid:" + vmId);
            Log.log(Log.Message.WF_CLONE_FAIL_ADD_CLONE_SRC_VM_NOT_FOUND, formattedNames);
            outcome = TaskOutcome.FINISHED_FAILED;
        } else {
            VirtualMachineManager.Type vmmType = vmm.getType();
            if ((vmmType == VirtualMachineManager.Type.REPLICATION) || (vmmType == VirtualMachineManager.Type.SNAPSHOT)) {
                logger.error("Cannot add clones of synthetic VM to RHEV-M. VM ID = " + vmId + "VM type = " + vmmType);
                Log.log(Log.Message.WF_CLONE_RHEVM_NOT_SETUP, Util.rangeCompactedRepresentation(filteredCloneNames, "-", logger), vmId);
                outcome = TaskOutcome.FINISHED_FAILED;
                vmm = null;
            }
        }
        return vmm;
    }

    // get hypervisor multiplexor
    HypervisorMultiplexorManager getHypervisorMultiplexor() {
        return WorkflowHelper.getHypervisorMultiplexor();
    }

    /**
     * The exception is caught so that a cleanup failure inside createClones' finally block cannot
     * replace the exception already being thrown.
     */
    protected void cleanUp() {
        try {
            deleteFailedDisks();
            deleteFailedVms();
        } catch (Exception e) {
            logger.error("Could not clean up all the disks and vms");
        }
    }

    /**
     * Empty hook; subclasses override it, and cleanUp calls it after deleteFailedDisks.
     */
    protected void deleteFailedVms() {
    }

    protected void deleteFailedDisks() {
    }

    /**
     * Strips one leading slash from the clone name and renames "<clone>/<imageId>" to pathToDisk;
     * for example, clone "/c1" with imageId "img" gives "c1/img". Any result other than NO_ERROR,
     * and any Thrift error, becomes a plain Exception that carries only a message.
     */
    protected void moveDiskFromTheClone(String clone, String imageId, String pathToDisk) throws Exception {
        FileOperationsRenameResult renameResult = null;
        try {
            String cloneDirectory = clone;
            if (cloneDirectory.charAt(0) == '/') {
                cloneDirectory  = cloneDirectory.substring(1);
            }
            assert(cloneDirectory.indexOf("/") == -1) : "RhevCreateNewVms::moveDiskFromTheClone::clone has slashes, clone = " + cloneDirectory;

            String cloneDiskImagePath = null;
            cloneDiskImagePath = cloneDirectory + "/" + imageId;

            renameResult = WorkflowHelper.getFileOperationService().rename(cloneDiskImagePath, pathToDisk);
            if (renameResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                String msg = "***Renaming disk image at " + cloneDiskImagePath + " to " + pathToDisk + " failed.";
                logger.debug(msg + " result: " + renameResult.getErrorCode());
                throw new Exception(msg);
            }

            String msg = "Success: Renaming disk image at " + cloneDiskImagePath + " to " + pathToDisk + " succeeded.";
            logger.debug(msg + " result: " + renameResult.getErrorCode());

        } catch (PelvemexThriftException ex) {
            String msg = "***Failed to rename file: " + pathToDisk + ". Reason: " + ex.getMessage();
            // renameResult stays null when rename itself threw, so this guard skips the result log
            // in that case.
            if (renameResult != null) {
                logger.debug(msg + " result: " + renameResult.getErrorCode());
            }
            throw new Exception(msg);
        } catch (TException ex) {
            String msg = "***Failed to rename file: " + pathToDisk + ". Reason: " + ex.getMessage();
            if (renameResult != null) {
                logger.debug(msg + " result: " + renameResult.getErrorCode());
            }
            throw new Exception(msg);
        }
    }

    // Process the results of the clone operations
    protected void processResultAndSetOutcome() {
        // With 5 clones started: 5 successes set OK, 0 successes set FINISHED_FAILED, and 3
        // successes log a partial result but still set OK. Duplicate names are reported only in
        // the partial case.
        if (successfulClones.get() == startedClones.get()) {
            logger.info("All clones successfully added to RHEV-M");
            context.updateTaskStatus(this, "successfully added " + successfulClones.get() + " clones to the inventory");
            Log.log(Log.Message.WF_RHEV_CLONE_IMPORTED_PATHS, managerName,
                    Util.rangeCompactedRepresentation(filteredCloneNames, "-", logger));
            outcome = TaskOutcome.FINISHED_OK;
        } else if (successfulClones.get() == 0) {
            logger.error("No clones added to RHEV-M");
            context.updateTaskStatus(this, "failed to add any clones to the inventory");
            Log.log(Log.Message.WF_RHEV_CLONE_FAILED_TO_ADD_ANY_CLONES,
                    baseCloneName, managerName);
            outcome = TaskOutcome.FINISHED_FAILED;
        } else {
            if (successfulClones.get() < startedClones.get()) {
                logger.warn("Only " + successfulClones.get() + " clones out of " + startedClones.get() +
                        " could be added for " + baseCloneName + " into " + managerName);
                context.updateTaskStatus(this, "could successfully add only " + successfulClones.get() +
                        " out of " + startedClones.get() + " clones to the inventory");
                Log.log(Log.Message.WF_RHEV_CLONE_FAILED_TO_ADD_ALL_CLONES,
                        successfulClones.get(), baseCloneName, startedClones.get(), managerName);
                if (CollectionUtils.isNotEmpty(dupeCloneNames)) {
                    Log.log(Log.Message.WF_CLONE_RHEVM_DUPLICATED_VM_NAME, Util.rangeCompactedRepresentation(dupeCloneNames, "-", logger));
                }
            }
            outcome = TaskOutcome.FINISHED_OK;
        }
    }

}
