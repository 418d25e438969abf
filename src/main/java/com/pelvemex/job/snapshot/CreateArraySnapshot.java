/*
 * Takes one snapshot of one virtual machine's files through the snapshot inventory, reading its
 * inputs from the workflow data map and writing the result back to it. The VM is first checked for
 * existence, snapshot permission and the snapshot capability. A single SnapshotAttributes is then
 * built, with its kind, deletion policy and expiry derived from the cloning flag and the
 * workflow's scheduled attribute, and sent with the file list in one inventory call that is
 * retried on thrift errors. On success the new snapshot id is stored under key 105, and scheduled
 * runs also publish an event. On failure, the error code is mapped to a logged message that is
 * stored under key 108, or the task outcome is set to RETRY for a later attempt.
 */
package com.pelvemex.job.snapshot;

import static com.pelvemex.util.Log.Message.*;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.client.MaxConcurrentRequestLimitException;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.Snapshot;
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
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.DataTransferConstants;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Workflow task whose outcome field tells the runtime whether it finished, failed or should be
 * retried, with tryLimit and tryDelay governing the retries.
 */
@XStreamAlias("CreateArraySnapshot")
public class CreateArraySnapshot extends Task {
	private static Logger logger = Logger.getLogger("workflow");
	/**
	 * Serialized with the task, so a restored instance keeps the cloning flag.
	 */
	private boolean cloning;

	/**
	 * Configuration sets the starting retry limit and delay for the max-concurrent-request case;
	 * the timeout branch of execImpl later replaces tryDelay with its own configured value.
	 */
	public CreateArraySnapshot(boolean cloning) {
		this.cloning = cloning;
		this.tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err");
		this.tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err");
	}

	public Snapshot.Iface getSnapshotService() {
		return ServiceFactory.getSnapshotService();
	}

	public SnapshotInventory getSnapshotInventory() {
		return SnapshotInventoryImpl.getInstance();
	}

	/**
	 * May return null when the multiplexor has no VM with this uuid; execImpl treats null as a
	 * failed task rather than throwing.
	 */
	VirtualMachine getVm(String vmId) {
		return WorkflowHelper.getHypervisorMultiplexor()
				.virtualMachineByUuid(vmId);
	}

	SnapshotManager getSnapshotManager() {
		return SnapshotManager.getInstance();
	}

