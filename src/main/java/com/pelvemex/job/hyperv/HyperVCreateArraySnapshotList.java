/*
 * Creates storage snapshots for a list of Hyper-V VMs as one workflow task. execImpl reads per-VM
 * file lists and settings from the HyperVSnapshotListWorkflow and builds index-aligned lists of
 * SnapshotAttributes, file paths and configuration paths. It hands them to
 * createSnapshotsOrchestrator, which splits the VMs into one crash-consistent batch and runs of
 * VM-consistent batches grouped by WMIWrapper address. Each batch ends in createSnapshots, which
 * calls the snapshot inventory over IPC and then unlinks the collected configuration files.
 * SnapshotUtils checks the results, and the task then either asks for a retry or finishes and
 * sends a created event.
 */
package com.pelvemex.job.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.client.MaxConcurrentRequestLimitException;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotDeletionState;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Task to create array based snapshots of Hyper-V virtual machines
 */
@XStreamAlias("HyperVCreateArraySnapshotList")
public class HyperVCreateArraySnapshotList extends Task {
    /**
     * Marker message in a VM's recorded snapshot result meaning the VM may be attempted again; a
     * VM whose result carries any other non-null message is not re-snapshotted.
     */
    private static final String ERR_RETRY = "__retry__";
    /**
     * Set from the workflow at the start of each execImpl; transient, so it is not serialized with
     * the task.
     */
    protected transient Map<Integer, Object> dataMap;
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * fromSnapshot decides the snapshot kind later chosen in execImpl. The inherited retry limit
     * and delay start from the max-concurrent-request settings; execImpl may replace the delay
     * with the timeout delay before requesting a retry.
     */
    public HyperVCreateArraySnapshotList(boolean fromSnapshot) {
        this.fromSnapshot = fromSnapshot;
        tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err");
        tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        dataMap = context.getDataMap();

        HyperVSnapshotListWorkflow workflow = (HyperVSnapshotListWorkflow) context;
        String userName = workflow.getUserName();
        List<String> vmIds = workflow.getVmIds();
        List<String> snapshotNames = workflow.getSnapshotNames();

        // Only used when the workflow is scheduled, to compute the expiration below.
        long retentionMinutes = workflow.getRetentionMinutes();

        // Stays -1 unless the workflow supplies a positive replica retention; null, 0 or a
        // negative value all leave -1.
        long replicaRetentionMinutes = -1L;

        Long replicaRetention = workflow.getReplicaRetentionMinutes();

        if (replicaRetention != null && replicaRetention > 0) {
            replicaRetentionMinutes = replicaRetention;
        }

        boolean scheduled = workflow.isScheduled();

        // Scheduled snapshots expire by time; unscheduled ones are kept until no clone references
        // them.
        SnapshotDeletionPolicy delPolicy = scheduled ? SnapshotDeletionPolicy.DELETE_ON_EXPIRATION :
                SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;

        // kind is a field because createSnapshots reads it later to decide the two cloning flags
        // passed to the inventory.
        if (fromSnapshot) {
            kind = scheduled ? SnapshotKind.SCHEDULED_SNAPSHOT : SnapshotKind.USER_GENERATED_SNAPSHOT;
        } else {
            kind = SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
        }

        // These lists are meant to stay aligned by VM index, because createSnapshots and the
        // orchestrator read attrs, paths and newXmlFilePaths with the same index.
        List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>();
        List<Integer> indexes = new ArrayList<Integer>();
        List<List<String>> paths = new ArrayList<List<String>>();
        List<String> newXmlFilePaths = new ArrayList<String>();
        Set<String> vhdxFilePaths = new HashSet<String>();
        boolean filesAvailableForSnapshot = false;
        // One timestamp is used as both creation and second time value in every VM's attributes,
        // so all snapshots in this run share it.
        long now = System.currentTimeMillis();
        // Retention in minutes converted to milliseconds, e.g. 1440 minutes gives now + 1440 * 60
        // * 1000 = now + 86,400,000 ms; unscheduled snapshots get -1.
        long expiration = scheduled ? now + retentionMinutes * 60 * 1000 : -1L;
        for (int i = 0; i < vmIds.size(); i++) {
            boolean isVmConsistent = workflow.isVmConsistentSnapshot(i);
            String instanceUuid = vmIds.get(i);
            List<String> snapshotFilePaths = workflow.getFileNames(i);

            // Files can be missing for a VM; add placeholders for it.
            if (snapshotFilePaths == null || snapshotFilePaths.isEmpty()) {
                // A null entry in each list keeps the index alignment; the orchestrator and
                // createSnapshots skip indexes whose attributes are null.
                logger.warn("Files are missing for vm " + instanceUuid + " i: " + i);
                newXmlFilePaths.add(null);
                indexes.add(i);
                paths.add(null);
                vhdxFilePaths.add(null);
                attrs.add(null);
            }

            if (snapshotFilePaths != null && !snapshotFilePaths.isEmpty()) {
                // A VM is handled only when its recorded result has no creator snapshot id (null
                // or -1) and its message is null or the retry marker, so VMs already snapshotted
                // on an earlier try are not repeated.
                Tuple<SnapshotGlobalIdWrapper, String> t = workflow.getSnapshotResult(i);
                SnapshotGlobalIdWrapper globalId = t.getT0();
                if ((globalId == null || globalId.getCreatorSnapshotId() == -1)
                        && (t.getT1() == null || ERR_RETRY.equals(t.getT1()))) {
                    paths.add(snapshotFilePaths);
                    indexes.add(i);

                    List<String> destPathFileNames = new ArrayList<String>();
                    Map<String, String> map = new HashMap<String, String>();
                    // Builds a map from a relative key (folder prefix, slash, file name) to the
                    // full path, for configuration files and for .vhdx or .vhd disks matched
                    // case-insensitively; other files get no entry.
                    for (int j = 0; j < snapshotFilePaths.size(); j++) {
                        String filePath = snapshotFilePaths.get(j);

                        /*
                         * The first file is the configuration file of the
                         * virtual machine. It is only kept for a VM-consistent
                         * snapshot; a crash-consistent snapshot records null.
                         */
                        if (j == 0) {
                            assert HyperVVirtualMachineFile.isConfigFile(filePath) : "The first "
                                    + "file in snapshotFiles should be a config file: " + snapshotFilePaths;
                            // Exactly one entry is added per handled VM here, which the size check
                            // below relies on to match newXmlFilePaths to the VM index.
                            if (isVmConsistent) {
                                newXmlFilePaths.add(filePath);
                            } else {
                                newXmlFilePaths.add(null);
                            }
                        }

                        if (StringUtils.isNotBlank(filePath)) {
                            File f = new File(filePath);
                            String name = f.getName();

                            if (HyperVVirtualMachineFile.isConfigFile(name)) {
                                map.put(SnapshotUtils.HYPERV_VIRTUAL_MACHINES_FILENAME_PREFIX + "/" + name, filePath);
                            } else if (name.toLowerCase().endsWith(".vhdx") || name.toLowerCase().endsWith(".vhd")) {
                                map.put(SnapshotUtils.HYPERV_VIRTUAL_HARD_DISKS_FILENAME_PREFIX + "/" + name, filePath);
                                // Disk paths from all VMs are gathered in one set, later passed to
                                // the VM-consistent snapshot path.
                                vhdxFilePaths.add(filePath);
                            }
                        } else {
                            logger.warn("HyperVCreateArraySnapshotList with null name from filePaths ["
                                    + StringUtils.join(snapshotFilePaths, ",") + "] on " + instanceUuid);
                        }
                    }
                    // Expected size is i + 1, e.g. the third VM (i = 2) should leave three
                    // entries; a mismatch is logged, and also asserted when assertions are
                    // enabled.
                    if (newXmlFilePaths.size() != i + 1) {
                        logger.warn("Config file count is not same as VM count. " + "newXmlFilePaths size: "
                                + newXmlFilePaths.size() + " i: " + i);
                    }
                    assert newXmlFilePaths.size() == i + 1 : "VM " + instanceUuid + " should have a single configuration"
                            + " file. newXmlFilePaths size: " + newXmlFilePaths.size() + " i: " + i;

                    destPathFileNames = SnapshotUtils.buildFileNamesFromSnapshotFilePaths(HypervisorType.HYPERV,
                            snapshotFilePaths, instanceUuid);

                    // Each handled VM replaces the entry under this key in the shared workflow
                    // data map, so after the loop it holds the map of the last VM that was
                    // handled.
                    dataMap.put(705, map);
                    // The VM stub tuple from the workflow supplies two of the attribute values;
                    // the crash- or VM-consistency flag, the expiration, the deletion policy and
                    // the kind come from the values computed above.
                    SnapshotAttributes attr = new SnapshotAttributes(snapshotNames.get(i), userName,
                            workflow.getVmStub(i).getT0(), instanceUuid, isVmConsistent, now, expiration, 0, delPolicy,
                            kind, SnapshotErrorCode.NO_ERROR, 0L, "", workflow.getVmStub(i).getT1(), false, false,
                            replicaRetentionMinutes, new ArrayList<Long>(), destPathFileNames,
                            SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION, instanceUuid, null, now,
                            new SnapshotFormatInfo(SnapshotFormat.HYPERV_SNAPSHOT, (byte) 0), -1L, 0L,
                            workflow.isIncompleteVm(instanceUuid),
                            SnapshotUtils.buildSnapshotMetadataForVm(instanceUuid), -1L,
                            SnapshotUtils.getLocalCloudBackupInfo(), 0L, 0L);

                    attrs.add(attr);
                    // Set once any VM gets attributes; if none does, the task fails without
                    // calling the inventory.
                    filesAvailableForSnapshot = true;
                }
            } else {
                logger.error("Cannot snapshot vm: " + vmIds.get(i));
            }
        }
        if (!filesAvailableForSnapshot) {
            logger.debug("no file list available, no snapshot will be taken");
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        List<SnapshotCreationInfo> createInfos = //
        createSnapshotsOrchestrator(workflow, attrs, paths, newXmlFilePaths, vhdxFilePaths);

        context.updateTaskStatus(this, "ipc ends: create snapshots");

        // Check the creation status of each snapshot.
        Set<String> successfulVMIds = new HashSet<String>();
        // processCreateInfosResult fills successfulVMIds and reports whether any snapshot should
        // be retried; indexes maps each result back to its VM.
        boolean retry = SnapshotUtils.processCreateInfosResult(tryCount, createInfos, successfulVMIds, indexes,
                workflow);

        if (retry) {
            // While tryCount has not passed tryLimit, the task asks for a retry and switches to
            // the timeout delay; beyond the limit it carries on and reports only the VMs that
            // succeeded.
            if (tryCount <= tryLimit) {
                tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
                outcome = TaskOutcome.RETRY;
                return;
            } else {
                logger.debug("we have reached retry limit for some snapshots, "
                        + "continue the workflow without failing");
            }
        }

        // Only VMs collected in successfulVMIds are reported in the created event.
        SnapshotUtils.sendSnapshotCreatedEvent(workflow, scheduled, successfulVMIds);

        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Returns the creation results of all batches in the order they ran. A
     * MaxConcurrentRequestLimitException from any batch sets the outcome to RETRY and is rethrown,
     * so results of batches already made in this call are not returned.
     */
    private List<SnapshotCreationInfo> createSnapshotsOrchestrator(HyperVSnapshotListWorkflow workflow,
            List<SnapshotAttributes> attrs, List<List<String>> paths, List<String> newXmlFilePaths,
            Set<String> vhdxFilePaths) throws Exception {
        List<SnapshotCreationInfo> createInfos = new ArrayList<SnapshotCreationInfo>();

        // Crash-consistent workflows snapshot every VM in one inventory call, with no WMI work.
        if (workflow.getConsistency() == SnapshotConsistency.CRASH_CONSISTENT) {
            try {
                createInfos.addAll(createSnapshots(workflow, attrs, paths, newXmlFilePaths, 0, workflow.getVmIds()
                        .size()));
                WorkflowHelper.getCrashpointManager().debugPoint(
                        HyperVCreateArraySnapshotList.class.getName() + ".After.CreateCrashConsistentSnapshot");
                return createInfos;
            } catch (MaxConcurrentRequestLimitException me) {
                outcome = TaskOutcome.RETRY;
                throw me;
            }
        }

        // Counts the leading VMs that are not VM-consistent, e.g. flags [false, false, true] give
        // 2, so indexes 0 and 1 form one crash-consistent batch.
        int indexEndExclusive = 0;
        while (indexEndExclusive < workflow.getVmIds().size() && !workflow.isVmConsistentSnapshot(indexEndExclusive)) {
            indexEndExclusive++;
        }
        WorkflowHelper.getCrashpointManager().debugPoint(
                HyperVCreateArraySnapshotList.class.getName() + ".After.FindBreakBetweenPoweredOffAndPoweredOnVMs");

        // Skipped when the very first VM is VM-consistent, leaving nothing before the break.
        if (indexEndExclusive != 0) {
            try {
                createInfos.addAll(createSnapshots(workflow, attrs, paths, newXmlFilePaths, 0, indexEndExclusive));
            } catch (MaxConcurrentRequestLimitException me) {
                outcome = TaskOutcome.RETRY;
                throw me;
            }
        }
        WorkflowHelper.getCrashpointManager().debugPoint(
                HyperVCreateArraySnapshotList.class.getName() + ".After.TakeSnapshotForPoweredOffVMs");

        // The wrapper is kept across outer iterations, so consecutive runs reuse it until a blank
        // address or a different address forces a new lookup.
        WMIWrapper wmiWrapper = null;
        int indexStartInclusive = indexEndExclusive;
        while (indexEndExclusive != workflow.getVmIds().size()) {
            // Indexes without attributes are stepped over one at a time, moving both ends together
            // so the next run starts after them.
            if (attrs.get(indexStartInclusive) == null) {
                // Some of these snapshots are null. Don't wrap around them.
                indexStartInclusive++;
                indexEndExclusive++;
                continue;
            }
            // Extends the run while attributes are non-null and the VMs share the wrapper address.
            // The first lookup only sets the wrapper; the VM is counted on the next pass. For
            // example, VMs 2, 3 and 4 at the same address starting from index 2 give the range [2,
            // 5).
            while (indexEndExclusive < workflow.getVmIds().size() && attrs.get(indexEndExclusive) != null) {
                if (wmiWrapper == null || StringUtils.isBlank(wmiWrapper.addr)) {
                    wmiWrapper = getWMIWrapper(workflow.getVmIds().get(indexEndExclusive));
                    // A failed lookup closes the run at one VM, so that VM alone is downgraded
                    // below, and the next iteration tries the lookup again for the following VM.
                    if (wmiWrapper == null) {
                        // Couldn't resolve WMIWrapper. We will fall back to
                        // crash-consistent snapshots soon. So just finish this
                        // loop here.
                        indexEndExclusive++;
                        break;
                    }
                } else {
                    if (!wmiWrapper.addr.equalsIgnoreCase(getWMIWrapper(workflow.getVmIds().get(indexEndExclusive)).addr)) {
                        // The WMIWrapper of the next VM is different. We need
                        // to break the this loop here. However,
                        // indexEndExclusive values needs to be incremented, in
                        // order to inform the things below.
                        // At this point, indexEndExclusive >= 1.
                        indexEndExclusive++;
                        break;
                    }
                    indexEndExclusive++;
                }
            }
            // At this point, indexEndExclusive - 1 is the last consecutive
            // powered on VM to be snapshotted.
            if (wmiWrapper == null) {
                workflow.vmConsistentSnapshotDowngrade("The WMIWrapper is null.", attrs, indexStartInclusive,
                        indexEndExclusive);
                WorkflowHelper.getCrashpointManager().debugPoint(
                        HyperVCreateArraySnapshotList.class.getName() + ".Before.DowngradeCrashConsistentSnapshot");

                try {
                    createInfos.addAll(createSnapshots(workflow, attrs, paths, newXmlFilePaths, indexStartInclusive,
                            indexEndExclusive));
                } catch (MaxConcurrentRequestLimitException me) {
                    outcome = TaskOutcome.RETRY;
                    throw me;
                }
                WorkflowHelper.getCrashpointManager().debugPoint(
                        HyperVCreateArraySnapshotList.class.getName() + ".After.DowngradeCrashConsistentSnapshot");
            } else {
                WorkflowHelper.getCrashpointManager().debugPoint(
                        HyperVCreateArraySnapshotList.class.getName() + ".Before.CreateVmConsistentSnapshot");
                try {
                    // The wrapper receives this task so it can call back into createSnapshots and
                    // getAvhdxFilePathList for the same range.
                    createInfos.addAll(wmiWrapper.vmConsistentSnapshots(this, workflow, attrs, paths, newXmlFilePaths,
                            vhdxFilePaths, indexStartInclusive, indexEndExclusive));
                } catch (MaxConcurrentRequestLimitException me) {
                    outcome = TaskOutcome.RETRY;
                    throw me;
                }
            }
            // At this point, indexEndExclusive - 1 is the last powered on VM
            // that we have taken a snapshot.
            indexStartInclusive = indexEndExclusive;
        }
        WorkflowHelper.getCrashpointManager().debugPoint(
                HyperVCreateArraySnapshotList.class.getName() + ".After.CreateVmConsistentSnapshot");
        return createInfos;
    }

    /**
     * Returns null when the multiplexor has no manager for the VM; otherwise the manager is cast
     * to the Hyper-V type and its VM source supplies the wrapper.
     */
    private WMIWrapper getWMIWrapper(String vmId) {
        HyperVVirtualMachineManager hvvmm = (HyperVVirtualMachineManager) HypervisorMultiplexor.getInstance()
                .getRealManagerForVM(vmId);

        if (hvvmm == null) {
            return null;
        }

        return hvvmm.getHyperVmSource().getWMIWrapper();
    }

    /**
     * Copies the entries of [start, end) whose attributes are non-null into three fresh lists of
     * equal length, so the inventory sees only VMs that are really being snapshotted.
     */
    public List<SnapshotCreationInfo> createSnapshots(HyperVSnapshotListWorkflow context,
            List<SnapshotAttributes> attrs, List<List<String>> paths, List<String> newXmlFilePaths,
            int indexStartInclusive, int indexEndExclusive) throws Exception {
        List<SnapshotAttributes> oneAttr = new ArrayList<SnapshotAttributes>();
        List<List<String>> onePath = new ArrayList<List<String>>();
        List<String> oneNewXmlFilePath = new ArrayList<String>();

        for (int index = indexStartInclusive; index < indexEndExclusive; index++) {
            // newXmlFilePath added for each VM when creating SnapshotAttributes.
            assert newXmlFilePaths != null && newXmlFilePaths.size() > index : "newXmlFilePaths malformed: "
                    + newXmlFilePaths + " index: " + index;
            if (attrs.get(index) != null) {
                oneAttr.add(attrs.get(index));
                onePath.add(paths.get(index));
                oneNewXmlFilePath.add(newXmlFilePaths.get(index));
            }
        }

        return createSnapshots(context, oneAttr, onePath, oneNewXmlFilePath);
    }

    /**
     * Up to IPC_RETRY_COUNT attempts on Thrift errors, with IPC_RETRY_DELAY_MS between them. The
     * configuration files listed in newXmlFilePaths are unlinked after success and after the last
     * failed attempt; null entries are skipped.
     */
    public List<SnapshotCreationInfo> createSnapshots(HyperVSnapshotListWorkflow context,
            List<SnapshotAttributes> attrs, List<List<String>> paths, List<String> newXmlFilePaths) throws Exception {
        logger.debug("calling realstore for snapshot creation with attributes:" + attrs);
        context.updateTaskStatus(this, "ipc starts: create snapshots");
        List<SnapshotCreationInfo> createInfos = null;
        for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; i++) {
            try {
                // Reset on each attempt so a RETRY left by an earlier Thrift failure does not
                // remain after a success.
                outcome = TaskOutcome.UNKNOWN;
                // Both flags are true only for cloning snapshots created outside the snapshot
                // flow, i.e. when fromSnapshot was false.
                createInfos = getSnapshotInventory().createSnapshots(paths, attrs,
                        kind == SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT,
                        kind == SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT);
                break;
            } catch (MaxConcurrentRequestLimitException me) {
                logger.debug("realstore replies max concurrent request, retrying");
                outcome = TaskOutcome.RETRY;
                throw me;
            } catch (TException tex) {
                logger.debug("Caught thrift exception, try:" + i);
                // On the last attempt the configuration files are removed before the error is
                // rethrown; earlier failures set RETRY and sleep.
                if (i == Workflow.IPC_RETRY_COUNT) {
                    logger.debug("reached max thrift retry");

                    // Remove the collected configuration files.
                    if (newXmlFilePaths != null) {
                        for (String newXmlFilePath : newXmlFilePaths) {
                            if (newXmlFilePath != null) {
                                WorkflowHelper.getFileOperationService().unlink(newXmlFilePath);
                            }
                        }
                    }
                    throw tex;
                }
                outcome = TaskOutcome.RETRY;
                logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
                Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
            }
        }

        // An unlink failure is recorded as the task's last known exception and rethrown, so the
        // creation results are not returned even though the inventory call succeeded.
        try {
            // Remove the collected configuration files.
            if (newXmlFilePaths != null) {
                for (String newXmlFilePath : newXmlFilePaths) {
                    if (newXmlFilePath != null) {
                        WorkflowHelper.getFileOperationService().unlink(newXmlFilePath);
                    }
                }
            }
        } catch (Exception e) {
            setLastKnownException(e);
            throw e;
        }
        return createInfos;
    }

    SnapshotKind kind;

    /**
     * Transient, so it is not serialized with the task; set only by the constructor.
     */
    private transient boolean fromSnapshot;
    /**
     * Group one takes the name text before the last backslash-free segment's underscore-and-GUID
     * suffix, then a final extension follows. For example,
     * "disk_01234567-89ab-cdef-0123-456789abcdef.avhdx" gives "disk" as group one.
     */
    private static final String captureAvhdxFilePattern = "([^\\\\]+)"
            + "(_[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12})" + "\\.[^\\.]+$"; // avhdx file
    // pattern.

    private static final Pattern AvhdxFilePattern = Pattern.compile(captureAvhdxFilePattern);

    /*
     * This method gets all avhdx file paths that are directly associated with
     * the given vhdx file paths and were created after the given time.
     */
    public Set<String> getAvhdxFilePathList(Workflow context, Set<String> vhdxFilePaths,
            long timeForCheckPointCompareInMs) {
        // For each disk path, lists its parent directory and keeps .avhdx entries whose matched
        // base name equals the disk name, ignoring case. A directory that cannot be read is logged
        // and skipped, so the result can be partial.
        Set<String> avhdxFilePaths = new HashSet<String>();
        for (String vhdxFilePath : vhdxFilePaths) {
            File vhdxFile = new File(vhdxFilePath);
            // Drops the last five characters, so "disk.vhdx" becomes "disk" for comparison with
            // the base name found in each avhdx name.
            String vhdxFileName = vhdxFile.getName().substring(0, vhdxFile.getName().length() - 5);
            String avhdxFileLocation = vhdxFile.getParent();
            try {
                FileOperationsReaddirResult readDirResult = context.getFileOperationService().readdir(
                        avhdxFileLocation);

                // A readdir that reports any error code is skipped without logging.
                if (readDirResult.errorCode == FileOperationsErrorCode.NO_ERROR) {

                    List<FileAttr> dirEntries = readDirResult.dirEntries;
                    for (FileAttr fileAttr : dirEntries) {
                        if (fileAttr.getName().toLowerCase().endsWith(".avhdx")
                                && vhdxFileName
                                        .equalsIgnoreCase(WMIWrapper.findMatch(AvhdxFilePattern, fileAttr.getName()))) {
                            // The creation time is multiplied by 1000 to compare with the
                            // millisecond bound, so an entry created at 1,000 s counts only if the
                            // bound is below 1,000,000 ms.
                            if (fileAttr.getFileCreationTime() * 1000L > timeForCheckPointCompareInMs) {
                                // Only checkpoint avhdx files created after
                                // the given time are collected.
                                avhdxFilePaths.add(fileAttr.getPath());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.warn("Exception caught when reading the dir for " + avhdxFileLocation + ": " + ex.getMessage());
            }
        }
        return avhdxFilePaths;
    }

    /**
     * All snapshot creation in this task goes through this one accessor, which returns the shared
     * inventory instance.
     */
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }
}
