/*
 * Builds snapshot requests for every workflow VM that has a file list but no snapshot yet, and
 * sends all of them in one inventory call. A thrift error is retried in place up to
 * IPC_RETRY_COUNT times with a sleep between tries; a max-concurrent-request error ends the task
 * at once with outcome RETRY. The results go through SnapshotUtils.processCreateInfosResult, which
 * can ask for another try while tryCount is within tryLimit. Otherwise created events are sent and
 * the task finishes OK.
 */
package com.pelvemex.job.rhev;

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
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

@XStreamAlias("RhevCreateArraySnapshotList")
public class RhevCreateArraySnapshotList extends Task
{

	/**
	 * A VM is included again when its previous result text is null or equal to this marker.
	 */
	private static final String ERR_RETRY = "__retry__";
	private static Logger logger = Logger.getLogger("workflow");

	private boolean fromSnapshot;

	public RhevCreateArraySnapshotList(final boolean fromSnapshot) {
		this.fromSnapshot = fromSnapshot;
		// These limits come from the configuration for concurrency errors; tryDelay is later
		// replaced when results ask for a retry.
		this.tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err");
		this.tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err");
	}

	/* (non-Javadoc)
	 * @see com.pelvemex.job.runtime.Task#execImpl(com.pelvemex.job.runtime.Workflow)
	 */
	@Override
	protected void execImpl(final Workflow context) throws Exception {
		context.updateTaskStatus(this, "starts");
		RhevBaseSnapshotWorkflow workflow = (RhevBaseSnapshotWorkflow) context;

		// collect meta data
		String userName = workflow.getUserName();
		List<String> vmIds = workflow.getVmIds();
		List<String> snapshotNames = workflow.getSnapshotNames();
		long retentionMinutes = workflow.getRetentionMinutes();
		// Stays at -1 unless a positive replica retention is configured.
		long replicaRetentionMinutes = -1;
		Long replicaRetention = workflow.getReplicaRetentionMinutes();
		if ((replicaRetention != null) && (replicaRetention > 0))
		{
			replicaRetentionMinutes = replicaRetention;
		}
		boolean scheduled = workflow.isScheduled();
		// Scheduled snapshots expire by time, and all others are deleted once no clone refers to
		// them.
		SnapshotDeletionPolicy delPolicy = scheduled ? SnapshotDeletionPolicy.DELETE_ON_EXPIRATION
				: SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;
		SnapshotKind kind;
		if (fromSnapshot)
		{
			kind = scheduled ? SnapshotKind.SCHEDULED_SNAPSHOT : SnapshotKind.USER_GENERATED_SNAPSHOT;
		}
		else
		{
			kind = SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
		}

		List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>();
		List<Integer> indexes = new ArrayList<Integer>();
		List<List<String>> paths = new ArrayList<List<String>>();
		long now = System.currentTimeMillis();
		// For example, 60 retention minutes gives now + 3,600,000 ms; unscheduled snapshots get
		// -1.
		long expiration = scheduled ? now + retentionMinutes * 60000L : -1L;

		for (int i = 0; i < vmIds.size(); i ++)
		{
			List<String> path = workflow.getFileNames(i);
			// VMs without a file list are skipped entirely.
			if (path != null)
			{
				Tuple<SnapshotGlobalIdWrapper, String> t = workflow.getSnapshotResult(i);
				SnapshotGlobalIdWrapper globalId = t.getT0();
				// no snapshot exists
				if ((globalId == null || globalId.getCreatorSnapshotId() == -1) &&
						(ERR_RETRY.equals(t.getT1()) || t.getT1() == null))
				{
					// paths and indexes grow in step with attrs, so that each result can be mapped
					// back to VM index i.
					paths.add(path);
					indexes.add(i);
					// keep only the file name of each path
					List<String> destPaths = new ArrayList<String>();
					for (String p : path)
					{
						// Only the last name of each path is kept, so /a/b/disk.img becomes
						// disk.img.
						File f = new File(p);
						destPaths.add(f.getName());
					}
					String instanceUuid =  vmIds.get(i);
					boolean isIncompleteVM = workflow.isIncompleteVm(instanceUuid);
					SnapshotAttributes attr = new SnapshotAttributes(
							snapshotNames.get(i),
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
							workflow.getVmStub(i).getT1().booleanValue(),
							false,
							false,
							replicaRetentionMinutes,
							new ArrayList<Long>(),
							destPaths,
							SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION,
							instanceUuid,
							null,
							now,
							new SnapshotFormatInfo(SnapshotFormat.RHEV_SNAPSHOT, (byte)0),
							-1,
							0,
							isIncompleteVM,
							SnapshotUtils.buildSnapshotMetadataForVm(instanceUuid),
							-1,
							SnapshotUtils.getLocalCloudBackupInfo(),
							0,
							0);
					attrs.add(attr);
				}
			}
		}

		// With nothing to snapshot, the task fails without calling the inventory.
		if (attrs.size() ==0 )
		{
			logger.debug("no file list available, no snapshot will be taken");
			outcome = TaskOutcome.FINISHED_FAILED;
			return;
		}

		// make call to realstore
		logger.debug("calling realstore for snapshot creation with attributes:" + attrs);

		context.updateTaskStatus(this, "ipc starts: create snapshots");
		List<SnapshotCreationInfo> createInfos = null;
		for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; ++i)
		{
			try
			{
				// The outcome is reset on each attempt, so a RETRY left by an earlier thrift
				// failure does not survive a success.
				outcome = TaskOutcome.UNKNOWN;
				// the result contains all the successful created snapshots
				createInfos = getSnapshotInventory().createSnapshots(paths, attrs, false, false);
				break;  // success
			}
			catch(MaxConcurrentRequestLimitException me)
			{
				logger.debug("realstore replies max concurrent request, retrying");
				outcome = TaskOutcome.RETRY;
				return;
			}
			catch (TException tex)
			{
				logger.debug("Caught thrift exception, try:" + i);
				// On the last allowed try the thrift exception is rethrown instead of sleeping.
				if (i == Workflow.IPC_RETRY_COUNT)
				{
					logger.debug("reached max thrift retry");
					throw tex;
				}
				else
				{
					outcome = TaskOutcome.RETRY;
					logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
					Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
				}
			}
		}
		context.updateTaskStatus(this, "ipc ends: create snapshots");

		Set<String> successfulVMIds = new HashSet<String>();
		// process the results
		boolean retry = SnapshotUtils.processCreateInfosResult(tryCount, createInfos, successfulVMIds, indexes, workflow);
		if (retry)
		{
			// tryCount is compared with <=, so one try beyond the limit is still rescheduled.
			if (tryCount <= tryLimit)
			{
				// A retry requested by the results uses the timeout-error delay instead of the
				// concurrency delay set in the constructor.
				tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
				outcome = TaskOutcome.RETRY;
				return;
			}
			else
			{
				logger.debug("we have reached retry limit for some snapshots, continue the workflow without failing");
			}
		}
		// send snapshot created events
		SnapshotUtils.sendSnapshotCreatedEvent(workflow, scheduled, successfulVMIds);
		outcome = TaskOutcome.FINISHED_OK;
	}

	/**
	 * Returns SnapshotInventoryImpl.getInstance(); a subclass can override this to supply another
	 * inventory.
	 */
	public SnapshotInventory getSnapshotInventory()
	{
		return SnapshotInventoryImpl.getInstance();
	}
}