	/**
	 * Called once per attempt, so a RETRY outcome reruns it from the top and rereads every data
	 * map entry, including a file list shortened by an earlier FILE_NOT_FOUND attempt.
	 */
	@Override
	protected void execImpl(Workflow context) throws Exception {
		context.updateTaskStatus(this, "starts");
		// get the arguments
		Map<Integer, Object> dataMap = context.getDataMap();
		String userName = (String) dataMap.get(107);
		String vmId = (String) dataMap.get(101);
		// The same list object stays in the data map, so files removed from it in the
		// FILE_NOT_FOUND retry path are also gone on the next attempt.
		List<String> fileNames = (List<String>) dataMap
				.get(102);
		String snapshotName = (String) dataMap
				.get(103);

		boolean scheduled = context
				.getContextAttribVal_boolean(106);
		// Stays -1 unless the run is scheduled, and scheduled runs must put a Long under key 111
		// because the cast unboxes it directly.
		long retentionInMinutes = -1;
		if (scheduled) {
			retentionInMinutes = (Long) dataMap
					.get(111);
		}

		// Only a positive value replaces -1; a missing, zero or negative entry under key 112
		// leaves it at -1.
		long replicaRetentionMinutes = -1;
		Long replicaRetention = (Long) dataMap
				.get(112);
		if (replicaRetention != null && replicaRetention > 0) {
			replicaRetentionMinutes = replicaRetention;
		}

		// deletion policy
		SnapshotDeletionPolicy delPolicy = scheduled ? SnapshotDeletionPolicy.DELETE_ON_EXPIRATION
				: SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;
		// snapshot kind
		SnapshotKind kind;
		// Cloning takes precedence, so a cloning task gets the cloning kind even when the
		// scheduled attribute is true.
		if (cloning) {
			kind = SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
		} else {
			kind = scheduled ? SnapshotKind.SCHEDULED_SNAPSHOT
					: SnapshotKind.USER_GENERATED_SNAPSHOT;
		}
		// the consistency is taken from the workflow
		SnapshotConsistency consistency = ((BaseSnapshotWorkflow) context).getConsistency();

		// Must be present, because getT0 and getT1 are read unconditionally when building the
		// attributes and the messages; T0 is also the VM label shown in every error message.
		Tuple<String, Boolean> vmStub = (Tuple<String, Boolean>) dataMap
				.get(109);
		// Left empty unless the consistency is VM_CONSISTENT, which is the only case where key 110
		// is read.
		String vmSnapshotId = "";
		if (consistency == SnapshotConsistency.VM_CONSISTENT) {
			vmSnapshotId = (String) dataMap
					.get(110);
		}

		long now = System.currentTimeMillis();
		// Retention is converted from minutes to milliseconds, so a 60-minute retention expires
		// 3,600,000 ms after now; non-scheduled snapshots get -1.
		long expiration = scheduled ? now + retentionInMinutes * 60 * 1000
				: -1;

		boolean isIncompleteVM = context.isIncompleteVm(vmId);

		VirtualMachine vm = getVm(vmId);
		// A missing VM and a synthetic type that forbids snapshots share this branch, so vmName
		// and failureCause each test for null before touching vm.
		if ((vm == null)
				|| (!vm.syntheticType().snapshotAllowed())) { 

			String vmName = vm == null ? vmId : vm.name();
			String failureCause = vm == null ? "Reason: Failed to find the virtual machine."
					: "Reason: Creating snapshot for VM type (" + vm.syntheticType().getDescription() + ") is not allowed.";
			if (vm != null && CollectionUtils.isNotEmpty(vm.mislocatedFiles())) {
				failureCause += " The VM is also missing one or more virtual disks."; 
			}
			logger.debug("Could not get VM "
					+ vmId
					+ " from the cache, so likely the vm is deleted or the VM has become synthetic (either snapshot only or replica only)");

			// Exact class equality is used here, so a subclass of CloneWorkflow falls through to
			// the scheduled or manual messages.
			if (context.getClass().equals(CloneWorkflow.class)) {
				Log.log(WF_SNAP_FAIL_GETFILE_AUTO, new Object[] { vmName, failureCause });
			} else if (scheduled) {
				String formattedMessage = WF_SNAP_FAIL_GETFILE_SCHEDULED.getFormattedMessage(vmId, failureCause);
				logger.warn(formattedMessage);
				// For scheduled runs, the VM id is also registered with the snapshot manager as an
				// orphan schedule, in addition to the warning.
				SnapshotManager.getInstance().addOrphanSnapshotSchedule(vmId);
			} else {
				Log.log(WF_SNAP_FAIL_GETFILE_MAN, new Object[] { vmName, failureCause });
			}
			// error message
			context.getDataMap().put(108, failureCause);

			outcome = TaskOutcome.FINISHED_FAILED;
			return;
		} else if(!vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)) {
			String message = "Virtual machine does not support Snapshot operation.";
			context.getDataMap().put(108, message);
			outcome = TaskOutcome.FINISHED_FAILED;
			assert false: message;
			return;
		}
		// now is passed as both the creation time and a later time field, and the format is fixed
		// to VMWARE_SNAPSHOT with a zero byte.
		SnapshotAttributes attr = new SnapshotAttributes(snapshotName,
				userName, vmStub.getT0(), vmId, consistency == SnapshotConsistency.VM_CONSISTENT,
				now, expiration, 0, delPolicy, kind,
				SnapshotErrorCode.NO_ERROR, 0, vmSnapshotId,
				vmStub.getT1(), false, false, replicaRetentionMinutes,
				new ArrayList<Long>(), new ArrayList<String>(),
				SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION, vmId,
				null, now, new SnapshotFormatInfo(SnapshotFormat.VMWARE_SNAPSHOT, (byte) 0),
				-1, 0, isIncompleteVM, SnapshotUtils.buildSnapshotMetadataForVm(vmId),
				-1, SnapshotUtils.getLocalCloudBackupInfo(),0,0);
				

		// The inventory takes parallel lists, so one attributes entry pairs with one path list,
		// and index 0 of the reply belongs to this VM.
		List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>(1);
		attrs.add(attr);

		List<List<String>> paths = new ArrayList<List<String>>();
		paths.add(fileNames);

		// A named crashpoint hook placed just before the snapshot request.
		CrashpointManagerImpl.getInstance().debugPoint("SmDelayBeforeTakingSnapshot");
		SnapshotCreationInfo res;
		// begin thrift call
		logger.debug("asking realstore to task snapshot for vm:" + vmId
				+ " attributes:" + attr);
		List<SnapshotCreationInfo> infos = null;

