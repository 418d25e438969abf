/*
 * Creates snapshots for the generic VMs of a snapshot-list workflow as one batched request and
 * sets the task outcome. execImpl first calls buildSnapshotAttributes, which fills three parallel
 * lists (attributes, file paths and workflow VM positions) and also sets the kind field that
 * createSnapshots reads later, so it must run first. createSnapshotsOrchestrator sends the batch
 * through the snapshot inventory with a bounded IPC retry. SnapshotUtils.processCreateInfosResult
 * then maps the results back through the positions, collects the ids of VMs that succeeded and
 * reports whether to retry. The outcome ends as RETRY, FINISHED_FAILED or FINISHED_OK.
 */
package com.pelvemex.job.generic;

import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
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
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.generic.info.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

@XStreamAlias("GenericCreateArraySnapshotList")
public class GenericCreateArraySnapshotList extends Task { 
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger("workflow");
	
	/**
	 * Marker in a VM's result error string that lets buildSnapshotAttributes try that VM again;
	 * any other error string keeps the VM out of the batch.
	 */
	private static final String ERR_RETRY = "__retry__";
	private boolean fromSnapshot;
	/**
	 * Set by buildSnapshotAttributes and read by createSnapshots to choose the inventory flags.
	 */
	private SnapshotKind kind;

	public GenericCreateArraySnapshotList(boolean fromSnapshot) {
		this.fromSnapshot = fromSnapshot;
		// tryLimit and tryDelay are inherited retry settings, loaded here from the configuration
		// for the server's max-concurrent-request error.
		tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err");
		tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err");
	}
	
	@Override
	protected void execImpl(Workflow context) throws Exception {
	
		PhaseTimer timer = new PhaseTimer(logger, "GenericCreateArraySnapshotList");
		try {
			context.updateTaskStatus(this, "starts");

			GenericSnapshotListWorkflow workflow = (GenericSnapshotListWorkflow )context;
	
			timer.nextPhase("build SnapshotAttributes objects");
			List<Integer> indexes = new ArrayList<Integer>();
			List<List<String>> paths = new ArrayList<List<String>>();
			List<SnapshotAttributes> attrs = buildSnapshotAttributes(workflow, indexes, paths);
			// A VM with no files still adds a null entry, so the list is empty only when there are
			// no VMs or every VM was skipped because of an earlier result.
			if (attrs.isEmpty()) {
				logger.debug("no file list available, no snapshot will be taken");
				outcome = TaskOutcome.FINISHED_FAILED;
				return;
			}
	
			timer.nextPhase("create snapshot");
			List<SnapshotCreationInfo> createInfos = createSnapshotsOrchestrator(workflow, attrs, paths);
			context.updateTaskStatus(this, "ipc ends: create snapshots");
	
			Set<String> successfulVMIds = new HashSet<String>();
			timer.nextPhase("post process snapshot result");
			// The indexes list lets the result handler map each creation info back to its VM
			// position in the workflow.
			boolean retry = SnapshotUtils.processCreateInfosResult(tryCount, createInfos,
					successfulVMIds, indexes, workflow);
			if(retry) {
				// While tryCount is at most tryLimit the task asks to run again. For example, with
				// tryLimit 3, tries 1 to 3 return RETRY, and a later try falls through and keeps
				// the VMs that succeeded.
				if (tryCount <= tryLimit) {
					// The retry delay switches from the max-concurrent-request value to the
					// timeout value for this kind of retry.
					this.tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
					outcome = TaskOutcome.RETRY;
					return;
				}
				//we have reached the retry limit
				logger.debug("we have reached retry limit for some snapshots, continue the workflow without failing");
			}
			
			// Even after the retry limit is reached, the task fails if no VM got a snapshot.
			if(!isSnapshotCreated(successfulVMIds)){
				logger.debug("No snapshot is created.");
				outcome = TaskOutcome.FINISHED_FAILED;
				return;
			}

			SnapshotUtils.sendSnapshotCreatedEvent(workflow, workflow.isScheduled(), successfulVMIds);

			outcome = TaskOutcome.FINISHED_OK;
		} finally {
			timer.done();
		}
	}

