/*
 * Polls the file system for the ownership status of the uploader VMstore during cloud repository
 * adoption and closes out the workflow's partition sync record. Each run of execImpl checks for
 * cancellation and the retry limit, then asks for the status of the workflow's destination and
 * uploader FS and maps the reply to an outcome. Final statuses finish the task OK or failed and
 * write the matching sync state through the CloudSnapshotSyncManager. A null reply, an unexpected
 * status, another error code or an exception leaves the outcome as RETRY so the task is tried
 * again.
 */
package com.pelvemex.job.cloud.adoption;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.collector.CloudSnapshotSyncManager;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudRepl;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplGetVMstoreOwnershipStatusReply;
import com.pelvemex.ipc.generated.CloudReplGetVMstoreOwnershipStatusRequest;
import com.pelvemex.ipc.generated.CloudReplOwnershipStatus;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartitionSyncState;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Util;

import org.apache.commons.collections.CollectionUtils;

public class AdoptCloudRepositoryCompleteTask extends Task
{

    private static final long serialVersionUID = -3454103480012663369L;

    private long taskDelay = Constants
            .getAsLong("pelvemex.com.cloud.repo.adopt.polling.delay", 1000 * 60); // 1 minute
    private int taskRetryLimit = Constants
            .getAsInt("pelvemex.com.cloud.repo.adopt.polling.retry", 1440); // 1 day


    /**
     * Field initializers run before this body, so the configured delay and retry limit are read
     * from Constants each time a task is built.
     */
    public AdoptCloudRepositoryCompleteTask()
    {
        tryLimit = taskRetryLimit;
        tryDelay = taskDelay;
    }

    /**
     * Sets the try limit and delay directly, without reading configuration.
     */
    public AdoptCloudRepositoryCompleteTask(int tryLimit, int tryDelay)
    {
        this.tryLimit = tryLimit;
        this.tryDelay = tryDelay;
    }

    @Override
    protected void execImpl(Workflow context)
    {
        // RETRY is the default, so every path below that returns without setting outcome leads to
        // another try.
        outcome = TaskOutcome.RETRY;
        AdoptCloudRepositoryWorkflow wf = (AdoptCloudRepositoryWorkflow) context;
        SnapshotInventoryImpl snapshotInventoryImpl = (SnapshotInventoryImpl) SnapshotInventoryImpl.getInstance();
        CloudSnapshotSyncManager cloudSnapshotSyncManager = snapshotInventoryImpl.getCloudSnapshotSyncManager();

        // Cancellation is checked before the retry limit, so a cancelled workflow is reported as
        // SYNC_CANCELLED even when it has also run out of tries.
        if (wf.isCancelled())
        {
            String status = getClass().getSimpleName() +
                    ": Adopt cloud repository workflow has been cancelled. stop polling. Workflow id: " + wf.getId();
            outcome = TaskOutcome.CANCELLED;
            wf.updateTaskStatus(this, status);
            // The VM count is VMs with snapshot lists plus VMs that failed, e.g. 8 + 2 = 10.
            cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(),
                    wf.getTotalNumOfSnapshots(), wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids()
                            .size(), SnapshotRepositoryPartitionSyncState.SYNC_CANCELLED);
            return;
        }

