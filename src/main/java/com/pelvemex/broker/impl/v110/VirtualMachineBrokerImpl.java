/*
 * Serves the v110 REST operations on virtual machines. It first translates Pelvemex UUIDs to
 * hypervisor instance UUIDs through UuidAssociation, then reads or changes state held by the
 * hypervisor inventory, the performance-statistics database, ReplManager and SnapshotManager. A VM
 * listing either ranks top contributors by a metric, or merges deleted-VM records with live and
 * synthetic VMs built from inventory data plus start and end performance samples, and then sorts,
 * pages and annotates them. An empty listing can be held open as a long poll on a monitor that
 * every instance shares through a static event subscriber. Replication property updates are
 * applied by reflection through an inner subclass whose setters call ReplManager and store any
 * failure for the caller to rethrow.
 */
package com.pelvemex.broker.impl.v110;

import static com.pelvemex.util.Log.Message.UI_GET_PINNED_VM_FAILED;
import static com.pelvemex.util.Log.Message.UI_GET_VMS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION;
import static com.pelvemex.util.Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC;
import static com.pelvemex.util.Log.Message.VM_QUERY_CONCURRENCY_FAILED;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.util.Util.Metric;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v110.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v110.broker.VmSoProxy;
import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.FilterScope;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec.IncludeFlagType;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.sorting.comparator.BaseComparator.Sort;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.RealTimeCollector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.ChangeRateHistory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseOperation.Ordering;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetChangeRateHistoryForVm;
import com.pelvemex.db.transactions.GetDeletedVms;
import com.pelvemex.db.transactions.GetPerfStatsTopContributors;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.db.transactions.GetPinned;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.repl.Adapter;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;

/**
 * Each method that takes a Pelvemex UUID resolves it to an instance UUID first. When the
 * association is missing, some methods throw, some log and return an empty page or list, and getVm
 * returns null, so check the failure mode per method before relying on it.
 */
public class VirtualMachineBrokerImpl extends BaseManagedEntityBroker<VmSoProxy> implements VirtualMachineBroker {

	protected static Logger logger = Logger.getLogger("api");
	/**
	 * Shared by every broker instance. It stays null when the event subscription cannot be set up,
	 * and getVms then answers at once instead of waiting.
	 */
	private static ChangeMonitor vmChangeMonitor;

	static {
		// A failed setup is swallowed so the class still loads; only long polling is lost.
		try {
			vmChangeMonitor = new VmChangeMonitor();
		} catch (ChangeMonitor.FailedToSetupLongPollException e) {
			// Failure means the query will not be a long poll, but still work.
		}
	}

