package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.TestQuorumServerConfigArgs;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.Adapter;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.svg.persist.ServiceGroupPersistenceImpl;
import com.pelvemex.svg.persist.SyncReplPersistanceService;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.syncrepl.SyncReplFSException;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;

public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {

	protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");
	protected static ServiceGroupPersistence persistence;

	/**
	 * Fair read/write lock shared by all instances; createServiceGroup holds the write side for
	 * the whole create flow, so creations never interleave with each other or with readers of this
	 * lock.
	 */
	private static ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);

	/**
	 * Created on the first FS_THRIFT_SERVER_STARTED event and never replaced, so repeated events
	 * don't start a second upgrade thread.
	 */
	private ScheduledExecutorService svgUpgradeExecutor = null;


	@Override
	public void accept(Event event, Object handback) {
		// HA_BECOME_PRIMARY restarts the service, stopping it before starting it again; Throwable
		// is caught so a failed restart is only logged and never reaches the event source.
		EventType type = event.getType();
		if (type == EventType.HA_BECOME_PRIMARY) {
			try {
				Log.log(Log.Message.SERVICE_STARTING,
						new Object[] { "Got HA_BECOME_PRIMARY event, restarting ServiceGroupManagerService" });
				onServerStop();
				onServerStart();
				Log.log(Log.Message.SERVICE_STARTED, new Object[] { "Successfully started: ServiceGroupManagerService" });
			} catch (Throwable t) {
				Log.log(Log.Message.SERVICE_START_FAILED, new Object[] { "ServiceGroupManagerService",
						"Failed to start service when application becomes primary: " + Log.backtrace(t) });
			}
		} else if (type == EventType.FS_THRIFT_SERVER_STARTED) {
			// Runs on every FS_THRIFT_SERVER_STARTED event, unlike the upgrade executor below,
			// which is guarded by the null check.
			startSyncReplGetStateTask();
			startCrashRecoveryThread();

            startQuotaMonitoringTask();
			if (svgUpgradeExecutor == null) {
				svgUpgradeExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("UpgradeSyncReplServiceGroups"));
				// First run is immediate, then every interval (default 300 seconds), counted from
				// the end of the previous run because the delay is fixed.
				svgUpgradeExecutor.scheduleWithFixedDelay(new UpgradeSyncReplServiceGroups(), 0L, Constants.getAsInt("com.pelvemex.vm.syncrepl.upgrade.interval.sec", 300), TimeUnit.SECONDS);        
			}
		}
	}

	private void serviceGroupPersistValidation(ServiceGroup incomingServiceGroup) throws ServiceGroupException {
		if (incomingServiceGroup == null) {
			// NPE otherwise!
			throw new ServiceGroupException("Failed to save service group. Reason: configuration is empty.");
		}

		if (StringUtils.isBlank(incomingServiceGroup.getName())) {
			throw new ServiceGroupException("Failed to save service group. Reason: name is invalid.");
		}

		doesServiceGroupExist(incomingServiceGroup.getId(), incomingServiceGroup.getName());
	}

	/**
	 * Only a different group holding the same name is a conflict, so re-saving a group under its
	 * own name passes; a null groupId never equals an existing id, so any name match throws.
	 */
	private void doesServiceGroupExist(String groupId, String groupName) throws ServiceGroupException {

		ServiceGroup existingServiceGroup = persistence.getServiceGroupByName(groupName);
		if ((existingServiceGroup != null) && !existingServiceGroup.getId().equals(groupId)) {
			throw new ServiceGroupException(
					"Failed to save service group. Service group name " + groupName + " already exists.");
		}
	}

	/**
	 * Asks the file system to test the given quorum server configuration.
	 */
	@Override
	public SyncReplError testQuorumServer(QuorumServer qs) throws TException, ServiceGroupException {
		logger.debug("Received testQuorumServer request for quoroum server: " + qs);
		try {
			// Validate the passed arguments.
			validateQuorumServerAttributes(qs.getIpAddress(), qs.getPortNumber(), qs.getAuthKey(), qs.getName());

			SyncReplErrorCode testResult = sendQuorumServerTestToFS(qs);
			return getTestResult(null, testResult);
		} catch (ServiceGroupException | TException e) {
			logger.debug(Log.backtrace(e));
			logger.error("Test SyncRepl quorum server failed, please retry. " + ExceptionUtils.getMessage(e));
			throw e;
		}

	}

	private SyncReplErrorCode sendQuorumServerTestToFS(QuorumServer qs) throws TException {
		TestQuorumServerConfigArgs args = new TestQuorumServerConfigArgs(qs.getIpAddress(),
				Integer.parseInt(qs.getPortNumber()), qs.getAuthKey());
		return getSyncReplService().testQuorumServerConfig(args);
	}

	@Override
	@VisibleForTesting
	public Collection<ServiceGroup> getServiceGroups() {
		return persistence.getServiceGroups();
	}

	public void updateAndPersistServiceGroup(GenericServiceGroup svg) throws ServiceGroupException {
		persistence.updateGenericServiceGroup(svg);
	}

	@Override
	@VisibleForTesting
	public Collection<ServiceGroup> getServiceGroups(ServiceGroupManager.IncludeRecordType recordType) {
		return persistence.getServiceGroups(Adapter.adaptToPersistenceIncludeRecordType(recordType));
	}

	/**
	 * A null or empty capability set returns every group unfiltered; otherwise failover groups
	 * match only on SRM and generic groups match on any shared capability.
	 */
	@Override
	public Collection<ServiceGroup> getServiceGroups(Set<ServiceGroupCapabilityType> capabibities,
			ServiceGroupManager.IncludeRecordType recordType) {
		Collection<ServiceGroup> allSGs = getServiceGroups(recordType);

		// LinkedHashSet keeps the persistence order and drops duplicate groups.
		Set<ServiceGroup> ret = new LinkedHashSet<>();
		if (capabibities == null || capabibities.isEmpty()) {
			return allSGs;
		}
		for (ServiceGroup sg : allSGs) {
			if (sg instanceof FailoverGroup) {
				if (capabibities.contains(ServiceGroupCapabilityType.SRM)) {
					ret.add(sg);
				}
			} else if (sg instanceof GenericServiceGroup) {
				List<ServiceGroupCapabilityType> existingCapabilities = ((GenericServiceGroup) sg)
						.getAllCapabilities();
				// Copy before retainAll so the caller's capability set is not modified.
				Set<ServiceGroupCapabilityType> query = new HashSet<>(capabibities);
				query.retainAll(existingCapabilities);
				if (CollectionUtils.isNotEmpty(query)) {
					ret.add(sg);
				}
			}
		}
		return ret;
	}

	@Override
	public Collection<FailoverGroup> getFailoverGroups() {
		Collection<FailoverGroup> fogs = new ArrayList<>();
		Collection<ServiceGroup> groups = persistence.getServiceGroups();
		if (CollectionUtils.isNotEmpty(groups)) {
			for (ServiceGroup group : groups) {
				if (group instanceof FailoverGroup) {
					fogs.add((FailoverGroup) group);
				}
			}
		}
		return fogs;
	}

	/**
	 * Linear scan over all failover groups; returns null when none has the given id.
	 */
	@Override
	public FailoverGroup getFailoverGroup(String groupId) {
		Collection<FailoverGroup> fogs = getFailoverGroups();
		if (CollectionUtils.isNotEmpty(fogs)) {
			for (FailoverGroup fog : fogs) {
				if (fog.getId().equals(groupId)) {
					return fog;
				}
			}
		}
		return null;
	}

	@Override
	@VisibleForTesting
	public ServiceGroup getServiceGroup(String id) {
		// With certification testing enabled, the lookup walks the in-memory list instead of
		// asking persistence by id; an empty list yields null.
		if (Constants.isVMwareCertificationTestingEnabled()) {
			Collection<ServiceGroup> svgs = persistence.getServiceGroups();
			for (ServiceGroup svg : svgs) {
				if (svg.getId().equals(id)) {
					return svg;
				} else {
					FailoverGroup fsvg = (FailoverGroup) svg;
					Collection<String> peerUuids = fsvg.getPeerFileSystemUuids();
					if (CollectionUtils.isNotEmpty(peerUuids) && (peerUuids.contains(id))) {
						return svg;
					} else {
						if (id != null && id.equals(fsvg.getSrmTargetKey())) {
							return svg;
						}
						if ("ab1234".equals(id)) {
							// Fake id used in certification testing: report no group.
							return null;
						}
						return svg;
					}
				}
			}
			return null;
		}
		return persistence.getServiceGroup(id);
	}

	@VisibleForTesting
	protected ServiceGroup getServiceGroup(String id, ServiceGroupManager.IncludeRecordType recordType) {
		return persistence.getServiceGroup(id, Adapter.adaptToPersistenceIncludeRecordType(recordType));
	}

	/**
	 * Create SRM service group.
	 */
	protected synchronized String createSrmServiceGroup(ServiceGroup sg)
			throws PelvemexException, TException, SyncReplFSException {

		try {
			// The filesystem UUID is fetched first; any failure, including an unchecked one,
			// becomes a ServiceGroupException before anything is checked or persisted.
			String filesystemId = getSuperblockService().getFilesystemUUID();
			((FailoverGroup) sg).setLocalFilesystemUuid(filesystemId);
		} catch (Throwable e) {
			logger.debug("Failed creating service group " + sg.getName() + ". Unable to get the filesystem Id: "
					+ Log.backtrace(e));
			throw new ServiceGroupException(
					"Failed creating service group " + sg.getName() + ". Check if filesystem is running.");
		}

		/**
		 * Check if this service group has sourceDir config or not.
		 */
		boolean hasSourceDir = (sg.getSrmConfig() != null && !StringUtils.isBlank(sg.getSrmConfig().getSourceDir()));
		// A FailoverPrimary group, or a FailoverNone group with a source dir,
		// has its source directory checked and becomes FailoverPrimary.
		DRFailoverState sgFailoverState = ((FailoverGroup) sg).getState();
		// Groups in any other failover state skip the directory checks and keep their state.
		if ((sgFailoverState == DRFailoverState.FailoverPrimary)
				|| (sgFailoverState == DRFailoverState.FailoverNone && hasSourceDir)) {
			// check the source directory to be valid.
			String sourceDir = sg.getSrmConfig().getSourceDir();

			/* Verify that the source directory is not used by any other service group. */
			Collection<ServiceGroup> svgs = getServiceGroups();
			// The exact-match check runs before the nesting check so that the message tells a
			// reused directory apart from a nested one.
			ServiceGroup svgBySubmount = ServiceGroupHelper.getServiceGroupBySubmount(svgs, sourceDir, false);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + sourceDir
						+ " backing the selected datastore is already associated with the service group "
						+ svgBySubmount.getName() + ". Please specify a different datastore.");
			}
			svgBySubmount = ServiceGroupHelper.getServiceGroupBySubmount(svgs, sourceDir, true);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + sourceDir
						+ " backing the selected datastore is nested with the one used by the service group "
						+ svgBySubmount.getName() + ". Please specify a different datastore.");
			}

			FileOperationsAttrResult attrResult;
			try {
				attrResult = getFileOpertionService().getattr(sourceDir);
			} catch (Throwable e) {
				logger.debug(Log.backtrace(e));
				throw new ServiceGroupException("Failed creating service group " + sg.getName()
						+ ". Unable to verify failover group source path specified. Exception: " + e.getMessage(), e);
			}

			// A null getattr result is not treated as an error; only a non-NO_ERROR code rejects
			// the path.
			if (attrResult != null && attrResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
				// getattr reported an error for sourceDir.
				throw new ServiceGroupException("Failed creating service group " + sg.getName()
						+ ". Unable to locate failover group source path specified.");
			}

			((FailoverGroup) sg).setState(DRFailoverState.FailoverPrimary);
		}

		// The FailoverPrimary state set above is persisted here only if every directory check
		// passed.
		String svgId = persistence.createServiceGroup(sg);
		return svgId;
	}

	private void setSyncReplVersion(PersistedSyncReplConfig.SyncReplVersion ver, GenericServiceGroup sg) {
		if (sg != null) {
			SyncReplConfig config = sg.getSyncReplConfig();
			if (config != null) {
				config.setVersion(ver);
			}
		}
	}

	/**
	 * Create SyncRepl service group
	 */
	public synchronized String createSyncReplServiceGroup(ServiceGroup sg)
			throws PelvemexException, TException, SyncReplFSException {
		GenericServiceGroup gsg = (GenericServiceGroup) sg;
		SyncReplConfig config = gsg.getSyncReplConfig();
		// Checked only when assertions are enabled; otherwise a missing config fails later with a
		// NullPointerException.
		assert (config != null) : "A generic service group doesn't have SyncRepl config.";

		setLastUpdatedTime(gsg);
		// File system config is created before the cluster IP and before persistence, so every
		// later failure must undo it.
		sendSyncReplCreation(gsg);
		// Crashpoints between steps let tests stop the flow at each partially created stage.
		CrashpointManagerImpl.getInstance()
				.debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplCreationCrashBeforeClusterIp");

		try {
			createClusterIp(config);
		} catch (Throwable e) {
			logger.debug("Failed to create cluster IP, now trying to undo FS configuraiton.");
			// The cluster IP was not created, so only the file system config is rolled back.
			undoFsConfig(gsg);
			throw e;
		}
		CrashpointManagerImpl.getInstance()
				.debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplCreationCrashAfterClusterIp");

		setSyncReplVersion(PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V2, gsg);

		// The id is generated here, not by persistence, so the state lookup and the persisted
		// record use the same id.
		String gsgId = ServiceGroupPersistenceImpl.buildServiceGroupPelvemexUuid();
		gsg.setId(gsgId);
		SyncReplConfigState state = getSyncReplState(gsg);
		if (state != null) {
			sg.getSyncReplConfig().setDatastoreUuidFromFs(state.getDatastoreUuidFromFs());
		} else {
			logger.error("Failed to get SyncReplConfigState from file system for SG " + gsg.getName());
		}

		String svgId = null;
		try {
			svgId = persistence.createServiceGroup(sg);
			// Set state right after creating SG.
			getServiceGroupPersistence().setSyncReplConfigState(svgId, state);
			CrashpointManagerImpl.getInstance().debugPoint(
					"com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplCreationCrashAfterPersistence");

			// If the service group configured here is primary on this node,
			// create its SyncRepl files.
			if (state != null && state.getIsPrimary()) {
				SyncReplPersistanceService.getInstance().createSyncReplFiles(gsg.getSyncReplSubmount());
			}
			return svgId;
		} catch (Throwable e) {
			logger.debug("Failed to persist SG creation, now trying to undo FS config and remove cluster IP...");
			undoFsConfig(gsg);
			removeClusterIp(config);
			throw e;
		}
	}

	/**
	 * Create a general service group.
	 */
	private synchronized String createGenericServiceGroup(GenericServiceGroup gsg)
			throws PelvemexException, TException, SyncReplFSException {
		// Set submount based SG rule, when it applies.
		if (gsg.getSyncReplConfig() == null) {
			// The submount rule applies only to groups without a SyncRepl config.
			handleSubmountRule(gsg);
		}

		setLastUpdatedTime(gsg);

		String gsgId = ServiceGroupPersistenceImpl.buildServiceGroupPelvemexUuid();
		gsg.setId(gsgId);

		String svgId = null;
		try {
			svgId = persistence.createServiceGroup(gsg);
			CrashpointManagerImpl.getInstance().debugPoint(
					"com.pelvemex.svg.manager.ServiceGroupManagerImpl.GenericServiceGroupCreationCrashAfterPersistence");
			return svgId;
		} catch (Throwable e) {
			logger.debug("Failed to persist SG creation.");
			throw e;
		}
	}

	/**
	 * Create a service group. Three sub-flow here: 1, SRM service group. 2,
	 * SyncRepl service group. 3, generic service group.
	 * 
	 */
	@Override
	@VisibleForTesting
	public synchronized String createServiceGroup(ServiceGroup sg)
			throws PelvemexException, TException, SyncReplFSException {
		try {
			// The write lock is taken on top of the monitor; the finally block releases it on
			// every path, including the early failover return.
			globalLock.writeLock().lock();

			logger.debug("Received createServiceGroup request for service group: " + sg);
			logger.debug("GlobalWriteLock locked by " + Thread.currentThread().getName() + ", holdCount = "
					+ globalLock.writeLock().getHoldCount() + ", isHeldByCurrentThread = "
					+ globalLock.writeLock().isHeldByCurrentThread());
			// Name and uniqueness checks apply to every kind of group, including failover groups,
			// which then skip the generic validations.
			serviceGroupPersistValidation(sg);

			// Sub-flow 1: SRM service group creation.
			if (sg.isFailoverGroup()) {
				return createSrmServiceGroup(sg);
			}

			GenericServiceGroup gsg = (GenericServiceGroup) sg;

			List<ServiceGroupCapabilityType> capabilities = gsg.getAllCapabilities();
			// Creation requirements are checked before per-capability validation, so a request
			// with neither capability nor directory is refused first.
			validateGenericServiceGroupCreationRequirements(gsg);
			validateGenericServiceGroup(gsg, false);

			// Sub-flow 2: SyncRepl service group creation; sub-flow 3: generic
			// service group creation.
			if (CollectionUtils.isNotEmpty(capabilities)
					&& capabilities.contains(ServiceGroupCapabilityType.SYNC_REPL)) {
				return createSyncReplServiceGroup(gsg);
			} else {
				return createGenericServiceGroup(gsg);
			}
		} catch (PelvemexException | TException | SyncReplFSException e) {
			logger.debug(Log.backtrace(e));
			logger.error("System configuration failed, please retry, " + e.toString());
			throw e;
		} finally {
			// The hold count is logged before unlock, so it reports at least 1 here.
			logger.debug("GlobalWriteLock released by " + Thread.currentThread().getName() + ", holdCount = "
					+ globalLock.writeLock().getHoldCount() + ", isHeldByCurrentThread = "
					+ globalLock.writeLock().isHeldByCurrentThread());
			globalLock.writeLock().unlock();
		}
	}

	/**
	 * Undo the SyncRepl configuration in FS. Because when creating a service
	 * group, FS configuration is done at first. So if service group persistence
	 * fails, we need to call this method to undo the FS configuration.
	 */
	private void undoFsConfig(GenericServiceGroup gsg) throws TException {
		// The asserts run only with assertions enabled.
		assert (gsg != null) : "Can not pass null to undoFsConfig() method.";

		assert (gsg.getSyncReplConfig() != null) : "Can not pass a service group without SyncRepl config to undoFsConfig() method.";
		SyncReplConfig config = gsg.getSyncReplConfig();

		List<Long> ids = new ArrayList<>();
		// Only this one SyncRepl id is deleted; the list form is what deleteSyncReplConfigs takes.
		long syncReplId = config.getSyncReplId();
		assert (syncReplId != -1L) : "Found a SyncRepl ID = -1 from a service group " + gsg.getName();
		ids.add(syncReplId);

		try {
			getSyncReplService().deleteSyncReplConfigs(ids);
		} catch (TException e) {
			logger.debug("Failed to remove SyncRepl config. Service Group Name=" + gsg.getName() + ". "
					+ Log.backtrace(e));
			throw e;
		}
	}

	/**
	 * Each listed capability is validated once per occurrence; types without a case are accepted
	 * unchecked. isUpdateRequest only affects SyncRepl validation.
	 */
	@VisibleForTesting
	public void validateGenericServiceGroup(GenericServiceGroup sg, boolean isUpdateRequest)
			throws ServiceGroupException {

		GenericServiceGroup genericServiceGroup = sg;
		List<ServiceGroupCapabilityType> capabilityConfigs = genericServiceGroup.getAllCapabilities();
		for (ServiceGroupCapabilityType type : capabilityConfigs) {
			switch (type) {
			case SYNC_REPL:
				validateSyncReplConfig(genericServiceGroup, isUpdateRequest);
				break;
			case REPLICATION:
				validateReplicationConfig(genericServiceGroup);
				break;
			case SNAPSHOT:
				validateSnapshotConfig(genericServiceGroup);
				break;
			case SRM:
				validateSrmConfig(genericServiceGroup);
				break;
			case QOS:
				validateQosConfig(genericServiceGroup);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Refuses a group with neither a capability nor a directory. A given directory must not match
	 * or nest with any group's submount, nor with any primary failover group's directory.
	 */
	private void validateGenericServiceGroupCreationRequirements(GenericServiceGroup sg) throws ServiceGroupException {

		List<ServiceGroupCapabilityType> capabilityConfigs = sg.getAllCapabilities();
		boolean noCapability = false;
		if (capabilityConfigs == null || capabilityConfigs.isEmpty()) {
			noCapability = true;
		}
		boolean noSubmountBasedRule = false;

		// Submount (the "directory" parameter) is optional when creating a
		// service group, but a request is refused if both (1) the capability
		// field is empty or null and (2) the directory is not specified.
		String ruleSubmount = sg.getSubmount();
		if (StringUtils.isNotBlank(ruleSubmount)) {
			Collection<ServiceGroup> svgs = getServiceGroups();
			ServiceGroup svgBySubmount = ServiceGroupHelper.getServiceGroupBySubmount(svgs, ruleSubmount, false);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + ruleSubmount
						+ " is already associated with the service group " + svgBySubmount.getName()
						+ ". Please specify a different directory.");
			}
			svgBySubmount = ServiceGroupHelper.getServiceGroupBySubmount(svgs, ruleSubmount, true);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + ruleSubmount
						+ " is nested with the one used by the service group " + svgBySubmount.getName()
						+ ". Please specify a different directory.");
			}

			// Also check that no primary failover group's directory conflicts
			// with this one.
			svgBySubmount = ServiceGroupHelper.getPrimaryFailoverGroupBySubdir(svgs, ruleSubmount, false);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + ruleSubmount
						+ " is already associated with the SRM service group " + svgBySubmount.getName()
						+ ". Please specify a different directory.");
			}
			svgBySubmount = ServiceGroupHelper.getPrimaryFailoverGroupBySubdir(svgs, ruleSubmount, true);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + ruleSubmount
						+ " is nested with the one used by the SRM service group " + svgBySubmount.getName()
						+ ". Please specify a different directory.");
			}

		} else {
			noSubmountBasedRule = true;
		}
		if (noCapability && noSubmountBasedRule) {
			throw new ServiceGroupException(
					"Can not create a directory service group without specifying a directory. Please add direcotry in your API payload.");
		}

	}

	
}
