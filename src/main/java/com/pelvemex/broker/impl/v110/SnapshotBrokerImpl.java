/*
 * Answers snapshot queries and handles snapshot creation and cloning requests. getSnapshots looks
 * at the isDeleted flag. When it is TRUE, deleted-snapshot records between the since and until
 * dates are read from the database. Otherwise snapshot ids are collected from the
 * SnapshotInventory, either all of them or those of one VM, and their attributes are fetched in
 * batches the size of the page limit. Each batch is filtered, converted to Snapshot objects and
 * added to one Page. createClone resolves a snapshot id and asks SnapshotManager for a single
 * clone. createSnapshots adapts the specs and submits them through PelvemexSystemSnapshots. Lookup
 * failures are logged, and an empty or partial page is returned.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.SnapshotBroker;
import com.pelvemex.api.rest.v110.broker.SsSoProxy;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.snapshot.SnapshotSpec;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DeletedSnapshotRecord;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetDeletedSnapshots;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.management.PelvemexSystemSnapshots;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.snapshot.Adapter;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

public class SnapshotBrokerImpl extends BaseManagedEntityBroker<SsSoProxy> implements SnapshotBroker {
    /**
     * A single static logger named "api", shared by every instance.
     */
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("api");

    /**
     * The regular snapshot query gets its inventory only through this method, so a subclass can
     * substitute it.
     */
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    @Override
    public Page getSnapshots(PageFilterSpec params) {
        PageFilterSpec.IncludeFlagType isDeletedFlagType = params.getFlagTypeByField("isDeleted");
        // Only TRUE selects deleted snapshots; every other flag value takes the regular path.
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

        // Get a subset of snapshots if the VM ID is provided.
        try {
            // With no filter or a blank VM id, every snapshot id is used. Otherwise the VM id is
            // first translated to an instance uuid.
            if (params.getSnapshotFilter() == null || StringUtils.isBlank(params.getSnapshotFilter().getVmId())) {
                ids = snapshotInventory.getAllSnapshotIds();
            }
            else {
                String vmId = UuidAssociation.getInstance().getInstanceUuid(params.getSnapshotFilter().getVmId());
                if (vmId != null) {
                    ids = snapshotInventory.getSnapshotIdsForVmInstanceUuid(vmId);
                }
                else {
                    // An unknown VM id is logged and gives an empty id list, so the page comes
                    // back with no items and an absolute total of 0.
                    Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC,
                            new Object[]{params.getSnapshotFilter().getVmId()});
                    ids = new ArrayList<>();
                }
            }
        } catch (Exception e) {
            // If collecting the ids fails, the empty page is returned without an absolute total or
            // a completion time.
            logger.error("Get snapshots failed: " + Log.backtrace(e));
            return page;
        }

        // The filter is adapted once and reused for every batch.
        GetSnapshotFilter getSnapshotFilter = Adapter.adaptSnapshotParamsFilterToGetSnapshotFilter(params.getSnapshotFilter());

        int maxSnapshots = params.getLimit();
        // This is a ceiling division. For example, 250 ids with a limit of 100 give (250 + 99) /
        // 100 = 3 batches: indexes 0-99, 100-199 and 200-249.
        int loopCount = (ids.size() + maxSnapshots - 1) / maxSnapshots;
        List<SnapshotGlobalIdWrapper> targetIds = new ArrayList<>();
        List<SnapshotAttributes> attrs = new ArrayList<>();
        // The loopIndex == 0 test forces at least one pass, even when there are no ids and
        // loopCount is 0.
        for (int loopIndex = 0; loopIndex == 0 || loopIndex < loopCount; loopIndex++) {
            int startIndex = loopIndex * maxSnapshots;
            int endIndex = startIndex + maxSnapshots;
            // The two lists are reused across batches and cleared at the start of each one. attrs
            // is then replaced by the inventory's result.
            targetIds.clear();
            attrs.clear();

            // Stopping at ids.size() makes the last batch shorter. In the example above it holds
            // 50 ids.
            for (; startIndex < endIndex && startIndex < ids.size(); startIndex++) {
                targetIds.add(ids.get(startIndex));
            }

            // get this subset of snapshot attributes
            try {
                attrs = snapshotInventory.getSnapshotAttributes(targetIds);
            } catch (Exception e) {
                logger.error("getAllSnapshotAttributes failed:" + Log.backtrace(e));
                // A failed attribute fetch skips only this batch, including its sortPurge, and the
                // loop continues with the next one.
                continue;
            }

            for (int i = 0; i < targetIds.size(); i++) {
                // Attributes are read by the same index as targetIds, so the i-th attribute is
                // taken to belong to the i-th id.
                SnapshotAttributes s = attrs.get(i);
                if (!Adapter.isSnapshotMatch(s, getSnapshotFilter)) {
                    continue;
                }

                SnapshotGlobalIdWrapper hypervisorSnapshotId = targetIds.get(i);
                // Snapshots that pass the filter but report an error code are logged and left out
                // of the page.
                if (s.errorCode != SnapshotErrorCode.NO_ERROR) {
                    logger.error("snapshot  " + hypervisorSnapshotId.getCreatorSnapshotId() + " attribute error:"
                            + s.errorCode);
                    continue;
                }

                // convert info about this snapshot to so
                Snapshot so = Adapter.toSnapshot(s, snapshotInventory, replManager, logger);
                // Snapshots that the adapter cannot convert (it returns null) are dropped without
                // logging.
                if (so != null) {
                    ((List) page.getItems()).add(so);
                }
            }
            // The page is sorted and purged after each batch, and once more after the loop.
            page.sortPurge(params);
        } // for loop

        page.sortPurge(params);
        // The absolute total counts every id collected before filtering. For example, 250 ids with
        // 40 matches still report 250.
        page.setAbsoluteTotal(ids.size());
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);

        return page;
    }

    /**
     * Package-private; reached through getSnapshots when isDeleted is TRUE.
     */
    Page getDeletedSnapshots(PageFilterSpec params) {

        Page page = new Page(params);
        long startFindTime = System.currentTimeMillis();

        Date since = params.getSince();
        Date until = params.getUntil();
        // Both dates are required. Missing either one logs a warning and throws
        // IllegalArgumentException instead of returning a page.
        if (since == null || until == null) {
            logger.warn("getDeletedSnapshots, since or until is null, return empty list");
            throw new IllegalArgumentException("since or until attributes must be provided");
        }

        List<DeletedSnapshotRecord> records = new ArrayList<DeletedSnapshotRecord>();
        try {
            // The records come from a database transaction. If it fails, the list stays empty.
            records = (List) new GetDeletedSnapshots(since, until).execute();
        } catch (PersistenceException ex) {
            // A database failure is logged as an error and leaves the list empty, as a failed
            // lookup of regular snapshots does.
            logger.error("Failed to getDeletedSnapshots(), reason: " + Log.backtrace(ex));
        }

        logger.debug("Deleted snapshot records found: " + records.size()
                + ", from " + DateFormatISO8601.format(since) + ", until " + DateFormatISO8601.format(until));

        // add an so for each record
        for (DeletedSnapshotRecord record: records) {
            // Each record becomes a Snapshot whose Uuid is the record's snapshot id as text,
            // marked deleted, with a deletion time built from the record's millisecond timestamp.
            Snapshot so = new Snapshot(new Uuid(String.valueOf(record.getSnapshotId())));
            so.setIsDeleted(true);
            so.setTimeDeleted(new Date(record.getTimestampInMs()));
            ((List) page.getItems()).add(so);
        }

        // Unlike the regular path, this path sets no absolute total.
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    @Override
    public SsSoProxy getManagedEntity(Uuid meUuid) throws PelvemexException {
        return null;
    }

    @Override
    public List<SsSoProxy> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return null;
    }

    @Override
    public void createClone(VirtualMachineCloneSpec config) throws Exception {
        // The snapshot id from the clone spec is mapped to a global id through the inventory
        // singleton.
        SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(config.getSnapshotId());
        SnapshotGlobalIdWrapper snapshotId = SnapshotInventoryImpl.getInstance()
                .getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);

        // A null mapping, or a creator snapshot id of -1, is rejected with a PelvemexException
        // before any clone is requested.
        if (snapshotId != null && -1 != snapshotId.getCreatorSnapshotId()) {
            // Requests exactly one clone, named after the spec's directory, with the remaining
            // arguments null or false.
            SnapshotManager.getInstance().createClones(snapshotId, config.getDirectoryName(), 1, null, null, false);
        } else {
            throw new PelvemexException("A valid snapshot Id is required.");
        }
    }

    @Override
    public List<String> createSnapshots(List<SnapshotSpec> requests) throws Exception {
        PelvemexSystemSnapshots tsSnapshots = new PelvemexSystemSnapshots(SnapshotManager.getInstance());
        List<SnapshotCreateRequest> adaptedReqs = new ArrayList<SnapshotCreateRequest>();

        for (SnapshotSpec req : requests) {
            // Specs are adapted one by one in list order, so adaptedReqs keeps the caller's order.
            SnapshotCreateRequest newReq = SnapshotCreateRequest.adapt(req);
            adaptedReqs.add(newReq);
        }

        // The batch is submitted under the user name "admin", and the list of strings from
        // PelvemexSystemSnapshots is returned as is.
        return tsSnapshots.createSnapshots(adaptedReqs, "admin");
    }
}
