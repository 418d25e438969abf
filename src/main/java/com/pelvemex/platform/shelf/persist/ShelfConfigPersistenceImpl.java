/*
 * Keeps one PersistedShelfConfigInfo snapshot in memory, guarded by cacheLock, and writes it back
 * through the persistence service when it changes. Construction registers both persisted types,
 * then reconciles the stored snapshot with the enclosures and RAID group UUIDs passed in. If the
 * current lists are at least as large as the stored ones, they replace them and are written; if
 * smaller, the mismatch is only logged. Reads turn cached records into models, and deleteShelf
 * removes one record, stores the caller's UUIDs and writes the snapshot.
 */
package com.pelvemex.platform.shelf.persist;

import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.shelf.model.ShelfConfig;
import com.pelvemex.platform.shelf.model.ShelfConfigException;
import com.pelvemex.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class ShelfConfigPersistenceImpl implements ShelfConfigPersistence {
    protected static Logger logger = Logger.getLogger("shelf");

    private final Object cacheLock = new Object();

    /**
     * 8 * 1024 * 1024 = 8,388,608, passed with FILES_LIMIT when registering both persisted types.
     */
    private static final long COMPACT_LIMIT = 8 * 1024 * 1024;

    private static final int FILES_LIMIT = 2;

    private PersistenceService persistence = PersistenceService.getInstance();

    /**
     * Null until initialization assigns it, and it stays null if loading the stored map throws; in
     * that case reads return an empty list and deleteShelf throws.
     */
    private PersistedShelfConfigInfo shelfConfigInfo;

    public ShelfConfigPersistenceImpl(List<ShelfConfig> activeEnclosures, List<Long> raidGroupUuids) {
        persistence.register(PersistedShelfConfigInfo.class, COMPACT_LIMIT, FILES_LIMIT);
        persistence.register(PersistedActiveEnclosure.class, COMPACT_LIMIT, FILES_LIMIT);

        init(activeEnclosures, raidGroupUuids);
    }

    /**
     * Exceptions from loading are logged and not rethrown, so construction succeeds even when the
     * snapshot could not be loaded.
     */
    protected void init(List<ShelfConfig> activeEnclosures, List<Long> raidGroupUuids) {
        try {
            cacheShelfConfigData(activeEnclosures, raidGroupUuids);
        } catch (Exception ex) {
            logger.error("ShelfConfigPersistence initialize failed, reason: " + ex.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private void cacheShelfConfigData(List<ShelfConfig> activeEnclosures, List<Long> raidGroupUuids) throws Exception {
        synchronized (cacheLock) {
            // Replaced by an empty list so the size comparison and the stored UUIDs never see
            // null.
            if (raidGroupUuids == null) {
                raidGroupUuids = new ArrayList<Long>();
            }
            Map<String, Updatable> cacheMap = persistence.getPersistedObjectMapByType(PersistedShelfConfigInfo.class);
            if (cacheMap != null && cacheMap.size() > 0) {
                // One snapshot entry is expected; the assert runs only with assertions enabled,
                // and otherwise the map's first value is used.
                assert cacheMap.size() == 1 : "ShelfConfigPersistenceImpl cache load assertion, contains more than one ShelfConfigInfo entry.";
                shelfConfigInfo = (PersistedShelfConfigInfo) cacheMap.values().iterator().next();
            } else {
                shelfConfigInfo = new PersistedShelfConfigInfo();
            }
            List<PersistedActiveEnclosure> persistedActiveEnclosures = Adapter
                    .adaptToPersistedConfigsFromModelList(activeEnclosures);
            // Example: stored UUIDs [1, 2, 3] against current [1, 2] keep the stored snapshot and
            // log both, while stored [1, 2] against current [1, 2, 3] are replaced and written. An
            // empty stored list never blocks replacement.
            if ((CollectionUtils.isNotEmpty(shelfConfigInfo.getRaidGroupUuids())
                    && raidGroupUuids.size() < shelfConfigInfo.getRaidGroupUuids().size())
                    || (CollectionUtils.isNotEmpty(shelfConfigInfo.getShelfConfigs())
                            && activeEnclosures.size() < shelfConfigInfo.getShelfConfigs().size())) {
                // The real configuration is fewer than the persisted configuration.
                PersistedShelfConfigInfo tmp = new PersistedShelfConfigInfo();
                tmp.setRaidGroupUuids(raidGroupUuids);
                tmp.setShelfConfigs(persistedActiveEnclosures);
                // The stored snapshot stays unchanged in memory and on disk; tmp is built only to
                // show the current state in the log.
                Log.log(Log.Message.SHELF_DB_INITIALIZATION_FAILED, shelfConfigInfo.toString(), tmp.toString());
            } else {
                shelfConfigInfo.setRaidGroupUuids(raidGroupUuids);
                shelfConfigInfo.setShelfConfigs(persistedActiveEnclosures);
                try {
                    // The object returned by write becomes the cached snapshot; if write throws,
                    // the cache keeps the updated lists even though nothing was written.
                    shelfConfigInfo = (PersistedShelfConfigInfo) persistence.write(PersistedShelfConfigInfo.class,
                            shelfConfigInfo);
                    logger.info("Initialized persisting active enclosures: " + shelfConfigInfo.toString());
                } catch (IOException e) {
                    logger.error(
                            "ShelfConfigPersistence initialize PersistedShelfConfigInfo failed, reason: " + e.toString());
                }
            }
        }
    }

    @Override
    public List<ShelfConfig> getActivatedShelves() {
        synchronized (cacheLock) {
            // A new list is built on each call, so callers can change it without touching the
            // cache; each element has activated set to true.
            List<ShelfConfig> shelfConfigs = new ArrayList<ShelfConfig>();
            if (shelfConfigInfo != null) {
                for (PersistedActiveEnclosure persisted : shelfConfigInfo.getShelfConfigs()) {
                    shelfConfigs.add(Adapter.adaptPersistedToModel(persisted));
                }
            }
            return shelfConfigs;
        }
    }

    @Override
    public ShelfConfig getShelfConfigById(String logicalId) {
        PersistedActiveEnclosure persisted = getPersistedShelfConfigById(logicalId);
        if (persisted != null) {
            return Adapter.adaptPersistedToModel(persisted);
        }
        return null;
    }

    /**
     * Returns the first record whose id equals logicalId, or null. deleteShelf calls it while
     * already holding cacheLock, which works because Java monitors are reentrant.
     */
    private PersistedActiveEnclosure getPersistedShelfConfigById(String logicalId) {
        synchronized (cacheLock) {
            if (shelfConfigInfo != null) {
                for (PersistedActiveEnclosure persisted : shelfConfigInfo.getShelfConfigs()) {
                    if (persisted.getId().equals(logicalId)) {
                        return persisted;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void deleteShelf(String logicalId, List<Long> raidGroupUuids) throws ShelfConfigException {
        synchronized (cacheLock) {
            if (shelfConfigInfo == null) {
                throw new ShelfConfigException("Failed to delete the shelf config for logicalId '" + logicalId + "', shelf config is not loaded.");
            }
            PersistedActiveEnclosure persistedConfig = getPersistedShelfConfigById(logicalId);
            // An unknown logicalId removes nothing, but the UUIDs are still replaced and the
            // snapshot is written.
            if (persistedConfig != null) {
                shelfConfigInfo.getShelfConfigs().remove(persistedConfig);
            }
            shelfConfigInfo.setRaidGroupUuids(raidGroupUuids);
            // The record leaves the cached list before the write, so after an IOException the
            // cache no longer has it while the stored copy may still; the thrown
            // ShelfConfigException carries only a message.
            try {
                persistence.write(PersistedShelfConfigInfo.class, shelfConfigInfo);
            } catch (IOException e) {
                logger.error("ShelfConfigPersistence deleteShelf failed, reason: " + e.toString());
                throw new ShelfConfigException("Failed to delete the shelf config for logicalId '" + logicalId + "'.");
            }
        }
    }
}