	@VisibleForTesting
	protected List<SnapshotAttributes> buildSnapshotAttributes(GenericSnapshotListWorkflow workflow, List<Integer> indexes, List<List<String>> paths) {
		List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>();
		List<String> vmIds = workflow.getVmIds();
		List<String> snapshotNames = workflow.getSnapshotNames();
		boolean isVmConsistent = false;
		// retention minute cannot be 0
		long replicaRetentionMinutes = -1;
		Long replicaRetention = workflow.getReplicaRetentionMinutes();
		if (replicaRetention != null && replicaRetention > 0) {
			replicaRetentionMinutes = replicaRetention;
		}
		// Scheduled snapshots are deleted when they expire; other snapshots are deleted once no
		// clone references them.
		SnapshotDeletionPolicy delPolicy = workflow.isScheduled() ? 
			SnapshotDeletionPolicy.DELETE_ON_EXPIRATION : SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;

		if (fromSnapshot) {
			kind = workflow.isScheduled() ? SnapshotKind.SCHEDULED_SNAPSHOT : SnapshotKind.USER_GENERATED_SNAPSHOT;
		} else {
			kind = SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
		}
		long now = System.currentTimeMillis();
		// Expiration is in epoch milliseconds: with 1440 retention minutes it is now + 86,400,000,
		// and non-scheduled runs use -1.
		long expiration = (workflow.isScheduled() ? (now + workflow.getRetentionMinutes() * 60000L) : -1);
		for (int i = 0; i < vmIds.size(); i++) {
			String instanceUuid = vmIds.get(i);
			List<String> snapshotFilePaths = workflow.getFileNames(i);
			// A VM with no files keeps its slot, with null entries in all three lists so positions
			// stay aligned; it is then logged and skipped below.
			if (snapshotFilePaths == null || snapshotFilePaths.isEmpty()) { 
				logger.warn("Files are missing for vm " + instanceUuid + " i: " + i);
				indexes.add(i);
				paths.add(null);
				attrs.add(null);
			}
			if (snapshotFilePaths == null || snapshotFilePaths.isEmpty()) {
				logger.error("Cannot snapshot vm: " + instanceUuid);
				if (workflow.isScheduled()) {
					Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED,
							instanceUuid, "Managed Object has no files to snapshot.");
				} else {
					Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN,
							instanceUuid, "Managed Object has no files to snapshot.");
				}
				continue;
			}
			
			VirtualMachine vm = getVirtualMachine(instanceUuid);

			// T0 holds the global id of an earlier snapshot and T1 holds an earlier error string.
			Tuple<SnapshotGlobalIdWrapper, String> t = workflow.getSnapshotResult(i);
			SnapshotGlobalIdWrapper globalId = t.getT0();
			// snapshot already done for this vm
			if (globalId != null && globalId.getCreatorSnapshotId() != -1) {
				continue;
			}
			if (t.getT1() != null && !ERR_RETRY.equals(t.getT1())) {
				// ignore the vm entry if previously we get an error
				continue;
			}
			// The three lists grow together, so entry k of attrs, paths and indexes always
			// describes the same VM.
			paths.add(snapshotFilePaths);
			indexes.add(i);
			List<String> destPathFileNames = new ArrayList<String>();
			destPathFileNames = SnapshotUtils.buildFileNamesFromSnapshotFilePaths(HypervisorType.GENERIC, snapshotFilePaths, instanceUuid);
			