	/**
	 * Removes every replication configuration of the VM once its instance UUID is resolved. An
	 * unknown Pelvemex UUID throws before ReplManager is touched.
	 */
	@Override
	public void deleteReplConfig(String pelvemexUuid) throws PelvemexException {
		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
		if (vmId == null) {
			throw new PelvemexException(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
		}
		getReplManager().removeAllConfigsOfVm(vmId, true, true, false);
	}

	/**
	 * Checks run in a fixed order: the association, presence in the hypervisor inventory (getVm
	 * returns null otherwise), no incoming one-shot configuration, and then any existing outgoing
	 * configuration. A new configuration is created only when none exists. When one already exists
	 * with a non-zero id, newCfg is not applied and the stored configuration is returned as is.
	 * The result is built from what ReplManager holds, not from newCfg.
	 */
	@Override
	public VirtualMachineReplicationConfig createReplConfig(VirtualMachineReplicationConfig newCfg, String pelvemexUuid)
			throws PelvemexException {
		ReplManager rm = getReplManager();
		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
		if (vmId == null) {
			throw new PelvemexException(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
		}

		VirtualMachine vm = getVm(pelvemexUuid);
		if (vm == null) {
			throw new PelvemexException("Unable to create the replication configuration for VM with id '" + vmId
					+ "'.  The VM id does not match any of the VMs in inventory.");
		}

		// getVm fills the vmware section, so the name is available for the error messages and the
		// audit log below.
		String vmName = vm.getVmware().getName();
		// Check whether there is an oneshot replication config associated with the VM id
		if (rm.getOneshotIncomingReplVmConfigurations(vmId).size() > 0) {
			throw new PelvemexException("Unable to create the replication configuration for VM '" + vmName
					+ "'.  The VM id has an existing oneshot replication configuration.");
		}

		ReplVmConfiguration createdRc = rm.findOutgoingReplVmConfiguration(vmId);
		VirtualMachineReplicationConfig result = null;

		// Create a replication configuration if it does not exist.
		if (createdRc == null) {
			// newCfg.getPath() is dereferenced without a check, so a create request must carry a
			// replication path.
			rm.createVmReplConfigV110(Collections.singletonList(vmId), newCfg.getPath().getId(),
					newCfg.getAlertThresholdMinutes(), newCfg.isReplicateParentsRequested());
		} else {
			if (createdRc.getReplId() == 0) {
				throw new PelvemexException("Unable to modify the replication configuration for VM '" + vmName
						+ "'.  It has already been configured and has an invalid configuration Id.");
			}
		}

		// Looked up again after creation so the result carries the id and values that ReplManager
		// actually stored.
		if (createdRc == null) {
			createdRc = rm.findOutgoingReplVmConfiguration(vmId);
		}

		// Do the reverse: write the ReplVmConfiguration instance to the API
		// ReplicationConfiguration instance.
		result = Adapter.adaptReplConfig(createdRc);
		// When adaptation yields null, no audit entry is written and null is returned to the
		// caller.
		if (result != null) {
			result.setVmUuidReference(pelvemexUuid);

			// The audit entry takes its user name from DefaultPelvemexSystemCredentialsProvider.
			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			Log.log(Log.Message.USER_ACTION_CREATE_REPL_CONFIG,
					new Object[] { credentialsProvider.getUsername(), vmName });
		}

		return result;
	}

	/**
	 * Returns a page whose only item is one Stats pack. The pack holds the VM's stored samples
	 * between params' since and until, oldest first, converted for the metric named by the
	 * "metric" query field. An unknown UUID yields a page with no items. A database failure
	 * returns the page early, without a completion time. With the latency metric, abnormal
	 * latencies are dropped after conversion, so the pack can be shorter than the raw query
	 * result.
	 */
	@Override
	public Page getTrendData(String pelvemexUuid, PageFilterSpec params) {
		Page page = new Page(params);
		List<VirtualMachineStat> dataPoints = new ArrayList<VirtualMachineStat>();
		Stats<VirtualMachineStat> slicePack = new Stats<VirtualMachineStat>();

		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
		// An unknown Pelvemex UUID is only logged. The page is returned with no items.
		if (vmId == null) {
			Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
		}

		List<PerfStatsNormalizedVmDataPoint> tmpVm = null;
		long startFindTime = System.currentTimeMillis();
		if (vmId != null) {
			String metricName = params.getFieldValueFromQueryMap("metric");
			Metric metric = Util.toMetric(metricName);

			try {
				tmpVm = new GetPerfStatsVm().vmPerfStats(params.getSince(), params.getUntil(), Ordering.ASCENDING, 0,
						vmId);
				// Converts to a list of VirtualMachineStat
				dataPoints = convertToVMPerfSlice(tmpVm, metric);
			} catch (PersistenceException e) {
				Log.log(Log.Message.UI_GET_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.toString(), vmId);
				return page;
			}

			// Filters out abnormal latencies
			if (metric.equals(Metric.LATENCY)) {
				dataPoints = (List<VirtualMachineStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
			}

			// An empty series is logged through LogThrottler with a daily interval, and only while
			// the VM is still in the inventory. The empty pack is still returned.
			if (CollectionUtils.isEmpty(dataPoints)) {
				if (VirtualMachineUtil.hasVirtualMachineByUuid(vmId))
					LogThrottler.logMessage(Log.Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS, LogInterval.DAY, vmId);
			}

			slicePack.setSortedStats(dataPoints);
			page.setItems(Collections.singletonList(slicePack));
		}
		page.setCompletedIn(System.currentTimeMillis() - startFindTime);
		return page;
	}

	/**
	 * Builds the API view of one VM from the hypervisor inventory. It returns null when the
	 * association is missing or the VM is no longer in the inventory, so callers must null-check.
	 * Hypervisor, replication and snapshot properties are then filled in by the Adapter, in that
	 * order.
	 */
	@Override
	public VirtualMachine getVm(String pelvemexUuid) {
		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
			return null;
		}

		VirtualMachine vm = new VirtualMachine(new Uuid(pelvemexUuid));
		com.pelvemex.vm.VirtualMachine legacyVm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);

		if (legacyVm != null) {
			vm.setIsInInventory(true);
			vm.setIsLive(legacyVm.syntheticType().isLiveVM());
			vm.setSupportMode(legacyVm.supportMode().toSoap());
			vm.setDiskFormatDescription(legacyVm.typeDescription());
			vm.calulateAndSetLastUpdateTime(legacyVm.getLastUpdated());
			com.pelvemex.vm.Adapter.populateHypervisorProperties(legacyVm, vm, vmId);
			com.pelvemex.vm.Adapter.populateReplicationProperties(vm, null, vmId, getReplManager());
			Map<String, List<SnapshotJob>> snapshotJobs = null;
			// A failure reading snapshot jobs is only debug-logged; populateSnapshotProperties
			// then receives null jobs.
			try {
				snapshotJobs = SnapshotManager.getInstance().getAllJobsAsMap();
			} catch (Exception ex) {
				logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
			}
			com.pelvemex.vm.Adapter.populateSnapshotProperties(vm, snapshotJobs, vmId, getSnapshotInventory(),
					getReplManager());
		} else {
			return null;
		}

		return vm;
	}

	/**
	 * getPreferredReplVmConfiguration fills parentsNotReplicated as an output list. Each parent
	 * becomes a minimal DTO holding its Pelvemex UUID, instance UUID and name, with replication
	 * marked disabled. It also gets the preferred destination of the child's preferred
	 * configuration. An unknown UUID yields an empty list.
	 */
	@Override
	public List<VirtualMachine> getParentVmsNotReplicated(String pelvemexUuid) {
		List<VirtualMachine> vmDtos = new ArrayList<>();
		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
		if (vmId == null) {
			Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
			return vmDtos;
		}

		// Find the list of parent VMs which are not replicated
		List<com.pelvemex.vm.VirtualMachine> parentsNotReplicated = new ArrayList<>();
		ReplVmConfiguration preferredConfig = getReplManager().getPreferredReplVmConfiguration(vmId,
				parentsNotReplicated);

		for (com.pelvemex.vm.VirtualMachine vm : parentsNotReplicated) {
			// Convert this legacy VM into an API VM DTO, and add to the return
			// list
			VirtualMachine vmDto = new VirtualMachine(new Uuid(vm.getPelvemexUuid()));
			vmDto.getVmware().setInstanceUuids(Collections.singletonList(vm.uuid()));
			vmDto.getVmware().setName(vm.name());
			vmDto.getReplication().setIsEnabled(false);
			// The same preferred configuration is used on each iteration, so every DTO gets the
			// same destination.
			String preferredDestination = getReplManager().getPreferredReplDestination(preferredConfig);
			vmDto.getReplication().setPreferredDestinationId(preferredDestination);
			vmDtos.add(vmDto);
		}

		return vmDtos;
	}

	/**
	 * Does nothing when any argument is null or the property set is empty. ReplConfigVmsImpl is
	 * loaded with the stored configuration. Each named property is then copied from newReplConfig
	 * by reflection, which calls the matching overridden setter and so the ReplManager operation
	 * behind it.
	 */
	@Override
	public void updateReplConfig(VirtualMachine vm, VirtualMachineReplicationConfig newReplConfig,
			Set<String> propertiesToBeUpdated) throws PelvemexException {
		if (vm != null && newReplConfig != null && propertiesToBeUpdated != null && !propertiesToBeUpdated.isEmpty()) {
			ReplConfigVmsImpl rcImpl = new ReplConfigVmsImpl(getReplManager(), vm.getUuid().getValue(), newReplConfig);
			ReflectUtils ru = ReflectUtils.getInstance();
			BrokerImplInfo replImplInfo = new BrokerImplInfo(rcImpl);

			// Each property goes through the overriding setter of ReplConfigVmsImpl
			for (String aProperty : propertiesToBeUpdated) {
				// A property without an overriding setter is rejected. Properties handled earlier,
				// in the set's iteration order, have already been applied and are not rolled back.
				if (!replImplInfo.isSetterImplemented(aProperty)) {
					throw new PelvemexException("Update of property " + aProperty + " is not supported.");
				}
				ru.setFieldValue(rcImpl, aProperty, ru.getFieldValue(newReplConfig, aProperty));
				// The setters cannot throw checked exceptions, so they store failures instead.
				// Reading the stored failure after each property stops the update at the first one
				// that failed.
				PelvemexException te = rcImpl.getLastOperationException();
				if (te != null) {
					throw te;
				}
			}
		}
	}

	/**
	 * Accessors for the process-wide singletons. getPaginatedVms, findLiveSyntheticVMsInternal and
	 * createClone go through these, while several other methods call getInstance directly.
	 */
	public ReplManager getReplManager() {
		return ReplManager.getInstance();
	}

	public HypervisorMultiplexor getHypervisorMultiplexor() {
		return HypervisorMultiplexor.getInstance();
	}

	public SnapshotManager getSnapshotManager() {
		return SnapshotManager.getInstance();
	}

	public SnapshotInventory getSnapshotInventory() {
		return SnapshotInventoryImpl.getInstance();
	}

	public UuidAssociation getUuidAssociation() {
		return UuidAssociation.getInstance();
	}

	// Update procedures for VM
	private class ReplConfigVmsImpl extends VirtualMachineReplicationConfig {
		/**
		 * ReplManager used by the setters. While it is null, the overridden setters behave as
		 * plain field setters.
		 */
		private ReplManager replMgr;
		/**
		 * Failure from the most recent setter; it is cleared when read.
		 */
		private PelvemexException lastOperationException;
		private String pelvemexUuid;
		/**
		 * Link id taken from the incoming configuration's path. The constructor lookup and the
		 * pause and threshold setters all pass it as is, null included.
		 */
		private String replLinkId; // could be null.

		/**
		 * Throws when the Pelvemex UUID has no association, so updateReplConfig fails before any
		 * property is applied.
		 */
		private ReplConfigVmsImpl(ReplManager rm, String pelvemexUuid, VirtualMachineReplicationConfig incomingReplConfig)
				throws PelvemexException {
			String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
			if (vmId == null) {
				Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
				throw new PelvemexException(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
			}
			DatastoreReplicationPath path = incomingReplConfig.getPath();
			this.replLinkId = (path != null ? path.getId() : null);

			// Loads the stored outgoing configuration for this VM and link into this object, so
			// fields that are not updated keep their stored values.
			Adapter.adaptReplConfig(rm.findOutgoingReplVmConfiguration(vmId, replLinkId), this);

			// Assigned only after adaptReplConfig has filled this object. Any overridden setter
			// that the adaptation triggers sees null here and changes only the DTO field, not the
			// stored configuration.
			this.replMgr = rm;
			this.pelvemexUuid = pelvemexUuid;
		}

		/**
		 * A true argument pauses replication and false resumes it, as the two audit messages show.
		 * Failures are stored in lastOperationException rather than propagated.
		 */
		@Override
		public void setIsPaused(boolean enabled) {
			if (replMgr != null) {
				try {
					String vmId = UuidAssociation.getInstance().getInstanceUuid(this.pelvemexUuid);
					if (vmId == null) {
						Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, this.pelvemexUuid);
						throw new PelvemexException(
								Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, this.pelvemexUuid));
					}
					// The change is limited to this VM and the link id captured by the
					// constructor.
					replMgr.pauseVmReplication(Collections.singletonList(vmId), this.replLinkId, enabled, true);
					VirtualMachine vm = getVm(this.pelvemexUuid);
					String vmName = vm != null ? vm.getVmware().getName() : vmId;
					Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
					if (enabled) {
						Log.log(Log.Message.USER_ACTION_PAUSED_VM_REPLICATION,
								new Object[] { credentialsProvider.getUsername(), vmName });
					} else {
						Log.log(Log.Message.USER_ACTION_RESUME_VM_REPLICATION,
								new Object[] { credentialsProvider.getUsername(), vmName });
					}
				} catch (PelvemexException te) {
					this.lastOperationException = te;
				}
			}

			// The DTO field is updated even when the ReplManager call failed. Callers learn of the
			// failure only through getLastOperationException.
			super.setIsPaused(enabled);
		}

		/**
		 * Follows the same pattern as setIsPaused: resolve the VM, change its lag threshold in
		 * ReplManager for this link, write an audit entry with the new value, and store any
		 * failure. The field is set whether or not the call succeeded.
		 */
		@Override
		public void setAlertThresholdMinutes(int lagAlertThresholdInMin) {
			if (replMgr != null) {
				try {
					String vmId = UuidAssociation.getInstance().getInstanceUuid(this.pelvemexUuid);
					if (vmId == null) {
						Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, this.pelvemexUuid);
						throw new PelvemexException(
								Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, this.pelvemexUuid));
					}
					replMgr.setLagThresholdInMinutes(vmId, this.replLinkId, lagAlertThresholdInMin, false, true);
					VirtualMachine vm = getVm(this.pelvemexUuid);
					String vmName = vm != null ? vm.getVmware().getName() : vmId;
					Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
					Log.log(Log.Message.USER_ACTION_CHANGE_LAG_THRESHOLD, new Object[] {
							credentialsProvider.getUsername(), vmName, Integer.valueOf(lagAlertThresholdInMin) });
				} catch (PelvemexException te) {
					this.lastOperationException = te;
				}
			}
			super.setAlertThresholdMinutes(lagAlertThresholdInMin);
		}

		/**
		 * Moves the VM's replication to another destination link, which must exist in ReplManager.
		 * The error message names the link by display name, or by id when the name is empty.
		 * Unlike the other setters, the DTO path changes only after ReplManager has accepted the
		 * move.
		 */
		@Override
		public void setPath(DatastoreReplicationPath apiReplLink) {
			if (replMgr != null) {
				try {
					// apiReplLink is dereferenced here without a check, so a path update needs a
					// non-null path.
					ReplLink replLink = replMgr.findReplLink(apiReplLink.getId());
					if (replLink == null) {
						String link = apiReplLink.getDisplayName();
						if (link == null || link.isEmpty()) {
							link = apiReplLink.getId();
						}

						throw new PelvemexException("Unable to look up replication destination '" + link + "'.");
					}

					String vmId = UuidAssociation.getInstance().getInstanceUuid(this.pelvemexUuid);
					if (vmId == null) {
						Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, this.pelvemexUuid);
						throw new PelvemexException(
								Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, this.pelvemexUuid));
					}
					replMgr.updatePathForVmReplConfig(Collections.singletonList(vmId), replLink.getId(), false, true);
					VirtualMachine vm = getVm(this.pelvemexUuid);
					String vmName = vm != null ? vm.getVmware().getName() : vmId;
					Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
					Log.log(Log.Message.USER_ACTION_CHANGE_REPL_DESTINATION, new Object[] {
							credentialsProvider.getUsername(), vmName, replLink.getLabel() });

					// update DTO representation
					Adapter.adaptReplLink(replLink, apiReplLink);
					// apiReplLink was first overwritten from the stored link, so the DTO keeps
					// ReplManager's values for the link rather than those of the request.
					super.setPath(apiReplLink);
				} catch (PelvemexException te) {
					this.lastOperationException = te;
				}
			}
		}

		/**
		 * Read-and-clear, so each failure is reported once and a later successful property is not
		 * blamed for it.
		 */
		private PelvemexException getLastOperationException() {
			PelvemexException t = this.lastOperationException;
			this.lastOperationException = null;
			return t;
		}
	}

	/**
	 * Removes a configuration by replication id. The audit entry names the destination directory
	 * for one-shot configurations and the VM name otherwise. An id that matches nothing is only
	 * debug-logged, and no exception is raised.
	 */
	@Override
	public void deleteReplConfig(long replConfigId) throws PelvemexException {
		logger.info("deleting replConfig: " + replConfigId);
		ReplVmConfiguration deletedConfig = getReplManager().removeReplConfig(replConfigId, true, false);
		String vmName = "unknown";
		if (deletedConfig != null) {
			if (deletedConfig.isOneShot()) {
				vmName = deletedConfig.getOneShotDestDir();
			} else {
				vmName = deletedConfig.getVmName();
			}
			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			Log.log(Log.Message.USER_ACTION_DELETE_REPL_CONFIG,
					new Object[] { credentialsProvider.getUsername(), vmName });
		} else {
			logger.debug("Failed to delete because cannot find any ReplVmConfiguration for replId: " + replConfigId);
		}
	}

	@Override
	public void updateVm(VirtualMachine incomingVmWithNewValues, Set<String> propertiesToBeUpdated)
			throws PelvemexException {
		throw new PelvemexException("Sorry, implementation missing.");
	}

	/**
	 * Rejects VMs without live data, converts the schedule into a SnapshotJob and saves it through
	 * SnapshotManager under the user "admin", with the schedule type's lowercase name. An
	 * IOException is wrapped in a PelvemexException.
	 */
	@Override
	public void updateSnapshotSchedule(VirtualMachine vm, VirtualMachineSnapshotSchedule ssSchedule,
			Set<String> propertiesTobeUpdated) throws PelvemexException {
		if (!vm.getIsLive()) {
			throw new PelvemexException("Unable to update snapshot schedule for VM '" + vm.getVmware().getName()
					+ "'.  Cannot set a snapshot schedule for VMs that do not contain live data.");
		}

		com.pelvemex.job.snapshot.SnapshotJob snapshotJob = com.pelvemex.vm.Adapter.toSnapshotJob(ssSchedule, vm);
		try {
			SnapshotManager.getInstance().addAndUpdateJobsAndRefreshAndPublishEvent(
					Collections.singletonList(snapshotJob), "admin",
					ssSchedule.getType().name().toLowerCase(), true);
		} catch (IOException e) {
			logger.debug("error creating schedule:" + Log.backtrace(e));
			throw new PelvemexException("Set snapshot schedule failed: " + e.toString());
		}

		// This check runs after the job has been saved, so a thrown lag warning concerns a
		// schedule that is already stored. Only system default schedules that produce a real
		// schedule are checked. A retention source of -1 minutes marks the schedule as not active
		// for the warning computation.
		if (ssSchedule.getIsSystemDefaultSchedule() && snapshotJob.getSchedule() != NonSchedule.INSTANCE) {
			boolean isActiveSchedule = ssSchedule.getRetentionSourceMinutes() != -1;
			String lagWarning = com.pelvemex.util.Util.getScheduleLagWarnings(ssSchedule.getType(),
					ssSchedule.getCronExpressions(), isActiveSchedule);
			if (lagWarning != null) {
				throw new PelvemexException(lagWarning);
			}
		}
	}

	@Override
	public VmSoProxy getManagedEntity(Uuid meUuid) throws PelvemexException {
		return null;
	}

	@Override
	public List<VmSoProxy> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
		return null;
	}

	/**
	 * Sorting by a performance metric bypasses the inventory listing and goes to
	 * getTopContributorVms. Otherwise the UI sort keys name, pelvemex_uuid, vcenter and host,
	 * matched without case, are rewritten to DTO property paths such as vmware.name. Any other key
	 * passes through unchanged.
	 */
	@Override
	public Page getVms(PageFilterSpec params) {
		if (!StringUtils.isBlank(params.getSortedBy()) && Util.toMetric(params.getSortedBy()) != Util.Metric.NONE) {
			return getTopContributorVms(params);
		}

		String sortedByVal = params.getSortedBy();
		if (!StringUtils.isEmpty(sortedByVal)) {
			if (sortedByVal.equalsIgnoreCase("name")) {
				params.setSortedBy("vmware.name");
			} else if (sortedByVal.equalsIgnoreCase("pelvemex_uuid")) {
				params.setSortedBy("uuid.uuid");
			} else if (sortedByVal.equalsIgnoreCase("vcenter")) {
				params.setSortedBy("vmware.vcenter");
			} else if (sortedByVal.equalsIgnoreCase("host")) {
				params.setSortedBy("vmware.host");
			}
		}

		Page pg = getPaginatedVms(params);
		long numberOfVms = pg.getAbsoluteTotal();
		long longPollTimeout = params.getTimeout();
		// Only an empty, non-overflowing result with a positive timeout and a working change
		// monitor waits. Each wait is bounded by what is left of the budget, measured from a fixed
		// end time, so repeated wakeups cannot stretch the total. Example: with a timeout of 30000
		// ms, an event at 10000 ms wakes the loop; the re-query is still empty, and the next wait
		// is about 20000 ms.
		if (numberOfVms == 0 && longPollTimeout > 0 && !pg.getOverflow() && vmChangeMonitor != null) {
			long endTime = System.currentTimeMillis() + longPollTimeout;
			long waitBudgetLeft = longPollTimeout;
			while (numberOfVms == 0 && !pg.getOverflow() && waitBudgetLeft > 0) {
				Object monitor = vmChangeMonitor.getMonitor();
				synchronized (monitor) {
					try {
						// An interrupt only ends the current wait. The loop re-queries and keeps
						// waiting while budget remains.
						monitor.wait(waitBudgetLeft);
					} catch (InterruptedException e) {
						logger.debug(Log.backtrace(e));
					}
				}
				pg = getPaginatedVms(params);
				numberOfVms = pg.getAbsoluteTotal();
				waitBudgetLeft = endTime - System.currentTimeMillis();
			}
		}

		return pg;
	}

	/**
	 * Builds one page of VMs. It optionally refreshes, gathers deleted and/or live and synthetic
	 * VMs according to the isDeleted filter, merges them, and then sorts and trims. The timestamps
	 * taken between steps feed only the debug timing line.
	 */
	private Page getPaginatedVms(PageFilterSpec params) {
		long startFindTime = System.currentTimeMillis();
		Page page = new Page(params);

		if (params.isRefresh()) {
			getReplManager().refresh();
			getHypervisorMultiplexor().refresh();
		}
		long refreshTime = System.currentTimeMillis();

		// For VMs not captured in collector, we fake information from snapshot
		// metadata.
		Map<String, VirtualMachine> deletedVmsMap = new HashMap<String, VirtualMachine>();
		Map<String, VirtualMachine> liveSyntheticVms = new HashMap<String, VirtualMachine>();
		IncludeFlagType isDeletedFlagType = IncludeFlagType.FALSE;
		// A single "isdeleted" filter value is parsed directly. Zero or several values fall back
		// to the flag read from the "isDeleted" field.
		List<String> isDeletedValues = params.getFilterValues("isdeleted");
		if (CollectionUtils.isNotEmpty(isDeletedValues) && isDeletedValues.size() == 1) {
			isDeletedFlagType = IncludeFlagType.getType(isDeletedValues.get(0));
		} else {
			isDeletedFlagType = params.getFlagTypeByField("isDeleted");
		}

		long findDeleteTime = 0l;
		long findLiveSyntheticTime = 0l;
		// BOTH gathers both kinds, TRUE only deleted VMs, and FALSE or any other value only live
		// and synthetic ones. Timestamps are set so that skipped steps show 0 ms in the timing
		// line.
		switch (isDeletedFlagType) {
		case BOTH:
			deletedVmsMap = findDeletedVms(params);
			findDeleteTime = System.currentTimeMillis();
			liveSyntheticVms = findLiveSyntheticVMs(params, page);
			findLiveSyntheticTime = System.currentTimeMillis();
			break;
		case TRUE:
			deletedVmsMap = findDeletedVms(params);
			findDeleteTime = System.currentTimeMillis();
			findLiveSyntheticTime = findDeleteTime;
			break;
		case FALSE:
		default:
			findDeleteTime = refreshTime;
			liveSyntheticVms = findLiveSyntheticVMs(params, page);
			findLiveSyntheticTime = System.currentTimeMillis();
			break;
		}

		// prioretize live or synthetic VM over deleted VM.
		for (String pelvemexUuid : liveSyntheticVms.keySet()) {
			deletedVmsMap.remove(pelvemexUuid);
		}
		liveSyntheticVms.putAll(deletedVmsMap);
		long mergeTime = System.currentTimeMillis();

		int totalCountBeforePurge = liveSyntheticVms.size();

		// if just check the long poll event, no need to build the Page.
		if (!params.getAllStats() && params.getTimeout() > 0 && totalCountBeforePurge > page.getLimit()) {
			// A long-poll request with more matches than the page limit gets a page that carries
			// only the overflow flag and its time, with no items. getVms stops waiting as soon as
			// overflow is set.
			page.setOverflow(true);
			page.setCompletedIn(System.currentTimeMillis() - startFindTime);
			return page;
		}

		// The absolute total is the merged count, taken before sorting trims the items.
		page.setItems(new ArrayList<>(liveSyntheticVms.values()));
		page.setAbsoluteTotal(liveSyntheticVms.size());

		long purgeTime = 0;
		long statsTime = 0;

		// sort on the performance order to purge page to be modulo page limit
		// or sort on UI only, no page purge, because all of them are in only
		// one page
		if (!params.getAllStats()) {
			// Without allStats, sortPurge orders and trims the page by params. With allStats,
			// sortPurgeByOffset trims first, so the detailed statistics are fetched only for the
			// VMs left on the page.
			page.sortPurge(params);
			purgeTime = System.currentTimeMillis();
			statsTime = purgeTime;
		} else {
			logger.debug("total item before sort: " + page.getItems().size());
			page.sortPurgeByOffset(params);
			purgeTime = System.currentTimeMillis();
			logger.debug("total item after sort: " + page.getItems().size());

			populateFullPerformanceStats(page, params);
			statsTime = System.currentTimeMillis();
		}

		logger.debug("getVms timing|refresh=" + (refreshTime - startFindTime) + "|deleted="
				+ (findDeleteTime - refreshTime) + "|live=" + (findLiveSyntheticTime - findDeleteTime) + "|merge="
				+ (mergeTime - findLiveSyntheticTime) + "|purge=" + (purgeTime - mergeTime) + "|stats="
				+ (statsTime - purgeTime));

		// The next and previous URLs are derived from params after trimming.
		page.calculateNextUrl(params);
		page.calculatePrevUrl(params);
		page.setCompletedIn(System.currentTimeMillis() - startFindTime);
		return page;
	}

	/**
	 * Logs a failed performance-data read and adds it to the page as an error.
	 */
	private static void addPerfStatsError(Page page, PersistenceException e) {
		// Logging goes through LogThrottler, while every call still adds an error bean to the
		// page. A blank exception message falls back to the exception's toString.
		LogThrottler.logEveryTenMins(UI_GET_VMS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION, e.toString());
		String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString();
		page.addError(Resource.createErrorBean(e, UI_GET_VMS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION.getCode(),
				"Error fetching performance data of VMs", UI_GET_VMS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION
				.getRuntimeMessageTemplate(), msg));
	}

	/**
	 * populate the detail stats for the VMs of a given page. In this case, the page is not purged and page item is not
	 * sorted on performance, we need to populate detail performance stats on limited number of VMs.
	 *
	 */
	void populateFullPerformanceStats(Page page, PageFilterSpec params) {
		// The window starts no earlier than seven days ago: a null since, or one ten days back,
		// becomes seven days ago, and the window ends now. Each VM with an instance UUID gets a
		// fresh Stats stamped with the current time. That Stats is then filled with the slices
		// returned by one grouped query covering all such VMs. VMs without an instance UUID are
		// skipped and keep their previous stats.
		logger.debug("current page: " + page.getPage() + ", total page: " + page.getPageTotal() + ", total items: "
				+ page.getAbsoluteTotal());

		Date daysAgo7 = com.pelvemex.util.Util.getTime7DaysAgo();
		Date perfSince = params.getSince();
		if (perfSince == null || perfSince.before(daysAgo7)) {
			logger.debug("The perfsince provided is invalid, set it to 7 days ago.");
			perfSince = daysAgo7;
		}
		Date endPerfSince = Calendar.getInstance().getTime();
		ArrayList<String> uuids = new ArrayList<String>();
		HashMap<String, VirtualMachine> vms = new HashMap<String, VirtualMachine>();

		for (VirtualMachine vm : (List<VirtualMachine>) (List) page.getItems()) {
			if (vm.getVmware().getInstanceUuids().isEmpty()) {
				logger.debug("Got a VM without instanceUuid: " + vm.getUuid().toString());
				continue;
			}
			String vmId = vm.getVmware().getInstanceUuids().get(0);
			uuids.add(vmId);
			vms.put(vmId, vm);
			vm.setStat(new Stats<VirtualMachineStat>(Calendar.getInstance().getTimeInMillis()));
			vm.getStat().setCommonUuid(vm.getUuid());
		}

		// bulk query and populate vms
		try {
			// Any exception during the bulk query or while attaching slices is only debug-logged,
			// and the slices added so far stay in place.
			List<PerfStatsNormalizedVmDataPoint> points = new GetPerfStatsVm().groupVmPerfStats(perfSince,
					endPerfSince, Ordering.DESCENDING, 0, uuids);
			for (PerfStatsNormalizedVmDataPoint p : points) {
				// Points are matched back to VMs by vcenter_uuid, the same instance UUID used as
				// the map key above.
				VirtualMachine vm = vms.get(p.vcenter_uuid);
				vm.getStat().addSlice(p.createVMPerfSlice(p, null, null, null));
			}
		} catch (Exception ex) {
			logger.debug(Log.backtrace(ex));
		}
	}

	/**
	 * Builds deleted-VM entries from the deleted-VM records for the window from since to until.
	 * since is required: without it an IllegalArgumentException is thrown, and neither
	 * getPaginatedVms nor getVms catches it. A missing until means now, and a database failure
	 * yields an empty map.
	 */
	private Map<String, VirtualMachine> findDeletedVms(PageFilterSpec params) {
		Map<String, VirtualMachine> vmMap = new HashMap<String, VirtualMachine>();

		Date since = params.getSince();
		Date until = params.getUntil();
		if (since == null) {
			logger.warn("findDeletedVms, since is null, return empty list");
			throw new IllegalArgumentException("since attribute must be provided");
		}

		if (until == null) {
			until = Calendar.getInstance().getTime();
		}
		List<DeletedVmRecord> records = new ArrayList<DeletedVmRecord>();

		try {
			records = (List) new GetDeletedVms(since, until).execute();
		} catch (PersistenceException ex) {
			logger.debug("Failed to GetDeletedVms(), reason: " + ex.toString());
		}

		logger.debug("Deleted VM records found: " + records.size() + ", from " + DateFormatISO8601.format(since)
				+ ", until " + DateFormatISO8601.format(until));

		for (DeletedVmRecord record : records) {
			VirtualMachine foundVm = vmMap.get(record.getPelvemexUuid());
			// Deleted-VM records can repeat for one Pelvemex UUID, and only the one with the newest
			// timestamp is kept. For example, records at 1000 ms and 3000 ms keep the 3000 ms one,
			// whatever order they arrive in.
			if (foundVm == null || (record.getTimestampInMs() > foundVm.getLastUpdatedTime())) {
				VirtualMachine vm = new VirtualMachine(new Uuid(record.getPelvemexUuid()));

				vm.setIsLive(false);
				vm.setIsDeleted(true);

				vm.setTimeDeleted(new Date(record.getTimestampInMs()));
				vm.getVmware().setInstanceUuids(Collections.singletonList(record.getVcenterUuid()));
				vm.getVmware().setName(record.getName());
				// lastUpdatedTime carries the record timestamp, so later records for the same UUID
				// are compared against it.
				vm.setLastUpdatedTime(record.getTimestampInMs());
				vmMap.put(record.getPelvemexUuid(), vm);
			}
		}
		return vmMap;
	}

	/**
	 * Retrieve the live and synthetic VM from collector.
	 */
	private Map<String, VirtualMachine> findLiveSyntheticVMs(PageFilterSpec params, Page page) {
		// As for collector, it might occur in the middle of a long poll query.
		// This should be only an very rare event,
		// but if it does occur, we want to detect and redo the query.

		if (params.getTimeout() > 0) {
			Map<String, VirtualMachine> result = null;
			// Makes up to two attempts. An attempt counts as consistent when the collector's last
			// finish time is equal before and after it. If both attempts overlap a collection, the
			// failure is logged and the second result is still returned. Without a timeout, no
			// check is made.
			for (int attempts = 0; attempts < 2; attempts++) {
				final Date before = Collector.getCollector().getLastCollectionTimeFinished();
				result = findLiveSyntheticVMsInternal(params, page);
				final Date after = Collector.getCollector().getLastCollectionTimeFinished();
				if (before.equals(after)) {
					return result;
				}
				logger.debug("Discovered collector run during long-poll query, attempt=" + attempts);
			}
			Log.log(VM_QUERY_CONCURRENCY_FAILED);
			return result;
		} else {
			return findLiveSyntheticVMsInternal(params, page);
		}
	}

	/**
	 * Builds API VMs for every inventory VM that matches params, each combining inventory data
	 * with a start and an end performance sample. A batch pass fetches all samples at the newest
	 * sample time and at the earliest sample time within the seven days before it, and pairs them
	 * per VM. VMs not placed by the batch pass get two per-VM queries each. Finally, each listed
	 * VM gets its distance from the set's maximum space and latency, and its change rate. The page
	 * receives the batch timestamps as global offsets, or 0 when they are unknown.
	 */
	protected Map<String, VirtualMachine> findLiveSyntheticVMsInternal(PageFilterSpec params, Page page) {
		long startTime = System.currentTimeMillis();
		long globalMaxOffset = 0;
		long globalMinOffset = 0;
		Map<String, VirtualMachine> vmMap = new HashMap<String, VirtualMachine>();
		Collection<com.pelvemex.vm.VirtualMachine> allVms = getHypervisorMultiplexor().allVirtualMachines();
		long t2 = System.currentTimeMillis();
		long t5 = 0;
		long t6 = 0;

		// With an empty inventory the map stays empty and both offsets are set to 0.
		if (!CollectionUtils.isEmpty(allVms)) {
			double maxSpaceUsageSoFar = 0.0;
			double maxLatencySoFar = 0.0;
			List<String> vmUuids = new ArrayList<String>();
			String vmId = null;
			Map<String, com.pelvemex.vm.VirtualMachine> hVmList = null;

			hVmList = new HashMap<String, com.pelvemex.vm.VirtualMachine>(allVms == null ? 0 : allVms.size());

			// Keyed by instance UUID, the form carried by performance data points. Entries are
			// removed once the batch pass has placed their VM.
			for (com.pelvemex.vm.VirtualMachine vm : allVms) {
				hVmList.put(vm.uuid(), vm);
			}

			Map<String, Integer> pinnedVmMap = null;
			// A failure reading pinned VMs is reported on the page but does not stop the listing;
			// adaptVm then receives a null pinned map.
			try {
				pinnedVmMap = new GetPinned().pinnedVm(null);
			} catch (PersistenceException e) {
				Log.log(UI_GET_PINNED_VM_FAILED, e.toString());
				String msg = !StringUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString();
				page.addError(Resource.createErrorBean(e, UI_GET_PINNED_VM_FAILED.getCode(), "Error fetching pinned VMs",
						UI_GET_PINNED_VM_FAILED.getRuntimeMessageTemplate(), msg));
			}
			long t3 = System.currentTimeMillis();

			Map<String, List<SnapshotJob>> snapshotJobs = null;
			try {
				snapshotJobs = getSnapshotManager().getAllJobsAsMap();
			} catch (Exception ex) {
				logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
			}
			long t4 = System.currentTimeMillis();

			try {
				// Descending order with a count of 1 gives the newest sample across all VMs, whose
				// timestamp becomes globalMaxOffset.
				ArrayList<? extends PerfStatsNormalizedDataPoint> endList = new GetPerfStatsVm().vmPerfStats(null, null,
						Ordering.DESCENDING, 1, null);

				Date endTimestamp = extractTimestamp(endList);
				if (endTimestamp != null) {
					// global max offset
					globalMaxOffset = endTimestamp.getTime();

					// Retrieve perfstats for VM at end timestamp.
					endList = new GetPerfStatsVm().vmPerfStats(endTimestamp, endTimestamp, Ordering.NONE, 0, null);
					t5 = System.currentTimeMillis();

					// Retrieve perfstats for VM at start timestamp.
					ArrayList<? extends PerfStatsNormalizedDataPoint> startList = null;
					// Finds the earliest sample within the seven days ending at the newest
					// timestamp; its time becomes globalMinOffset. Example: a newest sample on day
					// 10 searches from day 3.
					startList = new GetPerfStatsVm().vmPerfStats(com.pelvemex.util.Util.addDays(endTimestamp, -7),
							endTimestamp, Ordering.ASCENDING, 1, null);
					Date startTimestamp = extractTimestamp(startList);
					if (startTimestamp != null) {
						startList = new GetPerfStatsVm().vmPerfStats(startTimestamp, startTimestamp, Ordering.NONE, 0,
								null);

						// global min offset
						globalMinOffset = startTimestamp.getTime();
					}
					t6 = System.currentTimeMillis();

					// If no start timestamp was found, this map stays empty. The batch match below
					// is then skipped, and every VM falls through to the per-VM pass.
					Map<String, PerfStatsNormalizedDataPoint> hStartDataPoints = new HashMap<String, PerfStatsNormalizedDataPoint>(
							(startList == null ? 0 : startList.size()));
					if (startList != null)

					{
						for (PerfStatsNormalizedDataPoint dp : startList) {
							if (dp != null) {
								String key = VirtualMachineUtil.buildDataPointMapKey(dp);
								hStartDataPoints.put(key, dp);
							}
						}
					}

					// Start and end samples are paired by the key from buildDataPointMapKey. An
					// end sample without a start partner is skipped and its VM is left for the
					// per-VM pass. Samples for VMs absent from the inventory are ignored.
					if (endList != null && endList.size() > 0 && hStartDataPoints.size() > 0) {
						for (PerfStatsNormalizedDataPoint dpEnd : endList) {
							if (dpEnd != null) {
								String vCenterUuid = VirtualMachineUtil.getVCenterUuidFromDataPoint(dpEnd);
								String key = VirtualMachineUtil.buildDataPointMapKey(dpEnd);
								PerfStatsNormalizedDataPoint dpStart = hStartDataPoints.get(key);
								// Extract stats from this VM and add it to the
								// ReturnedVMs

								if (dpStart != null) {
									com.pelvemex.vm.VirtualMachine vm = hVmList.get(vCenterUuid);
									if (vm != null) {
										VirtualMachine domainVM = new VirtualMachine(new Uuid(vm.getPelvemexUuid()));
										com.pelvemex.vm.Adapter.adaptVm(vm, domainVM, snapshotJobs, dpEnd, dpStart,
												pinnedVmMap, getSnapshotInventory(), getReplManager());
										if (com.pelvemex.vm.Adapter.isVirtualMachineMatch(params, domainVM)) {
											vmMap.put(vm.getPelvemexUuid(), domainVM);
											maxSpaceUsageSoFar = setMaxUsageSoFar(domainVM.getLatestStat(),
													maxSpaceUsageSoFar);
											maxLatencySoFar = setMaxLatencySoFar(domainVM.getLatestStat(),
													maxLatencySoFar);
											vmId = domainVM.getUuid().getValue();

											// The Pelvemex UUID is mapped back to its instance
											// UUID to collect ids for the change-rate query. A VM
											// without an association is still listed but gets no
											// change rate.
											vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
											if (vmId != null) {
												vmUuids.add(vmId);
											} else {
												Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC,
														domainVM.getUuid().getValue());
											}
											// Only VMs that passed the filter are removed. A VM
											// filtered out here is adapted and tested again in the
											// per-VM pass, with its own samples.
											hVmList.remove(vCenterUuid);
										}
									}
								}
							}
						}
					}
				}
			} catch (PersistenceException e) {
				// The failure is logged through LogThrottler and is not added to the page, unlike
				// the per-VM errors.
				LogThrottler.logEveryTenMins(Log.Message.UI_GET_VMS_AND_STATS_FAILED, Log.backtrace(e));
				// Fall back to the per-VM queries below.
			}

			long t7 = System.currentTimeMillis();
			// using info on current active VMs as a seed to build a basic VM
			// entry; then
			// use the updated starting point in time for populating the stats
			Date daysAgo7 = com.pelvemex.util.Util.getTime7DaysAgo();
			// Each remaining VM gets its first and its latest sample since seven days ago. On a
			// database error, the error goes on the page and the VM is still adapted with whatever
			// samples were read, possibly none.
			for (com.pelvemex.vm.VirtualMachine vm : hVmList.values()) {
				PerfStatsNormalizedVmDataPoint dpStart = null;
				PerfStatsNormalizedVmDataPoint dpEnd = null;

				try {
					// get the very first data point and the last data point
					// since 7 days ago
					// this returns a single element of either first or latest
					// since given date
					ArrayList<PerfStatsNormalizedVmDataPoint> tmp = new GetPerfStatsVm().vmPerfStats(daysAgo7, null,
							Ordering.ASCENDING, 1, vm.uuid());
					if (tmp != null && tmp.size() > 0) {
						dpStart = tmp.get(0);
					}

					tmp = new GetPerfStatsVm().vmPerfStats(daysAgo7, null, Ordering.DESCENDING, 1, vm.uuid());
					if (tmp != null && tmp.size() > 0) {
						dpEnd = tmp.get(0);
					}

				} catch (PersistenceException e) {
					addPerfStatsError(page, e);
				}

				VirtualMachine domainVM = new VirtualMachine(new Uuid(vm.getPelvemexUuid()));
				com.pelvemex.vm.Adapter.adaptVm(vm, domainVM, snapshotJobs, dpEnd, dpStart, pinnedVmMap,
						getSnapshotInventory(), getReplManager());
				if (com.pelvemex.vm.Adapter.isVirtualMachineMatch(params, domainVM)) {
					vmMap.put(vm.getPelvemexUuid(), domainVM);
					maxSpaceUsageSoFar = setMaxUsageSoFar(domainVM.getLatestStat(), maxSpaceUsageSoFar);
					maxLatencySoFar = setMaxLatencySoFar(domainVM.getLatestStat(), maxLatencySoFar);
					vmId = domainVM.getUuid().getValue();
					vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
					if (vmId != null) {
						vmUuids.add(vmId);
					} else {
						Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, domainVM.getUuid().getValue());
					}
				}
			}
			long t8 = System.currentTimeMillis();
			// Runs after both passes because the differences need the maxima over the whole result
			// set.
			setDiffFromMaxUsageAndLatency(vmMap.values(), maxSpaceUsageSoFar, maxLatencySoFar);
			setChangeRateForVMs(vmMap.values(), vmUuids);
			long t9 = System.currentTimeMillis();

			// When the batch pass never reached its queries, t5 and t6 take the preceding
			// timestamps. Those timing segments then print 0 instead of a negative number.
			if (t5 == 0) {
				t5 = t4;
			}

			if (t6 == 0) {
				t6 = t5;
			}
			logger.debug("findLiveSyntheticVMs timing|allVms=" + (t2 - startTime) + "|pin=" + (t3 - t2) + "|snap="
					+ (t4 - t3) + "|endList=" + (t5 - t4) + "|startList=" + (t6 - t5) + "|batchVms=" + (t7 - t6)
					+ "|singleVms=" + (t8 - t7) + "|changeRate=" + (t9 - t8));
		}

		page.setGlobalMaxOffset(globalMaxOffset);
		page.setGlobalMinOffset(globalMinOffset);
		return vmMap;
	}

	/**
	 * go through each vm perf slice and adjust its set specific field
	 *
	 * @param vms
	 */
	protected void setDiffFromMaxUsageAndLatency(Collection<VirtualMachine> vms, double maxSpaceUsageSoFar,
			double maxLatencySoFar) {
		// Example: with a set maximum of 500 GiB, a VM using 100 GiB plus 20 GiB of Pelvemex
		// snapshots gets a difference of 380 GiB. Each VM must already have a latest stat.
		for (VirtualMachine vm : vms) {
			VirtualMachineStat perfSlice = vm.getLatestStat();
			updateCommonPerfSliceMaxSpaceUsageInSet(perfSlice, maxSpaceUsageSoFar);
			updateCommonPerfSliceMaxLatencyUsageInSet(perfSlice, maxLatencySoFar);
		}
	}

	/**
	 * update the perfslice (both VM and Pelvemex) with diff usage value with max usage within the set
	 *
	 * @param perfSlice
	 * @param maxSpaceUsageSoFar
	 */
	protected void updateCommonPerfSliceMaxSpaceUsageInSet(CommonStat perfSlice, double maxSpaceUsageSoFar) {
		// Missing snapshot usage counts as 0, matching setMaxUsageSoFar, so the VM with the most
		// usage gets a difference of exactly 0.
		double usedSpacePelvemexSnapshot = (perfSlice.getSpaceUsedSnapshotsPelvemexGiB() != null
				? perfSlice.getSpaceUsedSnapshotsPelvemexGiB().doubleValue() : 0.0);
		double totalSpace = usedSpacePelvemexSnapshot + perfSlice.getSpaceUsedGiB();
		double diff = maxSpaceUsageSoFar - totalSpace;
		perfSlice.setSpaceUsedDifferenceFromMaxInSetGiB(diff);
	}

	/**
	 * An inactive slice counts as zero latency and so gets the set maximum as its difference.
	 * Otherwise the larger of host and network latency is used. Example: host 3 ms, network 5 ms
	 * and a set maximum of 12 ms give 7 ms.
	 */
	protected void updateCommonPerfSliceMaxLatencyUsageInSet(CommonStat perfSlice, double maxLatencySoFar) {
		double totalLatency = ((perfSlice.isInactive()) ? 0.0
				: Math.max(perfSlice.getLatencyHostMs(), perfSlice.getLatencyNetworkMs()));
		double diff = maxLatencySoFar - totalLatency;
		perfSlice.setLatencyDifferenceFromMaxInSetMs(diff);
	}

	/**
	 * Of a list of provided VM ids, this function sets their change rate in their API object
	 *
	 * @param vms
	 *            API VirtualMachines collection
	 * @param vmUuids
	 *            Set of VM ids corresponding to the API VirtualMachines collection
	 */
	protected void setChangeRateForVMs(Collection<VirtualMachine> vms, List<String> vmUuids) {
		// Nothing changes when either collection is empty. One query fetches histories for all
		// ids, keyed by their vmUuid, which is the instance UUID. VMs without an association are
		// skipped. VMs with no history or a non-positive estimate get 0 MB per day. If the query
		// fails, the error is logged and no VM's rate is set.
		if (CollectionUtils.isEmpty(vms) || CollectionUtils.isEmpty(vmUuids)) {
			return;
		}

		try {
			List<ChangeRateHistory> crh = (List) new GetChangeRateHistoryForVm(vmUuids, false).execute();
			Map<String, ChangeRateHistory> histories = new HashMap<String, ChangeRateHistory>();
			for (ChangeRateHistory c : crh) {
				histories.put(c.vmUuid, c);
			}

			// Add to the API VMs
			for (VirtualMachine vm : vms) {
				String vmId = vm.getUuid().getValue();
				vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
				if (vmId == null) {
					Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, vm.getUuid().getValue());
					continue;
				}

				ChangeRateHistory c = histories.get(vmId);
				double changeMBPerDay = 0.0;
				if (c != null) {
					// Set it to the API Vm
					if (c.changeRateEstimate > 0) {
						changeMBPerDay = com.pelvemex.util.Util.convertBytesToMB(c.changeRateEstimate);
					}
				}
				vm.getLatestStat().setChangeMBPerDay(changeMBPerDay);
			}
		} catch (PersistenceException e) {
			logger.error("Error retrieving change rate for VMs: " + Log.backtrace(e));
		}
	}

	/**
	 * Returns the running maximum of the larger of host and network latency; inactive slices leave
	 * it unchanged. Callers feed the result back in for the next VM.
	 */
	protected double setMaxLatencySoFar(CommonStat perfSlice, double maxLatencySoFar) {
		if (!perfSlice.isInactive()) {
			maxLatencySoFar = Math.max(maxLatencySoFar,
					Math.max(perfSlice.getLatencyHostMs(), perfSlice.getLatencyNetworkMs()));
		}
		return maxLatencySoFar;
	}

	/**
	 * Returns the running maximum of used space plus Pelvemex snapshot space, with null snapshot
	 * space counted as 0. Example: totals of 40, then 120, then 90 GiB leave 120.
	 */
	protected double setMaxUsageSoFar(VirtualMachineStat perfSlice, double maxSpaceUsageSoFar) {
		// update max usage with current perfslice
		double usedSpacePelvemexSnapshot = (perfSlice.getSpaceUsedSnapshotsPelvemexGiB() != null
				? perfSlice.getSpaceUsedSnapshotsPelvemexGiB().doubleValue() : 0.0);
		double totalUsedSpace = perfSlice.getSpaceUsedGiB();
		double totalSpace = usedSpacePelvemexSnapshot + totalUsedSpace;
		maxSpaceUsageSoFar = Math.max(maxSpaceUsageSoFar, totalSpace);
		return maxSpaceUsageSoFar;
	}

	/**
	 * Returns the timestamp of the first element, or null for a null or empty list or a null first
	 * element. Callers query with a count of 1, so the first element is the only one.
	 */
	protected static Date extractTimestamp(ArrayList<? extends PerfStatsNormalizedDataPoint> list) {
		if (list != null && list.size() > 0) {
			PerfStatsNormalizedDataPoint tmpDp = list.get(0);
			if (tmpDp != null) {
				return tmpDp.sample_ts;
			}
		}
		return null;
	}

	/**
	 * Produces one slice per data point in input order, each tagged with the point's vcenter_uuid.
	 * vms is iterated without a null check.
	 */
	private List<VirtualMachineStat> convertToVMPerfSlice(List<PerfStatsNormalizedVmDataPoint> vms, Metric metric) {
		List<VirtualMachineStat> s = new ArrayList<VirtualMachineStat>();
		Iterator<PerfStatsNormalizedVmDataPoint> itr = vms.iterator();
		while (itr.hasNext()) {
			PerfStatsNormalizedVmDataPoint dp = itr.next();
			s.add(dp.createVMPerfSlice(dp, metric, new Uuid(dp.vcenter_uuid), null));
		}
		return s;
	}

	/**
	 * Ranks VMs by the sort metric directly in the database, up to the page limit. The order is
	 * descending unless the sort order parses as ascending. With since set, the ranking is taken
	 * at that time; otherwise the peak over the last seven days is used. A database error goes on
	 * the page, and the page is returned with an empty item list. The result is not filtered,
	 * sorted or paged any further.
	 */
	public Page getTopContributorVms(PageFilterSpec params) {
		long startTime = System.currentTimeMillis();
		Page page = new Page(params);
		List<VirtualMachine> vmList = new ArrayList<VirtualMachine>();
		page.setItems(vmList);

		Metric metric = Util.toMetric(params.getSortedBy());
		int maxCount = params.getLimit();

		Sort sortOrder = Sort.toSortType(params.getSortOrder());
		DatabaseOperation.Ordering ordering = Ordering.DESCENDING;
		if (sortOrder != null && sortOrder.isAscending()) {
			ordering = Ordering.ASCENDING;
		}

		ArrayList<PerfStatsNormalizedVmDataPoint> dps;
		try {
			if (params.getSince() != null) {
				dps = new GetPerfStatsTopContributors().topContributorsAtTime(params.getSince(), metric, ordering,
						maxCount);
			} else {
				Date daysAgo7 = com.pelvemex.util.Util.getTime7DaysAgo();
				dps = new GetPerfStatsTopContributors().topContributorsAtPeak(daysAgo7, null, metric, ordering,
						maxCount);
			}
		} catch (PersistenceException e) {
			addPerfStatsError(page, e);
			return page;
		}
		if (dps == null) {
			return page;
		}
		for (PerfStatsNormalizedVmDataPoint dp : dps) {
			com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(dp.vcenter_uuid);
			String vmId = null;
			// The VM may no longer be in the hypervisor inventory. In that case the Pelvemex UUID is
			// looked up through the association, and adaptVm gets a null VM.
			if (vm == null) {
				vmId = UuidAssociation.getInstance().getPelvemexUuid(dp.vcenter_uuid);
			} else {
				vmId = vm.getPelvemexUuid();
			}
			// Points whose VM has no known Pelvemex UUID are logged and left out.
			if (vmId == null) {
				Log.log(Log.Message.VCACHE_PELVEMEX_UUID_ASSOC_NOT_FOUND_FOR_VM, dp.vcenter_uuid);
				continue;
			}

			VirtualMachine domainVM = new VirtualMachine(new Uuid(vmId));
			// adaptVm receives no snapshot jobs, no start sample and no pinned map. It also gets a
			// null VM when the VM has left the inventory.
			com.pelvemex.vm.Adapter.adaptVm(vm, domainVM, null, dp, null, null, getSnapshotInventory(), getReplManager(),
					metric);
			vmList.add(domainVM);
		}

		page.setCompletedIn(System.currentTimeMillis() - startTime);

		return page;
	}

	/**
	 * Works like getTrendData but uses one current sample from the real-time collector instead of
	 * a stored series. The page is returned early, without items, when the store is not accepting
	 * files or the collector call fails. With the latency metric, the single slice may be filtered
	 * out, leaving an empty pack.
	 */
	@Override
	public Page getLatestTrendData(String pelvemexUuid, PageFilterSpec params) {
		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
		Page page = new Page(params);
		if (vmId == null) {
			Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
		}

		List<VirtualMachineStat> dataPoints = new ArrayList<VirtualMachineStat>();
		Stats<VirtualMachineStat> slicePack = new Stats<VirtualMachineStat>();
		long startFindTime = System.currentTimeMillis();
		if (vmId != null) {
			String metricName = params.getFieldValueFromQueryMap("metric");
			Metric metric = Util.toMetric(metricName);

			if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
				Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN);
				return page;
			}

			PerfStatsNormalizedVmDataPoint dp = null;
			try {
				dp = RealTimeCollector.getRealTimeCollector().vmPerfStatsCurrent(vmId);
			} catch (Exception e) {
				Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.toString());
				return page;
			}
			VirtualMachineStat perfSlice = dp.createVMPerfSlice(dp, metric, new Uuid(dp.vcenter_uuid), null);

			if (metric.equals(Metric.LATENCY)) {
				dataPoints = (List<VirtualMachineStat>) AbnormalLatencyFilter
						.filterOutAbnormalLatencies(Collections.singletonList(perfSlice));
			} else {
				dataPoints.add(perfSlice);
			}

			slicePack.setSortedStats(dataPoints);
			page.setItems(Collections.singletonList(slicePack));
		}
		page.setCompletedIn(System.currentTimeMillis() - startFindTime);
		return page;
	}

	/**
	 * Resolves every Pelvemex UUID; unresolved ones are logged together and dropped. At least one
	 * resolved id must remain, as checked below. VMs in the inventory that do not allow snapshots
	 * are set aside. VMs missing from the inventory are treated as allowing them.
	 */
	@Override
	public void updateSnapshotScheduleToDefault(List<String> pelvemexUUIDs) throws PelvemexException {
		Set<String> syntheticVMUuids = new HashSet<String>();
		List<String> vmUUIDs = new ArrayList<String>();
		List<String> unmatchedPelvemexUuids = new ArrayList<String>();
		for (String pelvemexUuid : pelvemexUUIDs) {
			String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
			if (vmId != null) {
				vmUUIDs.add(vmId);
			} else {
				unmatchedPelvemexUuids.add(pelvemexUuid);
			}
		}

		if (unmatchedPelvemexUuids.size() > 0) {
			Log.log(VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC,
					com.pelvemex.util.Util.listToString(unmatchedPelvemexUuids, "", 10));
		}

		com.pelvemex.util.Util.checkNotNull("uuids", vmUUIDs);
		com.pelvemex.util.Util.checkGreaterThanZero("request size", vmUUIDs.size());

		for (int i = 0; i < vmUUIDs.size(); i++) {
			String id = vmUUIDs.get(i);
			com.pelvemex.util.Util.checkNotNull("uuid " + i, id);
			com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(id);
			if (vm != null && !vm.syntheticType().snapshotAllowed()) {
				syntheticVMUuids.add(id);
			}
		}
		logger.debug("request reset to default for vm (list) with size:" + vmUUIDs.size() + ":"
				+ com.pelvemex.util.Util.printableString(vmUUIDs, 32));

		// The five lists name the weekly, daily, hourly, monthly and quarterly jobs to delete.
		// Each job is identified by its prefix plus the instance UUID, for example "Daily_"
		// followed by the id.
		List<SnapshotJob> weeklyJobs = new ArrayList<SnapshotJob>();
		for (String uuid : vmUUIDs) {
			if (syntheticVMUuids.contains(uuid)) {
				continue;
			}
			JobTarget target = new JobTarget(uuid, 1);
			SnapshotJob job = new SnapshotJob();
			job.setId("Weekly_" + uuid.toString());
			job.setTarget(target);
			weeklyJobs.add(job);
		}

		List<SnapshotJob> dailyJobs = new ArrayList<SnapshotJob>();
		for (String uuid : vmUUIDs) {
			if (syntheticVMUuids.contains(uuid)) {
				continue;
			}
			JobTarget target = new JobTarget(uuid, 1);
			SnapshotJob job = new SnapshotJob();
			job.setId("Daily_" + uuid.toString());
			job.setTarget(target);
			dailyJobs.add(job);
		}

		List<SnapshotJob> hourlyJobs = new ArrayList<SnapshotJob>();
		for (String uuid : vmUUIDs) {
			if (syntheticVMUuids.contains(uuid)) {
				continue;
			}
			JobTarget target = new JobTarget(uuid, 1);
			SnapshotJob job = new SnapshotJob();
			job.setId("Hourly_" + uuid.toString());
			job.setTarget(target);
			hourlyJobs.add(job);
		}

		List<SnapshotJob> monthlyJobs = new ArrayList<SnapshotJob>();
		for (String uuid : vmUUIDs) {
			if (syntheticVMUuids.contains(uuid)) {
				continue;
			}
			JobTarget target = new JobTarget(uuid, 1);
			SnapshotJob job = new SnapshotJob();
			job.setId("Monthly_" + uuid.toString());
			job.setTarget(target);
			monthlyJobs.add(job);
		}

		List<SnapshotJob> quarterlyJobs = new ArrayList<SnapshotJob>();
		for (String uuid : vmUUIDs) {
			if (syntheticVMUuids.contains(uuid)) {
				continue;
			}
			JobTarget target = new JobTarget(uuid, 1);
			SnapshotJob job = new SnapshotJob();
			job.setId("Quarterly_" + uuid.toString());
			job.setTarget(target);
			quarterlyJobs.add(job);
		}


		try {
			// Deletions run in sequence. An IOException part way through leaves the earlier kinds
			// deleted, and it is rethrown as a PelvemexException before the warehouse refresh.
			SnapshotManager.getInstance().deleteJobs(weeklyJobs, false);
			SnapshotManager.getInstance().deleteJobs(dailyJobs, false);
			SnapshotManager.getInstance().deleteJobs(hourlyJobs, false);
			SnapshotManager.getInstance().deleteJobs(quarterlyJobs, false);
			SnapshotManager.getInstance().deleteJobs(monthlyJobs, false);


		} catch (IOException ioex) {
			logger.debug("error resetting schedule:" + Log.backtrace(ioex));
			throw new PelvemexException("Reset snapshot schedule failed: " + ioex.toString());
		}

		// Trigger refresh on Warehouse Manager
		if (!vmUUIDs.isEmpty()) {
			// Both warehouse calls receive every resolved id, including the set-aside VMs.
			SnapshotManager.getInstance().getWarehouseManagerService().refreshVm(vmUUIDs);
			SnapshotManager.getInstance().getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmUUIDs);
		}

		// Log after successful delete
		String userName = "admin";
		for (String uuid : vmUUIDs) {
			com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(uuid);
			if (!syntheticVMUuids.contains(uuid)) {
				Log.log(Log.Message.USER_ACTION_SNAPSHOT_SCHEDULE_DEFAULT, userName, vm != null ? vm.name() : uuid);
			}
		}
		// VMs that do not allow snapshots fail the request only after every other VM has been
		// reset and logged. The exception can therefore accompany a partial success.
		if (syntheticVMUuids.size() > 0) {
			throw new PelvemexException("Set snapshot schedule failed: "
					+ "cannot set snapshot schedule to default for VMs that do not contain live data");
		}
	}

	/**
	 * Subscribes to snapshot inventory, snapshot job, replication config, pin state, VM cache and
	 * collector-finished events. isRelevantEvent accepts every delivered event, so the selector
	 * alone decides. getVms waits on this monitor's getMonitor object during a long poll.
	 */
	private static class VmChangeMonitor extends ChangeMonitor {
		protected VmChangeMonitor() throws ChangeMonitor.FailedToSetupLongPollException {
			super();
		}

		@Override
		protected boolean setup() {
			EventSelector filter = new EventSelector();
			filter.select(EventType.SNAPSHOT_INVENTORY_READY);
			filter.select(EventType.SNAPSHOT_INVENTORY_REFRESHED);
			filter.select(EventType.SNAPSHOT_JOB_UPDATED);
			filter.select(EventType.REPLICATION_CONFIG_MODIFIED);
			filter.select(EventType.VM_PIN_STATE_MODIFIED);
			filter.select(EventType.VM_CACHE_REFRESHED_GOT_CHANGE);
			filter.select(EventType.COLLECTOR_FINISHED);
			EventService.getInstance().subscribe(this, filter, null);
			return true;
		}

		@Override
		protected boolean isRelevantEvent(Event event, Object handback) {
			return true;
		}
	}

	@Override
	public String createVmListDownloadableUrl(VirtualMachineDownloadableReportFilter filter) throws PelvemexException {
		throw new PelvemexException("This method is not implemented for VMstore.");
	}

	@Override
	public String createStatsDownloadableUrl(String pelvemexUuid, VirtualMachineStatDownloadableReportFilter filter)
			throws PelvemexException {
		throw new PelvemexException("This method is not implemented for VMstore.");
	}

	/**
	 * Clones either from the live VM or, when the spec names a snapshot, from that snapshot. vmId
	 * arrives as a Pelvemex UUID and is replaced by the instance UUID. A request is rejected when
	 * the source is not in the inventory, when it asks for a VM-consistent clone of a template, or
	 * when it asks for a VM clone of a VM that does not allow snapshots. The returned Task is
	 * adapted from the job progress of the created workflow.
	 */
	@Override
	public Task createClone(String vmId, VirtualMachineCloneSpec vmCloneSpec) throws PelvemexException {
		Task task = new Task();
		String instanceUuid = getUuidAssociation().getInstanceUuid(vmId);
		if (instanceUuid == null) {
			throw new PelvemexException(Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, vmId));
		}
		vmId = instanceUuid;

		com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
		if (sourceVM == null) {
			throw new PelvemexException("Create clone failed. Unable to locate source vm using specific vm Id");
		}

		boolean isCloneFromSnapshotRequest = !(StringUtils.isBlank(vmCloneSpec.getSnapshotId()));
		boolean snapshotsAllowed = sourceVM.syntheticType().snapshotAllowed();
		boolean isTemplateSourceVM = sourceVM.template();
		boolean isVMConsistentCloneRequest = vmCloneSpec.getConsistency()
				== VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT;

		if (isTemplateSourceVM && isVMConsistentCloneRequest) {
			throw new PelvemexException("Create clone failed. Cannot perform VM consistent clone on a template");
		}
		if (!isCloneFromSnapshotRequest && !snapshotsAllowed) {
			throw new PelvemexException(
					"Create clone failed. Cannot clone because there is no live data associated with VM '"
							+ sourceVM.name() + "'");
		}

		// An empty id with creator id -1 marks a clone from the VM. It stays in place unless a
		// snapshot id is resolved below.
		SnapshotGlobalIdWrapper snapshotId = new SnapshotGlobalIdWrapper("", -1L);

		if (isCloneFromSnapshotRequest) {
			String specSnapshotId = vmCloneSpec.getSnapshotId();
			String snapshotError = null;
			try {
				SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(specSnapshotId);
				snapshotId = getSnapshotInventory().getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);
				SnapshotAttributes snapshotAttributes = getSnapshotInventory().getSnapshotAttributes(snapshotId);
				// Snapshots made by VAAI, ODX, Hyper-V shares or Cinder are refused, as is one
				// whose instance UUID belongs to another VM. Null attributes pass unchecked.
				if (snapshotAttributes != null) {
					if (snapshotAttributes.getSnapshotKind() == SnapshotKind.VAAI_GENERATED_SNAPSHOT) {
						snapshotError = "Clone from a VAAI snapshot is not supported.";
					} else if (snapshotAttributes.getSnapshotKind() == SnapshotKind.ODX_GENERATED_SNAPSHOT) {
						snapshotError = "Clone from a ODX snapshot is not supported.";
					} else if (snapshotAttributes.getSnapshotKind() == SnapshotKind.HYPERV_SHARE_SNAPSHOT) {
						snapshotError = "Clone from a Hyper-V share snapshot is not supported.";
					} else if (snapshotAttributes.getSnapshotKind() == SnapshotKind.CINDER_GENERATED_SNAPSHOT) {
						snapshotError = "Clone from a Cinder snapshot is not supported.";
					} else if (!snapshotAttributes.vcenterInstanceUUID.equals(vmId)) {
						snapshotError = "The selected snapshot does not reference the VM Id passed into the API";
					}
				}
			} catch (IllegalArgumentException ex) {
				logger.debug("Clone from snapshot operation received an invalid snapshotId: " + specSnapshotId + ", "
						+ Log.backtrace(ex));
				// An IllegalArgumentException, such as one from parsing the snapshot id, gives a
				// fixed message. Any other failure passes on its own message, or its toString when
				// the message is blank.
				snapshotError = "Invalid request snapshotId";
			} catch (Exception e) {
				logger.debug("Clone from snapshot failed: " + Log.backtrace(e));
				snapshotError = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
			}

			if (snapshotError != null) {
				throw new PelvemexException(Log.log(Log.Message.UI_CLONE_CREATE_FAILED, snapshotError));
			}
		}

		// Example: a VM clone keeps the -1 sentinel and counts as a clone from the VM, while a
		// resolved snapshot with its own creator id counts as a snapshot clone. A null wrapper
		// from the inventory also counts as a VM clone.
		boolean isCloneFromVm = snapshotId == null || snapshotId.getCreatorSnapshotId() == -1;

		// Skip the check for snapshot which is created by "Sync from vCenter"
		// since it won't miss any data file. It might miss one VM config file
		// in the VMDirectory. But that file won't be part of clone anyway.
		if (!isCloneFromVm) {
			// Snapshot clones refuse partial snapshots. For VM clones, isAllowSnapshotIncompleteVm
			// decides whether mislocated files block the clone.
			boolean isPartial = false;
			try {
				isPartial = getSnapshotInventory().isPartialSnapshot(vmCloneSpec.getSnapshotId());
			} catch (Exception ex) {
				throw new PelvemexException(ex.getMessage());
			}

			if (isPartial) {
				throw new PelvemexException("Partial snapshot is not supported by this API. Please use \"restore\" API.");
			}
		} else if (!isAllowSnapshotIncompleteVm(sourceVM)) {
			// This VM is missing files. Throw exception.
			throw new PelvemexException("Cannot create clone from VM with missing file(s).");
		}

		// A blank script is sent as null, and any other script is trimmed.
		String customizationScript = (StringUtils.isBlank(vmCloneSpec.getCustomizationScript())) ? null
				: vmCloneSpec.getCustomizationScript().trim();
		CloneDestParam destParam = new CloneDestParam(vmCloneSpec.getDatastoreName(), vmCloneSpec.getFolderMorefValue(),
				vmCloneSpec.getHostClusterMorefValue());
		destParam.setvCenterHostName(vmCloneSpec.getvCenterHostName());

		try {
			String workflowId = null;

			String cloneDestParamInfoString = destParam.toString();
			if (isCloneFromVm) {
				logger.debug(String.format(
						"Request to clone from VM, vmId: %s, Count: %d, Target Name: %s, Consistency: %s, "
								+ "Customization Script: %s, Clone Dest Params: %s",
						vmId, vmCloneSpec.getCount(), vmCloneSpec.getTargetVmName(), vmCloneSpec.getConsistency().name(),
						customizationScript, cloneDestParamInfoString));
				// Only VM_CONSISTENT maps to the VM-consistent mode; every other spec value
				// produces a crash-consistent clone.
				SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;
				if (vmCloneSpec.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT) {
					consistency = SnapshotConsistency.VM_CONSISTENT;
				}
				workflowId = getSnapshotManager().createClones(vmId, vmCloneSpec.getTargetVmName(),
						vmCloneSpec.getCount(), consistency, customizationScript, destParam);
			} else {
				logger.debug(String.format(
						"Request to clone from Snapshot, vmId: %s, snapshotId: %s, Count: %d, Target Name: %s, "
								+ "Customization Script: %s, Clone Dest Params: %s",
						vmId, vmCloneSpec.getSnapshotId(), vmCloneSpec.getCount(), vmCloneSpec.getTargetVmName(),
						customizationScript, cloneDestParamInfoString));
				workflowId = getSnapshotManager().createClones(snapshotId, vmCloneSpec.getTargetVmName(),
						vmCloneSpec.getCount(), customizationScript, destParam, true);
			}
			JobProgress progress = getSnapshotManager().getJobService().getJobProgress(workflowId);
			// When no progress is recorded yet, a queued clone progress carrying the workflow id
			// is built, so a Task can still be returned.
			if (progress == null) {
				logger.debug("Clone create complete but was unable to return the clone progress for " + vmId + ".");
				progress = new JobProgress(workflowId);
				progress.setJobState(JobState.QUEUED);
				progress.setJobType(JobType.CLONE);
				progress.setTargetVmIds(Collections.singletonList(vmId));
				progress.setStatus("completed clone from vm");
			}
			if (progress.getWorkflowId() == null) {
				progress.setWorkflowId(workflowId);
			}

			com.pelvemex.job.Adapter.adaptJobProgressToTask(task, progress, getSnapshotManager().getJobService(),
					EntityTargetType.VM);
			return task;
		} catch (Exception e) {
			// Every failure inside the try, including a PelvemexException, is rewrapped with the
			// clone-failed message and the original message.
			String cloneFrom = isCloneFromVm ? "VM" : "snapshot";
			logger.debug("Clone from " + cloneFrom + " failed:" + Log.backtrace(e));
			throw new PelvemexException(Log.log(Log.Message.UI_CLONE_CREATE_FAILED, e.getMessage()));
		}
	}

	/**
	 * return SO type, or null for all SO type.
	 */
	@Override
	public FilterScope getFilterScope() {
		return null;
	}

	/**
	 * Returns false only when the appliance setting getAllowSnapshotIncompleteVm is on and the VM
	 * has mislocated files. In that case createClone refuses a clone from the VM.
	 */
	public boolean isAllowSnapshotIncompleteVm(com.pelvemex.vm.VirtualMachine vm) {
		if (ApplianceManagerImpl.getInstance().getAllowSnapshotIncompleteVm()
				&& CollectionUtils.isNotEmpty(vm.mislocatedFiles())) {
			return false;
		}
		return true;
	}
}
