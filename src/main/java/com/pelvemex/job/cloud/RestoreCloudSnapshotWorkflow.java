/*
 * Drives a cloud-snapshot restore job for one VM through a setup task, a polling task and a
 * cleanup task, and listens for restore-completion events. The constructor persists the workflow,
 * records the VM as the target, sets a time-to-live, registers progress with the job service and
 * subscribes to CLOUD_SNAPSHOT_RESTORE_COMPLETION events. The runtime calls next with each
 * finished task. next uses the State field to tell which task ended, then picks the follow-up task
 * or ends the job, setting jobState and result as it goes. accept caches a matching completion
 * event in dataMap, and checkRestoreCompleted reports completion when that cache, the transient
 * restored-snapshot id or the repl-config-removed flag says so.
 */
package com.pelvemex.job.cloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.job.runtime.BaseWorkflow;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RestoreCloudSnapshotJobProgress;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.snapshot.RestoreCloudSnapshotManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Workflow to handle the restore of a cloud snapshot operation.
 *
 */
@XStreamAlias("RestoreCloudSnapshotWorkflow")
public class RestoreCloudSnapshotWorkflow extends BaseWorkflow
        implements EventSubscriber
{
    private static final transient long serialVersionUID = -4536248845631221712L;
    private static final transient Logger logger = Logger.getLogger("workflow");

    /** State enum for the restore cloud snapshot workflow. */
    public enum State
    {
        SETUP, POLLING, CLEANUP
    }

    /**
     * Position in the SETUP, POLLING, CLEANUP sequence; next reads it to interpret the finished
     * task's outcome and advances it before returning the following task.
     */
    private State state;
    private String vmId;
    private String vmName;
    private String pelvemexUuid;
    private String uploaderFsUuid;
    private long cloudDestinationId;
    private String snapshotInstanceId;
    private SnapshotGlobalIdWrapper snapshotGlobalId;
    /**
     * -1 means no replication id has been set yet; accept ignores events carrying -1, and
     * checkRestoreCompleted requires a positive id before trusting a cached event.
     */
    private long replId = -1;
    private long retentionMinutes;

    /**
     * Both fields are transient, so serialization of the workflow skips them; after a reload they
     * start again as null and false, and completion then has to be shown by the cached event
     * instead.
     */
    private transient SnapshotGlobalId snapshotGlobalIdAfterRestore = null;
    private transient boolean  replConfigRemoved = false;

    public RestoreCloudSnapshotWorkflow(String vmId, String vmName,
            String vmPelvemexUuid, String snapshotInstanceId,
            SnapshotGlobalIdWrapper snapshotGlobalId, String uploaderFsid,
            long cloudDestinationId, long retentionMinutes)
    {
        this.jobType = JobType.CLOUD_RESTORE;
        this.vmId = vmId;
        this.vmName = vmName;
        this.pelvemexUuid = vmPelvemexUuid;
        this.snapshotInstanceId = snapshotInstanceId;
        this.snapshotGlobalId = snapshotGlobalId;
        this.uploaderFsUuid = uploaderFsid;
        this.cloudDestinationId = cloudDestinationId;
        setRetentionMinutes(retentionMinutes);

        // The state must match the task in current, because next decides what an outcome means
        // from the state alone.
        this.state = State.SETUP;
        // Assign the first task.
        this.current = new RestoreCloudSnapshotSetupTask();

        // Persist the initial Workflow instance.
        final Updatable updatedObject = persist();

        targetVmIds.clear();
        targetVmIds.add(vmPelvemexUuid);

        // Set the ttl; the configured value is a number of days.
        ttl = 1000L * 60 * 60 * 24
                * Constants.getAsInt("pelvemex.cloud.restore.ttl", 15);

        if (null != updatedObject)
        {
            setId(updatedObject.getId());
        }

        // Set the initial task status
        updateTaskStatus(current, "Current state is " + state.toString());

        final List<String> pelvemexUuidList = new ArrayList<String>();
        pelvemexUuidList.add(vmPelvemexUuid);
        getProgress().setTargetVmIds(pelvemexUuidList);

        // Register ourselves with the JobService
        RestoreCloudSnapshotManager.getJobService().registerWorkflowProgress(this);

        // Only restore-completion events pass this filter, so accept only ever needs to handle
        // that one type; the null handback is never read.
        final EventSelector filter = new EventSelector();
        filter.select(EventType.CLOUD_SNAPSHOT_RESTORE_COMPLETION);
        EventService.getInstance().subscribe(this, filter, null);

        logger.info("workflow " + id + " created");
    }

    @Override
    protected JobProgress getJobProgressType()
    {
        return new RestoreCloudSnapshotJobProgress(id);
    }

    @Override
    public void completed()
    {
    }
    /**
     * @see com.pelvemex.job.runtime.Workflow#next(com.pelvemex.job.runtime.Task)
     */
    @Override
    public Task next(Task current)
    {
        // RUNNING is set only when the job is neither cancelled nor already failed, so a failure
        // recorded on an earlier call survives later calls.
        if (!isCancelled() && jobState != JobState.FAILED)
        {
            jobState = JobState.RUNNING;
        }
        switch (state) {
            case SETUP:
                // A setup failure ends the job at once with no cleanup task: a cancel is reported
                // as CANCELLED, anything else as FAILED with a placeholder exception attached to
                // the task.
                if (current.getOutcome() != TaskOutcome.FINISHED_OK)
                {
                    String message = "";

                    if (isCancelled())
                    {
                        jobState = JobState.CANCELLED;
                        message = current.getTaskName() + " operation has been cancelled.";
                        result = WorkflowResult.createError(id, message);
                        updateJobProgress();
                    }
                    else
                    {
                        current.setLastKnownException(new Exception());
                        message = current.getTaskName() + " operation has failed.";
                        jobState = JobState.FAILED;
                        result = WorkflowResult.createError(id, message);
                        updateJobProgress();
                    }
                    Log.log(Log.Message.WF_RESTORE_CLOUD_SNAP_COMPLETED_FAILED, vmName, message);
                    return null;
                }
                // Restore operation started successfully. Move to the polling
                // state
                state = State.POLLING;
                updateTaskStatus(current, state.toString());
                return new RestoreCloudSnapshotPollingTask();

            case POLLING:
                // On retry, return null and stay in the polling state.
                if (current.getOutcome() == TaskOutcome.RETRY)
                {
                    return null;
                }
                else if (current.getOutcome() != TaskOutcome.FINISHED_OK)
                {
                    String message = "";

                    // Here a cancel becomes CANCEL_PENDING rather than CANCELLED, because the
                    // cleanup task still has to run; the CLEANUP branch later sets CANCELLED.
                    if (isCancelled())
                    {
                        jobState = JobState.CANCEL_PENDING;
                        message = current.getTaskName() + " has been cancelled.";
                        result = WorkflowResult.createError(id, message);
                    }
                    else
                    {
                        current.setLastKnownException(new Exception());
                        jobState = JobState.FAILED;
                        message = current.getTaskName() + " has failed.";
                        result = WorkflowResult.createError(id, message);
                    }
                    Log.log(Log.Message.WF_RESTORE_CLOUD_SNAP_COMPLETED_FAILED, vmName, message);
                    updateJobProgress();
                }
                // Polling is over. Move to the cleanup state
                state = State.CLEANUP;
                // Failed and cancelled polls also reach cleanup, so the completed-OK log entry is
                // written only for a successful poll.
                if (current.getOutcome() == TaskOutcome.FINISHED_OK)
                {
                    Log.log(Log.Message.WF_RESTORE_CLOUD_SNAP_COMPLETED_OK, vmName);
                }
                logger.debug("Cloud restore snapshot operation has completed: " + vmId);
                return new RestoreCloudSnapshotCleanupTask();

            case CLEANUP:
                // Cleanup is retried the same way polling is: returning null on RETRY leaves state
                // at CLEANUP.
                if (current.getOutcome() == TaskOutcome.RETRY)
                {
                    return null;
                }
                if (current.getOutcome() != TaskOutcome.FINISHED_OK)
                {
                    // A failed cleanup ends the job and replaces any error result set during
                    // polling.
                    if (isCancelled())
                    {
                        jobState = JobState.CANCELLED;
                        result = WorkflowResult.createError(id,
                                current.getTaskName() + " has been cancelled, but failed to cleanup the restore configuration.");
                    }
                    else
                    {
                        current.setLastKnownException(new Exception());
                        jobState = JobState.FAILED;
                        result = WorkflowResult.createError(id, current.getTaskName() + " has failed.");
                    }
                    Log.log(Log.Message.WF_RESTORE_CLOUD_SNAP_COMPLETED_FAILED, vmName, "Cleanup operation has failed.");
                    return null;
                }

                // After a successful cleanup the final state depends on earlier steps: a cancel
                // gives CANCELLED and keeps the polling error result, a failure from polling stays
                // FAILED with its error, and only an untroubled run becomes SUCCESS with an OK
                // result.
                if (isCancelled())
                {
                    jobState = JobState.CANCELLED;
                }
                else if (jobState != JobState.FAILED)
                {
                    jobState = JobState.SUCCESS;
                    result = WorkflowResult.createGenericOkInstance(id);
                    current.setLastKnownException(null);
                    updateTaskStatus(current, "RestoreCloudSnapshotCleanupTask has completed successfully");
                }
                updateJobProgress();
                return null;

            // None of the three State values reaches this branch; it only records a failure if the
            // state holds a value that next does not handle.
            default:
                jobState = JobState.FAILED;
                current.setLastKnownException(new Exception());
                result = WorkflowResult.createError(id, "Got invalid state: " + state.toString());
                updateTaskStatus(current, state.toString());
                Log.log(Log.Message.WF_RESTORE_CLOUD_SNAP_COMPLETED_FAILED,
                        vmName, "Invalid state (" + state + ")");
        }
        return null;
    }

    /**
     * @see com.pelvemex.job.runtime.Workflow#isCancelable()
     */
    @Override
    public boolean isCancelable()
    {
        return true;
    }

    @Override
    public JobType getJobType()
    {
        return JobType.CLOUD_RESTORE;
    }

    public String getVmName()
    {
        return vmName;
    }

    public void setVmName(String vmName)
    {
        this.vmName = vmName;
    }

    public String getUploaderFsUuid()
    {
        return uploaderFsUuid;
    }

    public void setUploaderFsUuid(String uploaderFsUuid)
    {
        this.uploaderFsUuid = uploaderFsUuid;
    }

    public long getcloudDestinationId()
    {
        return cloudDestinationId;
    }

    public void setcloudDestinationId(long destId)
    {
        cloudDestinationId = destId;
    }

    public String getSnapshotInstanceId()
    {
        return snapshotInstanceId;
    }

    public SnapshotGlobalIdWrapper getSnapshotGlobalId()
    {
        return snapshotGlobalId;
    }

    public void setSnapshotGlobalId(SnapshotGlobalIdWrapper snapshotGlobalId)
    {
        this.snapshotGlobalId = snapshotGlobalId;
    }

    public long getReplId()
    {
        return replId;
    }

    public void setReplId(long replId)
    {
        this.replId = replId;
    }

    @Override
    public boolean loadStaleWorkflows()
    {
        return true;
    }

    SnapshotGlobalId getSnapshotGlobalIdAfterRestore()
    {
        return snapshotGlobalIdAfterRestore;
    }

    /**
     * A snapshot id whose creator snapshot id is not -1 makes checkRestoreCompleted return true on
     * its first check.
     */
    public void setSnapshotGlobalIdAfterRestore(SnapshotGlobalId snapId)
    {
        this.snapshotGlobalIdAfterRestore = snapId;
    }

    boolean isReplConfigRemoved()
    {
        return replConfigRemoved;
    }

    void setReplConfigRemoved(boolean replConfigRemoved)
    {
        this.replConfigRemoved = replConfigRemoved;
    }

    @Override
    public void accept(Event event, Object handback)
    {
        EventType type = event.getType();
        if (type ==  EventType.CLOUD_SNAPSHOT_RESTORE_COMPLETION)
        {
            try
            {
                Object eventData = event.getUserData();
                if (null != eventData)
                {
                    // The payload is cast to a Long replication id; a payload of another type
                    // throws ClassCastException, which the catch below logs at debug level without
                    // rethrowing.
                    long replId = (Long) event.getUserData();

                    // Events for other replications are dropped, and so are events that arrive
                    // while this workflow still has the unset id -1.
                    if ((-1 != replId) && replId == getReplId())
                    {
                        logger.debug("Received cloud snapshot restore completed notification");
                        // 1150: dataMap key of the restore completion indicator
                        dataMap.put(1150, replId);
                    }
                }
            }
            catch (Throwable t)
            {
                logger.debug("Failed to process CLOUD_SNAPSHOT_RESTORE_COMPLETION event: " + Log.backtrace(t));
            }
        }
    }

    /**
     * Checks whether the restore has completed: a final snapshot id is known, the replication
     * configuration has been removed, or a CLOUD_SNAPSHOT_RESTORE_COMPLETION event for this
     * replication has been cached in the dataMap.
     */
    public boolean checkRestoreCompleted()
    {
        // A creator snapshot id of -1 counts as not yet restored, even when the object is present.
        if ((null != snapshotGlobalIdAfterRestore) &&
                (snapshotGlobalIdAfterRestore.getCreatorSnapshotId() != -1))
        {
            return true;
        }
        if (isReplConfigRemoved())
        {
            return true;
        }

        Object obj = dataMap.get(1150);
        if (null != obj)
        {
            // A cached id counts only while it still matches the current replId: 42 cached with
            // getReplId returning 42 gives true, but after setReplId(43) the same cache gives
            // false.
            return (getReplId() > 0) && (((Long)obj).longValue() == getReplId());
        }
        return false;
    }

    public String getVmId()
    {
        return vmId;
    }

    public void setVmId(String vmId)
    {
        this.vmId = vmId;
    }

    public long getRetentionMinutes()
    {
        return retentionMinutes;
    }

    public void setRetentionMinutes(long retentionMinutes)
    {
        this.retentionMinutes = retentionMinutes;
    }

    public String getPelvemexUuid()
    {
        return pelvemexUuid;
    }

    public void setPelvemexUuid(String pelvemexUuid)
    {
        this.pelvemexUuid = pelvemexUuid;
    }

    public State getState()
    {
        return state;
    }
}
