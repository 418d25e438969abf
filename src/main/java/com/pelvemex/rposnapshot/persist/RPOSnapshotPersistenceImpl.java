/*
 * Keeps an in-memory map of stored RPO snapshot records, keyed by Pelvemex VM UUID, in front of
 * the shared PersistenceService. The constructor registers the record type and loads the stored
 * records into the map, and reset loads them again. Saves and deletes change the cached record,
 * write it through PersistenceService, and on success update the map and ask
 * WarehouseManagerService to refresh that VM. If the write fails, the cached record's changed
 * fields are rolled back and an RPOSnapshotException is thrown. Queries read only the map, under
 * cacheLock, and return new RPOSnapshot models built by Adapter.
 */
package com.pelvemex.rposnapshot.persist;

import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Persists RPO snapshots and keeps them cached in memory.
 * 
 */
public class RPOSnapshotPersistenceImpl implements RPOSnapshotPersistence {
    protected static Logger       logger               = Logger
            .getLogger("rposnapshot");
    /**
     * Guards rpoSnapshotMap; each save, delete, query and reload holds it for its whole step, so
     * other threads never see a write without its cache update.
     */
    private final Object          cacheLock            = new Object();
    /**
     * 8 * 1024 * 1024 = 8,388,608; passed with FILES_LIMIT when the record type is registered with
     * PersistenceService.
     */
    private static final long     COMPACT_LIMIT        = 1024 * 1024 * 8; //Roughly 8 MB
    private static final int      FILES_LIMIT          = 2;
    private PersistenceService    persistence;
    /**
     * Stored records by id, which is the Pelvemex VM UUID; fully deleted records are removed,
     * while pending-delete ones stay with their flag set.
     */
    private Map<String, PersistedRPOSnapshot> rpoSnapshotMap;

    /**
     * Returns an instance of WarehouseManagerService
     * 
     * @return
     */
    public WarehouseManagerService getWarehouseManagerService() {
        return WarehouseManagerService.getInstance();
    }

    public RPOSnapshotPersistenceImpl() {
        persistence = PersistenceService.getInstance();
        rpoSnapshotMap = new HashMap<String, PersistedRPOSnapshot>();
        // Registration comes before init, so the type is already registered when cacheRPOSnapshots
        // asks for its stored objects.
        persistence.register(PersistedRPOSnapshot.class, COMPACT_LIMIT,
                FILES_LIMIT);
        // A failed load is logged, not thrown, so construction still succeeds with whatever the
        // map holds.
        init();
    }

    protected void init() {
        try {
            cacheRPOSnapshots();
        } catch (Exception e) {
            logger.error("RPOSnapshot initialization failed, reason: "
                    + Log.backtrace(e));
        }
    }

    @Override
    public void reset() {
        init();
    }

    protected void cacheRPOSnapshots() throws Exception {
        synchronized (cacheLock) {
            // Each stored object is cast to PersistedRPOSnapshot, so everything stored under this
            // type must be one.
            Map<String, Updatable> cacheMap = persistence
                    .getPersistedObjectMapByType(PersistedRPOSnapshot.class);
            // Stored records replace cached entries with the same id; when storage returns any
            // records the map is not emptied first.
            if (cacheMap != null && cacheMap.size() > 0) {
                for (Updatable u : cacheMap.values()) {
                    PersistedRPOSnapshot rpoSnapshot = (PersistedRPOSnapshot) u;
                    rpoSnapshotMap.put(rpoSnapshot.getId(), rpoSnapshot);
                }
            } else {
                // A null or empty result swaps in a new empty map, dropping every cached entry.
                this.rpoSnapshotMap = new HashMap<String, PersistedRPOSnapshot>();
            }
        }
        logger.info("PersistedRPOSnapshot count: " + rpoSnapshotMap.size());
    }

