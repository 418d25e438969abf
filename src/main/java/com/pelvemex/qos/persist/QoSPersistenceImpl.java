/*
 * Implements QoSManager as a singleton that keeps every persisted VM QoS record in a map keyed by
 * Pelvemex UUID, together with a running sum of minimum IOPS. Building the instance registers the
 * record type with PersistenceService and loads the cache. Saves and deletes write through
 * persistence first and update the map only after the write succeeds, then rebuild the sum. All
 * map access and total updates happen under cacheLock.
 */
package com.pelvemex.qos.persist;

import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.collector.CollectorVirtualMachine;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.qos.model.Adapter;
import com.pelvemex.qos.model.QoSConfigException;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Persists VM QoS configuration using JSON-DB persistence.
 */
public class QoSPersistenceImpl implements QoSManager {

	/**
	 * Cache of persisted VM QoS configs, keyed by Pelvemex UUID. Every access to the map and the
	 * total goes through cacheLock.
	 */
	protected static Logger logger = Logger.getLogger("qos");

	/**
	 * Created lazily by getInstance while holding the class lock, so at most one instance exists.
	 */
	protected static QoSPersistenceImpl instance = null;
	/**
	 * Guards vmQoSConfigMap and vmMinAllocatedTotal. recalculateMinNormalizedAllocated relies on
	 * its callers holding it.
	 */
	private final Object cacheLock = new Object();
	/**
	 * Handed to PersistenceService.register along with FILES_LIMIT; 10 * 1024 * 1024 is
	 * 10,485,760.
	 */
	private static final long COMPACT_LIMIT = 10 * 1024 * 1024;
	private static final int FILES_LIMIT = 2;

	private PersistenceService persistence = null;
	/**
	 * Holds pending-delete records too; deleted records are removed.
	 */
	private Map<String, PersistedVirtualMachineQoSConfig> vmQoSConfigMap = new HashMap<String, PersistedVirtualMachineQoSConfig>();
	/**
	 * Always rebuilt from the map rather than adjusted by each change.
	 */
	private long vmMinAllocatedTotal = 0;
	
    protected long systemSupportedIopsTotal = 0L;

	/**
	 * The first call builds the instance, which reads persistence to fill the cache.
	 */
	public static QoSPersistenceImpl getInstance() {
		synchronized (QoSPersistenceImpl.class) {
			if (instance == null) {
				instance = new QoSPersistenceImpl();
			}
		}
		return instance;
	}

	private QoSPersistenceImpl() {
		persistence = PersistenceService.getInstance();
		// Registration comes before init because init reads stored objects of this type.
		persistence.register(PersistedVirtualMachineQoSConfig.class, COMPACT_LIMIT, FILES_LIMIT);
		init();
	}

	/**
	 * A load failure is only logged, so construction still finishes with whatever cache state
	 * exists.
	 */
	protected void init() {
		try {
			cacheVMQoSConfigs();
		} catch (Exception e) {
			logger.error("VM QoS initialization failed, reason: " + Log.backtrace(e));
		}
	}

	/**
	 * Reloads the cached VM QoS configs from persistence.
	 */
	public void reset() {
		init();
	}

	protected void cacheVMQoSConfigs() throws Exception {
		synchronized (cacheLock) {
		    // Cleared first so the loop below can rebuild the sum from zero.
		    vmMinAllocatedTotal = 0;
			Map<String, Updatable> cacheMap = persistence.getPersistedObjectMapByType(PersistedVirtualMachineQoSConfig.class);
			// Cache the persisted VM QoS configs and sum up the allocated minimums.
			if ((cacheMap != null) && (cacheMap.size() > 0)) {
				vmQoSConfigMap.clear();
				for (Updatable u : cacheMap.values()) {
                    PersistedVirtualMachineQoSConfig qosConfig = (PersistedVirtualMachineQoSConfig) u;
                    // Example: stored minimums of 100 and 250 plus a pending-delete record at 50
                    // give a total of 350, with all three records cached.
                    if (!qosConfig.isPendingDelete()) {
                        vmMinAllocatedTotal += qosConfig.getMinNormalizedIops();
                    }
					vmQoSConfigMap.put(qosConfig.getId(), qosConfig);
				}
			} else {
				// A null or empty result leaves an empty cache.
				vmQoSConfigMap = new HashMap<String, PersistedVirtualMachineQoSConfig>();
			}
		}
		logger.info("PersistedRPOSnapshot count: " + vmQoSConfigMap.size());
	}

	@Override
	public String saveVMQoSConfig(VirtualMachineQoSConfig model) throws QoSConfigException {
		synchronized (cacheLock) {
			// A null model or a blank Pelvemex UUID is rejected before anything is written.
			if (model == null || StringUtils.isBlank(model.getPelvemexUuid())) {
				throw new QoSConfigException("Failed to save VM QoS config. The Pelvemex UUID was not provided.");
			}

			logger.info("QoSPersistence save: " + model.getPelvemexUuid());
			// An existing record is reused so that the fields it inherits carry over into the
			// write.
			PersistedVirtualMachineQoSConfig persisted = vmQoSConfigMap.get(model.getPelvemexUuid());
			if ((persisted != null) && persisted.equals(model)) {
				// Nothing has changed, so no need to write the same data.
				return persisted.getId();
			}

			// Builds a new record when persisted is null; otherwise updates the cached object in
			// place.
			persisted = Adapter.adaptModelToPerstistedConfig(model, persisted);

			try {
				PersistedVirtualMachineQoSConfig savedObj = (PersistedVirtualMachineQoSConfig) persistence.write(PersistedVirtualMachineQoSConfig.class,
						persisted);
				// The object returned by write is what gets cached, keyed by its own id.
				vmQoSConfigMap.put(savedObj.getId(), savedObj);
                // Runs while cacheLock is still held, as the method requires.
                recalculateMinNormalizedAllocated();
				return savedObj.getId();
			} catch (Exception e) {
				String errorMsg = "Failed to save VM QoS config for Pelvemex UUID '" + model.getPelvemexUuid() + "', reason: " + e.toString();
				logger.error(errorMsg);
				// Only the cause's text goes into the message; the original exception is not
				// attached.
				throw new QoSConfigException(errorMsg);
			}
		}
	}