        // Fails only once tryCount exceeds tryLimit, e.g. at 1441 with the default limit of 1440.
        if (tryCount > tryLimit)
        {
            String status = getClass().getSimpleName() + ": reached max retry limit " + tryCount;
            outcome = TaskOutcome.FINISHED_FAILED;
            wf.updateTaskStatus(this, status);
            cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(),
                    wf.getTotalNumOfSnapshots(), wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids()
                            .size(), SnapshotRepositoryPartitionSyncState.SYNC_FAILED, status);
            return;
        }

        CloudReplGetVMstoreOwnershipStatusRequest req =
                new CloudReplGetVMstoreOwnershipStatusRequest(wf.getDestId(), wf.getUploaderFsId());

        try
        {
            CloudReplGetVMstoreOwnershipStatusReply reply = getCloudReplicationService().getVMstoreOwnershipStatus(req);
            // A null reply is logged and retried, and no sync state is written.
            if (reply == null)
            {
                logger.debug(getClass().getSimpleName() +
                        " Received Null reply from FS while getting adoption status.");
                return;
            }
            if (reply.errorCode == CloudReplErrorCode.CloudReplErrNoError)
            {
                CloudReplOwnershipStatus adoptionStatus = reply.getOwnershipStatus();
                // Failed adoption, unadoption and lost ownership end the task as failed; a status
                // in neither this group nor the next falls through and is retried.
                if ((CloudReplOwnershipStatus.ADOPTION_FAILED == adoptionStatus) ||
                        (CloudReplOwnershipStatus.UNADOPTION_INITIATED == adoptionStatus) ||
                        (CloudReplOwnershipStatus.NOT_OWNER == adoptionStatus))
                {
                    String status = getClass().getSimpleName() + " FS adoption status : " + adoptionStatus.name();
                    logger.debug(status);
                    outcome = TaskOutcome.FINISHED_FAILED;
                    cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(), wf.getTotalNumOfSnapshots(),
                            wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(),
                            SnapshotRepositoryPartitionSyncState.SYNC_FAILED, "Received adoption status: " + adoptionStatus + " from FS");
                    wf.updateTaskStatus(this, status);
                    return;
                }
                // Complete, verification and owner all count as adopted; the status text may gain
                // notes on failed VMs and missing snapshots, but the sync state is still
                // SYNC_COMPLETED.
                if ((CloudReplOwnershipStatus.ADOPTION_COMPLETE == adoptionStatus) ||
                        (CloudReplOwnershipStatus.ADOPTION_VERIFICATION == adoptionStatus) ||
                        (CloudReplOwnershipStatus.OWNER == adoptionStatus))
                {
                    String status = getClass().getSimpleName() + " FS adoption status : " + adoptionStatus.name();
                    logger.debug(status);
                    outcome = TaskOutcome.FINISHED_OK;
                    if(CollectionUtils.isNotEmpty(wf.getFailedVmPelvemexUuids()))
                    {
                        status += ". Failed to get snapshots for following VMs " +
                                Util.prettyPrintVmString(wf.getFailedVmPelvemexUuids());
                    }
                    if(wf.getTotalNumOfSnapshots() != wf.getNumOfSnapshotsProcessed())
                    {
                        // For example, 100 total and 97 processed gives the note "Failed to add 3
                        // snapshots attributes to SM".
                        int diff =  wf.getTotalNumOfSnapshots() - wf.getNumOfSnapshotsProcessed();
                        status += ". Failed to add "+ diff + " snapshots attributes to SM " ;
                    }
                    cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(), wf.getTotalNumOfSnapshots(),
                            wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(),
                            SnapshotRepositoryPartitionSyncState.SYNC_COMPLETED, status);
                    wf.updateTaskStatus(this, status);
                    return;
                }
            }
            else if (reply.errorCode == CloudReplErrorCode.CloudReplErrVMStoreNotManaged)
            {
                String status = getClass().getSimpleName() + " FS adoption status error  : " + reply.errorCode.name();
                logger.debug(status);
                outcome = TaskOutcome.FINISHED_FAILED;
                cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(), wf.getTotalNumOfSnapshots(),
                        wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(),
                        SnapshotRepositoryPartitionSyncState.SYNC_FAILED,
                        "Received adoption status error: " + reply.errorCode + " from FS");
                wf.updateTaskStatus(this, status);
                return;
            }
            else
            {
                logger.debug(getClass().getSimpleName() + " FS adoption status error : " + reply.errorCode.name());
                return;
            }
        }
        catch (Throwable t)
        {
            // The exception is logged as a warning, and since outcome is still RETRY the task
            // keeps trying until the limit is passed.
            String status = getClass().getSimpleName() + " has hit an exception: " +
                    com.pelvemex.api.rest.util.Util.getMessage(t);
            logger.warn(status, t);
        }

    }

    @VisibleForTesting
    public CloudRepl.Iface getCloudReplicationService()
    {
        return ServiceFactory.getCloudReplicationService();
    }
}