    @Override
    public String saveRPOSnapshot(RPOSnapshot model)
            throws RPOSnapshotException {
        synchronized (cacheLock) {
            // The Pelvemex VM UUID is both the cache key and the persisted id, so a blank one is
            // rejected before anything is read or written.
            if (model == null || StringUtils.isBlank(model.getVmPelvemexUUID())) {
                throw new RPOSnapshotException(
                        "Failed to save RPO Snapshot. The VM Pelvemex UUID was not provided.");
            }
            // A cache miss starts a new persisted object, which enters the map only after a
            // successful write.
            PersistedRPOSnapshot rpoSnapshot = rpoSnapshotMap
                    .get(model.getVmPelvemexUUID());
            if (rpoSnapshot == null) {
                rpoSnapshot = new PersistedRPOSnapshot();
            } else {
                // Null cached id and instance UUID become "", so the comparison below cannot
                // throw; a null model instance UUID therefore never matches, and update time is
                // not compared.
                HypervisorType persistedHypervisorType = HypervisorType
                        .fromString(rpoSnapshot.getHypervisorType());
                String persistedId = rpoSnapshot.getId() != null ? rpoSnapshot
                        .getId() : "";
                String vmInstanceUuid = rpoSnapshot.getVmInstanceUUID() != null ? rpoSnapshot
                        .getVmInstanceUUID() : "";
                // if no change, do nothing
                if (persistedId.equals(model.getVmPelvemexUUID())
                        && vmInstanceUuid.equals(model.getVmInstanceUUID())
                        && persistedHypervisorType == model
                                .getHypervisorType()
                        && rpoSnapshot.isPendingDelete() == model
                                .isPendingDelete()) {
                    // Example: cache and model both hold id "vm1", instance "i1", the same
                    // hypervisor type and pending false; "vm1" is returned with no write and no VM
                    // refresh.
                    return rpoSnapshot.getId();
                }
            }
            // Captures the cached values before Adapter overwrites them so a failed write can
            // restore them; it is null for a new record, which is not in the map.
            RPOSnapshot previous = rpoSnapshotMap.containsKey(model.getVmPelvemexUUID()) ? Adapter
                    .adaptPersistedToModel(rpoSnapshot) : null;
            // Writes the model onto the cached object itself, so the map shows the new values even
            // before the write returns.
            Adapter.adaptRPOSnapshotToPersisted(model, rpoSnapshot);
            try {
                PersistedRPOSnapshot savedObj = (PersistedRPOSnapshot) persistence
                        .write(PersistedRPOSnapshot.class, rpoSnapshot);
                rpoSnapshotMap.put(savedObj.getId(), savedObj);
                // Runs only after the write and cache update; an exception here is handled by the
                // same catch as a write failure.
                getWarehouseManagerService().refreshVm(
                        Arrays.asList(model.getVmPelvemexUUID()));
                return savedObj.getId();
            } catch (Exception e) {
                String errorMsg = "Failed to save RPO snapshot for Pelvemex UUID '"
                        + model.getVmPelvemexUUID()
                        + "', reason: "
                        + e.toString();
                logger.error(errorMsg);
                // Puts the old values back into the cached object; for a new record nothing was
                // cached, so there is nothing to undo.
                if (previous != null) {
                    Adapter.adaptRPOSnapshotToPersisted(previous, rpoSnapshot);
                }
                throw new RPOSnapshotException(errorMsg);
            }
        }
    }

    @Override
    public RPOSnapshot deleteRPOSnapshot(String vmPelvemexUuid,
            boolean pendingDeletion) throws RPOSnapshotException {
        synchronized (cacheLock) {
            logger.info("RPOSnapshotPersistence delete: " + vmPelvemexUuid);
            PersistedRPOSnapshot rpoSnapshotToDelete = rpoSnapshotMap
                    .get(vmPelvemexUuid);
            // An unknown UUID is an error, not a no-op.
            if (rpoSnapshotToDelete == null) {
                throw new RPOSnapshotException(
                        "Unable to find a persisted RPO snapshot of VM Pelvemex UUID '"
                                + vmPelvemexUuid + "' to delete.");
            } else {
                // Three cases: a full delete sets the deleted flag and later drops the entry; a
                // pending delete of a record already pending returns it with no write or refresh;
                // otherwise the record is marked pending and stays cached.
                if (!pendingDeletion) {
                    // completely delete this rpo snapshot
                    rpoSnapshotToDelete.setDeleted((byte) 1);
                } else if (rpoSnapshotToDelete.isPendingDelete()) {
                    return Adapter.adaptPersistedToModel(rpoSnapshotToDelete);
                } else {
                    // temporarily delete the rpo snapshot
                    rpoSnapshotToDelete.setPendingDelete(true);
                }
                try {
                    PersistedRPOSnapshot deletedRPOSnapshot = (PersistedRPOSnapshot) persistence
                            .write(PersistedRPOSnapshot.class,
                                    rpoSnapshotToDelete);
                    // Only a full delete leaves the map; a pending-delete record stays so
                    // getDisabledRPOSnapshots can still report it.
                    if (!pendingDeletion) {
                        rpoSnapshotMap.remove(vmPelvemexUuid);
                    }
                    getWarehouseManagerService().refreshVm(
                            Arrays.asList(vmPelvemexUuid));
                    logger.info("ServiceGroupPersistence: successfully deleted RPO snapshot of VM Pelvemex UUID '"
                            + vmPelvemexUuid + "': " + deletedRPOSnapshot.toString());
                    // Built from the object write returned, so after a pending delete the model's
                    // pending flag reads true.
                    return Adapter
                            .adaptPersistedToModel(deletedRPOSnapshot);
                } catch (Exception e) {
                    String errorMsg = "Failed to delete RPO snapshot of VM Pelvemex UUID '"
                            + vmPelvemexUuid + "', reason: " + e.toString();
                    logger.error(errorMsg);
                    // Undoes only the flag this call set; the entry was never removed, because
                    // removal follows a successful write.
                    if (!pendingDeletion) {
                        rpoSnapshotToDelete.setDeleted((byte) 0);
                    } else {
                        rpoSnapshotToDelete.setPendingDelete(false);
                    }
                    throw new RPOSnapshotException(errorMsg);
                }
            }
        }
    }

