/*
 * Keeps an in-memory map of VM configurations in front of PersistenceService, which stores the
 * PersistedVmConfig records. The map starts empty and is filled only when reset reloads it, so
 * reads return nothing before reset runs. Updates and deletes write through the service first and
 * change the map only after the write succeeds. A delete writes the record with its deleted flag
 * set instead of erasing it, and the reload merges all stored records into one entry per id.
 */
package com.pelvemex.vm.config.persist;

import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.util.Log;
import com.pelvemex.vm.config.VmConfigException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VmConfigPersistenceImpl implements VmConfigPersistence {
    private static final Logger logger = Logger.getLogger("management");
    /**
     * Held only while reset rebuilds the map.
     */
    private final Object cacheLock = new Object();
    private static final long COMPACT_LIMIT = 8 * 1024 * 1024L; // 8M
    private static final int FILES_LIMIT = 2;
    private PersistenceService persistence;

    private Map<String, PersistedVmConfig> vmConfigs;

    public VmConfigPersistenceImpl() {
        persistence = PersistenceService.getInstance();
        vmConfigs = new HashMap<String, PersistedVmConfig>();
        persistence.register(PersistedVmConfig.class, COMPACT_LIMIT, FILES_LIMIT);
    }

    @Override
    public void reset() {
	// A failure while reading is only logged, not thrown, and leaves the map cleared.
	init();
    }

    private void init() {
	try {
	    initPersistedVmConfig();
	} catch (Exception ex) {
	    logException("init", ex);
	}
    }

    private void initPersistedVmConfig() throws Exception {
        synchronized (cacheLock) {
            vmConfigs.clear();
            for (Updatable u : getLiveObjects(PersistedVmConfig.class)
                    .values()) {
                vmConfigs.put(u.getId(), (PersistedVmConfig) u);
            }
        }
        logger.info("PersistedUserAccount count: " + vmConfigs.size());
    }

    /**
     * Reads every stored record of clazz and keeps one entry per id, skipping objects of other
     * classes. Among live records the later update time wins, and on equal times the first one
     * read stays. A deleted marker is never added; it removes an already collected record only if
     * the marker is newer. Example: live at t1, then deleted at t2 > t1, leaves no entry. Deleted
     * at t2 read before live at t1 keeps the live one.
     */
    private Map<String, Updatable> getLiveObjects(Class clazz) throws IOException {
        List<Updatable> list = null;
        list = persistence.read(clazz);
        Map<String, Updatable> res = new HashMap<String, Updatable>();

        for (Updatable u : list) {
            if (clazz.isAssignableFrom(u.getClass())) {
                Updatable account = u;
                Updatable foundAccount = res.get(u.getId());
                if (account.getDeleted() == 1) {
                    if (foundAccount != null
                            && account.getUpdateTime().after(foundAccount.getUpdateTime())) {
                        res.remove(account.getId());
                    }
                    continue;
                }
                if (foundAccount == null) {
                    res.put(account.getId(), account);
                }
                else if (account.getUpdateTime().after(foundAccount.getUpdateTime())) {
                    res.put(account.getId(), account);
                }
            }
        }
        return res;
    }

    @Override
    public PersistedVmConfig getConfig(String vmInstanceUuid) {
        return vmConfigs.get(vmInstanceUuid);
    }

    @Override
    public PersistedVmConfig deleteConfig(String vmInstanceUuid)
            throws VmConfigException {
        // Null, empty and whitespace-only ids are rejected.
        if (!StringUtils.isNotBlank(vmInstanceUuid)) {
            throw new VmConfigException("vmInstanceUuid is invalid.");
        }
        final PersistedVmConfig config = vmConfigs.get(vmInstanceUuid);
        if (config != null) {
            // The flag is set on the cached object itself, so it is restored below if the write
            // fails.
            final byte previousDeleted = config.getDeleted();
            config.setDeleted((byte)1);
            try {
                final PersistedVmConfig deletedObject = (PersistedVmConfig) persistence
                        .write(PersistedVmConfig.class, config);
                vmConfigs.remove(config.getId());
                logger.debug("Successfully deleted " + deletedObject);
                return deletedObject;
            } catch (Exception ex) {
                config.setDeleted(previousDeleted);
                logger.debug(Log.backtrace(ex));
                throw new VmConfigException(ex.getMessage());
            }
        }
        // An unknown id is not an error: it returns null.
        logger.debug("Failed to delete " + vmInstanceUuid);
        return null;
    }

    @Override
    public PersistedVmConfig updateConfig(PersistedVmConfig config)
            throws VmConfigException {
        if (config == null) {
            throw new VmConfigException("config is invalid");
        }
        if (StringUtils.isBlank(config.getId())) {
            throw new VmConfigException("id is invalid.");
        }
        try {
            PersistedVmConfig updatedObject = (PersistedVmConfig) persistence
                    .write(PersistedVmConfig.class, config);
            logger.debug("Successfully updated " + updatedObject);
            // The map stores the object the service returned, replacing any earlier entry for that
            // id.
            vmConfigs.put(updatedObject.getId(), updatedObject);
            return updatedObject;
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
            throw new VmConfigException(ex.getMessage());
        }
    }

    private void logException(String module, Exception ex) {
	logger.error(module + ": " + ex.toString());
	logger.debug(module + ": " + Log.backtrace(ex));
    }

    @Override
    public List<PersistedVmConfig> getAllConfigs() {
	ArrayList<PersistedVmConfig> data = new ArrayList<PersistedVmConfig>();
	data.addAll(vmConfigs.values());
	// Returns a snapshot: later map changes do not show in it, and callers cannot modify it.
	return Collections.unmodifiableList(data);
    }

}
