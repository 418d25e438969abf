/*
 * Converts a JobProgress snapshot into a REST Task for display. Identity, state, type, timing and
 * targets are copied first. A list of name/value properties is then built from modified files,
 * task errors, replication stats, the current task name, the workflow looked up by id, and
 * restore- or clone-specific data. That list is assigned to the task once near the end, so any new
 * property must be added before that assignment. getTaskType separately maps a JobType to a
 * Task.TaskType, falling back to CLONE for types it does not list.
 */
package com.pelvemex.job.v310;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.job.JobService;
import com.pelvemex.job.recovery.FailoverWorkflow;
import com.pelvemex.job.relocate.RelocateVmOffloadWorkflow;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskError;
import com.pelvemex.platform.dataTransfer.GenericWorkflowJobProgress;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.platform.dataTransfer.RestoreCloudSnapshotJobProgress;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * Stateless holder of static conversion helpers; the caller owns the Task being filled in.
 */
public class Adapter {

    /**
     * Adapts job progress to be displayed in UI.
     */
    public static void adaptJobProgressToTask(Task job, JobProgress progress, JobService jobService, EntityTargetType targetType,
            Task.TaskType taskType) throws IllegalArgumentException {
        // The task id reuses the workflow id, tagged with the JOB entity type code.
        job.setUuid(new Uuid(progress.getWorkflowId(), ManagedEntity.EntityTypeCode.JOB));
        // State is converted by enum name, so the two enums must share constant names for the
        // lookup to match.
        job.setState(Task.TaskState.getType(progress.getJobState().name()));
        // A job type on the progress wins; the caller's taskType is only a fallback for when the
        // progress has none.
        if (progress.getJobType() != null) {
            job.setType(Task.TaskType.getType(progress.getJobType().name()));
        } else {
            job.setType(taskType);
        }

        job.setTargetType(targetType);
        job.setLastUpdatedTime(new DateTime(progress.getLastUpdatedTime()));
        // Both FAILOVER and FAILOVER_TEST count as failover jobs; they get the same target and
        // progress handling as service-group targets.
        boolean isFailoverJob = progress.getJobType() != null && (progress.getJobType() == JobType.FAILOVER
                || progress.getJobType() == JobType.FAILOVER_TEST);

        // Such jobs report a single target, the service group id, instead of the list of target VM
        // ids.
        if (targetType == EntityTargetType.SERVICE_GROUP || isFailoverJob) {
            job.setTargetIds(Arrays.asList(progress.getServiceGroupId()));
        } else {
            job.setTargetIds(progress.getTargetVmIds());
        }
        // This is only the initial flag; a non-empty error list below forces it to true.
        job.setProgressError(progress.isProgressError());

        // The modified files for the VM
        List<Task.TaskProperty> propEntities = new ArrayList<>();

        // Each file entry becomes one property; a null map adds nothing.
        Map<String, String> modifiedFiles = progress.getModifiedFiles();
        if (modifiedFiles != null) {
            for (String key : modifiedFiles.keySet()) {
                String value = modifiedFiles.get(key);
                Task.TaskProperty propEntity = new Task.TaskProperty();
                propEntity.setName(key);
                propEntity.setValue(value);
                propEntities.add(propEntity);
            }
        }

        // task errors
        if (CollectionUtils.isNotEmpty(progress.getErrors())) {
            // Any listed error marks the task as failed, even if isProgressError returned false.
            job.setProgressError(true);
            for (TaskError taskError : progress.getErrors()) {
                // Error maps are flattened into the same property list as modified files. Equal
                // keys from different sources give duplicate properties rather than replacing one
                // another.
                Map<String, String> errorMap = taskError.getErrorMap();
                if (errorMap != null) {
                    for (String key : errorMap.keySet()) {
                        String value = errorMap.get(key);
                        Task.TaskProperty propEntity = new Task.TaskProperty();
                        propEntity.setName(key);
                        propEntity.setValue(value);
                        propEntities.add(propEntity);
                    }
                }
            }
        }

        // Setup Replication job stats
        if (progress.getStats() != null) {
            // With replication stats present, percent and remaining time come from the stats, and
            // progress.getProgressPercent is ignored.
            RemoteCopyJobReplStats rcReplStats = progress.getStats();
            job.setProgressSecondsRemaining(rcReplStats.getTimeRemainingInSecond());
            job.setProgressPercent((float) rcReplStats.getPercentCompleted());
            // Set the ReplLink name into the properties
            ReplLink replLink = ReplManager.getInstance().findReplLink(progress.getStats().getReplLinkId());
            if (replLink != null) {
                Task.TaskProperty propEntity = new Task.TaskProperty();
                propEntity.setName("replLinkName");
                propEntity.setValue(replLink.getLabel());
                propEntities.add(propEntity);
            }
        } else {
            // Without stats the remaining-seconds value is not touched here.
            job.setProgressPercent(progress.getProgressPercent());
        }

        // Name of the current task
        if (StringUtils.isNotBlank(progress.getTaskName())) {
            Task.TaskProperty propEntity = new Task.TaskProperty();
            propEntity.setName("taskName");
            propEntity.setValue(progress.getTaskName());
            propEntities.add(propEntity);

            // The task name is read as a failover state only for service-group or failover jobs.
            if (targetType == EntityTargetType.SERVICE_GROUP || isFailoverJob) {

                FailoverWorkflow.State failoverWorkflowState = null;
                try {
                    // valueOf throws for any name that is not a FailoverWorkflow.State constant,
                    // and the catch below swallows it. For example,
                    // "STATE_FAILOVER_CREATING_CLONE" overrides the percent with 20, while an
                    // unrelated task name leaves the earlier percent in place.
                    failoverWorkflowState = FailoverWorkflow.State.valueOf(progress.getTaskName());
                    if (failoverWorkflowState != null) {
                        // Only the setup, creating-clone and complete states pin the percent (5,
                        // 20 and 100); every other state keeps the value set above.
                        switch (failoverWorkflowState) {
                            case STATE_FAILOVER_SETUP:
                                job.setProgressPercent(5.0f);
                                break;
                            case STATE_FAILOVER_CREATING_CLONE:
                                job.setProgressPercent(20.0f);
                                break;
                            case STATE_FAILOVER_COMPLETE:
                                job.setProgressPercent(100.0f);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // task name is not a failover state; keep the progress as is
                }


            }

        }

        // -1 means no replication config; only a positive id produces the replConfigId property.
        long replConfigId = -1;
        // The workflow is looked up through the JobService singleton, not the jobService argument;
        // a null result adds no workflow properties.
        Workflow workflow = JobService.getInstance().getWorkflow(progress.getWorkflowId());
        if (workflow != null) {
            if (workflow instanceof RemoteCopyWorkflow) {
                // Only remote-copy workflows supply a repl config id.
                replConfigId = ((RemoteCopyWorkflow) workflow).getReplVmConfigId();
            } else if (workflow instanceof RelocateVmOffloadWorkflow) {
                // Relocate-offload workflows contribute up to two snapshot ids, each added only
                // when not blank.
                String hypervisorSnapshotId = ((RelocateVmOffloadWorkflow) workflow).getVmwareSnaphotId();
                if (!StringUtils.isBlank(hypervisorSnapshotId)) {
                    Task.TaskProperty propEntity = new Task.TaskProperty();
                    propEntity.setName("HYPERVISOR_SNAPSHOT_ID");
                    propEntity.setValue(hypervisorSnapshotId);
                    propEntities.add(propEntity);
                }
                String arraySnapshotId = ((RelocateVmOffloadWorkflow) workflow).getArraySnaphotId();
                if (!StringUtils.isBlank(arraySnapshotId)) {
                    Task.TaskProperty propEntity = new Task.TaskProperty();
                    propEntity.setName("ARRAY_SNAPSHOT_ID");
                    propEntity.setValue(arraySnapshotId);
                    propEntities.add(propEntity);
                }
            }
        }

        // Zero or negative ids are skipped, so the -1 default never appears in the output.
        if (replConfigId > 0) {
            Task.TaskProperty propEntity = new Task.TaskProperty();
            propEntity.setName("replConfigId");
            propEntity.setValue(Long.toString(replConfigId));
            propEntities.add(propEntity);
        }

        // Restore progress clears remaining seconds, even if replication stats set them above.
        if (progress instanceof RestoreCloudSnapshotJobProgress) {
            RestoreCloudSnapshotJobProgress restoreProgress = (RestoreCloudSnapshotJobProgress) progress;
            job.setProgressSecondsRemaining(null);
            long logicalBytesRemaining = restoreProgress.getLogicalBytesRemaining();
            long logicalBytesReplicated = restoreProgress.getLogicalBytesReplicated();
            long physicalBytesReplicated = restoreProgress.getPhysicalBytesReplicated();
            String ssUUID = null;

            if (restoreProgress.getCloudSnapshotIdToRestoreFrom() != null) {
                // The snapshot UUID is composed from the creator filesystem UUID and the creator
                // snapshot id of the cloud snapshot being restored.
                ssUUID = SnapshotPelvemexUuid.buildSnapshotUuid(
                        restoreProgress.getCloudSnapshotIdToRestoreFrom().getCreatorFilesystemUUID(),
                        restoreProgress.getCloudSnapshotIdToRestoreFrom().getCreatorSnapshotId());
                Task.TaskProperty propEntity = new Task.TaskProperty();
                propEntity.setName("cloudSnapshotUuid");
                propEntity.setValue(ssUUID);
                propEntities.add(propEntity);
            }

            // The instance id is passed through unchanged, and only when present.
            if (restoreProgress.getCloudSnapshotInstanceIdToRestoreFrom() != null) {
                Task.TaskProperty propEntity = new Task.TaskProperty();
                propEntity.setName("cloudSnapshotInstanceId");
                propEntity.setValue(restoreProgress.getCloudSnapshotInstanceIdToRestoreFrom());
                propEntities.add(propEntity);
            }


            // The three byte counters are always emitted as decimal strings; for example, 1048576
            // remaining bytes becomes "1048576".
            Task.TaskProperty propEntity = new Task.TaskProperty();
            propEntity.setName("logicalBytesRemaining");
            propEntity.setValue(Long.toString(logicalBytesRemaining));
            propEntities.add(propEntity);
            propEntity = new Task.TaskProperty();
            propEntity.setName("logicalBytesReplicated");
            propEntity.setValue(Long.toString(logicalBytesReplicated));
            propEntities.add(propEntity);
            propEntity = new Task.TaskProperty();
            propEntity.setName("physicalBytesReplicated");
            propEntity.setValue(Long.toString(physicalBytesReplicated));
            propEntities.add(propEntity);
        } else if (progress instanceof GenericWorkflowJobProgress) {
            GenericWorkflowJobProgress genericProgress = (GenericWorkflowJobProgress) progress;
            if (genericProgress.getCloneSpec() != null) {
                Task.TaskProperty propEntity = new Task.TaskProperty();
                propEntity.setName("cloneSpec");
                propEntity.setValue(genericProgress.getCloneSpec());
                propEntities.add(propEntity);
            }
        }

        // The property list is attached here, after every source above has added to it.
        job.setProperties(propEntities);
        // Cancelability is decided by the passed-in service, keyed by workflow id.
        job.setIsCancelable(jobService.isJobCancelable(progress.getWorkflowId()));
        job.setCreateDate(progress.getCreateDate());
        // The free-text status becomes the progress description.
        job.setProgressDescription(progress.getStatus());
    }

    /**
     * Maps a job type onto the task type with the same name. Every type not listed, for example
     * any new JobType, becomes CLONE. A null jobType makes the switch throw NullPointerException.
     */
    public static Task.TaskType getTaskType(JobType jobType) {
        Task.TaskType taskType;
        switch (jobType) {
            case SNAPSHOT:
                taskType = Task.TaskType.SNAPSHOT;
                break;
            case CLONE:
                taskType = Task.TaskType.CLONE;
                break;
            case REMOTE_COPY:
                taskType = Task.TaskType.REMOTE_COPY;
                break;
            case RECREATE_REPL_CONFIG:
                taskType = Task.TaskType.RECREATE_REPL_CONFIG;
                break;
            case FAILOVER_TEST:
                taskType = Task.TaskType.FAILOVER_TEST;
                break;
            case FAILOVER:
                taskType = Task.TaskType.FAILOVER;
                break;
            case VM_SNAPSHOT_SYNC:
                taskType = Task.TaskType.VM_SNAPSHOT_SYNC;
                break;
            case SYNC_VM:
                taskType = Task.TaskType.SYNC_VM;
                break;
            default:
                taskType = Task.TaskType.CLONE;
        }
        return taskType;
    }

}