    @Override
    public RPOSnapshot getRPOSnapshot(String vmPelvemexUuid) {
        synchronized (cacheLock) {
            // Returns a new model on each call, so changing it leaves the cache untouched until it
            // is passed to saveRPOSnapshot; an unknown UUID gives null.
            PersistedRPOSnapshot rpoSnapshotToDelete = rpoSnapshotMap
                    .get(vmPelvemexUuid);
            if (rpoSnapshotToDelete != null) {
                return Adapter.adaptPersistedToModel(rpoSnapshotToDelete);
            } else {
                return null;
            }
        }
    }

    @Override
    public List<RPOSnapshot> getRPOSnapshots() {
        synchronized (cacheLock) {
            // Order follows HashMap iteration and is not defined; an empty cache yields an empty
            // list, never null.
            List<RPOSnapshot> rpoSnapshots = new ArrayList<RPOSnapshot>();
            if (!rpoSnapshotMap.isEmpty()) {
                for (PersistedRPOSnapshot persistedRPOSnapshot : rpoSnapshotMap
                        .values()) {
                    rpoSnapshots.add(Adapter
                            .adaptPersistedToModel(persistedRPOSnapshot));
                }
            }
            return rpoSnapshots;
        }
    }

    @Override
    public List<RPOSnapshot> getRPOSnapshotsByHypervisorType(
            HypervisorType type) {
        synchronized (cacheLock) {
            List<RPOSnapshot> rpoSnapshots = new ArrayList<RPOSnapshot>();
            if (!rpoSnapshotMap.isEmpty()) {
                for (PersistedRPOSnapshot persistedRPOSnapshot : rpoSnapshotMap
                        .values()) {
                    // Matches when fromString of the stored string gives the same constant as
                    // type, so a null type selects records whose stored string fromString maps to
                    // null.
                    HypervisorType persitedType = HypervisorType
                            .fromString(persistedRPOSnapshot
                                    .getHypervisorType());
                    if (persitedType == type) {
                        rpoSnapshots.add(Adapter
                                .adaptPersistedToModel(persistedRPOSnapshot));
                    }
                }
            }
            return rpoSnapshots;
        }
    }

    @Override
    public List<RPOSnapshot> getEnabledRPOSnapshots() {
        synchronized (cacheLock) {
            List<RPOSnapshot> rpoSnapshots = new ArrayList<RPOSnapshot>();
            if (!rpoSnapshotMap.isEmpty()) {
                for (PersistedRPOSnapshot persistedRPOSnapshot : rpoSnapshotMap
                        .values()) {
                    // Enabled means not pending deletion; fully deleted records are already out of
                    // the map.
                    if (!persistedRPOSnapshot.isPendingDelete()) {
                        rpoSnapshots.add(Adapter
                                .adaptPersistedToModel(persistedRPOSnapshot));
                    }
                }
            }
            return rpoSnapshots;
        }
    }

    @Override
    public List<RPOSnapshot> getDisabledRPOSnapshots() {
        synchronized (cacheLock) {
            List<RPOSnapshot> rpoSnapshots = new ArrayList<RPOSnapshot>();
            if (!rpoSnapshotMap.isEmpty()) {
                for (PersistedRPOSnapshot persistedRPOSnapshot : rpoSnapshotMap
                        .values()) {
                    // Disabled means marked pending deletion but not yet fully deleted.
                    if (persistedRPOSnapshot.isPendingDelete()) {
                        rpoSnapshots.add(Adapter
                                .adaptPersistedToModel(persistedRPOSnapshot));
                    }
                }
            }
            return rpoSnapshots;
        }
    }

    @Override
    public List<String> getEnabledRPOVmInstanceUuids() {
        synchronized (cacheLock) {
            List<String> instanceUuids = new ArrayList<String>();
            if (!rpoSnapshotMap.isEmpty()) {
                for (PersistedRPOSnapshot persistedRPOSnapshot : rpoSnapshotMap
                        .values()) {
                    if (!persistedRPOSnapshot.isPendingDelete()) {
                        // Added as stored, with no null check or de-duplication, so two records
                        // sharing an instance UUID yield it twice.
                        instanceUuids.add(persistedRPOSnapshot
                                .getVmInstanceUUID());
                    }
                }
            }
            return instanceUuids;
        }
    }

    @Override
    public List<String> getEnabledRPOVmPelvemexUuids() {
        synchronized (cacheLock) {
            List<String> pelvemexUuids = new ArrayList<String>();
            if (!rpoSnapshotMap.isEmpty()) {
                for (PersistedRPOSnapshot persistedRPOSnapshot : rpoSnapshotMap
                        .values()) {
                    if (!persistedRPOSnapshot.isPendingDelete()) {
                        // The record id is the Pelvemex VM UUID.
                        pelvemexUuids.add(persistedRPOSnapshot.getId());
                    }
                }
            }
            return pelvemexUuids;
        }
    }

    @Override
    public int getRPOSnapshotCount() {
        synchronized (cacheLock) {
            // Counts every cached record, pending-delete ones included.
            return rpoSnapshotMap.size();
        }
    }
}
