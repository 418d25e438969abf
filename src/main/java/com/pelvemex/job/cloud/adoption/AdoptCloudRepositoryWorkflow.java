/*
 * Runs adoption of a cloud repository as a three-step state machine that hands out a polling task,
 * then a snapshot-attribute task, then a completion task. The constructor resolves the destination
 * id from the repository's cloud replication link, starts in POLLING with the polling task as
 * current, and persists the workflow. The runtime calls next() with the task that just ran. A
 * FINISHED_OK outcome advances the state and returns the following task. Any other outcome marks
 * the job cancelled or failed and returns null to stop. The failed-VM list and the two snapshot
 * counters are exposed through setters, and the COMPLETE step reads them to decide between SUCCESS
 * and FAILED.
 */
package com.pelvemex.job.cloud.adoption;

import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.runtime.BaseWorkflow;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@XStreamAlias("AdoptCloudRepositoryWorkflow")
public class AdoptCloudRepositoryWorkflow extends BaseWorkflow {
    private String uploaderFsId;
    private String repoId;
    private long destId;
    /**
     * VM ids whose snapshots could not be fetched; any entry here makes the COMPLETE step report
     * FAILED.
     */
    private List<String> failedVmPelvemexUuids;
    private List<CloudSnapshotsPerVm> snapshotListPerVm;
    /**
     * Compared with numOfSnapshotsProcessed at completion; success needs the two to be equal, and
     * the processed count starts at the int default of 0.
     */
    private int totalNumOfSnapshots;
    private int numOfSnapshotsProcessed;

    /**
     * Declared in the order the tasks run; next() moves only forward through these values.
     */
    public enum State {
        POLLING, GET_SNAPSHOT_ATTR, COMPLETE,
    }

    private static final long serialVersionUID = 1L;
    /**
     * Names the step whose task is current, so next() can interpret the finished task it receives;
     * it must stay in step with current.
     */
    private State state;

    public AdoptCloudRepositoryWorkflow(String uploaderFsId, String repoId) {
        super();
        jobType = JobType.CLOUD_REPO_ADOPTION;
        this.uploaderFsId = uploaderFsId;
        this.repoId = repoId;
        // Holds -1 when the repository has no cloud replication link.
        destId = getDestIdFromRepositoryId(repoId);
        state = State.POLLING;
        jobState = JobState.RUNNING;
        current = new AdoptCloudRepositoryPollingTask();
        failedVmPelvemexUuids = new ArrayList<>();
        snapshotListPerVm = new ArrayList<CloudSnapshotsPerVm>();
        totalNumOfSnapshots = 0;

        // TTL is configured in days; one day is 86400000 ms.
        ttl = 86400000L * Constants.getAsInt("pelvemex.com.cloud.repo.adopt.workflow.ttl", 7);
        // Persisting comes last so the stored record includes every field set above; the id is
        // taken over only when persist returns an object.
        Updatable updatedObject = persist();
        if (updatedObject != null) {
            setId(updatedObject.getId());
        }
    }

    /**
     * Returns the task to run next, or null to end the workflow; each branch handles the task of
     * the current state only.
     */
    @Override
    public Task next(Task current) {
        switch (state) {
        case POLLING:
            // Cancellation is checked first so a cancelled run is reported as CANCELLED rather
            // than FAILED; both paths set an error result naming the task and return null.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                String message = "";
                if (isCancelled()) {
                    jobState = JobState.CANCELLED;
                    message = current.getTaskName() + " operation has been cancelled.";
                    result = WorkflowResult.createError(id, message);
                    updateJobProgress();
                } else {
                    // A generic Exception is recorded on the task because no specific cause is
                    // available at this point.
                    current.setLastKnownException(new Exception());
                    message = current.getTaskName() + " operation has failed.";
                    jobState = JobState.FAILED;
                    result = WorkflowResult.createError(id, message);
                    updateJobProgress();
                }
                logger.debug(message);
                return null;
            } else {
                // The state is changed before updateTaskStatus, so the status written carries the
                // name of the new step.
                state = State.GET_SNAPSHOT_ATTR;
                updateTaskStatus(current, state.toString());
                return new AdoptCloudRepositoryGetSnapshotAttributesTask();
            }

        case GET_SNAPSHOT_ATTR:
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                String message = "";
                if (isCancelled()) {
                    jobState = JobState.CANCELLED;
                    message = current.getTaskName() + " operation has been cancelled.";
                    result = WorkflowResult.createError(id, message);
                    updateJobProgress();
                } else {
                    current.setLastKnownException(new Exception());
                    message = current.getTaskName() + " operation has failed.";
                    jobState = JobState.FAILED;
                    result = WorkflowResult.createError(id, message);
                    updateJobProgress();
                }
                logger.debug(message);
                return null;
            } else {
                state = State.COMPLETE;
                updateTaskStatus(current, state.toString());
                return new AdoptCloudRepositoryCompleteTask();
            }

