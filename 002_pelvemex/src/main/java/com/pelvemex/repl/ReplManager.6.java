package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.job.JobService;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

	protected static PelvemexDebugLogger tLogger;
	protected final Object cacheLock = new Object();
	// cacheLock guards the cache maps below and the writes of the count fields.

	// -- Key: (String) VmVcenterInstanceUuid; Value: (ReplicationVmConfiguration).
	protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();
	protected Map<String, ReplVmConfiguration> incomingReplVmConfigs = new HashMap<>();
	protected Multimap<String, ReplVmConfiguration> incomingCloudRestoreVmConfigs = HashMultimap.create();
	protected volatile int outgoingReplVmConfigsCount;
	protected volatile int incomingReplVmConfigsCount;
	protected Map<String, ReplVmConfiguration> oneshotReplVmConfigs = new HashMap<>(); // -- For oneshots replication
	protected Map<String, Map<String, ReplVmConfiguration>> outgoingMigrationVmConfigs = new HashMap<>(); // -- For outgoing migrations


	public static enum ReplVmConfigurationType {
		OUTGOING,
		INCOMING,
		ONESHOT_ALL,
		ONESHOT_OUTGOING,
		ONESHOT_INCOMING,
		CLOUD_RESTORE_INCOMING,
	}

	/**
	 * @param config
	 * @param configType
	 * @param errorOnDeleteFailure
	 * @return the deleted ReplVmConfiguration, or null if it was not in the cache
	 * @throws PelvemexException
	 */
	private ReplVmConfiguration removeIncomingReplConfig(ReplVmConfiguration config, ReplVmConfigurationType configType,
			boolean errorOnDeleteFailure) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		long replId = config.getReplId();
		ReplVmConfiguration deletedConfig = null;
		synchronized (cacheLock) {
			// The file-system delete runs before the cache removal. With errorOnDeleteFailure set,
			// a failed delete throws and leaves the cache untouched; otherwise the failure is
			// ignored and the cache entry is still removed.
			if (errorOnDeleteFailure) {
				deleteReplConfigFromFS(replId, config.getType());
			} else {
				silentlyDeleteReplConfigFromFS(replId, config.getType());
			}
			String vmId = config.getVcenterInstanceUuid();
			switch (configType) {
				case INCOMING:
					deletedConfig = incomingReplVmConfigs.remove(vmId);
					// The count field is only written under cacheLock and always follows the map
					// size.
					incomingReplVmConfigsCount = incomingReplVmConfigs.size();
					break;
				case CLOUD_RESTORE_INCOMING:
					// Only this exact config is removed, because several cloud-restore configs can
					// share one VM id. The passed config is reported as deleted only if it was
					// actually present.
					if (incomingCloudRestoreVmConfigs.remove(vmId, config)) {
						deletedConfig = config;
					}
					break;
				// Any other type deletes from the file system but leaves the cache unchanged and
				// returns null.
				default:
					tLogger.info("Unknown replVmConfiguration type: "
							+ configType.toString() + ", replId: " + config.getReplId());
			}
		}
		if (deletedConfig != null) {
			tLogger.info("removeIncomingReplConfig (deleted), replId: " + deletedConfig.getReplId());
		} else {
			tLogger.info("removeIncomingReplConfig: not exist in cache, replId: " + config.getReplId());
		}
		return deletedConfig;
	}

	/**
	 * @param replId
	 * @return the deleted OneShotVmConfiguration
	 * @throws PelvemexException
	 */
	private ReplVmConfiguration removeIncomingOneShotReplConfig(long replId) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		ReplVmConfiguration deletedConfig = null;
		synchronized (cacheLock) {
			// Oneshot configs are always deleted as ASYNC, and a file-system failure is ignored.
			silentlyDeleteReplConfigFromFS(replId, ReplicationType.ASYNC);
			Collection<ReplVmConfiguration> configs = getOneshotReplVmConfigurations(ReplVmConfigurationType.ONESHOT_INCOMING);
			for (ReplVmConfiguration config : configs) {
				if (replId == config.getReplId()) {
					// The entry is found by replId but removed by its VM uuid key, the key of
					// oneshotReplVmConfigs.
					deletedConfig = oneshotReplVmConfigs.remove(config.getVcenterInstanceUuid());
					break;
				}
			}
		}
		if (deletedConfig != null) {
			tLogger.info("removeIncomingOneShotReplConfig (deleted), replId: " + replId);
		} else {
			tLogger.info("removeIncomingOneShotReplConfig: not exist in cache,  replId: " + replId);
		}
		return deletedConfig;
	}

	/**
	 * @param replId
	 * @return the deleted OneShotVmConfiguration
	 * @throws PelvemexException
	 */
	private ReplVmConfiguration removeOutgoingOneShotReplConfig(long replId) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		ReplVmConfiguration deletedConfig = null;
		synchronized (cacheLock) {
			silentlyDeleteReplConfigFromFS(replId, ReplicationType.ASYNC);
			List<JobState> jobStates = new ArrayList<>();
			jobStates.add(JobState.QUEUED);
			jobStates.add(JobState.RUNNING);
			jobStates.add(JobState.CANCEL_PENDING);
			List<JobType> types = new ArrayList<>();
			types.add(JobType.REMOTE_COPY);
			List<String> jobsToDelete = new ArrayList<>();
			Collection<ReplVmConfiguration> configs = getOneshotReplVmConfigurations(ReplVmConfigurationType.ONESHOT_OUTGOING);
			for (ReplVmConfiguration config : configs) {
				if (replId != config.getReplId()) {
					continue;
				}
				String vCenterInstanceUuid = config.getVcenterInstanceUuid();
				deletedConfig = oneshotReplVmConfigs.remove(vCenterInstanceUuid);
				// If there is an ongoing remote copy job referencing this VM, then cancel that too.
				List<Workflow> remoteCopyJobs = JobService.getInstance().getJobs(types, jobStates);
				for (Workflow job : remoteCopyJobs) {
					// The cast holds because the query is restricted to REMOTE_COPY jobs.
					RemoteCopyWorkflow wf = (RemoteCopyWorkflow) job;
					if (vCenterInstanceUuid.equals(wf.getVmId())) {
						jobsToDelete.add(wf.getId());
					}
				}
				// Only the first config with this replId is handled.
				break;
			}
			// Jobs are cancelled after the scan but still under cacheLock.
			for (String deleteJobId : jobsToDelete) {
				JobService.getInstance().cancelJob(deleteJobId);
			}
		}
		if (deletedConfig != null) {
			tLogger.info("removeOutgoingOneShotReplConfig (deleted), replId: " + replId);
		} else {
			tLogger.info("removeOutgoingOneShotReplConfig: not exist in cache, replId: " + replId);
		}
		return deletedConfig;
	}

	private ReplVmConfiguration removeOutgoingMigrationReplConfig(long replId) throws PelvemexException {
		// Returns null without touching the file system when no migration config has this replId.
		ReplVmConfiguration config = findOutgoingMigrationVmConfigurationByReplId(replId);
		if (config == null) {
			return null;
		}
		return removeOutgoingMigrationReplConfig(config);
	}

	private ReplVmConfiguration removeOutgoingMigrationReplConfig(ReplVmConfiguration config) throws PelvemexException {
		// The migration check runs before the file-system check, so a non-migration config is
		// rejected even while the file system is down.
		if (!config.isMigration()) {
			throw new PelvemexException(String.format("Replicaiton configuration with replId %s is not used for migration.",
					config.getReplId()));
		}
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		long replId = config.getReplId();
		ReplVmConfiguration deletedConfig = null;
		synchronized (cacheLock) {
			silentlyDeleteReplConfigFromFS(replId, ReplicationType.ASYNC);
			deletedConfig = deleteMigrationVmConfig(outgoingMigrationVmConfigs, config);
		}
		if (deletedConfig != null) {
			tLogger.info("removeOutgoingMigrationReplConfig (deleted), replId: " + deletedConfig.getReplId());
		} else {
			tLogger.info("removeOutgoingMigrationReplConfig: not exist in cache, replId: " + config.getReplId());
		}
		return deletedConfig;
	}

	/* Remove ReplVmConfiguration from FS only.
	 *
	 */
	void removeReplConfigFromFSOnly(ReplVmConfiguration config) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		// The file-system check comes first, so a null config is reported only while the file
		// system is running.
		if (config == null) {
			throw new PelvemexException("config is null.");
		}
		tLogger.info("executing removeReplConfigFromFSOnly...");
		synchronized (cacheLock) {
			silentlyDeleteReplConfigFromFS(config.getReplId(), config.getType());
			persistReplVmConfigs(Lists.newArrayList(config));
		}
	}
	/**
	 * Removes all the outgoing and incoming replication configurations associated with the given vmId.
	 */
	public void removeAllConfigsOfVm(String vmId, boolean skipSystemDefault, boolean refreshWarehouse, boolean errorOnDeleteFailure)
			throws PelvemexException {
		tLogger.info("removeAllConfigsOfVm, vmId: " + vmId);
		if (vmId != null) {
			ReplVmConfiguration cfgIncoming = null;
			Collection<ReplVmConfiguration> cfgOutgoings = null;
			List<ReplVmConfiguration> deletedReplConfigs = Lists.newArrayList();
			// Only the snapshot is taken under the lock. Each remove call below takes cacheLock
			// again itself.
			synchronized (cacheLock) {
				cfgIncoming = incomingReplVmConfigs.get(vmId);
				cfgOutgoings = findAllOutgoingReplVmConfigurationsInDB(vmId);
			}
			if (cfgIncoming != null) {
				// Incoming migration configs are left in place.
				if (!cfgIncoming.isMigration()) {
					ReplVmConfiguration deletedConfig = removeIncomingReplConfig(cfgIncoming,
							ReplVmConfigurationType.INCOMING, errorOnDeleteFailure);
					if (deletedConfig != null) {
						deletedReplConfigs.add(deletedConfig);
					}
				}
			}
			if (CollectionUtils.isNotEmpty(cfgOutgoings)) {
				for (Iterator<ReplVmConfiguration> it = cfgOutgoings.iterator(); it.hasNext(); ) {
					ReplVmConfiguration cfgOutgoing = it.next();
					// System-default configs are kept and only logged when skipSystemDefault is
					// set.
					if (skipSystemDefault && cfgOutgoing.isSystemDefault()) {
						tLogger.debug(Log.Message.REPL_DELETE_DEFAULT_REPLICATION_CONFIG.getFormattedMessage(
								cfgOutgoing.getVmName() + " - " + cfgOutgoing.getVcenterInstanceUuid()));
						continue;
					}
					ReplVmConfiguration deletedConfig = removeOutgoingReplConfig(cfgOutgoing, errorOnDeleteFailure);
					if (deletedConfig != null) {
						deletedReplConfigs.add(deletedConfig);
					}
				}
			}
			// No event or warehouse update is sent when nothing was removed.
			if (!deletedReplConfigs.isEmpty()) {
				// publish event
				Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
				EventService.getInstance().publish(event);
				// update warehouse
				if (refreshWarehouse) {
					updateWarehouse(vmId);
					List<String> vmInstanceUuids = new ArrayList<>();
					vmInstanceUuids.add(vmId);
					this.getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
				}
			}
		}
	}

	/**
	 * Removes the outgoing replication configurations of the given VMs.
	 * @param vmIds
	 * @param refreshWarehouse
	 * @throws PelvemexException
	 */
	public void removeVmReplConfig(List<String> vmIds, boolean refreshWarehouse) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		if (vmIds == null) {
			throw new PelvemexException("Invalid parameter: vmIds is null.");
		}
		synchronized (cacheLock) {
			StringBuilder buf = new StringBuilder();
			buf.append("removeVmReplConfig starts, vmIds: ");
			buf.append(vmIds.toString());
			tLogger.info(buf.toString());
			List<ReplVmConfiguration> configs = new ArrayList<>();
			for (String vmId : vmIds) {
				Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
				// The configs are copied into a separate list before removeReplConfigs runs, so
				// the live multimap view is not changed while it is being iterated. An unknown
				// vmId yields an empty collection, not null.
				for (ReplVmConfiguration config : vmConfigs) {
					config.setDeleted((byte) 1);
					configs.add(config);
				}
			}
			// The warehouse is not refreshed here because the refresh below covers all vmIds.
			removeReplConfigs(configs, false);
		}
		// The warehouse is refreshed for every given VM, even when none of them had an outgoing
		// config.
		if (refreshWarehouse) {
			updateWarehouse(vmIds);
		}
	}

	/**
	 * Removes the replication configurations associated with each of the given vmIds,
	 * skipping system default ones.
	 */
	public void removeAllReplConfigsForVmIds(List<String> vmIds)
			throws PelvemexException {
		synchronized (cacheLock) {
			StringBuilder buf = new StringBuilder();
			buf.append("removeVmReplConfig starts, vmIds: ");
			buf.append(vmIds.toString());
			tLogger.info(buf.toString());
			for (String vmId : vmIds) {
				// synchronized is reentrant, so the nested calls that take cacheLock again do not
				// block. Each call refreshes the warehouse for its own VM before the bulk refresh
				// below.
				removeAllConfigsOfVm(vmId, true, true, false);
			}
		}
		updateWarehouse(vmIds);
	}

	public void removeReplConfigs(Collection<ReplVmConfiguration> configs, boolean refreshWarehouse) throws PelvemexException {
		List<ReplVmConfiguration> deletedConfigs = null;
		// Sorted sets, so a replId listed more than once is deleted only once per type.
		Set<Long> asyncReplIds = new TreeSet<>();
		Set<Long> cloudReplIds = new TreeSet<>();
		for (ReplVmConfiguration config : configs) {
			if (config.getType() == ReplicationType.CLOUD) {
				cloudReplIds.add(config.getReplId());
			} else {
				asyncReplIds.add(config.getReplId());
			}
		}
		try {
			Map<Long, CommonReplErrorCode> errorCodesMap = deleteReplConfigsFromFS(asyncReplIds, ReplicationType.ASYNC);
			for (Long replId : errorCodesMap.keySet()) {
				CommonReplErrorCode errorCode = errorCodesMap.get(replId);
				// VM not found is ok
				if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
					tLogger.debug("Remove replication config errorCode: " + errorCode.toString());
					Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to delete repl config in file system for VM "
							+ replId + ": " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
				}
			}

			errorCodesMap = deleteReplConfigsFromFS(cloudReplIds, ReplicationType.CLOUD);
			for (Long replId : errorCodesMap.keySet()) {
				CommonReplErrorCode errorCode = errorCodesMap.get(replId);
				if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
					tLogger.debug("Remove replication config errorCode: " + errorCode.toString());
					Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to delete repl config in file system for VM "
							+ replId + ": " + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD));
				}
			}
		} catch (PelvemexException e) {
			Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to removeReplConfigs for VM: "
					+ StringUtils.join(asyncReplIds, ",") + StringUtils.join(cloudReplIds, ",") + ": " + Log.backtrace(e));
			throw e;
		}

		deletedConfigs = new ArrayList<>();
		boolean deletedConfig = false;
		// update cache
		for (ReplVmConfiguration config: configs) {
			// The lock is taken per config, so other threads can interleave between configs.
			synchronized (cacheLock) {
				ReplVmConfiguration newConfig = persistReplVmConfig(config);
				// The lookup uses the config returned by persistReplVmConfig, and the multimap
				// removes only an entry with that same key and an equal value. Only a config
				// actually removed from the cache is persisted again with deleted set to 1 and
				// reported.
				deletedConfig = outgoingReplVmConfigs.remove(newConfig.getVcenterInstanceUuid(), newConfig);
				outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
				if (deletedConfig) {
					newConfig.setDeleted((byte) 1);
					newConfig = persistReplVmConfig(newConfig);
					deletedConfigs.add(newConfig);
				}
			}
		}
		if (!deletedConfigs.isEmpty()) {
			// publish event
			Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
			EventService.getInstance().publish(event);
			// update warehouse
			if (refreshWarehouse) {
				List<String> vmInstanceUuids = new ArrayList<>();
				for (ReplVmConfiguration config : deletedConfigs) {
					vmInstanceUuids.add(config.getVcenterInstanceUuid());
				}
				updateWarehouse(vmInstanceUuids);
				this.getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
			}
		}
	}
}