	@Override
	public VirtualMachineQoSConfig deleteVMQoSConfig(String pelvemexUUID) throws QoSConfigException {
		synchronized (cacheLock) {
			logger.info("QoSPersistence delete: " + pelvemexUUID);
			PersistedVirtualMachineQoSConfig persisted = vmQoSConfigMap.get(pelvemexUUID);
			// An unknown UUID raises an exception instead of returning null.
			if (persisted == null) {
				throw new QoSConfigException("Unable to find a persisted VM QoS config of VM Pelvemex UUID '" + pelvemexUUID + "' to delete.");
			}

			// Mark the record as deleted before writing it
			persisted.setDeleted((byte) 1);
			try {
				PersistedVirtualMachineQoSConfig deletedQoSConfig = (PersistedVirtualMachineQoSConfig) persistence.write(
						PersistedVirtualMachineQoSConfig.class, persisted);
				// Removed only after the write succeeds.
				vmQoSConfigMap.remove(pelvemexUUID);
				logger.info("ServiceGroupPersistence: successfully deleted QoS config of VM Pelvemex UUID '" + pelvemexUUID + "': "
						+ deletedQoSConfig.toString());
				recalculateMinNormalizedAllocated();
				return Adapter.adaptPersistedToModel(deletedQoSConfig);
			} catch (Exception e) {
				// Clears the flag again so the cached record is as it was before the failed write.
				persisted.setDeleted((byte) 0);
				String errorMsg = "Failed to delete QoS config of VM Pelvemex UUID '" + pelvemexUUID + "', reason: " + e.toString();
				logger.error(errorMsg);
				throw new QoSConfigException(errorMsg);
			}
		}
	}

	@Override
	public VirtualMachineQoSConfig getVMQoSConfig(String pelvemexUUID) {
		synchronized (cacheLock) {
			PersistedVirtualMachineQoSConfig persisted = vmQoSConfigMap.get(pelvemexUUID);
			if (persisted != null) {
				return Adapter.adaptPersistedToModel(persisted);
			}
			return null;
		}
	}

	@Override
	public VirtualMachineQoSConfig getVMQoSConfigByInstanceUuid(String instanceUUID) {
		synchronized (cacheLock) {
			// Linear scan. Records with a null instance UUID are skipped, and if two records share
			// an instance UUID, HashMap order decides which one is returned.
			if (!vmQoSConfigMap.isEmpty()) {
				for (PersistedVirtualMachineQoSConfig persisted : vmQoSConfigMap.values()) {
					if (persisted.getInstanceUuid() != null && persisted.getInstanceUuid().equals(instanceUUID)) {
						return Adapter.adaptPersistedToModel(persisted);
					}
				}
			}
			return null;
		}
	}

	@Override
	public List<String> getVMQoSConfigPelvemexUuids() {
		synchronized (cacheLock) {
			// A copy, so the caller's list does not change with later cache updates.
			return new ArrayList<String>(vmQoSConfigMap.keySet());
		}
	}

	@Override
	public List<VirtualMachineQoSConfig> getVMQoSConfigs() {
		synchronized (cacheLock) {
			List<VirtualMachineQoSConfig> qosConfigs = new ArrayList<VirtualMachineQoSConfig>();
			if (!vmQoSConfigMap.isEmpty()) {
				for (PersistedVirtualMachineQoSConfig persisted : vmQoSConfigMap.values()) {
					// Every cached record, including pending-delete ones, becomes a new model
					// object.
					qosConfigs.add(Adapter.adaptPersistedToModel(persisted));
				}
			}
			return qosConfigs;
		}
	}
	
    @Override
    public long getSystemSupportedIopsTotal() {
        // Queries the system configuration service on every call; any failure is logged at debug
        // level and gives 0.
        try {
            return ServiceFactory.getSystemConfigurationService().getSystemSupportedNormalizedIops();
        } catch (Exception e) {
            logger.debug("Error getting system supported normalized iops max value from environment properties.");
        }
        return 0;
    }

    /**
     * Example: cached minimums of 200 and 300, with the 300 record pending delete, give 200.
     */
    private void recalculateMinNormalizedAllocated() {
        vmMinAllocatedTotal = 0;
        if (vmQoSConfigMap != null) {
            for (PersistedVirtualMachineQoSConfig persisted : vmQoSConfigMap.values()) {
                if (!persisted.isPendingDelete()) {
                    vmMinAllocatedTotal += persisted.getMinNormalizedIops();
                }
            }
        }
    }

	@Override
    public long getVmMinAlloatedTotal() {
	    // Reads under the lock so the value is never seen in the middle of a rebuild.
	    synchronized (cacheLock) {
	        return vmMinAllocatedTotal;
	    }
    }

    @Override
	public void updateFilesystemQoSConfig(Collection<CollectorVirtualMachine> vmsToUpdate) throws QoSConfigException {
		throw new NotImplementedException("Not implemented at the JSON-DB persistence level.");
	}

    @Override
    public void updateQoSForConfigs(VirtualMachineQoSConfig newQoSConfig, Set<String> propertiesToBeUpdated)
            throws ValidationException, QoSConfigException {
        throw new NotImplementedException("Not implemented at the JSON-DB persistence level.");
    }
}
