/*
 * Re-links cloned VM differencing disks to their parent disks, then imports the clones'
 * configuration files into the Hyper-V host's inventory, as a task run inside a
 * HyperVCloneWorkflow. execImpl reads its inputs from the workflow data map and lists each clone's
 * disk directory. Through setChildParentVhdxPaths or setChildParentVhdPaths and then
 * setChildParentPaths, it builds one Tuple per clone holding child/parent disk pairs and the
 * config file path. Those Tuples go through WMIUtil.makeParallelAPICalls twice, first with the
 * set-parent invoker and then with the import invoker, and processSetParentJobs and
 * processCloneJobs sort out the results. Errors from these stages collect in the shared
 * errorString, and a non-empty buffer ends the task as failed with a thrown exception. After the
 * import, cleanUpDirectories deletes the published config and suspend files and their folders for
 * the VMs that imported.
 */
package com.pelvemex.job.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.ParentVhdInfo;
import com.pelvemex.ipc.generated.ParentVhdxInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.hyperv.HyperVShare;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.wmiwrapper.CurlErrorCode;
import com.pelvemex.vm.hyperv.wmiwrapper.HyperVWinrmUtil;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIUtil;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Sets the parent disk information of the cloned disks and imports the cloned VMs into the Hyper-V inventory.
 */
