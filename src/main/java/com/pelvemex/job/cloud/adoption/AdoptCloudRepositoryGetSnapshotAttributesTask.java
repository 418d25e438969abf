/*
 * Reconciles the snapshot ids found on the file system for each VM with the ids stored in the
 * database for an adopted cloud repository. execImpl drains the workflow's per-VM snapshot lists
 * in round-robin batches through getPriorityListOfFsSnapshots. It compares each batch with the
 * stored ids through classifySnapshots and hands the inserts and deletes to
 * CloudSnapshotSyncManager. Deletes are held back until the final batch, because the database
 * query returns ids for every VM while a batch covers only some of them. Totals and processed
 * counts build up on the workflow, and the partition sync state is written when the task is
 * cancelled or ends.
 */
package com.pelvemex.job.cloud.adoption;

import com.pelvemex.collector.CloudSnapshotSyncManager;
import com.pelvemex.collector.CloudSnapshotSyncParam;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetSnapshotGlobalId;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartitionSyncState;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class AdoptCloudRepositoryGetSnapshotAttributesTask extends Task {

    private static final long serialVersionUID = 1L;


    @Override
    protected void execImpl(Workflow context) {

        logger.debug("AdoptCloud Repository Polling task in progress");
        AdoptCloudRepositoryWorkflow wf = (AdoptCloudRepositoryWorkflow) context;
        SnapshotInventoryImpl snapshotInventoryImpl = (SnapshotInventoryImpl) SnapshotInventoryImpl.getInstance();
        CloudSnapshotSyncManager cloudSnapshotSyncManager = snapshotInventoryImpl.getCloudSnapshotSyncManager();
        // Copied so that draining batches empties only this local list; the workflow's own list
        // keeps its size, which the partition info calls below count as VMs.
        List<CloudSnapshotsPerVm> snapshotList = new ArrayList<>(wf.getSnapshotListPerVm());
        String uploaderFilesystemUUID = wf.getUploaderFsId();
        String repositoryId = wf.getRepoId();

        int snapshotsCollected = 0;

        // A cancelled workflow stops before any database work; the VM count reported is the
        // successful VM lists plus the failed VMs.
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

        // read cloud sync parameters
        long delay = Constants.getAsLong("pelvemex.com.cloud.snapshot.sync.wait.for.network.up.ms", 60_000);
        int retries = Constants.getAsInt("pelvemex.com.cloud.snapshot.sync.retries", 5);
        long delayWhenTimeout = Constants.getAsLong("pelvemex.com.cloud.snapshot.sync.wait.due.to.fs.timeout.ms", 1_000);
        // Bundles the uploader file system, the repository and the three values read above
        // (defaults 60,000 ms network wait, 5 retries, 1,000 ms wait after a timeout) for
        // updateSnapshotsInDatabase.
        CloudSnapshotSyncParam param = new CloudSnapshotSyncParam(wf.getUploaderFsId(), wf.getRepoId(), delay, delayWhenTimeout, retries, false);

        List<SnapshotGlobalIdWrapper> dbSnapshotIds = new ArrayList<>();
        Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds = new HashSet<>();
        Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds = new HashSet<>();
        Set<SnapshotGlobalIdWrapper> allFsSnapshotIds = new HashSet<>();
        // Filled by getPriorityListOfFsSnapshots across all batches and passed whole to each
        // updateSnapshotsInDatabase call.
        Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap = new HashMap<>();
        List<SnapshotGlobalIdWrapper> fsSnapshotIds = new ArrayList<>();

        // Holds every VM id, not just those of the current batch, so each database query below
        // returns stored ids for all VMs.
        List<String> vmIds = new ArrayList<>();
        for (CloudSnapshotsPerVm object : snapshotList) {
            vmIds.add(object.getVmPelvemexId());
        }
        // Target batch size; a batch can exceed it, because the limit is tested only between
        // round-robin rounds.
        int limitOfSnapshots = 1000;
        // Set by any failed pass; later passes still run, and this flag alone decides the final
        // outcome.
        boolean batchFailed = false;

        // Each pass drains its batch before any database work. A caught exception drops that
        // batch, but the loop still advances and ends once every VM list is empty; the task then
        // fails.
        while (CollectionUtils.isNotEmpty(snapshotList)) {
            try {
                // take the next batch of snapshots, drained from snapshotList
                fsSnapshotIds = getPriorityListOfFsSnapshots(snapshotList, snapshotIdToVmIdMap, limitOfSnapshots);
                allFsSnapshotIds.addAll(fsSnapshotIds);

                // The query covers all VMs, so ids that belong to later batches show up here as
                // delete candidates.
                dbSnapshotIds = (new GetSnapshotGlobalId(snapshotInventoryImpl.getDatabase())).getSnapshotGlobalIdByVmPelvemexUuidList(vmIds,
                        uploaderFilesystemUUID, repositoryId);

                toInsertSnapshotGlobalIds.clear();
                toDeleteSnapshotGlobalIds.clear();
                // Example over two batches, with file system ids C,B and then A, and stored ids
                // A,D: the first pass inserts C and B and discards the deletes A and D. Once those
                // inserts are stored, the second pass sees A,B,C,D, keeps A and classifies B,C,D
                // for deletion. Removing every id seen so far (A,B,C) then narrows the deletes to
                // D.
                classifySnapshots(fsSnapshotIds, dbSnapshotIds, toInsertSnapshotGlobalIds, toDeleteSnapshotGlobalIds);
                // Stored ids are deleted only once every VM list is drained, keeping ids seen in any batch.
                if (CollectionUtils.isNotEmpty(snapshotList)) {
                    toDeleteSnapshotGlobalIds.clear();
                } else {
                    toDeleteSnapshotGlobalIds.removeAll(allFsSnapshotIds);
                }

                // The total grows only by new inserts; ids already stored are not counted again.
                wf.setTotalNumOfSnapshots(wf.getTotalNumOfSnapshots() + toInsertSnapshotGlobalIds.size());

                snapshotsCollected = cloudSnapshotSyncManager.updateSnapshotsInDatabase(toInsertSnapshotGlobalIds,
                        toDeleteSnapshotGlobalIds, param, snapshotIdToVmIdMap);

                wf.setNumOfSnapshotsProcessed(wf.getNumOfSnapshotsProcessed() + snapshotsCollected);

                // The "of total" figure is the size of this batch, not of the whole repository.
                cloudSnapshotSyncManager.updateProgressDescription(uploaderFilesystemUUID, repositoryId,
                        snapshotsCollected + " of total " + fsSnapshotIds.size() + " snapshots collected.");

            } catch (PersistenceException e) {
                logger.debug("Persistence Exception while adding snapshots to DB : ");
                Log.backtrace(e);
                batchFailed = true;
            } catch (CloudReplException e) {
                Log.backtrace(e);
                batchFailed = true;
            } catch (Exception e) {
                logger.debug("Exception while processing adopted snapshots : ");
                Log.backtrace(e);
                batchFailed = true;
            }
        }

        // Any failed batch fails the task with SYNC_FAILED, even when later batches succeeded.
        if (batchFailed) {
            outcome = TaskOutcome.FINISHED_FAILED;
            cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(uploaderFilesystemUUID, repositoryId, wf.getTotalNumOfSnapshots(),
                    wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(), SnapshotRepositoryPartitionSyncState.SYNC_FAILED);
            return;
        }
        // An empty per-VM list skips the loop and ends here, with nothing written to the database.
        outcome = TaskOutcome.FINISHED_OK;
        cloudSnapshotSyncManager.updateSnapshotRepositoryPartitionInfo(uploaderFilesystemUUID, repositoryId, wf.getTotalNumOfSnapshots(),
                wf.getSnapshotListPerVm().size() + wf.getFailedVmPelvemexUuids().size(), SnapshotRepositoryPartitionSyncState.SYNC_IN_PROGRESS,
                "Collected all snapshots");
    }

    /**
     * Splits ids by equality. Each file system id that matches a stored id removes one occurrence
     * from dbSnapshotIds, so the caller's list shrinks too. Unmatched ids go to the insert set,
     * and stored ids left over go to the delete set. A file system id listed twice against one
     * stored copy lands in the insert set on its second occurrence. Example: fs [A,B] and db [A,C]
     * give insert {B} and delete {C}.
     */
    void classifySnapshots(List<SnapshotGlobalIdWrapper> fsSnapshotIds, List<SnapshotGlobalIdWrapper> dbSnapshotIds,
            Set<SnapshotGlobalIdWrapper> toInsertSnapshotGlobalIds, Set<SnapshotGlobalIdWrapper> toDeleteSnapshotGlobalIds) {

        for (SnapshotGlobalIdWrapper fsSnapshotId : fsSnapshotIds) {
            if (dbSnapshotIds.contains(fsSnapshotId)) {
                dbSnapshotIds.remove(fsSnapshotId);
            } else {
                toInsertSnapshotGlobalIds.add(fsSnapshotId);
            }
        }
        toDeleteSnapshotGlobalIds.addAll(dbSnapshotIds);
    }

    /**
     * Returns a priority list of snapshotIds, taking the last snapshot of each VM in turn.
     * Takes the per-VM snapshot lists and converts them into a priority list of snapshots.
     *
     * @param nextSnapshotList List of Cloud snapshots collected by polling task
     * @param snapshotIdToVmIdMap Save the Vm-Id for a snapshot-Id to create CloudSnapshot_VM
     *        list after retention.
     * @param limitOfSnapshotsCount Number of snapshots processed at one time
     * @return Returns a priority list of snapshots.
     */
    List<SnapshotGlobalIdWrapper> getPriorityListOfFsSnapshots(List<CloudSnapshotsPerVm> nextSnapshotList,
            Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap, int limitOfSnapshotsCount) {

        List<SnapshotGlobalIdWrapper> fsSnapshotIds = new ArrayList<>();
        List<CloudSnapshotsPerVm> currSnapshotList = new ArrayList<>(nextSnapshotList);
        int currCount = 0;
        // Each round takes the last snapshot of every VM that still has one, so VMs are served
        // evenly. The limit is tested only before a round: with 300 VMs of at least four snapshots
        // each and a limit of 1000, three rounds give 900 ids and the fourth brings the batch to
        // 1,200.
        while (CollectionUtils.isNotEmpty(nextSnapshotList) && currCount < limitOfSnapshotsCount) {
            // nextSnapshotList keeps the VMs that still had snapshots for the next round
            currSnapshotList.clear();
            currSnapshotList.addAll(nextSnapshotList);
            // Clearing the caller's list is what drains it. On return it holds only the VMs that
            // had a snapshot at the start of the last round, and those emptied by that round drop
            // out on the next call.
            nextSnapshotList.clear();
            for (CloudSnapshotsPerVm snapshotsPerVm : currSnapshotList) {
                // Walk thru list of snapshots of each VM, get the one with highest priority from
                // each list
                if (snapshotsPerVm.size() > 0) {
                    SnapshotGlobalIdWrapper currSnapshot = snapshotsPerVm.pollLast();
                    currCount++;
                    fsSnapshotIds.add(currSnapshot);
                    // A snapshot id seen under two VMs keeps the VM id of the later one.
                    snapshotIdToVmIdMap.put(currSnapshot, snapshotsPerVm.getVmPelvemexId());
                    nextSnapshotList.add(snapshotsPerVm);
                }
            }
        }
        return fsSnapshotIds;
    }

}
