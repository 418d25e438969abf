/*
 * Serves the v300 REST snapshot operations. Listing branches on the isDeleted flag. Live snapshots
 * are read from the snapshot inventory in batches the size of the page limit, then filtered and
 * converted. Deleted snapshots are built from persisted records inside a since/until window. Clone
 * and create requests go to the snapshot manager, and clone progress from the job service is
 * turned into a Task. Managed-entity lookup and search are handed to one shared v110 broker
 * instance.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.SsSoProxy;
import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.snapshot.SnapshotSpec;
import com.pelvemex.api.rest.v300.broker.SnapshotBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
import com.pelvemex.api.rest.v300.dto.domain.Snapshot;
import com.pelvemex.broker.impl.v300.adapter.SnapshotApiAdapter;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DeletedSnapshotRecord;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetDeletedSnapshots;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.job.JobService;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.management.PelvemexSystemSnapshots;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.snapshot.Adapter;
import com.pelvemex.util.Log;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SnapshotBrokerImpl extends BaseManagedEntityBroker<SsSoProxy> implements SnapshotBroker {
    protected static Logger logger = Logger.getLogger("api");
    /**
     * A single static v110 broker shared by every instance of this class; getManagedEntity and
     * searchManagedEntities forward to it unchanged.
     */
    static com.pelvemex.broker.impl.v110.SnapshotBrokerImpl v110Broker = new com.pelvemex.broker.impl.v110.SnapshotBrokerImpl();

    /**
     * getRegularSnapshots reads the inventory through this method, while createClone calls
     * SnapshotInventoryImpl.getInstance() directly.
     */
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    protected JobService getJobService() {
        return JobService.getInstance();
    }

    @Override
    public Page getSnapshots(PageFilterSpec params) {
        com.pelvemex.api.rest.v110.dto.PageFilterSpec.IncludeFlagType isDeletedFlagType =
                params.getFlagTypeByField("isDeleted");

        // Only TRUE selects the persisted deleted-snapshot records; every other flag value lists
        // live snapshots from the inventory.
        switch (isDeletedFlagType) {
        case TRUE:
            return getDeletedSnapshots(params);
        default:
            return getRegularSnapshots(params);
        }
    }

    protected Page getRegularSnapshots(PageFilterSpec params) {
        Page page = new Page(params);
        long startFindTime = System.currentTimeMillis();

        ReplManager replManager = ReplManager.getInstance();
        SnapshotInventory snapshotInventory = getSnapshotInventory();

        List<SnapshotGlobalIdWrapper> ids = null;

        try {
            // A VM filter narrows the candidate ids to one VM: its id is first mapped to a
            // hypervisor instance UUID. If no association exists, the miss is logged and ids stays
            // empty, so the page comes back with no items and an absolute total of 0.
            if (params.getSnapshotFilter() != null && !StringUtils.isBlank(params.getSnapshotFilter().getVmId())) {
                String vmId = UuidAssociation.getInstance().getInstanceUuid(params.getSnapshotFilter().getVmId());

                if (vmId != null) {
                    ids = snapshotInventory.getSnapshotIdsForVmInstanceUuid(vmId);
                } else {
                    Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC,
                            new Object[]{ params.getSnapshotFilter().getVmId() });
                    ids = new ArrayList<>();
                }
            } else {
                ids = snapshotInventory.getAllSnapshotIds();
            }
        } catch (Exception e) {
            // A failure while collecting ids returns the page at once, with no items, no absolute
            // total and no completion time set.
            logger.error("Get snapshots failed: " + Log.backtrace(e));
            return page;
        }

        final GetSnapshotFilter getSnapshotFilter = Adapter.adaptSnapshotParamsFilterToGetSnapshotFilter(params.getSnapshotFilter());
        final int maxSnapshots = params.getLimit();
        // Ceiling division gives the batch count. For example, 25 ids with a limit of 10 gives (25
        // + 9) / 10 = 3 batches, covering indexes 0-9, 10-19 and 20-24.
        final int loopCount = (ids.size() + maxSnapshots - 1) / maxSnapshots;
        final List<SnapshotGlobalIdWrapper> targetIds = new ArrayList<>();
        List<SnapshotAttributes> attrs = new ArrayList<>();
        // The loopIndex == 0 test forces one pass even when loopCount is 0 (no ids), so the
        // attribute fetch still runs once, with an empty list.
        for (int loopIndex = 0; loopIndex == 0 || loopIndex < loopCount; loopIndex++) {
            int startIndex = loopIndex * maxSnapshots;
            int endIndex = startIndex + maxSnapshots;
            targetIds.clear();
            attrs.clear();

            while (startIndex < endIndex && startIndex < ids.size()) {
                targetIds.add(ids.get(startIndex++));
            }

            try {
                // The attributes come back by position: attrs.get(i) is read as the attributes of
                // targetIds.get(i), so the inventory must keep the request order and return one
                // entry per id.
                attrs = snapshotInventory.getSnapshotAttributes(targetIds);
            } catch (Exception e) {
                logger.error("getAllSnapshotAttributes failed:" + Log.backtrace(e));
                // A batch whose attribute fetch fails is logged and skipped; the remaining batches
                // still run, so the page can be partial.
                continue;
            }

            for (int i = 0; i < targetIds.size(); i++) {
                SnapshotAttributes s = attrs.get(i);
                if (Adapter.isSnapshotMatch(s, getSnapshotFilter)) {
                    SnapshotGlobalIdWrapper hypervisorSnapshotId = targetIds.get(i);
                    // A snapshot that matched the filter but carries an error code is logged by
                    // its creator snapshot id and left out of the page.
                    if (s.errorCode != SnapshotErrorCode.NO_ERROR) {
                        logger.error("snapshot  " + hypervisorSnapshotId.getCreatorSnapshotId()
                        + " attribute error:" + s.errorCode);
                        continue;
                    }

                    // Conversion can yield null, and those snapshots are silently dropped.
                    Snapshot so = SnapshotApiAdapter.toSnapshot300(s, snapshotInventory , replManager, logger);
                    if (so != null) {
                        ((List) page.getItems()).add(so);
                    }
                }
            }
            // Applied after every batch, so the items gathered so far are sorted and purged
            // according to params before the next batch adds more.
            page.sortPurge(params);
        }
        page.sortPurge(params);
        // The absolute total counts every candidate id, including ones later filtered out, dropped
        // for errors or lost to failed batches, so it can exceed the number of items.
        page.setAbsoluteTotal(ids.size());
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);

        return page;
    }

    Page getDeletedSnapshots(PageFilterSpec params) {
        Page page = new Page(params);
        long startFindTime = System.currentTimeMillis();

        Date since = params.getSince();
        Date until = params.getUntil();
        // Both window bounds are required; if either is missing the method logs a warning and then
        // throws IllegalArgumentException instead of returning a page.
        if (since == null || until == null) {
            logger.warn("getDeletedSnapshots, since or until is null, return empty list");
            throw new IllegalArgumentException("since or until attributes must be provided");
        }

        List<DeletedSnapshotRecord> records = new ArrayList<>();
        // A persistence failure is logged as an error and yields an empty page.
        try {
            // A persistence failure is only logged, so records stays the empty list and the page
            // is returned with no items.
            records = new GetDeletedSnapshots(since, until).execute();
        }  catch (PersistenceException ex) {
            logger.error("Failed to getDeletedSnapshots(), reason: " + Log.backtrace(ex));
        }
        logger.debug("Deleted snapshot records found: " + records.size() +
                ", from " + DateFormatISO8601.format(since) +
                ", until " + DateFormatISO8601.format(until));

        for (DeletedSnapshotRecord record : records) {
            // Each record becomes a minimal Snapshot: the numeric snapshot id as a string UUID,
            // the deleted flag, and the deletion time built from the millisecond timestamp. No
            // absolute total is set for this branch.
            Snapshot so = new Snapshot(new Uuid(String.valueOf(record.getSnapshotId())));
            so.setIsDeleted(true);
            so.setTimeDeleted(new Date(record.getTimestampInMs()));
            ((List) page.getItems()).add(so);
        }
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);

        return page;
    }

    @Override
    public Task createClone(VirtualMachineCloneSpec config) throws Exception {
        Task task = new Task();

        if (config != null) {
            logger.debug("VirtualMachineCloneSpec input: " + config.toString());

            // The API snapshot id is mapped to the inventory's global id. An unknown id (null) or
            // a creator snapshot id of -1 is rejected with PelvemexException before any clone is
            // started.
            SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(config.getSnapshotId());
            SnapshotGlobalIdWrapper snapshotId = SnapshotInventoryImpl.getInstance().
                    getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);
            if (snapshotId == null || -1L == snapshotId.getCreatorSnapshotId()) {
                throw new PelvemexException("A valid snapshot Id is required.");
            }

            // Requests exactly one clone into the configured directory name; the remaining options
            // are passed as null, null and false.
            String taskId = SnapshotManager.getInstance().createClones(snapshotId,
                    config.getDirectoryName(), 1, null, null, false);
            JobProgress progress = getJobService().getJobProgress(taskId);
            // If the job service has no progress for the new task id yet, a placeholder is built
            // in QUEUED state with the CLONE job type, so the returned Task is still filled in.
            if (progress == null) {
                progress = new JobProgress(taskId);
                progress.setJobState(JobState.QUEUED);
                progress.setJobType(JobType.CLONE);
                progress.setStatus("completed clone from snapshot");
            }

            // fall back to the task id as workflow id
            if (progress.getWorkflowId() == null) {
                progress.setWorkflowId(taskId);
            }

            // The Task is filled from the progress; when config is null, the empty Task created
            // above is returned unchanged.
            com.pelvemex.job.Adapter.adaptJobProgressToTask(task, progress, getJobService(), EntityTargetType.SNAPSHOT);
        } else {
            logger.debug("VirtualMachineCloneSpec is null");
        }

        return task;
    }

    @Override
    public List<String> createSnapshots(List<SnapshotSpec> requests) throws Exception {
        PelvemexSystemSnapshots tsSnapshots = new PelvemexSystemSnapshots(SnapshotManager.getInstance());
        List<SnapshotCreateRequest> adaptedReqs = new ArrayList<>();

        // Each SnapshotSpec is adapted in request order, then all are created in one call under
        // the current API session user.
        for (SnapshotSpec req : requests) {
            SnapshotCreateRequest newReq = SnapshotCreateRequest.adapt(req);
            adaptedReqs.add(newReq);
        }

        return tsSnapshots.createSnapshots(adaptedReqs, ApiSessionContext.getApiSessionContext().getApiSessionUser());
    }

    @Override
    public SsSoProxy getManagedEntity(Uuid meUuid) throws PelvemexException {
        return v110Broker.getManagedEntity(meUuid);
    }

    @Override
    public List<SsSoProxy> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return v110Broker.searchManagedEntities(queryParameters);
    }
}