		context.updateTaskStatus(this, "ipc starts: create snapshot");
		// Up to IPC_RETRY_COUNT attempts, with IPC_RETRY_DELAY_MS between thrift failures; a
		// thrift failure on the last attempt is rethrown to the workflow.
		for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; ++i) {
			try {
				// Reset on each attempt so a RETRY left by an earlier thrift failure does not
				// survive a successful call.
				outcome = TaskOutcome.UNKNOWN;
				// The same flag is passed for both boolean arguments and is true only for cloning
				// snapshots.
				boolean consistent = (kind == SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT);

				infos = getSnapshotInventory().createSnapshots(paths, attrs, consistent, consistent);
				break;
			} catch (com.pelvemex.ipc.client.MaxConcurrentRequestLimitException me) {
				logger.debug("realstore replies max concurrent request, retrying");
				outcome = TaskOutcome.RETRY;
				return;				
			} catch (TException tex) {
				logger.debug("Caught thrift exception, try:" + i);
				if (i == Workflow.IPC_RETRY_COUNT) {
					logger.debug("reached max thrift retry");
					throw tex;
				} else {
					outcome = TaskOutcome.RETRY;
				}
				logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
				Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
			}
		}
		// end thrift call
		context.updateTaskStatus(this, "ipc ends: create snapshot");
		// Still null only if the loop made no attempt or the inventory returned null, since
		// exhausting the thrift retries throws instead.
		if (infos == null) {
			String errMessage = "Can not get response from file system IPC. ";
			throw new Exception(errMessage);
		}

		res = infos.get(0);
		if (res.getErrorCode() == SnapshotErrorCode.NO_ERROR) {
			logger.debug("snapshot taken with id:"
					+ res.snapshotGlobalId.creatorSnapshotId);
			outcome = TaskOutcome.FINISHED_OK;
			SnapshotGlobalIdWrapper snapshotIdWrapper = new SnapshotGlobalIdWrapper(
					res.snapshotGlobalId);
			// Later steps of the workflow read the created snapshot's id from key 105.
			dataMap.put(105, snapshotIdWrapper);
			// Notify about the scheduled snapshot
			if (scheduled) {
				logger.debug("this is a scheduled snapshot, publishing event");
				// Only scheduled snapshots publish SNAPSHOT_CREATED; manual and cloning snapshots
				// finish without an event.
				Set<String> vmIds = new HashSet<String>(Arrays.asList(vmId));

				SnapshotEventInfo eventInfo = new SnapshotEventInfo();
				eventInfo.setVmIds(vmIds);

				Event event = new Event(EventType.SNAPSHOT_CREATED, eventInfo,
						EventPriority.LOW);
				EventService.getInstance().publish(event);
			}

		} else {
			logger.debug("snapshot failed with error:" + res.getErrorCode());

			String errorMessage = "not available"; 
			// Each case picks the message by the same precedence as the kind, cloning first, then
			// scheduled, then manual. Scheduled messages often go through LogThrottler's daily or
			// weekly logging instead of Log.log, and the returned text becomes the stored error
			// message.
			switch (res.getErrorCode()) {
			case FILE_NOT_FOUND:
				String vcenterName = "unknown";
				VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmId); 
				if (vmm != null) {
					vcenterName = vmm.managerName();
				}
				// Narrows the requested files to those reported missing; the count is logged so it
				// can be compared with the original list.
				List<String> missingFiles = SnapshotUtils.filterFileNotFound(fileNames);
				logger.debug("Size of missing files = " + missingFiles.size());
				boolean hasVMwareSnapshotFile = SnapshotUtils.hasVMwareSnapshotFiles(missingFiles);
				int fileNotFoundRetry = Constants.getAsInt("pelvemex.workflow.snapshot.file_not_found.retry_count");

				// Retry only for scheduled runs with tryCount below the configured limit, and only
				// when a VMware snapshot file is among the missing or no file was found missing at
				// all. For example, with tryCount 0, a limit of 2 and one missing snapshot file,
				// that file is dropped and the task retries.
				boolean wantRetry = (hasVMwareSnapshotFile || CollectionUtils.isEmpty(missingFiles))
						&& (tryCount < fileNotFoundRetry) && scheduled ;

				if (wantRetry) {
					logger.debug("operation failed due to missing "
							+ "VMware snapshot related file(s), will retry by"
							+ " removing missing file(s): " + missingFiles);

					// drop the missing files before the next attempt
					for (String file : missingFiles) {
						fileNames.remove(file);
					}

					Log.log(WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_RETRY_SCHEDULED,
							new Object[] { vcenterName, vmStub.getT0(), missingFiles });
					outcome = TaskOutcome.RETRY;
					return; // we continue with the retry, so let it have a go.
				}

				// Reached when no retry is wanted, and the message still distinguishes a missing
				// VMware snapshot file from other missing files.
				if (hasVMwareSnapshotFile) {
					if (cloning) {
						errorMessage = Log.log(WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_AUTO,
								new Object[] { vcenterName, vmStub.getT0() });
					} else if (scheduled) {
						errorMessage = LogThrottler.logDaily(WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_SCHEDULED,
								vcenterName, vmStub.getT0());
					} else {
						errorMessage = Log.log(WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_MAN, new Object[] { vcenterName,vmStub.getT0() });
					}
				} else {
					if (cloning) {
						errorMessage = Log.log(WF_SNAP_FAIL_IPC_FILENOTFOUND_AUTO, new Object[] { vcenterName,vmStub.getT0() });
					} else if (scheduled) {
						errorMessage = LogThrottler.logDaily(WF_SNAP_FAIL_IPC_FILENOTFOUND_SCHEDULED, vcenterName, vmStub.getT0());
					} else {
						errorMessage = Log.log(WF_SNAP_FAIL_IPC_FILENOTFOUND_MAN, new Object[] { vcenterName, vmStub.getT0() });
					}
				}
				break;
			case MAX_SNAPSHOTS_PER_FILE:
				if (cloning) {
					errorMessage = Log.log(WF_SNAP_FAIL_IPC_MAX_PER_FILE_AUTO,
							new Object[] { Integer.valueOf(DataTransferConstants.MAX_SNAPSHOTS_PER_FILE),
									vmStub.getT0(), vmStub.getT0() });
				} else if (scheduled) {
					errorMessage = LogThrottler.logWeekly(
							WF_SNAP_FAIL_IPC_MAX_PER_FILE_SCHEDULED,
							Integer.valueOf(DataTransferConstants.MAX_SNAPSHOTS_PER_FILE), vmStub.getT0(), vmStub.getT0());
				} else {
					errorMessage = Log.log(WF_SNAP_FAIL_IPC_MAX_PER_FILE_MAN,
							new Object[] { Integer.valueOf(DataTransferConstants.MAX_SNAPSHOTS_PER_FILE),
									vmStub.getT0(), vmStub.getT0() });
				}
				break;
			case MAX_SNAPSHOTS:
				if (cloning) {
					errorMessage = Log.log(WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_AUTO,
							new Object[] { Integer.valueOf(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM) });
				} else if (scheduled) {
					errorMessage = LogThrottler.logWeekly(
							WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_SCHEDULED,
							Integer.valueOf(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM));
				} else {
					errorMessage = Log.log(WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN,
							new Object[] { Integer.valueOf(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM) });
				}
				break;
			case CREATE_SNAPSHOT_TIMEOUT:
				logger.debug("realstore indicates timeout taking snapshot for vm "
						+ vmStub.getT0());
				// A timeout retries while tryCount is at most tryLimit, so with tryLimit 3 the
				// fourth attempt still retries and the fifth fails with a message.
				if (tryCount > tryLimit) {
					if (cloning) {
						errorMessage = Log.log(WF_SNAP_FAIL_IPC_TIMEOUT_AUTO, new Object[] { vmStub.getT0() });
					} else if (scheduled) {
						errorMessage = LogThrottler.logDaily(WF_SNAP_FAIL_IPC_TIMEOUT_SCHEDULED, vmStub.getT0());
					} else {
						errorMessage = Log.log(WF_SNAP_FAIL_IPC_TIMEOUT_MAN, new Object[] { vmStub.getT0() });
					}
				} else {
					// Overwrites the delay on this instance, so it also applies to any later retry
					// of the same task.
					tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");					
					outcome = TaskOutcome.RETRY; // retry
					return;
				}
				break;
			case CREATE_SNAPSHOT_DISABLED:
				if (cloning) {
					errorMessage = Log.log(WF_SNAP_DISABLED_AUTO, new Object[] { vmStub.getT0() });
				} else if (scheduled) {
					errorMessage = Log.log(WF_SNAP_DISABLED_SCHEDULED, new Object[] { vmStub.getT0() });
				} else {
					errorMessage = Log.log(WF_SNAP_DISABLED_MAN, new Object[] { vmStub.getT0() });
				}
				break;
			case MAX_FILELEVEL_SNAPSHOTS:
				if (cloning) {
					errorMessage = Log.log(WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_AUTO, new Object[] {});
				} else if (scheduled) {
					errorMessage = LogThrottler.logWeekly(WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_SCHEDULED);
				} else {
					errorMessage = Log.log(WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_MAN, new Object[] {});
				}
				break;

			case SNAPSHOT_TOO_MANY_FILES:
				if (cloning) {
					errorMessage = Log.log(WF_SNAP_FAIL_TOO_MANY_FILES_AUTO, new Object[] { vmStub.getT0() });
				} else if (scheduled) {
					errorMessage = LogThrottler.logWeekly(WF_SNAP_FAIL_TOO_MANY_FILES_SCHEDULED, vmStub.getT0());
				} else {
					errorMessage = Log.log(WF_SNAP_FAIL_TOO_MANY_FILES_MAN, new Object[] { vmStub.getT0() });
				}
				break;
			case TOO_MANY_SNAPSHOTS_WITH_SAME_VMID:
				if (cloning) {
					errorMessage = Log.log(WF_SNAP_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_AUTO, new Object[] { vmStub.getT0() });
				} else if (scheduled) {
					errorMessage = LogThrottler.logWeekly(WF_SNAP_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_SCHEDULED, vmStub.getT0());
				} else {
					errorMessage = Log.log(WF_SNAP_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_MAN, new Object[] { vmStub.getT0() });
				}
				break;
			case SYNC_REPL_FILE_SPACE_RESERVED:
				// Declared inside the switch, so the ACCESS_DENIED case below reuses this
				// variable, assigning it before use.
				String type;
				if (cloning) {
					type = "Clone ";
				} else if (scheduled) {
					type = "Scheduled snapshot ";
				} else {
					type = "Manual snapshot ";
				}
				// Formats the message without logging it here; the final error log below is its
				// only log line.
				errorMessage = WF_SYNC_REPL_SNAP_FAIL_THICK_FILE.getFormattedMessage(type, vmStub.getT0());
				break;

			case ACCESS_DENIED:
				if (cloning) {
					type = "Clone ";
				} else if (scheduled) {
					type = "Scheduled snapshot ";
				} else {
					type = "Manual snapshot ";
				}
				errorMessage = Log.log(WF_SNAP_SYNC_REPL_SEC_FAILED, new Object[] { type, vmStub.getT0() });
				break;		
			case QUOTA_OUT_OF_SPACE:
				// Two "N/A" strings are passed as defaults for the service group name and the
				// directory shown in the message.
				String[] results = ServiceGroupHelper.getServiceGroupNameAndSubmountForVm(vm, 
						new String[] { "N/A", "N/A"});
				String vmStr = vmStub.getT0() + " (Service group: " + results[0] + ", Directory: " + results[1] + ")"; 
				if (cloning) {
					errorMessage = Log.log(WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_AUTO, new Object[] {vmStr});
				} else if (scheduled) {
					errorMessage = Log.log(WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_SCHEDULED, new Object[] {vmStr});
				} else {
					errorMessage = Log.log(WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_MAN, new Object[] {vmStr});
				}
				break;
			// Any other error code is included in the message, so unmapped failures still report
			// their code.
			default:
				if (cloning) {
					errorMessage = Log.log(WF_SNAP_FAIL_OTHERS_INTERNAL_AUTO, new Object[] { vmStub.getT0(), res.getErrorCode() });
				} else if (scheduled) {
					errorMessage = Log.log(WF_SNAP_FAIL_OTHERS_INTERNAL_SCHEDULED, new Object[] { vmStub.getT0(), res.getErrorCode() });
				} else {
					errorMessage = Log.log(WF_SNAP_FAIL_OTHERS_INTERNAL_MAN, new Object[] { vmStub.getT0(), res.getErrorCode() });
				}
				break;
			}
			logger.error("CreateArraySnapshot failed, error code: " + res.getErrorCode().toString() + ", error mssage: " + errorMessage);
			// Key 108 holds the failure text in every failed path, the early VM checks included.
			dataMap.put(108, errorMessage);

			outcome = TaskOutcome.FINISHED_FAILED;
		}
	}

	
}