@XStreamAlias("HyperVCreateNewVms")
                                    public class HyperVCreateNewVms extends Task {
    /**
     * Workflow passed to execImpl, kept so getVMUUID can post task status updates through it.
     */
    private transient Workflow context;
    /**
     * Workflow data map, set at the start of execImpl; every helper that reads or writes data-map
     * keys depends on this having been set first.
     */
    protected transient Map<Integer, Object> dataMap;
    private static Logger logger = Logger.getLogger("workflow");
    /**
     * Filled by getVMUUID, either from data-map key 101 or from the snapshot attributes.
     */
    private transient String vmUUID;

    /*
     * Utility to store/retrieve workflow task timing data
     */
    static transient PerformanceTimer readFilePerfTimer = new PerformanceTimer("read-config-file");

    /**
     * Concurrency passed to both makeParallelAPICalls rounds; read from the named property,
     * defaulting to 10.
     */
    static final transient int MAX_THREAD_POOL_SIZE = Constants.getAsInt(
            "pelvemex.hyperv.vm.vss.parallel.api.threads", 10);
    /**
     * Base wait for each parallel WMI round; execImpl passes this value plus 5, so 185 with the
     * default of 180.
     */
    private static final int TRANSPORT_VSS_TIMEOUT = Constants.getAsInt(
            "pelvemex.hyperv.vm.wmi.transport.vss.timeout.s", 180);

    /*
     * StringBuilder errorString is class member so that different sections/methods of execImpl() may add to it
     * Only errorString.append() shall be used to add to it
     */
    StringBuilder errorString = new StringBuilder();
    /**
     * Filled by processSetParentJobs with the jobs whose set-parent call failed; execImpl hands
     * this list to HyperVUtil.cleanUpFailedJobs.
     */
    List<Tuple> failedToSetParent = new ArrayList<Tuple>();

    /* processCloneJobs - return a list of successful ones */
    private List<Tuple> processCloneJobs(List<Tuple> cloneJobs, final String hypervHostName) {
        // Maps each distinct error text to the VM names that failed with it, so one log line is
        // written per error rather than one per VM.
        Map<String, List<String>> errorCounts = new HashMap<String, List<String>>();
        List<Tuple> successfulCloneJobs = new ArrayList<Tuple>();

        if (cloneJobs != null) {
            for (Tuple cloneJob : cloneJobs) {
                if (cloneJob != null) {
                    if (!(cloneJob.result)) {
                        if (cloneJob.errorString == null) {
                            // this is not to raise null pointer exception for errorString as hashmap doesn't support
                            // null key
                            cloneJob.errorString = "";
                        }
                        // The first VM with a given error starts a new mutable list; later VMs
                        // with the same text are appended to it, e.g. vm1 and vm3 failing with "E"
                        // give {"E": [vm1, vm3]}.
                        if (errorCounts.get(cloneJob.errorString) == null) {
                            errorCounts.put(cloneJob.errorString, new ArrayList<String>(Arrays.asList(cloneJob.vmName)));
                        } else {
                            errorCounts.get(cloneJob.errorString).add(cloneJob.vmName);
                        }
                    } else {
                        successfulCloneJobs.add(cloneJob);
                    }
                }
            }
        }

        // Each error group is logged through LogThrottler.logDaily, so a repeated failure on the
        // same host is not written on every run.
        for (Map.Entry<String, List<String>> entry : errorCounts.entrySet()) {
            if (entry.getKey().contains(CurlErrorCode.translateCurlErrorCode(12))) { // Timeout
                LogThrottler.logDaily(Log.Message.HYPERV_WMI_FAIL_ADD_TO_INVENTORY_TIMEOUT, hypervHostName);
            } else {
                String additionalMessage = "";
                // An error text that does not already carry the Hyper-V Services guidance gets a
                // hint about the datastore's machine account instead.
                if (!entry.getKey().contains("On Windows Server 2016 : please enable winrs and use recommended settings or check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. On Windows Server 2012 : check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly.")) {
                    // Generic wording used when no SMB config or service principal host name is
                    // set; otherwise the name gets a "$" suffix, e.g. "hostA" becomes "hostA$".
                    String shortHostName = "this datastore's machine account";
                    if (RbacManagerImpl.getInstance().getSmbConfig() != null
                            && (StringUtils.isNotBlank(RbacManagerImpl.getInstance().getSmbConfig()
                                    .getServicePrincipalHostName()))) {
                        shortHostName = RbacManagerImpl.getInstance().getSmbConfig().getServicePrincipalHostName()
                                + "$";
                    }
                    additionalMessage = "Check if the machine account " + shortHostName
                            + " is granted super admin access.";
                }
                // Logs the VM names of the group, passed through Util.rangeCompactedRepresentation
                // with "-", together with the host and the error text.
                LogThrottler.logDaily(Log.Message.HYPERV_WMI_FAIL_ADD_TO_INVENTORY, Util.rangeCompactedRepresentation(
                        entry.getValue(), "-", logger), hypervHostName, entry.getKey(), additionalMessage);
            }
        }

        // Picks the error shared by the most VMs, e.g. {"A": [vm1, vm2], "B": [vm3]} yields "A".
        // On a tie, the first group reached in HashMap order wins, because only a strictly larger
        // count replaces the choice.
        String error = null;
        int count = 0;
        for (Map.Entry<String, List<String>> entry : errorCounts.entrySet()) {
            if (entry.getValue().size() > count) {
                count = entry.getValue().size();
                error = entry.getKey();
            }
        }
        // Only that single most common error reaches errorString; the other groups are only
        // logged.
        if (error != null) {
            errorString.append(error);
        }
        return successfulCloneJobs;
    }

    /**
     * Records the set-parent results that failed; it throws nothing itself, so execImpl decides
     * what to do from failedToSetParent and errorString.
     */
    private void processSetParentJobs(List<Tuple> cloneJobs) throws Exception {
        List<String> childPathsFailed = new ArrayList<String>();
        List<String> parents = new ArrayList<String>();
        if (CollectionUtils.isNotEmpty(cloneJobs)) {
            for (Tuple cloneJob : cloneJobs) {
                // Only jobs that carry a disk-pair list are examined; null entries and jobs
                // without pairs are passed over.
                if ((cloneJob != null && cloneJob.childParentDisks != null)) {
                    boolean result = cloneJob.result;
                    if (!result) {
                        // The message names the first child/parent pair of the job, even when the
                        // job holds several pairs.
                        if (cloneJob.systemDefinitionFile != null) {
                            errorString.append("Failed to set parent information for disk "
                                    + cloneJob.childParentDisks.get(0));
                            logger.debug("Failed to set parent information for disk " + cloneJob.childParentDisks.get(0)
                                    + " by SetParentVirtualHardDisk()");
                            failedToSetParent.add(cloneJob);
                        }
                    }
                }
            }
        }
    }

    /**
     * execImpl - actual payload of the task.
     * Goes through the clones, sets the parent information of their differencing disks and then imports
     * the cloned VMs into the Hyper-V inventory.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void execImpl(final Workflow context) throws Exception {
        // Keeps the workflow in the field so getVMUUID can post status updates through it.
        this.context = context;
        context.updateTaskStatus(this, "start HyperVCreateNewVms");
        dataMap = context.getDataMap();

        // The cast requires this task to run inside a HyperVCloneWorkflow; its version and
        // destination paths are used further down.
        HyperVCloneWorkflow wf = (HyperVCloneWorkflow) context;

        // The clone destination from key 235 supplies both the datastore name used in every path
        // and the VMM name.
        CloneDestParam dest = (CloneDestParam) dataMap.get(235);
        String shareName = dest.getDatastoreName();

        // Runs before the UUID check, so the restart flag is cleared even if the task then stops.
        setCloneSystemRestartFlag();

        boolean uuidExists = getVMUUID();
        ExecutorService executorService = null;
        // getVMUUID has already set the outcome to FINISHED_FAILED in this case, so the task
        // returns without throwing.
        if (!uuidExists) {
            logger.debug("VM UUID is missing - exiting");
            return;
        }
        try {

            // Import the cloned VMs
            HyperVVirtualMachineManager vmm = (HyperVVirtualMachineManager) getHypervisorMultiplexor()
                    .getRealManagerByName(dest.getVmmName());
            assert vmm != null : "HyperVCreateNewVms::execImpl::vmm is null";

            // One WMI wrapper serves both the set-parent and the import rounds below.
            WMIWrapper api = vmm.getHyperVmSource().getWMIWrapper();
            assert api != null : "HyperVCreateNewVms::execImpl::api is null";

            retrieveConfigFileName();

            // Clone paths come from data-map key 702.
            ArrayList<String> clonePaths = retrieveArrayClones();
            assert (clonePaths != null) : "HyperVCreateNewVms::execImpl::clones is null";
            assert (clonePaths.size() > 0) : "HyperVCreateNewVms::execImpl::clones.size() is zero";

            int poolSize = Math.min(clonePaths.size(), MAX_THREAD_POOL_SIZE);
            assert (poolSize > 0 && poolSize <= MAX_THREAD_POOL_SIZE) : "HyperVCreateNewVms::execImpl::poolSize = "
                    + poolSize;
            executorService = Executors.newFixedThreadPool(poolSize);

            // Only the names of the existing VMs are kept, because a clone is matched to an
            // existing VM by name alone.
            Collection<VirtualMachine> existingVMs = vmm.allVirtualMachines();
            ArrayList<String> existingVmNames = new ArrayList<String>();
            for (VirtualMachine existingVm : existingVMs) {
                existingVmNames.add(existingVm.name());
            }

            // Maps a clone name to its new configuration file name; the lookup below uses the last
            // segment of the clone path.
            Map<String, String> newVmsMap = (HashMap<String, String>) dataMap.get(705);
            List<Tuple> cloneJobs = new ArrayList<Tuple>();
            for (String clonePath : clonePaths) {
                boolean addToJobs = true;

                // The last path segment is used as the clone name, e.g. "/pelvemex/a/clone1" gives
                // "clone1".
                String[] clonePathParts = clonePath.split("/");
                String cloneName = clonePathParts[clonePathParts.length - 1];

                /* Skip clones that already exist as VMs */
                if (existingVmNames.contains(cloneName)) {
                    continue;
                }

                // The config path has the form share\clone\Virtual Machines\file, e.g. share "S",
                // clone "clone1" and file "x.xml" give "S\clone1\Virtual Machines\x.xml".
                String newConfigFileName = newVmsMap.get(cloneName);
                String configFile = shareName + "\\" + cloneName + "\\Virtual Machines" + "\\" + newConfigFileName;

                // The VM is named after the clone directory itself.
                String vmName = getNewVmName(cloneName);

                Tuple tuple = new Tuple();
                tuple.vmName = vmName;
                tuple.systemDefinitionFile = configFile;

                // Start of call to SetParentVirtualHardDisk
                String clonePathTemp = clonePath.replace("/pelvemex/", ""); // remove /pelvemex/ from the path
                // From workflow major version 3 on, the disks sit in a "Virtual Hard Disks"
                // subfolder, so both the listing path and the Windows-side clone folder gain that
                // segment.
                if (wf.getVersion() != null && wf.getVersion().getMajor() >= 3) {
                    clonePathTemp = clonePathTemp + "/" + "Virtual Hard Disks";
                }
                // list the disks of the clone
                FileOperationsReaddirResult readDirResult = context.getFileOperationService()
                        .readdir(clonePathTemp);
                // tuple1 stays null when readdir fails or no entry has a disk extension, and then
                // the clone gets no job. When there are several disks, it holds the result for the
                // last disk checked: the shared tuple, or null after a failed pairing.
                Tuple tuple1 = null;
                // A readdir error is not added to errorString; the clone is simply left out of
                // both WMI rounds.
                if (readDirResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                    List<FileAttr> dirEntries = readDirResult.dirEntries;
                    for (FileAttr fileAttr : dirEntries) {
                        // If we see a ".vhdx"/".avhdx", fetch its parent information from the file share service
                        if (fileAttr.getName().toLowerCase().endsWith(".vhdx")
                                || fileAttr.getName().toLowerCase()
                                        .endsWith(".avhdx")) {
                            // Checking ".vhdx" and ".avhdx" first keeps those files on the VHDX
                            // parent query; the other branch handles names ending in "vhd" or
                            // "avhd".
                            ParentVhdxInfo parent = WorkflowHelper.getFileShareService().getParentVhdxInfo(
                                    "/pelvemex/" + clonePathTemp + "/" + fileAttr.getName());

                            // A disk with no parent path is not a differencing disk, so the job
                            // keeps the plain tuple and no pair is added.
                            if (parent != null && StringUtils.isNotBlank(parent.getParentVhdPath())) {
                                // The clone folder passed on ends with a backslash so that
                                // setChildParentPaths can append the disk file name directly.
                                if (wf.getVersion() != null && wf.getVersion().getMajor() >= 3) {
                                    tuple1 = setChildParentVhdxPaths(dirEntries, tuple, clonePath, dest, cloneName + "\\"
                                            + "Virtual Hard Disks" + "\\", parent, fileAttr);
                                } else {
                                    tuple1 = setChildParentVhdxPaths(dirEntries, tuple, clonePath, dest, cloneName + "\\",
                                            parent, fileAttr);
                                }
                            } else {
                                // The job is still created, so a clone whose disks all lack
                                // parents is imported without any set-parent pairs.
                                tuple1 = tuple;
                            }
                        } else if (fileAttr.getName().toLowerCase().endsWith("vhd")
                                || fileAttr.getName().toLowerCase().endsWith("avhd")) {
                            // A VHD counts as a differencing disk when either its absolute or its
                            // relative parent path is present.
                            ParentVhdInfo parent = WorkflowHelper.getFileShareService().getParentVhdInfo(
                                    "/pelvemex/" + clonePathTemp + "/" + fileAttr.getName());

                            if (parent != null
                                    && (StringUtils.isNotBlank(parent.getParentVhdAbsolutePath()) || (StringUtils
                                            .isNotBlank(parent.getParentVhdRelativePath())))) {
                                if (wf.getVersion() != null && wf.getVersion().getMajor() >= 3) {
                                    tuple1 = setChildParentVhdPaths(dirEntries, tuple, clonePath, dest, cloneName + "\\"
                                            + "Virtual Hard Disks" + "\\", parent, fileAttr);
                                } else {
                                    tuple1 = setChildParentVhdPaths(dirEntries, tuple, clonePath, dest, cloneName + "\\",
                                            parent, fileAttr);
                                }
                            } else {
                                tuple1 = tuple;
                            }
                        }
                    }
                }

                // All disks of a clone added pairs to the same tuple, so each clone contributes at
                // most one job.
                if (tuple1 != null) {
                    cloneJobs.add(tuple1);
                }
            }
            List<Tuple> modifyParentResults = null;
            try {
                // Runs SetParentVirtualHardDisk for every job in parallel; the import round below
                // only runs if this round left errorString empty.
                modifyParentResults = WMIUtil.makeParallelAPICalls(cloneJobs,
                        api.invokerOfSetParentVirtualHardDisk, MAX_THREAD_POOL_SIZE, TRANSPORT_VSS_TIMEOUT + 5);
                // Fills failedToSetParent and errorString from the per-job results.
                processSetParentJobs(modifyParentResults);
                // cleanup here
                if (!failedToSetParent.isEmpty()) {
                    // The clone list is read again from the data map and passed with the failed
                    // jobs to HyperVUtil.cleanUpFailedJobs before the task fails.
                    ArrayList<String> clonePathsfromDataMap = retrieveArrayClones();
                    // This cleanup happens before checkErrorString throws, so the clones that
                    // failed are handled even though the task ends as failed.
                    HyperVUtil.cleanUpFailedJobs(wf, clonePathsfromDataMap, failedToSetParent);
                    checkErrorString();
                }
            } catch (Exception e) {
                // The message is kept in errorString, and the exception is rethrown so the outer
                // catch marks the task failed.
                errorString.append(e.getMessage());
                this.setLastKnownException(e);
                throw e;
            }
            // This also catches errors added by setChildParentPaths while the jobs were built, so
            // pairing problems stop the task before any VM is imported.
            if (errorString.length() > 0) {
                outcome = TaskOutcome.FINISHED_FAILED;
                Exception e = new Exception(errorString.toString(), this.getLastKnownException());
                this.setLastKnownException(e);
                throw e;
            }
            try {
                // Named debug points before and after the import let a crash be injected on either
                // side of the inventory change.
                CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.job.hyperv.HyperVCreateNewVms.BeforeAddToInventory");
                // The import results replace cloneJobs, so processCloneJobs sees the per-VM
                // outcome of ImportSystemDefinition.
                cloneJobs = WMIUtil.makeParallelAPICalls(cloneJobs, api.invokerOfImportSystemDefinition,
                        MAX_THREAD_POOL_SIZE, TRANSPORT_VSS_TIMEOUT + 5);
                CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.job.hyperv.HyperVCreateNewVms.AfterAddToInventory");
                // Logs failures grouped by error and returns only the imported jobs; the VMM name
                // is used as the host name in the log messages.
                List<Tuple> successfulCloneJobs = processCloneJobs(cloneJobs, dest.getVmmName());
                // Clean up published descriptor directories
                cleanUpDirectories(wf, successfulCloneJobs);
            } catch (Exception e) {
                // Import and cleanup errors are not rethrown here; they reach the caller through
                // checkErrorString just below.
                errorString.append(e.getMessage());
                this.setLastKnownException(e);
            }
            // Throws when any import or cleanup error was recorded, which leaves the outcome
            // FINISHED_FAILED.
            checkErrorString();
        } catch (Exception e) {
            outcome = TaskOutcome.FINISHED_FAILED;
            this.setLastKnownException(e);
            throw e;
        }
        // Reached only when no stage threw.
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Turns any recorded error text into a failed outcome and an exception whose cause is the last
     * stored exception, which may be null.
     */
    private void checkErrorString() throws Exception {
        if (errorString.length() > 0) {
            outcome = TaskOutcome.FINISHED_FAILED;
            Exception e = new Exception(errorString.toString(), this.getLastKnownException());
            this.setLastKnownException(e);
            throw e;
        }
    }

    /**
     * Returns the clone name with one leading "/" removed, e.g. "/clone1" becomes "clone1"; the
     * asserts require a non-empty result with no other "/".
     */
    private String getNewVmName(String clone) {
        assert !StringUtils.isEmpty(clone) : "HyperVCreateNewVms::getNewVmName::clone is empty";

        // Name the VM after its VHD directory in the share
        String vmName = clone;
        
        // chop off the initial "/" to avoid tree nodes below
        if (vmName.charAt(0) == '/') {
            vmName = vmName.substring(1);
        }

        assert vmName.indexOf("/") == -1 : "HyperVCreateNewVms:getNewVmName::vmName = " + vmName;
        assert !StringUtils.isEmpty(vmName) : "HyperVCreateNewVms:getNewVmName::vmName = " + vmName;
        return vmName;
    }

    /**
     * A missing flag under key 219 counts like true. Both cases are logged as a restart or
     * failover, and the flag is reset to false in the data map.
     */
    private void setCloneSystemRestartFlag() {
        Boolean systemRestart = (Boolean) dataMap.get(219);
        if (systemRestart == null || systemRestart == Boolean.TRUE) {
            logger.debug("starting task from a system restart or failover");
            dataMap.put(219, false);
        }
    }

    /**
     * Reads the VM UUID from the data map, querying the snapshot attributes when it is missing.
     *
     * @return true if the UUID was found and false otherwise.
     */
    protected boolean getVMUUID() {
        // Any exception, including from the snapshot-id conversion or the inventory query, ends in
        // the catch block with a false result.
        try {
            SnapshotGlobalIdWrapper snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap
                    .get(105));
            // A UUID already stored under key 101 is used as is, so the snapshot inventory is
            // queried only once per workflow.
            vmUUID = (String) dataMap.get(101);
            if (vmUUID == null) {
                logger.debug("workflow started with snapshot id, query realstore for vm UUID");
                context.updateTaskStatus(this, "ipc starts: snapshotAttributes: query vm UUID");
                SnapshotAttributes s = SnapshotInventoryImpl.getInstance().getSnapshotAttributes(snapshotId);
                context.updateTaskStatus(this, "ipc ends: snapshotAttributes: query vm UUID");

                logger.debug("realstore returned with attribute:" + s);
                String vmInstanceUuid = s.getVcenterInstanceUUID(); // TODO: Win2012: Instance ID constant name is not
                // Vmware specific
                vmUUID = vmInstanceUuid;
                // Stores the UUID under key 101 and the snapshot's VM snapshot id under key 110,
                // so a later run finds the UUID without another query.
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

    /**
     * Package-visible so the multiplexor lookup is kept in one overridable place.
     */
    HypervisorMultiplexorManager getHypervisorMultiplexor() {
        return WorkflowHelper.getHypervisorMultiplexor();
    }

    /**
     * Returns the string under data-map key 228.
     */
    String retrieveConfigFileName() {
        return (String) dataMap.get(228);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> retrieveArrayClones() {
        // Returns the list under key 702 itself, as stored in the data map; execImpl calls this
        // twice and uses the same list both times.
        return (ArrayList<String>) dataMap.get(702);
    }

    /**
     * Pairs one child disk with its parent and adds the pair to tuple.childParentDisks, returning
     * tuple. It returns null when the parent cannot be reached, after adding the reason to
     * errorString. A sibling file in the clone folder is preferred; otherwise the absolute parent
     * path is used, provided it sits on the same host.
     */
    public Tuple setChildParentPaths(List<FileAttr> dirEntries, Tuple tuple, String clonePath, CloneDestParam dest,
            String cloneName, String absoluteParentPath, String relativeParentPath, FileAttr fileAttr)
            throws PelvemexThriftException, TException {
        // Takes only the file name of the parent, after turning backslashes into slashes so
        // File.getName splits it, e.g. "\\h\s\base\p.vhdx" gives "p.vhdx".
        String parentName = absoluteParentPath;
        parentName = parentName.replace("\\", "/");
        File file = new File(parentName);
        parentName = file.getName();
        // cloneName already ends with a backslash, so this gives datastore\clone\disk or
        // datastore\clone\Virtual Hard Disks\disk.
        String childPath = dest.getDatastoreName() + "\\" + cloneName + fileAttr.getName();
        ArrayList<String> tempChildParentList = new ArrayList<String>();
        // Add child path to the list
        tempChildParentList.add(0, childPath);
        // A file in the same folder with the parent's name is taken as the parent, but only if
        // WMIWrapper resolves local paths for both child and parent.
        for (FileAttr fileAttr1 : dirEntries) {
            if (StringUtils.isBlank(fileAttr1.getName())) {
                continue;
            } else if (fileAttr1.getName().equals(parentName)) {
                // look for parent in the child's folder
                String parentPath = dest.getDatastoreName() + "\\" + cloneName + parentName;
                if (StringUtils.isNotBlank(WMIWrapper.getLocalPath(childPath))
                        && StringUtils.isNotBlank(WMIWrapper.getLocalPath(parentPath))) {
                    // The pair is complete with a sibling parent, so the loop stops at the first
                    // match.
                    tempChildParentList.add(1, parentPath);
                    break;
                }
            }
        }

        // When no sibling was paired and the absolute parent path differs from the one rebuilt
        // from the relative path, the recorded absolute path is tried as the parent. If they are
        // equal, the tuple is returned without a pair for this disk.
        if (tempChildParentList.size() == 1
                && !absoluteParentPath.equals(HyperVWinrmUtil.getAbsolutePathFromRelative(childPath,
                        relativeParentPath))) {
            // Hosts are compared by the first dot-separated label from HyperVShare.getIpAddress,
            // e.g. a name such as "a.b.c" gives "a".
            String childMachine = new HyperVShare(dest.getDatastoreName()).getIpAddress();
            String parentMachineTemp = new HyperVShare(absoluteParentPath).getIpAddress();
            String parentMachine = null;
            // When the parent share yields no host, parentMachine stays null, and any non-empty
            // child host then counts as a mismatch.
            if (StringUtils.isNotEmpty(parentMachineTemp)) {
                String[] parentNameParts = parentMachineTemp.split("\\.");
                if (parentNameParts.length > 0) {
                    parentMachine = parentNameParts[0];
                } else {
                    parentMachine = parentMachineTemp;
                }
            }
            if (StringUtils.isNotEmpty(childMachine)) {
                String[] childNameParts = childMachine.split("\\.");
                if (childNameParts.length > 0) {
                    childMachine = childNameParts[0];
                }
            }
            // A parent on a different host from the datastore is not linked; the clone's job is
            // dropped with a message asking for the parent path to be set.
            if (StringUtils.isNotEmpty(childMachine) && !childMachine.equals(parentMachine)) {
                errorString.append("Set the parent path for child " + childPath + " (parent :" + parentName + " ) ");
                return null;
            }

            // If both child and parent exist connect them to be able to set parent
            if (tempChildParentList.size() == 1 && StringUtils.isNotBlank(WMIWrapper.getLocalPath(childPath))
                    && StringUtils.isNotBlank(WMIWrapper.getLocalPath(absoluteParentPath))) {
                // Pairs the child with the original absolute parent path, provided both resolve to
                // local paths.
                tempChildParentList.add(1, absoluteParentPath);
            } else {
                // Either the child or the absolute parent path gave no local path, so the clone's
                // job is dropped.
                errorString.append("Check if disk " + childPath + " or " + absoluteParentPath + "are present");
                return null;
            }
        }

        // Only a complete child/parent pair is added; a single entry means this disk adds nothing.
        if (tempChildParentList.size() == 2) {
            tuple.childParentDisks.add(tempChildParentList);
        }
        return tuple;
    }

    /**
     * Passes the VHDX parent's absolute and relative paths to setChildParentPaths unchanged.
     */
    public Tuple setChildParentVhdxPaths(List<FileAttr> dirEntries, Tuple tuple, String clonePath, CloneDestParam dest,
            String cloneName, ParentVhdxInfo parent, FileAttr fileAttr) throws PelvemexThriftException, TException {

        return setChildParentPaths(dirEntries, tuple, clonePath, dest, cloneName,
                parent.getParentVhdPath(), parent.getParentVhdPathRelative(), fileAttr);
    }

    /**
     * Fills in a blank absolute parent path before delegating, and writes that value back into
     * parent.
     */
    public Tuple setChildParentVhdPaths(List<FileAttr> dirEntries, Tuple tuple, String clonePath, CloneDestParam dest,
            String cloneName, ParentVhdInfo parent, FileAttr fileAttr) throws PelvemexThriftException, TException {

        String childPath = dest.getDatastoreName() + "\\" + cloneName + fileAttr.getName();
        // When the absolute path is derived here, it equals the path setChildParentPaths rebuilds
        // from the relative one, so that method adds a pair only when the parent is found as a
        // sibling file.
        if (StringUtils.isBlank(parent.getParentVhdAbsolutePath())) {
            // The absolute path on the source machine cannot be used by the client as the new machine can be in a
            // different domain or workgroup.
            // Hence, prepare the absolute path from the relative path.
            // If there is two levels of VHDs and one of the parent path is moved to a differet location, the
            // absolute path on the source machine may not reflect the path on the new machine.
            parent.setParentVhdAbsolutePath(HyperVWinrmUtil.getAbsolutePathFromRelative(childPath,
                    parent.getParentVhdRelativePath()));
        }

        // The relative path is passed too, for the equality check in setChildParentPaths.
        return setChildParentPaths(dirEntries, tuple, clonePath, dest, cloneName,
                parent.getParentVhdAbsolutePath(), parent.getParentVhdRelativePath(), fileAttr);
    }

    /**
     * For each imported VM, deletes the config and suspend files listed in the workflow's
     * destination paths, then removes the folder named after each config file. The first failed
     * delete stops the whole cleanup with an exception.
     */
    public static void cleanUpDirectories(HyperVCloneWorkflow wf, List<Tuple> successfulCloneJobs) throws Exception {
        // Destination paths of the clones, keyed by VM name
        Map<String, ArrayList<String>> destinationPathsMap;
        destinationPathsMap = wf.getDestPaths();

        // The map is looked up before this check, but without any imported jobs there is nothing
        // to delete.
        if (successfulCloneJobs == null) {
            return;
        }

        for (Tuple job : successfulCloneJobs) {
            List<String> destinationPaths = new ArrayList<String>();
            // Destination paths are keyed by VM name, so a VM whose name has no entry is passed
            // over.
            destinationPaths = destinationPathsMap.get(job.vmName);

            if (destinationPaths == null) {
                continue; // nothing to clean
            }

            List<String> foldersToDelete = new ArrayList<String>();
            // Only config and suspend files are deleted here; disk files stay in place.
            for (String fileName : destinationPaths) {
                if ((HyperVVirtualMachineFile.isConfigFile(fileName)) || (HyperVVirtualMachineFile.isSuspendFile(fileName))
                        ) {
                    if (HyperVVirtualMachineFile.isConfigFile(fileName)) {
                        FilenameUtils fu = new FilenameUtils();
                        // A config file's path without its extension names the folder removed in
                        // the second loop, e.g. "a/vm/x.xml" gives "a/vm/x".
                        String fileBaseName = FilenameUtils.removeExtension(fileName);
                        foldersToDelete.add(fileBaseName);
                    }
                } else {
                    continue; // ignore disks
                }
                String msg = "";
                try {

                    // The file is deleted through the workflow's file operation service.
                    FileOperationsResult deleteResult = wf.getFileOperationService().unlink(fileName);
                    if (deleteResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                        msg = "Failed cleaning up after import for file : " + fileName;
                        logger.debug(msg + " result: " + deleteResult.getErrorCode());
                        // Thrown inside the try but not caught by the Thrift catches below, so it
                        // leaves the method with this message.
                        throw new Exception(msg);
                    }
                } catch (PelvemexThriftException e) {
                    // Only the message of a service exception is kept in the plain Exception that
                    // is thrown.
                    throw new Exception(e.getMessage());
                } catch (TException e) {
                    throw new Exception(e.getMessage());
                }
            }

            // verify if the folders need to be deleted
            if (foldersToDelete.isEmpty() == false) {
                // Each folder is looked up case-insensitively before it is removed.
                for (String dirName : foldersToDelete) {
                    String msg = "";
                    try {

                        // This lookup uses WorkflowHelper's file operation service, while the
                        // deletes use the workflow's service.
                        FileOperationsAttrResult readResult = WorkflowHelper.getFileOperationService()
                                .getattrCaseInsensitive(dirName);
                        // An existing folder is removed with rmdir, and a failure stops the
                        // cleanup. A missing folder counts as already deleted, and any other
                        // lookup result is passed over without deleting.
                        if (readResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                            FileOperationsResult deleteResult = wf.getFileOperationService().rmdir(dirName);
                            if (deleteResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                                msg = "Failed cleaning up after import for directory : " + dirName;
                                logger.debug(msg + " result: " + deleteResult.getErrorCode());
                                throw new Exception(msg);
                            }
                            continue;
                        } else if (readResult.errorCode == FileOperationsErrorCode.ERROR_NOENT) {
                            // Directory already deleted
                            continue;
                        }
                    } catch (PelvemexThriftException e) {
                        // As above, only the exception message is carried over.
                        throw new Exception(e.getMessage());
                    } catch (TException e) {
                        throw new Exception(e.getMessage());
                    }
                }
            }
        }
    }
}