			// The VM stub holds the name and template flag stored by the file-list task, and all
			// VMs in one call share the same now value as creation time.
			SnapshotAttributes attr = new SnapshotAttributes(snapshotNames.get(i), workflow.getUserName(),
						workflow.getVmStub(i).getT0(), instanceUuid, isVmConsistent, now,
                        expiration, 0, delPolicy, kind, 
                        SnapshotErrorCode.NO_ERROR, 0L, "", workflow.getVmStub(i).getT1(), false,
                        false, replicaRetentionMinutes, new ArrayList<Long>(),
                        destPathFileNames, SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION, instanceUuid, null,
                        now, new SnapshotFormatInfo(SnapshotFormat.GENERIC_SNAPSHOT, (byte)0), -1,
						0, workflow.isIncompleteVm(instanceUuid), Utils.createSnapshotTag(vm), -1,
						SnapshotUtils.getLocalCloudBackupInfo(), 0, 0);
			attrs.add(attr); 
		}
		return attrs;
	}

	@VisibleForTesting
	protected VirtualMachine getVirtualMachine(String uuid) {
		return HypervisorMultiplexor.getInstance().virtualMachineByUuid(uuid);
	}
	
	/**
	 * Null and empty sets both count as no snapshot created.
	 */
	protected boolean isSnapshotCreated(Set<String> successfulVMIds){
		if(CollectionUtils.isEmpty(successfulVMIds)){
			return false;
		}
		return true;
	}
	
	
	/*
	 * Make IPC calls to Pelvemex Storage to create snapshots for all the vms.
	 * note that this method can throw exception leaving the snapshot states unmarked.
	 */
	private List<SnapshotCreationInfo> createSnapshotsOrchestrator(GenericSnapshotListWorkflow workflow, List<SnapshotAttributes> attrs, List<List<String>> paths) throws Exception{
		List<SnapshotCreationInfo> createInfos = new ArrayList<SnapshotCreationInfo>();
		
		try {
			createInfos.addAll(createSnapshots(workflow, attrs, paths));
			// Crashpoint hook placed after the IPC succeeded and before the results are returned.
			WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.generic.GenericCreateArraySnapshotList.After.CreateCrashConsistentSnapshot");
			return createInfos;
		}
		catch(MaxConcurrentRequestLimitException me){
			//mark the task for retry while the server is busy
			outcome = TaskOutcome.RETRY;
			throw me;
		}
	}
	
	/*
	 * Just creates the snapshots in realstore
	 */
	public List<SnapshotCreationInfo> createSnapshots(GenericSnapshotListWorkflow context, List<SnapshotAttributes> attrs, 
            List<List<String>> paths) throws Exception {
		logger.debug("calling realstore for snapshot creation with attributes:" + attrs);
		
		context.updateTaskStatus(this, "ipc starts: create snapshots");
		List<SnapshotCreationInfo> createInfos = null;
		// Only thrift errors are retried here. With IPC_RETRY_COUNT 3, attempts 1 and 2 sleep
		// IPC_RETRY_DELAY_MS after a failure and attempt 3 rethrows.
		for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; i++) {
			try {
				// Reset on each attempt so that a RETRY left by a failed attempt does not remain
				// after an attempt that succeeds.
				outcome = TaskOutcome.UNKNOWN;
				createInfos = 
                    getSnapshotInventory().createSnapshots(paths, attrs, kind == SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT, 
                                                   kind == SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT);
				break;
			}
			catch(MaxConcurrentRequestLimitException me){
				logger.debug("realstore replies max concurrent request, retrying");
				//mark the task for retry while the server is busy
				outcome = TaskOutcome.RETRY;
				// This error is not retried in the loop; it passes up through
				// createSnapshotsOrchestrator with the outcome set to RETRY.
				throw me;
			}
			catch (TException tex) {
				logger.debug("Caught thrift exception, try:" + i);
				if (i == Workflow.IPC_RETRY_COUNT) {
					logger.debug("reached max thrift retry");
					throw tex;
				}
				outcome = TaskOutcome.RETRY;
				logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
				Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
			}
		}
		return createInfos;
	}

	@VisibleForTesting
	public SnapshotInventory getSnapshotInventory(){
		// Returns the singleton inventory; the method can be overridden in tests.
		return SnapshotInventoryImpl.getInstance();
	}
}
