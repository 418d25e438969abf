/*
 * Polls the file system for the ownership status of the uploader VMstore. Once the repository is
 * owned or being adopted, it collects per-VM cloud snapshot ids into the workflow. While the
 * status is not yet decisive, execImpl returns with outcome RETRY, under the try limit and delay
 * set by the constructors. Failure statuses, a not-managed error, a request exception or going
 * past the try limit end the task as failed. In the ready states it lists the cloud VMs and
 * fetches their snapshot ids in batches. It appends the successful and failed VMs to the workflow
 * lists that the partition counts and the snapshot attributes task read.
 */
package com.pelvemex.job.cloud.adoption;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.collector.CloudSnapshotSyncManager;
import com.pelvemex.collector.CloudSnapshotSyncParam;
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
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class AdoptCloudRepositoryPollingTask extends Task {

    private static final long serialVersionUID = 1L;

    /**
     * With the defaults of a 60,000 ms delay and 24 × 60 = 1,440 tries, polling lasts about 24
     * hours if each try waits the delay.
     */
    long taskDelay = Constants.getAsLong("pelvemex.com.cloud.repo.adopt.polling.delay", 60_000);
    int taskRetryLimit = Constants.getAsInt("pelvemex.com.cloud.repo.adopt.polling.retry", 24 * 60);

    public AdoptCloudRepositoryPollingTask() {
        // Field initialisers run before this body, so the configured values are already in place
        // when they are copied into the base class's try settings.
        tryLimit = taskRetryLimit;
        tryDelay = taskDelay;
    }

    /**
     * Takes explicit values and bypasses the configured defaults; the delay arrives here as an
     * int.
     */
    public AdoptCloudRepositoryPollingTask(int tryLimit, int tryDelay) {
        this.tryLimit = tryLimit;
        this.tryDelay = tryDelay;
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("AdoptCloud Repository Polling task in progress");
        AdoptCloudRepositoryWorkflow wf = (AdoptCloudRepositoryWorkflow) context;
        SnapshotInventoryImpl snapshotInventoryImpl = (SnapshotInventoryImpl) SnapshotInventoryImpl.getInstance();
        CloudSnapshotSyncManager cloudSnapshotSyncManager = snapshotInventoryImpl.getCloudSnapshotSyncManager();
        // RETRY is the default outcome. A null reply, an error code other than not-managed, or an
        // ownership status outside both lists below returns with it unchanged.
        outcome = TaskOutcome.RETRY;
        if (wf.isCancelled()) {
            String status = this.getClass().getSimpleName()
                    + ": Adopt cloud repository workflow has been cancelled. stop polling. Workflow id: "
                    + wf.getId();
            outcome = TaskOutcome.CANCELLED;
            wf.updateTaskStatus(this, status);
            cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(), wf.getTotalNumOfSnapshots(),
                    wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(), SnapshotRepositoryPartitionSyncState.SYNC_CANCELLED);
            return;
        }

        // Checked after cancellation, so a cancelled workflow reports SYNC_CANCELLED rather than
        // SYNC_FAILED when both apply.
        if (tryCount > tryLimit) {
            String status = this.getClass().getSimpleName() + ": reached max retry limit " + tryCount;
            outcome = TaskOutcome.FINISHED_FAILED;
            wf.updateTaskStatus(this, status);
            cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(), wf.getTotalNumOfSnapshots(),
                    wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(), SnapshotRepositoryPartitionSyncState.SYNC_FAILED, status);
            return;
        }

        CloudReplGetVMstoreOwnershipStatusReply reply;
        // Any exception from building or sending the request fails the task at once, unlike an
        // error reply, which can leave the outcome at RETRY.
        try {
            CloudReplGetVMstoreOwnershipStatusRequest req = new CloudReplGetVMstoreOwnershipStatusRequest(wf.getDestId(), wf.getUploaderFsId());
            reply = getCloudReplicationService().getVMstoreOwnershipStatus(req);
        } catch (Exception e) {
            outcome = TaskOutcome.FINISHED_FAILED;
            String status = "Exception occured while requesting ownership information from FS " + Util.getMessage(e);
            logger.debug(ExceptionUtils.getStackTrace(e));
            setLastKnownException(e);
            cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(), wf.getTotalNumOfSnapshots(),
                    wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(), SnapshotRepositoryPartitionSyncState.SYNC_FAILED, status);
            return;
        }

        if (reply != null) {
            if (reply.errorCode == CloudReplErrorCode.CloudReplErrNoError) {
                CloudReplOwnershipStatus adoptionStatus = reply.getOwnershipStatus();
                // These statuses end polling with SYNC_FAILED and the status name as the message.
                if (CloudReplOwnershipStatus.ADOPTION_FAILED == adoptionStatus
                        || CloudReplOwnershipStatus.UNADOPTION_INITIATED == adoptionStatus
                        || CloudReplOwnershipStatus.NOT_OWNER == adoptionStatus) {
                    String status = this.getClass().getSimpleName() + " FS adoption status : " + adoptionStatus.name();
                    logger.debug(status);
                    outcome = TaskOutcome.FINISHED_FAILED;
                    cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(),
                            wf.getTotalNumOfSnapshots(), wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(),
                            SnapshotRepositoryPartitionSyncState.SYNC_FAILED, status);
                    wf.updateTaskStatus(this, status);

                } else if (CloudReplOwnershipStatus.ADOPTION_IN_PROGRESS == adoptionStatus
                        || CloudReplOwnershipStatus.ADOPTION_COMPLETE == adoptionStatus
                        || CloudReplOwnershipStatus.ADOPTION_VERIFICATION == adoptionStatus
                        || CloudReplOwnershipStatus.OWNER == adoptionStatus) {

                    // read cloud sync parameters
                    long delay = Constants.getAsLong("pelvemex.com.cloud.snapshot.sync.wait.for.network.up.ms", 60_000);
                    int retries = Constants.getAsInt("pelvemex.com.cloud.snapshot.sync.retries", 5);
                    long delayWhenTimeout = Constants.getAsLong("pelvemex.com.cloud.snapshot.sync.wait.due.to.fs.timeout.ms", 1_000);
                    // The in-progress, complete, verification and owner states all go on to
                    // collection. VM listing uses the same delay and retry count as the sync
                    // parameters, and a null result is treated as no VMs.
                    List<String> vmIds = cloudSnapshotSyncManager.listCloudVmsWithRetry(wf.getUploaderFsId(), wf.getRepoId(), delay, retries);
                    if (vmIds == null) {
                        vmIds = new ArrayList<>();
                    }
                    CloudSnapshotSyncParam param = new CloudSnapshotSyncParam(wf.getUploaderFsId(), wf.getRepoId(), delay, delayWhenTimeout, retries,
                            false);

                    // Defaults to 50 VMs per fetch from the file system.
                    int CLOUD_SNAPSHOT_SYNC_VM_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE = Constants
                            .getAsInt("pelvemex.com.cloud.snapshot.sync.vm.fetch.from.fs.batch.size", 50);

                    BatchedCollection<String> batchesReadFromFs = new BatchedCollection<>(vmIds,
                            CLOUD_SNAPSHOT_SYNC_VM_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE);
                    List<String> batchReadingFromFs = batchesReadFromFs.nextBatch();
                    // The loop ends when nextBatch returns null.
                    while (batchReadingFromFs != null) {
                        try {
                            List<CloudSnapshotsPerVm> successfullVms = new ArrayList<>();
                            List<String> failedVmIds = new ArrayList<>();
                            // Fills the two lists passed in: the VMs whose snapshot ids were
                            // built, and the ids of the VMs that failed.
                            cloudSnapshotSyncManager.buildCloudSnapshotIdsForAdoptionWorkflow(batchReadingFromFs, param, successfullVms, failedVmIds);

                            if (CollectionUtils.isNotEmpty(failedVmIds)) {
                                // The workflow lists are read, appended to and set back. The
                                // results of each batch therefore build up across batches and stay
                                // if a later batch throws.
                                List<String> wfFailedIds = wf.getFailedVmPelvemexUuids();
                                wfFailedIds.addAll(failedVmIds);
                                wf.setFailedVmPelvemexUuids(wfFailedIds);
                            }

                            List<CloudSnapshotsPerVm> snapshotList = wf.getSnapshotListPerVm();

                            snapshotList.addAll(successfullVms);

                            wf.setSnapshotListPerVm(snapshotList);

                            batchReadingFromFs = batchesReadFromFs.nextBatch();

                        } catch (Exception e) {
                            // A failing batch fails the whole task. The lists already appended
                            // from earlier batches stay on the workflow and are counted in the VM
                            // total reported here.
                            outcome = TaskOutcome.FINISHED_FAILED;
                            setLastKnownException(e);
                            cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(),
                                    wf.getTotalNumOfSnapshots(),
                                    wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(),
                                    SnapshotRepositoryPartitionSyncState.SYNC_FAILED);
                            return;
                        }
                    }
                    // The partition stays SYNC_IN_PROGRESS; the collected per-VM lists are the
                    // ones the snapshot attributes task drains in batches.
                    outcome = TaskOutcome.FINISHED_OK;
                    snapshotInventoryImpl.getCloudSnapshotSyncManager().updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(),
                            wf.getTotalNumOfSnapshots(), wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(),
                            SnapshotRepositoryPartitionSyncState.SYNC_IN_PROGRESS);
                }
            } else {
                // Only the not-managed error ends polling; other error codes are logged and leave
                // the outcome at RETRY.
                if (reply.errorCode == CloudReplErrorCode.CloudReplErrVMStoreNotManaged) {
                    String status = this.getClass().getSimpleName() + " FS adoption status error code : " + reply.errorCode.name();
                    logger.debug(status);
                    outcome = TaskOutcome.FINISHED_FAILED;
                    cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(wf.getUploaderFsId(), wf.getRepoId(),
                            wf.getTotalNumOfSnapshots(), wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(),
                            SnapshotRepositoryPartitionSyncState.SYNC_FAILED, status);
                    wf.updateTaskStatus(this, status);
                } else {
                    logger.debug(this.getClass().getSimpleName() + " FS error while getting adoption status : " + reply.getErrorCode());
                }
            }
        } else {
            // A null reply is only logged, which leaves the outcome at RETRY.
            logger.debug(this.getClass().getSimpleName() + " Received Null reply from FS while getting adoption status.");
        }
    }


    /**
     * Overridable, so a test subclass can supply its own service in place of the one from
     * ServiceFactory.
     */
    @VisibleForTesting
    public CloudRepl.Iface getCloudReplicationService() {
        return ServiceFactory.getCloudReplicationService();
    }
}
