/*
 * Creates safety snapshots through the snapshot inventory for the sync-VM workflow's VMs that
 * still need one, then writes each VM's outcome back into the workflow. For each VM it reads the
 * file paths and the (name, template) stub stored on the workflow, builds one SnapshotAttributes,
 * and submits all of them in a single createSnapshots call. Each VM's snapshot result tuple
 * carries the outcome: T0 holds the global snapshot id, and T1 holds an error message, null on
 * success, or the internal retry marker. On a timeout the task returns RETRY, and the next run
 * resubmits only the VMs that carry the marker.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.client.MaxConcurrentRequestLimitException;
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
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.DataTransferConstants;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

@XStreamAlias("HyperVSyncVmCreateArraySnapshotList")
public class HyperVSyncVmCreateArraySnapshotList extends Task {

    /**
     * Used as the description of every snapshot this task creates.
     */
    private static final String SAFETY_SNAPSHOT_DESCRIPTION = "SyncVM safety snapshot".intern();

    /**
     * Note: This string should be considered internal only for transferring error codes
     * between tasks.
     */
    private static final String ERR_RETRY = "__retry__";

    /**
     * Transient, so it is not serialized with the task. Each execImpl run reassigns it from the
     * workflow.
     */
    protected transient Map<Integer, Object> dataMap;
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Set from the context at the start of each run, because transient fields are not restored
     * after deserialization.
     */
    private transient HyperVSyncVmWorkflow workflow;

    /**
     * The constructor reads from constants the retry limit and delay that apply when the snapshot
     * service rejects a request for too many concurrent requests. A timeout later replaces the
     * delay.
     */
    public HyperVSyncVmCreateArraySnapshotList() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err");
        tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        dataMap = context.getDataMap();
        workflow = (HyperVSyncVmWorkflow) context;

        String userName = workflow.getUserName();
        List<String> vmIds = workflow.getVmIds();
        List<String> snapshotNames = workflow.getSnapshotNames();
        boolean scheduled = false;
        long retentionInMinutes = workflow.getRetentionMinutes();
        long replicaRetentionMinutes = workflow.getReplicaRetentionMinutes();
        SnapshotDeletionPolicy delPolicy = SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        // These describe a scheduled snapshot that is deleted when it expires.
        SnapshotKind kind = SnapshotKind.SCHEDULED_SNAPSHOT;
        SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;

        long now = System.currentTimeMillis();
        // Converts minutes to milliseconds. For example, a retention of 1440 minutes gives an
        // expiration 86,400,000 ms after now, which is one day.
        long expiration = now + retentionInMinutes * 60000L;

        List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>();
        // indexes holds each submitted VM's position in vmIds. attrs and paths are built in the
        // same order, so entry j of each list refers to the VM at vmIds.get(indexes.get(j)).
        List<Integer> indexes = new ArrayList<Integer>();
        List<List<String>> paths = new ArrayList<List<String>>();

        for (int i = 0; i < vmIds.size(); i ++) {
            String instanceUuid = vmIds.get(i);
            List<String> snapshotFilePaths = workflow.getFileNames(i);
            // A null file list means no files were gathered for this VM, so it is only logged in
            // the else branch below.
            if (snapshotFilePaths != null) {
                Tuple<SnapshotGlobalIdWrapper, String> t = workflow.getSnapshotResult(i);
                SnapshotGlobalIdWrapper globalId = t.getT0();
                // A VM is skipped if it already has a real snapshot id (creator id other than -1),
                // or if it has an error message other than the retry marker. On a retry run, only
                // the VMs marked ERR_RETRY are submitted again.
                if ((globalId != null && globalId.getCreatorSnapshotId() != -1) ||
                        (t.getT1() != null && !ERR_RETRY.equals(t.getT1()))) {
                    // We do not need to create a snapshot for this particular VM.
                    continue;
                }

                paths.add(snapshotFilePaths);
                indexes.add(i);
                List<String> destPathFileNames = new ArrayList<String>();
                Map<String, String> map = new HashMap<String, String>();
                // Maps each file to a key made of a prefix and the bare file name. Config files go
                // under the virtual machines prefix. Files ending in .vhd or .vhdx, in any case,
                // go under the hard disks prefix. All other files stay out of the map. For
                // example, a path ending in disk1.VHDX gets the key
                // HYPERV_VIRTUAL_HARD_DISKS_FILENAME_PREFIX + "/disk1.VHDX".
                for (String filePath : snapshotFilePaths) {
                    if (StringUtils.isNotBlank(filePath)) {
                        File f = new File(filePath);
                        String name = f.getName();
                        if (HyperVVirtualMachineFile.isConfigFile(name)) {
                            map.put(SnapshotUtils.HYPERV_VIRTUAL_MACHINES_FILENAME_PREFIX + "/" + name, filePath);
                        } else if ((name.toLowerCase().endsWith(".vhdx") || name.toLowerCase().endsWith(".vhd"))) {
                            map.put(SnapshotUtils.HYPERV_VIRTUAL_HARD_DISKS_FILENAME_PREFIX + "/" + name, filePath);
                        }
                    } else {
                        logger.warn(
                                "HyperVCreateArraySnapshotList with null name from filePaths [" + StringUtils.join(snapshotFilePaths, ",") +
                                        "] on " + instanceUuid);
                    }
                }

                // Destination names are built from the full path list, including any blank entries
                // that were skipped above.
                destPathFileNames = SnapshotUtils.buildFileNamesFromSnapshotFilePaths(HypervisorType.HYPERV, snapshotFilePaths, instanceUuid);
                // Stores the path map in the workflow-wide data map under key 705.
                dataMap.put(705, map);

                // Fills the attributes from this VM's stub: T0 is the VM name and T1 is the
                // template flag. It also sets the user, the creation and expiration times computed
                // above, the replica retention, the built destination names, and the Hyper-V
                // snapshot format.
                SnapshotAttributes attr = new SnapshotAttributes(
                        SAFETY_SNAPSHOT_DESCRIPTION,
                        userName,
                        workflow.getVmStub(i).getT0(),
                        instanceUuid,
                        false,
                        now,
                        expiration,
                        0,
                        delPolicy,
                        kind,
                        SnapshotErrorCode.NO_ERROR,
                        0,
                        "",
                        workflow.getVmStub(i).getT1(),
                        false,
                        false,
                        replicaRetentionMinutes,
                        new ArrayList<Long>(),
                        destPathFileNames,
                        SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION,
                        instanceUuid,
                        null,
                        now,
                        new SnapshotFormatInfo(SnapshotFormat.HYPERV_SNAPSHOT, (byte)0),
                        -1,
                        0,
                        false,
                        SnapshotUtils.buildSnapshotMetadataForVm(instanceUuid),
                        -1,
                        SnapshotUtils.getLocalCloudBackupInfo(),
                        0,
                        0);

                attrs.add(attr);
                continue;
            } else {
                logger.error("Cannot snapshot vm: " + vmIds.get(i));
            }
        }
        // Nothing was submitted. Either no VM had a file list, or every VM already had a final
        // result.
        if (attrs.size() == 0) {
            logger.debug("no file list available, no snapshot will be taken");
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        /*
         * Call realstore to create the snapshots.
         */
        logger.debug("calling realstore for snapshot creation with attributes:" + attrs);
        context.updateTaskStatus(this, "ipc starts: create snapshots");
        List<SnapshotCreationInfo> createInfos = null;
        // A thrift failure is retried right here, up to IPC_RETRY_COUNT times with a sleep between
        // tries. The last failure is rethrown as SyncVmException.
        for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; i++) {
            try {
                // Resets the outcome before each attempt, so that a RETRY left by an earlier
                // failed try does not persist after a success.
                outcome = TaskOutcome.UNKNOWN;
                createInfos = getSnapshotInventory().createSnapshots(paths, attrs, false, false);
                break;
            } catch (MaxConcurrentRequestLimitException me) {
                logger.debug("realstore replies max concurrent request, retrying");
                outcome = TaskOutcome.RETRY;
                return;
            } catch (TException tex) {
                logger.debug("Caught thrift exception, try:" + i);
                if (i == Workflow.IPC_RETRY_COUNT) {
                    logger.debug("reached max thrift retry");
                    throw new SyncVmException(tex);
                }
                outcome = TaskOutcome.RETRY;
                logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
                Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
            }
        }
        context.updateTaskStatus(this, "ipc ends: create snapshots");
        boolean retry = false;
        boolean maxSnapshotsReached = false;

        Set<String> successfulVMIds = new HashSet<String>();
        if (createInfos != null) {
            // Result j is paired with indexes.get(j), so the code reads results in the same order
            // they were submitted.
            for (int j = 0; j < createInfos.size(); j++) {
                String vmId = vmIds.get(indexes.get(j));
                SnapshotCreationInfo c = createInfos.get(j);
                Tuple<SnapshotGlobalIdWrapper, String> tuple = workflow.getSnapshotResult(indexes.get(j));
                // T0 is overwritten with the returned global id for every result, including
                // results that carry an error.
                tuple.setT0(new SnapshotGlobalIdWrapper(c.snapshotGlobalId));
                // Per-VM debug lines are written only when there are fewer than 32 results, which
                // keeps large batches from flooding the log.
                if (createInfos.size() < 32) {
                    logger.debug("snapshot create for vm:"
                            + workflow.getVmStub(indexes.get(j)) + " result:" + c.getErrorCode());
                }
                if (c.getErrorCode() != SnapshotErrorCode.NO_ERROR) {
                    logger.error("error creating snapshot for vm:"
                            + workflow.getVmStub(indexes.get(j)) + " error:"
                            + c.getErrorCode());
                    String errorMessage = "not available";
                    // Each error code is turned into a user-facing message stored in T1. The VM is
                    // then skipped on later runs, except for a timeout that still has retries
                    // left.
                    switch (c.getErrorCode()) {
                    case FILE_NOT_FOUND:
                        String vcenterName = null;
                        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmId);
                        // If no manager is found for the VM, the manager name in the message stays
                        // null.
                        if (vmm != null) {
                            vcenterName = vmm.managerName();
                        }
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_MAN, new Object[] {
                            vcenterName,
                            workflow.getVmStub(indexes.get(j)).getT0()
                        });
                        tuple.setT1(errorMessage);
                        break;
                    case MAX_SNAPSHOTS_PER_FILE:
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_MAN, new Object[] {
                            DataTransferConstants.MAX_SNAPSHOTS_PER_FILE,
                            workflow.getVmStub(indexes.get(j)).getT0(),
                            workflow.getVmStub(indexes.get(j)).getT0(),
                        });
                        tuple.setT1(errorMessage);
                        break;
                    case MAX_SNAPSHOTS:
                        // Recorded so the system-wide limit message is logged once after the loop.
                        maxSnapshotsReached = true;
                        errorMessage = Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN.getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                        tuple.setT1(errorMessage);
                        break;
                    case CREATE_SNAPSHOT_TIMEOUT:
                        logger.debug("realstore indicates timeout taking snapshot for vm "
                                + workflow.getVmStub(indexes.get(j)).getT0());
                        // A timeout sets retry for the whole task. The marker is used while
                        // tryCount is still within tryLimit. For example, with tryLimit 3,
                        // tryCount 2 stores ERR_RETRY, while tryCount 4 stores the final timeout
                        // message.
                        retry = true;
                        if (tryCount > tryLimit) {
                            errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_TIMEOUT_MAN, new Object[] {
                                    workflow.getVmStub(indexes.get(j)).getT0()
                                    });
                            tuple.setT1(errorMessage);
                        } else {
                            tuple.setT1(ERR_RETRY);
                        }
                        break;
                    case CREATE_SNAPSHOT_DISABLED:
                        errorMessage = Log.log(Log.Message.WF_SNAP_DISABLED_MAN, new Object[] {workflow.getVmStub(indexes.get(j)).getT0()});
                        tuple.setT1(errorMessage);
                        break;
                    case MAX_FILELEVEL_SNAPSHOTS:
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_MAN, new Object[] {});
                        tuple.setT1(errorMessage);
                        break;
                    case QUOTA_OUT_OF_SPACE:
                        // The two "N/A" values are defaults for the service group name and the
                        // directory.
                        String[] results = ServiceGroupHelper.getServiceGroupNameAndSubmountForVm(
                                workflow.getHypervisorMultiplexor().virtualMachineByUuid(vmId), new String[]{"N/A", "N/A"});
                        String vmStr = workflow.getVmStub(indexes.get(j)).getT0() + " (Service group: "
                                + results[0] + ", Directory: " + results[1] + ")";
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_MAN, new Object[] {vmStr});
                        tuple.setT1(errorMessage);
                        break;
                    default:
                        errorMessage = Log.log(
                                Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_MAN,
                                new Object[] {
                                        workflow.getVmStub(indexes.get(j)).getT0(),
                                        c.getErrorCode()
                                });
                        tuple.setT1(errorMessage);
                        break;
                    }
                } else {
                    // Clearing T1 also removes any retry marker left by an earlier run.
                    tuple.setT1(null);
                    successfulVMIds.add(vmId);
                }
                workflow.setSnapshotResult(indexes.get(j), tuple);
            }
        }
        if (maxSnapshotsReached) {
            Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN, new Object[] {DataTransferConstants.MAX_SNAPSHOTS_SYSTEM});
        }
        // Uses the same tryCount and tryLimit comparison as the timeout case above. While still
        // within the limit, the task switches to the timeout-specific delay and returns RETRY.
        // Once past the limit, the workflow continues with the final messages already stored.
        if (retry) {
            if (tryCount <= tryLimit) {
                tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
                outcome = TaskOutcome.RETRY;
                return;
            } else {
                logger.debug("we have reached retry limit for some snapshots, continue the workflow without failing");
            }
        }
        // atleastOne is true when any VM in the workflow still lacks a real snapshot id.
        boolean atleastOne = false;
        for (int j = 0; j < vmIds.size(); j ++) {
            Tuple<SnapshotGlobalIdWrapper, String> t = workflow.getSnapshotResult(j);
            SnapshotGlobalIdWrapper globalId = t.getT0();
            if (globalId == null || globalId.getCreatorSnapshotId() == -1) {
                atleastOne = true;
                break;
            }
        }
        // The event lists only the VMs whose snapshot succeeded in this run.
        if (atleastOne && scheduled) {
            SnapshotEventInfo eventInfo = new SnapshotEventInfo();

            eventInfo.setVmIds(new HashSet<String>(successfulVMIds));

            Event event = new Event(EventType.SNAPSHOT_CREATED, eventInfo, EventPriority.LOW);
            EventService.getInstance().publish(event);
        }
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Returns the shared inventory instance.
     */
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }
}