        case COMPLETE:
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                String message = "";
                if (isCancelled()) {
                    jobState = JobState.CANCELLED;
                    message = current.getTaskName() + " operation has been cancelled.";
                    result = WorkflowResult.createError(id, message);
                    updateJobProgress();
                } else {
                    current.setLastKnownException(new Exception());
                    message = current.getTaskName() + " operation has failed.";
                    jobState = JobState.FAILED;
                    result = WorkflowResult.createError(id, message);
                    updateJobProgress();
                }
                logger.debug(message);
                return null;
            } else {
                String status = new String();
                // Example: 10 snapshots in total, 8 processed and no failed VMs gives FAILED with
                // the status ". Failed to add 2 snapshots attributes to SM "; with no failed VMs
                // the message begins with that period.
                if (!CollectionUtils.isNotEmpty(failedVmPelvemexUuids) && totalNumOfSnapshots == numOfSnapshotsProcessed) {
                    jobState = JobState.SUCCESS;
                    result = WorkflowResult.createGenericOkInstance(id);
                    // Success clears any exception left on the task.
                    current.setLastKnownException(null);
                } else {
                    jobState = JobState.FAILED;
                    if (CollectionUtils.isNotEmpty(failedVmPelvemexUuids)) {
                        status += "Failed to get snapshots for following VMs " + Util.prettyPrintVmString(failedVmPelvemexUuids);
                    }

                    if (totalNumOfSnapshots != numOfSnapshotsProcessed) {
                        int diff = totalNumOfSnapshots - numOfSnapshotsProcessed;
                        status += ". Failed to add " + diff + " snapshots attributes to SM ";
                    }
                    result = WorkflowResult.createError(id, status);
                }
                // On failure the task status carries the same text as the error result.
                updateTaskStatus(current, jobState == JobState.SUCCESS ? "Adoption has completed successfully" : status);
            }
            // Both outcomes of COMPLETE fall through to return null, so this step always ends the
            // workflow.
            break;
        }
        return null;
    }

    public String getUploaderFsId() {
        return uploaderFsId;
    }

    public void setUploaderFsId(String uploaderFsId) {
        this.uploaderFsId = uploaderFsId;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public long getDestId() {
        return destId;
    }

    public void setDestId(long destId) {
        this.destId = destId;
    }

    public List<String> getFailedVmPelvemexUuids() {
        return failedVmPelvemexUuids;
    }

    public void setFailedVmPelvemexUuids(List<String> vmIds) {
        this.failedVmPelvemexUuids = vmIds;
    }

    public List<CloudSnapshotsPerVm> getSnapshotListPerVm() {
        return snapshotListPerVm;
    }

    public void setSnapshotListPerVm(List<CloudSnapshotsPerVm> snapshotListPerVm) {
        this.snapshotListPerVm = snapshotListPerVm;
    }

    public int getTotalNumOfSnapshots() {
        return totalNumOfSnapshots;
    }

    public void setTotalNumOfSnapshots(int numOfSnapshots) {
        this.totalNumOfSnapshots = numOfSnapshots;
    }

    public int getNumOfSnapshotsProcessed() {
        return numOfSnapshotsProcessed;
    }

    public void setNumOfSnapshotsProcessed(int numOfSnapshotsProcessed) {
        this.numOfSnapshotsProcessed = numOfSnapshotsProcessed;
    }

    @VisibleForTesting
    public State getState() {
        return state;
    }

    @VisibleForTesting
    public void setState(State state) {
        this.state = state;
    }

    /**
     * Looks up the link through the ReplManager singleton; a missing link is logged and mapped to
     * -1.
     */
    private long getDestIdFromRepositoryId(String repositoryId) {
        ReplLink replLink = ReplManager.getInstance().findCloudReplLinkByRepositoryId(repositoryId);
        if (replLink == null) {
            logger.debug("Cannot find a valid ReplLink for repositoryId: " + repositoryId);
            return -1L;
        }
        return replLink.getReplDestId();
    }
}
