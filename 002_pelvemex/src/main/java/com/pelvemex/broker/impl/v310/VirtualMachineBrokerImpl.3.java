package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarning;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarningException;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.collector.RealTimeCollector;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VirtualMachineBrokerImpl implements VirtualMachineBroker {

	protected static Logger logger = Logger.getLogger("api");

	// snapshot schedules

	/*
	 * Counts the VM's custom (non predefined) schedules into countResult[0] and its
	 * schedules with retention enabled into countResult[1].
	 * Returns the VM's snapshot job with the given schedule name, if any.
	 */
	private SnapshotJob countCustomAndEnableSchedule(String vmId, String scheduleName, int[] countResult) throws IOException, ValidationException {
		try {
			List<SnapshotJob> snapshotJobs = SnapshotManager.getInstance().getAllJobs();
			SnapshotJob duplicateJob = null;
			for (SnapshotJob job : snapshotJobs) {
				String scheduleId = job.getId();
				// Job ids are read as the schedule name in tokens[0] and the VM instance uuid in
				// tokens[1]; e.g. "DAILY_abc" splits into ["DAILY", "abc"]. The VM id is compared
				// case-insensitively and the schedule name exactly.
				String[] tokens = StringUtils.splitByWholeSeparator(scheduleId, "_");
				// Return the snapshot job with the same name as the given schedule
				if (scheduleName.equals(tokens[0]) && vmId.equalsIgnoreCase(tokens[1])) {
					// The loop does not stop on a match: the last matching job is returned, and
					// every job of the VM is still counted.
					duplicateJob = job;
				}

				if (vmId.equalsIgnoreCase(tokens[1])) {
					// A name counts as predefined when its upper-cased form occurs in this list
					// string; e.g. "daily" becomes "DAILY", which is found, so it is not counted,
					// while "nightly" is counted as custom.
					if ("HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY".indexOf(tokens[0].toUpperCase()) == -1) {
						countResult[0]++;
					}
					// A retention of -1 means retention is not set; any other value is counted as
					// enabled.
					if (job.getRetentionMinutes() != -1) {
						countResult[1]++;
					}
				}
			}
            return duplicateJob;
    	} catch (IOException e) {
    		logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(e));
    		throw e;
    	}
    }

	protected void validateVmForSnapshotScheduleOperations(VirtualMachine vm, VirtualMachineSnapshotSchedule ssSchedule, boolean isCreate) throws PelvemexException {
		assertNotDeleted(vm);

		if (vm.getUuid() == null || StringUtils.isBlank(vm.getUuid().getUuid())) {
			throw new PelvemexException("Unable to update snapshot schedule for VM '" + vm.getVmware().getName() +
					"'.  The VM is missing a Pelvemex Uuid.");
		}

		final String pelvemexUuid = vm.getUuid().getUuid();

		// The capability check is requested only when both destination and source retention are
		// set, i.e. not -1.
		boolean checkCapability = false;
		if (ssSchedule != null) {
			if (ssSchedule.getRetentionDestinationMinutes() != -1 &&
					ssSchedule.getRetentionSourceMinutes() != -1) {
				checkCapability = true;
			}

			// Generic hypervisor VMs reject both APP_CONSISTENT and VM_CONSISTENT schedules before
			// the VM is looked up on the store.
			if (vm.getVmware() != null && vm.getVmware().getHypervisorType() == HypervisorType.GENERIC
					&& (ssSchedule.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT
							|| ssSchedule.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT)) {
				com.pelvemex.api.rest.v310.dto.UnsupportedOperationException ex = new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
						"App consistent snapshots are not supported by Generic VM.");
				logger.debug(Log.log(Log.Message.UNSUPPORTED_SNAPSHOT_OPERATION, vm.getVmware().getHypervisorType(), ssSchedule.getConsistency(),
						vm.getUuid()));
				throw ex;
			}
		}

		com.pelvemex.util.Util.validateHasVmByPelvemexUuid(pelvemexUuid, doRequireDiskCheck(ssSchedule), isCreate);
		validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid), VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT, checkCapability);
		// Liveness is checked last, so uuid, existence and capability errors are reported first.
		if (!vm.getIsLive()) {
			throw new PelvemexException(
					"Unable to update snapshot schedule for VM '" + vm.getVmware().getName() +
					"'.  Cannot set a snapshot schedule for a VM that do not contain live data.");
		}
	}

	/**
	 * Returns true only for a non-null schedule whose source retention is not -1. A null schedule
	 * needs no disk check.
	 */
	public boolean doRequireDiskCheck(VirtualMachineSnapshotSchedule ssSchedule) {
        boolean doRequiredDiskCheck = false;
        if (ssSchedule != null) {
            if (ssSchedule.getRetentionSourceMinutes() != -1) {
                doRequiredDiskCheck = true;
            }
        }

        return doRequiredDiskCheck;
    }

	/*
	 * createSnapshotJob for the vm and sched
	 * @param propertiesTobeUpdated is ignored
	 *
	 */
	@Override
	public void updateSnapshotSchedule(
			VirtualMachine vm,
			VirtualMachineSnapshotSchedule ssSchedule,
			Set<String> propertiesTobeUpdated)
					throws PelvemexException, PelvemexWarningException {
		// A single call stores the job immediately. propertiesTobeUpdated is not used.
		updateSnapshotScheduleImpl(vm, ssSchedule, false/*adaptJobOnly*/);
	}

	protected SnapshotJob updateSnapshotScheduleImpl(
			VirtualMachine vm,
			VirtualMachineSnapshotSchedule ssSchedule,
			boolean adaptJobOnly) throws PelvemexException, PelvemexWarningException {

		validateVmForSnapshotScheduleOperations(vm, ssSchedule, false);
		// Stays "" only if the lookup throws, and in that case the method leaves through the
		// PelvemexException.
		String vmInstanceUuid = "";
        try {
            vmInstanceUuid = getUuidAssociation().getInstanceUuid(vm.getUuid().getUuid());
            validateSnapshotSchedule(vmInstanceUuid, ssSchedule, false);
		} catch (IOException e) {
			throw new PelvemexException(e);
		}

		SnapshotJob snapshotJob = Adapter.toSnapshotJob(ssSchedule, vm);
		// NonSchedule means the schedule is being turned off. This is refused while a replication
		// config of the VM still uses the schedule.
		if ( NonSchedule.INSTANCE.equals( snapshotJob.getSchedule() ) ) {
			validateSnapshotScheduleInUse( snapshotJob.getId(), vmInstanceUuid );
		}

		// Add snapshot job only if
		// a. it is individual updateSnapshotSchedule call.
		// or
		// b. it is ssSchedules belong to
		// bulkUpdateSnapshotSchedule call, and all validations have been passed.
		if (!adaptJobOnly) {
			try {
				final String userName = ApiSessionContext.getApiSessionContext() != null ? ApiSessionContext.getApiSessionContext().getApiSessionUser() : "";
	            // The assert only runs with assertions enabled. Otherwise a blank user name,
	            // including "" when there is no session, is passed on.
	            assert StringUtils.isNotBlank(userName) : "API userName must not be blank";
	            getSnapshotManager().addAndUpdateJobs(snapshotJob, ssSchedule.getType(), userName);
			} catch (IOException e) {
				logger.debug("error creating schedule:" + Log.backtrace(e));
				throw new PelvemexException("Set snapshot schedule failed: " + Util.getMessage(e));
			}
		}

		// For a system default schedule that is not NonSchedule, the lag warning is raised after
		// the job has been stored in single mode. A PelvemexWarningException therefore does not mean
		// the update failed, but the caller gets no job back.
		if (ssSchedule.getIsSystemDefaultSchedule() && snapshotJob.getSchedule() != NonSchedule.INSTANCE) {
			String lagWarning = com.pelvemex.util.Util.getScheduleLagWarnings(ssSchedule);
			if (lagWarning != null) {
				throw new PelvemexWarningException(lagWarning);
			}
		}

		return snapshotJob;
	}

	@VisibleForTesting
	void validateSnapshotScheduleInUse( final String scheduleName, final String vmInstanceUuid ) throws ValidationException {
		if ( getSnapshotManager().checkIfScheduleisInUse(scheduleName, vmInstanceUuid) ) {
			throw new ValidationException(ValidationException.ValidationExceptionType.IN_USE, "Snapshot schedule is in use by at least one of the VM's replicationConfigs. ");
		}
	}

	/**
	 * Set the schedules of the VMs and return the collected errors and warnings.
	 * */
	@Override
	public Map<String, List<?>> bulkUpdateSnapshotSchedule(
			List<String> vmPelvemexUuids,
			List<VirtualMachineSnapshotSchedule> newSnapshotSchedules) {

		Map<String, List<?>> results = new HashMap<>();
		List<PelvemexError> errors = new ArrayList<>();
		List<PelvemexWarning> warnings = new ArrayList<>();

		// All five types are pre-filled, so the get below never returns null and every type, even
		// one with an empty list, is passed to addAndUpdateJobs after the loop.
		Map<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType, List<SnapshotJob>> snapshotJobsByType = new HashMap<>();
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY, new ArrayList<SnapshotJob>());
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY, new ArrayList<SnapshotJob>());
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY, new ArrayList<SnapshotJob>());
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY, new ArrayList<SnapshotJob>());
		snapshotJobsByType.put(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY, new ArrayList<SnapshotJob>());
		// Records the schedule types that already produced a warning, so each type's lag warning
		// appears at most once in the result.
		Map<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType, Boolean> warningScheduleTypeMap = new HashMap<>();

		int i = 0;
		for (String tUuid : vmPelvemexUuids) {
			i++;
			// Progress is logged every 50 VMs, e.g. after the 50th and the 100th.
			if (i % 50 == 0) {
				logger.trace("bulkUpdateSnapshotSchedule finished preparation for " + i + " VM");
			}
			try {
				// An unknown VM adds one error and skips all schedules for that uuid; the
				// remaining VMs are still processed.
				VirtualMachine vm = getVm(tUuid);

				for (VirtualMachineSnapshotSchedule ssSchedule : newSnapshotSchedules) {
					try {
						// Bulk mode only builds and validates the job; nothing is stored until
						// every VM has been processed.
						SnapshotJob snapshotJob = updateSnapshotScheduleImpl(
								vm,
								ssSchedule,
								true/*adaptJobOnly*/);

						List<SnapshotJob> snapshotJobs = snapshotJobsByType.get(ssSchedule.getType());
						snapshotJobs.add(snapshotJob);
					} catch (PelvemexWarningException we) {
						// Only record once for each schedule type
						if (warningScheduleTypeMap.get(ssSchedule.getType()) == null) {
							String lagWarning = com.pelvemex.util.Util.getScheduleLagWarnings(ssSchedule);
							if (lagWarning != null) {
								PelvemexWarning pelvemexWarning = new PelvemexWarning(lagWarning);
								warnings.add(pelvemexWarning);
								warningScheduleTypeMap.put(ssSchedule.getType(), Boolean.TRUE);
							}
						}
					} catch (PelvemexException e) {
						errors.add(Resource.createv310ErrorBeanFromPelvemexException(e, tUuid, null));
					}
				}
			} catch (ResourceNotFoundException rnfe) {
				errors.add(Resource.createv310ErrorBeanFromPelvemexException(rnfe, tUuid, "VM cannot be found"));
			}
		}
		// Outside an API session, the internal audit user name is used.
		String userName = ApiSessionContext.getApiSessionContext() == null
				? RbacManagerImpl.getInstance().getInternalOpAuditEventUserName()
				: ApiSessionContext.getApiSessionContext().getApiSessionUser();

		// Jobs are stored once per type after all validation. An IOException for one type is
		// recorded as an error with an empty id, and the other types are still stored.
		for (VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType scheduleType : snapshotJobsByType.keySet()) {
			try {
				List<SnapshotJob> snapshotJobs = snapshotJobsByType.get(scheduleType);
				SnapshotManager.getInstance().addAndUpdateJobs(snapshotJobs, scheduleType, userName);
			} catch (IOException e) {
				logger.debug("error creating schedule: " + Log.backtrace(e));
				errors.add(Resource.createv310ErrorBeanFromErrorMessage(e.toString(), ""));
			}
		}

		// Both keys are always present, and either list may be empty.
		results.put("error", errors);
		results.put("warning", warnings);
		return results;
	}

	/**
	 * Return a page holding the current real-time stats of the VM.
	 *
	 */
	@Override
	public Page getLatestTrendData(String pelvemexUuid, VirtualMachineFilterSpec params) throws ResourceNotFoundException, Page.PaginationException {

		validateParamsFields(params);
		String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmId);
		}

        Page page = new Page(params);
        List<VirtualMachineStat> dataPoints = new ArrayList<VirtualMachineStat>();
        Stats<VirtualMachineStat> slicePack = new Stats<VirtualMachineStat>();

        long startFindTime = System.currentTimeMillis();

        if (vmId != null) {

			Util.Metric metric = Util.toMetric(params.getMetric());

			// Real-time trend data failures are logged and answered with the
			// empty page instead of an exception.
			if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
				Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN);
				return page;
			}

			PerfStatsNormalizedVmDataPoint dp = null;
			List<PerfStatsNormalizedReplDataPoint> replDps = null;
			try {
				dp = RealTimeCollector.getRealTimeCollector().vmPerfStatsCurrent(vmId);

				// We need to fetch Repl stats as well when metric is all,
				// BYTES_REMAINING and REPLICATION_RATE
				if (metric == Util.Metric.ALL || metric == Util.Metric.BYTES_REMAINING || metric == Util.Metric.REPLICATION_RATE) {
					List<String> filteredReplDest = Lists.newArrayList(Iterables.filter(getReplDestinationsFromFilterSpec(params),
						new Predicate<String>(){
						   @Override
						   public boolean apply(String input) {
							   // Only non-blank destinations that have a known replication link
							   // are passed to the collector.
							   if (StringUtils.isNotBlank(input)
									   && getReplManager().findReplLink(input) != null) {
								   return true;
							   }
							   return false;
						   }
					   }));

					replDps = RealTimeCollector.getRealTimeCollector().replPerfStatsCurrent(vmId, pelvemexUuid, filteredReplDest);
				}
			} catch (Exception e) {
				Log.log(Log.Message.UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.toString());
				return page;
			}

			boolean isPinned = isVmPinned(pelvemexUuid);
			Uuid uuid = new Uuid(dp.vcenter_uuid, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE);
			VirtualMachineStat perfSlice = dp.createVMPerfSlice310(null, metric, uuid, false, isPinned, replDps);

			// For latency, abnormal samples are removed, so the stored list can be empty.
			if (metric.equals(Util.Metric.LATENCY)) {
				dataPoints = (List<VirtualMachineStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(Collections.singletonList(perfSlice));
			} else {
				dataPoints.add(perfSlice);
			}

	        slicePack.setSortedStats(dataPoints);
	        page.setItems(Collections.singletonList(slicePack));
		}

        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
	}

    @Override
    public void resetReplicationConfigToDefault(List<String> vmPelvemexUuids) throws PelvemexException {

        validateVmsAllowServiceGroupPolicyChange(vmPelvemexUuids, VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        ReplManager rm = getReplManager();
        Collection<String> vmIds = Lists.newArrayList();
        // The empty-list check runs after the capability check, so an empty list reaches that call
        // first.
        if (vmPelvemexUuids.isEmpty()) {
        	throw new IllegalArgumentException("Invalid input vmPelvemexUuids. At least one Virtual Machine id should be specified.");
        }
        // #1 validate each vm (conditions for successful pickup of default replication)
        for (String pelvemexUuid : vmPelvemexUuids) {
        	String vmId =  getUuidAssociation().getInstanceUuid(pelvemexUuid);
    		if (vmId == null) {
    			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
    			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmId);
    		}
            ReplVmConfiguration incoming = rm.findIncomingReplVmConfiguration(vmId);
            if (incoming != null) {
                throw new IllegalArgumentException(Log.Message.VM_REPLICATION_ALREADY_CONFIGURED.getFormattedMessage(ReplManager.ReplVmConfigurationType.INCOMING.toString(), incoming.getVmName()));
            }

            // Only VMs without a default outgoing config are cleared and collected. The others are
            // skipped and are not in the sanity check below.
            if (rm.findDefaultOutgoingReplVmConfiguration(vmId) == null) {
                try {
                    rm.removeAllConfigsOfVm(vmId, true, false, true);
                    vmIds.add(vmId);
                } catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
                	// On a v110 PelvemexException, the warehouse entry of the VM is refreshed before
                	// the error is rethrown.
                	getWarehouseManagerService().refreshVm(Arrays.asList(new String[]{vmId}));
                	logger.debug(Log.backtrace(e));
                	throw new PelvemexException(e.getMessage());
                } catch (Exception e) {
                	logger.debug(Log.backtrace(e));
                	throw new PelvemexException(e.getMessage());
                }
            } else {
                logger.debug("VM " + pelvemexUuid + " already has system default replication configuration, so skipping the operation to reset replication to system default for this VM.");
            }
        }

        // #2 apply default replication to all 'vmIds'
        if (! vmIds.isEmpty()) {
            try {
                rm.pickupDefaultReplicationForSpecificVMs(vmIds);
            } catch (Exception e) {
                logger.debug(Log.backtrace(e));
                throw new PelvemexException(e.getMessage());
            }
        }

        //apply-sanity check
        for (String vmId : vmIds) {
            ReplVmConfiguration outgoing = rm.findDefaultOutgoingReplVmConfiguration(vmId);
            // The assert fires only with assertions enabled. The following if gives the same check
            // when they are disabled.
            assert (outgoing != null) : "Internal Error: System default replication configuration should have been applied to VM (" + vmId + "), but it was skipped.";
            if (outgoing == null) {
                throw new PelvemexException("Could not apply system default replication configuration to VM with id = " + vmId);
            }
        }

    }


    @Override
    public void replaceReplicationConfigs(
    		String vmPelvemexUuid,
    		List<VirtualMachineReplicationConfig> newReplConfigs)
    						throws PelvemexException {

    	replaceReplicationConfigsImpl(vmPelvemexUuid, newReplConfigs, true/*refreshWarehouse*/);
    }


    /**
     * Replaces the replication configs of the specified VM. A single disabled
     * replication config with a blank destination path disables replication;
     * otherwise the new configs are applied with the 'smart replace' logic.
     * The refreshWarehouse flag is passed on to the replace operation.
     *
     * @return the instance uuid of the VM
     * */
    protected String replaceReplicationConfigsImpl(
        		String vmPelvemexUuid,
        		List<VirtualMachineReplicationConfig> newReplConfigs,
        		boolean refreshWarehouse)
        		throws PelvemexException {

    	// Order of checks: not deleted, capability, uuid lookup, no incoming config, then
    	// non-empty input. An empty list is reported only after the VM checks pass.
    	assertNotDeleted(vmPelvemexUuid);
    	logger.debug(newReplConfigs);

        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(vmPelvemexUuid), VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION, false);

        ReplManager rm = getReplManager();
        String vmId =  getUuidAssociation().getInstanceUuid(vmPelvemexUuid);
		if (vmId == null) {
			Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, vmPelvemexUuid);
			throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmId);
		}
        ReplVmConfiguration incoming = rm.findIncomingReplVmConfiguration(vmId);
        if (incoming != null) {
            throw new IllegalArgumentException(Log.Message.VM_REPLICATION_ALREADY_CONFIGURED.getFormattedMessage(ReplManager.ReplVmConfigurationType.INCOMING.toString(), incoming.getVmName()));
        }

        if (CollectionUtils.isEmpty(newReplConfigs)) {
            throw new IllegalArgumentException("Invalid input newReplConfigs. At least one new Virtual Machine replication configuration should be specified.");
        }

        // make sure it is valid setting
        validateMaxOutgoingReplications(newReplConfigs);
        validateSystemDefaultSetting(newReplConfigs);

        // A single config with a blank path disables replication directly when it is disabled, and
        // is rejected when it is enabled. With several configs, every one needs a path.
        if (newReplConfigs.size() == 1) {

        	//Enabling replication uses 'smart replace' logic
			VirtualMachineReplicationConfig config = newReplConfigs.get(0);
			if (isBlankReplicationPath(config)) {
				if (config.getIsDisabled()) { // Disable the replication configs
					try {
						rm.replaceReplConfigsForVm(vmId, newReplConfigs, refreshWarehouse);
					} catch (Exception e) {
						logger.debug(Log.backtrace(e));
			            throw new PelvemexException(e.getMessage());
					}
					return vmId;
				} else {
					throw new IllegalArgumentException("Invalid input newReplConfigs.  Enabled replication configuration requires a valid destination path");
				}
			}

        	smartReplaceReplicationConfigs(vmPelvemexUuid, newReplConfigs, refreshWarehouse);
        } else {

        	if (containBlankReplicationPath(newReplConfigs)) {
        		throw new IllegalArgumentException("Invalid input newReplConfigs.  Replication configuration input list contains empty destination path");
        	}

        	smartReplaceReplicationConfigs(vmPelvemexUuid, newReplConfigs, refreshWarehouse);
        }

        return vmId;
    }

}
