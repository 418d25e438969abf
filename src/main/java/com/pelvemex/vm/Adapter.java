/*
 * Converts hypervisor VM and virtual-disk objects, performance data points, snapshot jobs and
 * replication configurations into REST DTOs, and converts API snapshot schedules back into
 * snapshot jobs. adaptVm is the main entry point. It sets inventory flags and pinning, then
 * snapshot properties, performance slices, replication properties, performance reserves and
 * hypervisor fields, in that order. Many of these steps offer a candidate time to the VM's
 * calulateAndSetLastUpdateTime. toSnapshotJob and toSnapshotSchedule encode and decode the
 * schedule type as a job ID prefix such as "Daily_", so the two must stay in step. Most methods
 * fill DTOs passed to them, reading shared state from singletons such as Collector,
 * UuidAssociation, ReplManager and HypervisorMultiplexor.
 */
package com.pelvemex.vm;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.job.CompositeSchedule;
import com.pelvemex.job.CronSchedule;
import com.pelvemex.job.JobSchedule;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.ServiceGroup;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Adapts legacy objects to API DTOs.
 */
public class Adapter {

    /**
     * Shared "api" logger; in this class it only writes debug messages when a reserve calculation
     * has no end data point.
     */
    protected static Logger logger = Logger.getLogger("api");
	/**
	 * Fills in virtual disk properties and performance stats fields. The left of the time span of interest is in dpStart; the right is in dpEnd. If dpStart is null, dpEnd is used.
	 */
	public static void adaptVDisk(
			VirtualDisk legacyVDisk,
			com.pelvemex.api.rest.v110.dto.domain.VirtualDisk domainVDisk,
			com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM,
			PerfStatsNormalizedVdDataPoint dpEnd,
			PerfStatsNormalizedVdDataPoint dpStart,
			Map<String, Integer> pinnedVDiskMap) {
	    // Label, display path and synthetic flag come from the legacy disk, while the VM name and
	    // UUID are copied from the already adapted domain VM, so that VM must be filled first.
	    domainVDisk.setName(legacyVDisk.label());
	    domainVDisk.setVmName(domainVM.getVmware().getName());
	    domainVDisk.setPath(legacyVDisk.displayPath());
	    domainVDisk.setVmUuid(domainVM.getUuid());
	    domainVDisk.setIsSynthetic(legacyVDisk.synthetic());
	    // The domain VM UUID is translated to an instance UUID, which is stored on the disk and
	    // also forms the first half of the pin-map key below.
	    String vmId = domainVM.getUuid().getValue();
	    vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
	    domainVDisk.setInstanceUuid(vmId);
        // The pin map key is "<instanceUuid>/<diskUuid>", and the map is read without a null
        // check, so callers must pass a map. A missing entry, or any value other than 1 (such as 0
        // or 2), leaves the disk unpinned.
        Integer pinned = pinnedVDiskMap.get(vmId + '/' + domainVDisk.getUuid().getValue());
        boolean isPinned = (pinned == null ? false : pinned.intValue() == 1);
        domainVDisk.setIsPinned(isPinned);

        // The auto-align lookup is keyed by the domain VM's raw UUID, unless the legacy disk is
        // attached to a VM, in which case that VM's uuid() is used instead.
        String previousVmId = domainVM.getUuid().getUuid();
        if (legacyVDisk.virtualMachine() != null) {
        	previousVmId = legacyVDisk.virtualMachine().uuid();
        }
	    domainVDisk.setIsAutoAligned(Collector.getCollector().getVdiskAutoAligned(previousVmId, legacyVDisk.uuid()));

		// A performance slice needs at least an end point; dpStart may be null and is passed
		// through unchanged.
		if (dpEnd != null) {
        	dpEnd.buildVDiskPerfSlice(domainVDisk, dpStart, null);
		}
		// Called even when dpEnd is null, because that method logs and returns on its own. It must
		// run after setIsPinned, since the pin flag chooses which reserve values are used.
		populateVirtualDiskPerformanceReserves(
				domainVDisk,
				dpStart,
				dpEnd);
	}

	/**
	 * Convenience overload that passes a null metric to the full adaptVm.
	 */
	public static void adaptVm(
			VirtualMachine legacyVm,
			com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM,
			Map<String, List<SnapshotJob>> snapshotJobs,
			PerfStatsNormalizedDataPoint dpEnd,
			PerfStatsNormalizedDataPoint dpStart,
            Map<String, Integer> pinnedVmMap,
            SnapshotInventory snapshotInventory,
            ReplManager replManager) {
		adaptVm(legacyVm, domainVM, snapshotJobs, dpEnd, dpStart, pinnedVmMap, snapshotInventory, replManager, null);
	}

	/**
	 * Fills in VM performance stats fields. The left of the time span of interest is in dpStart; the right is in dpEnd. If dpStart is null, dpEnd is used.
	 */
	public static void adaptVm(
			VirtualMachine legacyVm,
			com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM,
			Map<String, List<SnapshotJob>> snapshotJobs,
			PerfStatsNormalizedDataPoint dpEnd,
			PerfStatsNormalizedDataPoint dpStart,
			Map<String, Integer> pinnedVmMap,
			SnapshotInventory snapshotInventory,
			ReplManager replManager,
			Util.Metric metric) {
        // vmId prefers the legacy VM's uuid(). When there is no legacy VM, or its uuid is blank,
        // it falls back to the instance UUID mapped from the domain VM UUID.
        String vmId = null;
        if (legacyVm != null) {
            // Inventory, live, support-mode and disk-format fields are set only when a legacy VM
            // exists; otherwise the DTO keeps its existing values.
            domainVM.setIsInInventory(true);
            domainVM.setIsLive(legacyVm.syntheticType().isLiveVM());
            domainVM.setSupportMode(legacyVm.supportMode().toSoap());
            domainVM.setDiskFormatDescription(legacyVm.typeDescription());

            vmId = legacyVm.uuid();
        }

		if (StringUtils.isBlank(vmId)) {
            vmId = UuidAssociation.getInstance().getInstanceUuid(domainVM.getUuid().getValue());
        }

        // Pinning defaults to 0 when the map is null or has no entry for vmId. PinnedType must be
        // set before populatePerformanceReserves, which reads it to choose between the pinned and
        // unpinned reserve values.
        Integer pinned = 0;
        if (pinnedVmMap != null && pinnedVmMap.containsKey(vmId)) {
        	pinned = pinnedVmMap.get(vmId);
        }
    	domainVM.setPinnedType(com.pelvemex.api.rest.v110.dto.domain.VirtualMachine.PinnedType.getPinnedTypeFromInt(pinned));

		// A null job map skips the whole snapshot section, including the latest, base and
		// replicated snapshot lookups.
		if (snapshotJobs != null) {
		    // Snapshot properties
		    populateSnapshotProperties(domainVM, snapshotJobs, vmId, snapshotInventory, replManager);
		}

		// VM-level points get the full slice with metric and UUID, and dpStart is cast to the same
		// type. Any other data point class only gets the common VM slice.
		if (dpEnd != null) {
    		if (dpEnd instanceof PerfStatsNormalizedVmDataPoint) {
    			((PerfStatsNormalizedVmDataPoint) dpEnd).buildVMPerfSlice(domainVM, (PerfStatsNormalizedVmDataPoint) dpStart, metric, domainVM.getUuid());
    		} else {
    			dpEnd.buildCommonVMPerfSlice(domainVM, dpStart, metric);
    		}
		}

		// Sample time and replication stats are only available on VM-level data points
		PerfStatsNormalizedVmDataPoint vmOnlyDpEnd = dpEnd instanceof PerfStatsNormalizedVmDataPoint ? (PerfStatsNormalizedVmDataPoint) dpEnd : null;
		// Two candidate update times are offered: the sample timestamp when a VM-level point has
		// one, and the collector's last finished collection time, which is offered on every call.
		if (vmOnlyDpEnd != null && vmOnlyDpEnd.sample_ts != null) {
		    domainVM.calulateAndSetLastUpdateTime(vmOnlyDpEnd.sample_ts.getTime());
		}
		domainVM.calulateAndSetLastUpdateTime(Collector.getCollector().getLastCollectionTimeFinished().getTime());

		// Only a VM-level end point is passed on; with null, replication configs are still filled
		// but no throughput or remaining-time stats are set.
		populateReplicationProperties(domainVM, vmOnlyDpEnd, vmId, replManager);

		// Reserves are only computed for VM-level points, because populatePerformanceReserves
		// takes the VM data point type.
		if (dpEnd instanceof PerfStatsNormalizedVmDataPoint) {
			populatePerformanceReserves(
					domainVM,
					(PerfStatsNormalizedVmDataPoint) dpStart,
					(PerfStatsNormalizedVmDataPoint) dpEnd);
		}
		// Fills in hypervisor properties if the legacy VM is available.
		populateHypervisorProperties(legacyVm, domainVM, vmId);

		// Runs after populateHypervisorProperties, which for a missing legacy VM sets the name to
		// the domain UUID value. This block then overwrites UUID, name and vCenter name with the
		// vCenter UUID taken from whichever data point class dpEnd is.
		if (legacyVm == null && dpEnd != null) {
			// No hypervisor data: use the vCenter UUID from the stats as UUID and name, preferring a remembered VM name.
			String vCenterUuid = dpEnd instanceof PerfStatsNormalizedVmDataPoint ?
					((PerfStatsNormalizedVmDataPoint) dpEnd).vcenter_uuid :
						((PerfStatsNormalizedVdDataPoint) dpEnd).vcenter_uuid;
					domainVM.setUuid(new Uuid(vCenterUuid));
					domainVM.getVmware().setName(vCenterUuid);
					domainVM.getVmware().setVcenterName(vCenterUuid);

					// A name remembered for that instance UUID replaces the vCenter UUID as the
					// display name, but only when the lookup returns non-null.
					String rememberedName = HypervisorMultiplexor.getInstance().getVmNameByInstanceUuid(vCenterUuid);
					if (rememberedName != null) {
						domainVM.getVmware().setName(rememberedName);
					}
		}
	}

	/**
	 * A system schedule is simply a schedule converted with no VM, giving a default service-group
	 * target and a "<Type>_default" ID.
	 */
	public static SnapshotJob toSystemSnapshotJob(VirtualMachineSnapshotSchedule schedule) throws PelvemexException {
		return toSnapshotJob(schedule, null);
	}

	/**
	 * Converts DTO schedule to snapshot job. Client can provide a virtual machine to create a VM level schedule.
	 * If virtual machine is NULL system schedule will be created.
	 */
	public static SnapshotJob toSnapshotJob(
			VirtualMachineSnapshotSchedule schedule,
			com.pelvemex.api.rest.v110.dto.domain.VirtualMachine vm) throws PelvemexException {
		SnapshotJob snapshotJob = new SnapshotJob();

		// A null schedule is rejected here, before any of its fields are read.
		com.pelvemex.util.Util.checkNotNull("snapshot schedule", schedule);

		// Consistency defaults to crash-consistent, so any value other than VM_CONSISTENT or
		// APP_CONSISTENT, including null, maps to CRASH_CONSISTENT.
		SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;
		if (schedule.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT) {
			consistency = SnapshotConsistency.VM_CONSISTENT;
		} else if (schedule.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT) {
		    consistency = SnapshotConsistency.APP_CONSISTENT;
		}
		snapshotJob.setConsistency(consistency);

		// A source retention of -1 selects NonSchedule and skips cron validation entirely, so an
		// empty cron list is accepted only in that case.
		if (schedule.getRetentionSourceMinutes() == -1) {
			snapshotJob.setSchedule(NonSchedule.INSTANCE);
		} else if (CollectionUtils.isEmpty(schedule.getCronExpressions())) {
			throw new PelvemexException("Invalid cron specifications");
		} else {
			// Minutes of the hour are collected only for HOURLY schedules, for the spacing check
			// below.
			List<Integer> minutesOfHour = new ArrayList<Integer>();
			// Several expressions become a CompositeSchedule of CronSchedules, each tagged with
			// the schedule type name. toSnapshotSchedule casts each child back to CronSchedule.
			if (schedule.getCronExpressions().size() > 1) {
				List<JobSchedule> cronSchedules = new ArrayList<JobSchedule>();

				for (String expression : schedule.getCronExpressions()) {
					CronSchedule cron = new CronSchedule(expression, schedule.getType().name());

					if (schedule.getType() == VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY) {
						minutesOfHour.add(com.pelvemex.util.Util.getMinutesOfHourFromCronExpression(expression));
					}

					cronSchedules.add(cron);
				}
				snapshotJob.setSchedule(new CompositeSchedule(cronSchedules));
			} else {
				// With exactly one expression, a plain CronSchedule is stored instead of a
				// one-element composite.
				String expression = schedule.getCronExpressions().get(0);
				CronSchedule cron = new CronSchedule(expression, schedule.getType().name());

				if (schedule.getType() == VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY) {
					minutesOfHour.add(com.pelvemex.util.Util.getMinutesOfHourFromCronExpression(expression));
				}
				snapshotJob.setSchedule(cron);
			}

			// Minutes are sorted and each is compared with the previous one. For example, 0, 10
			// and 30 throw because 10 - 0 < 15, while 0, 15 and 30 pass.
			if (minutesOfHour.size() > 1) {
				// The Hourly schedule should not an hourly interval less than 15 minutes apart.
				Collections.sort(minutesOfHour);
				Integer prevIntVal = null;
				for (Integer intVal : minutesOfHour) {
					System.out.println("int val: " + intVal.toString());

					if (prevIntVal == null) {
						prevIntVal = intVal;
						continue;
					}

					if (intVal - prevIntVal < 15) {
						throw new PelvemexException("Hourly schedule should not an hourly interval less than 15 minutes apart.");
					}
					prevIntVal = intVal;
				}
			}
		}

		// Job IDs have the form "<Type>_<suffix>". HOURLY and any type not listed fall into the
		// default case and get the "Hourly_" prefix, which toSnapshotSchedule parses back.
		JobTarget target = null;
		if (vm == null) {
			// With no VM, the job targets the default service group and its ID suffix is
			// "default".
			target = new JobTarget(ServiceGroup.DEFAULT.getUUID(), 2);

			// Add default to the ID
			switch (schedule.getType()) {
			case DAILY:
				snapshotJob.setId("Daily_" + "default");
				break;
			case WEEKLY:
				snapshotJob.setId("Weekly_" + "default");
				break;
			case MONTHLY:
				snapshotJob.setId("Monthly_" + "default");
				break;
			case QUARTERLY:
				snapshotJob.setId("Quarterly_" + "default");
				break;
			default:
				snapshotJob.setId("Hourly_" + "default");
			}
		} else {
			// With a VM, its UUID is translated to an instance UUID, the same way adaptVDisk does,
			// and that value is both the target and the ID suffix.
			String vmId = vm.getUuid().getValue();
			vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
			target = new JobTarget(vmId, 1);

			switch (schedule.getType()) {
			case DAILY:
				snapshotJob.setId("Daily_" + vmId);
				break;
			case WEEKLY:
				snapshotJob.setId("Weekly_" + vmId);
				break;
			case MONTHLY:
				snapshotJob.setId("Monthly_" + vmId);
				break;
			case QUARTERLY:
			    snapshotJob.setId("Quarterly_" + vmId);
			    break;
			default:
				snapshotJob.setId("Hourly_" + vmId);
			}
		}
		// Retention values are copied as given, including the -1 that selected NonSchedule above.
		snapshotJob.setRetentionMinutes(schedule.getRetentionSourceMinutes());
		snapshotJob.setReplicaRetentionMinutes(schedule.getRetentionDestinationMinutes());

		snapshotJob.setTarget(target);

		return snapshotJob;
	}

	/**
	 * A null or empty job list yields an empty list, never null; each job is converted by
	 * toSnapshotSchedule.
	 */
	public static List<VirtualMachineSnapshotSchedule> toSnapshotSchedules(List<SnapshotJob> jobs) {
		List<VirtualMachineSnapshotSchedule> schedules = new ArrayList<VirtualMachineSnapshotSchedule>();
		if (CollectionUtils.isNotEmpty(jobs)) {
			for (SnapshotJob job : jobs) {
				schedules.add(toSnapshotSchedule(job));
			}
		}

		return schedules;
	}

	/**
	 * The type is decoded from the job ID prefix, the inverse of toSnapshotJob. For example,
	 * "Weekly_default" becomes WEEKLY, and an ID with no known prefix, including "Daily_", stays
	 * DAILY.
	 */
	public static VirtualMachineSnapshotSchedule toSnapshotSchedule(SnapshotJob job) {
		VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType t = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY;
		String name = job.getId();
		if (name.startsWith("Hourly_")) {
			t = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY;
		} else if (name.startsWith("Weekly_")) {
			t = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY;
		} else if (name.startsWith("Monthly_")) {
			t = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY;
		} else if (name.startsWith("Quarterly_")) {
		    t = VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY;
		}

		List<String> expressions = new ArrayList<>();

		// A NonSchedule, or any schedule that is neither composite nor cron, produces an empty
		// expression list.
		JobSchedule s = job.getSchedule();
		if (CompositeSchedule.class.isInstance(s)) {
			List<JobSchedule> ss = ((CompositeSchedule) s).getSchedulers();
			for (JobSchedule js : ss) {
				expressions.add(((CronSchedule) js).getExpression());
			}
		} else if (CronSchedule.class.isInstance(s)) {
			expressions.add(((CronSchedule) s).getExpression());
		}

		// Inverse of the consistency mapping in toSnapshotJob, with crash-consistent again as the
		// fallback.
		VirtualMachineSnapshotSchedule.SnapshotConsistency consistency = VirtualMachineSnapshotSchedule.SnapshotConsistency.CRASH_CONSISTENT;
		if (job.getConsistency() == SnapshotConsistency.VM_CONSISTENT) {
			consistency = VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT;
		} else if (job.getConsistency() == SnapshotConsistency.APP_CONSISTENT) {
		    consistency = VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT;
		}

		VirtualMachineSnapshotSchedule schedule = new VirtualMachineSnapshotSchedule(t);
		schedule.setCronExpressions(expressions);
		schedule.setConsistency(consistency);
		// The job ID, including its type prefix, becomes the schedule name.
		schedule.setName(job.getId());
		// Retentions are copied only when positive, so 0 or -1 leave the schedule's own defaults
		// in place.
		if (job.getReplicaRetentionMinutes() > 0) {
			schedule.setRetentionDestinationMinutes(job.getReplicaRetentionMinutes());
		}
		if (job.getRetentionMinutes() > 0) {
			schedule.setRetentionSourceMinutes(job.getRetentionMinutes());
		}

		return schedule;
	}

	/**
	 * Populates the snapshot properties of a domain VM.
	 */
	public static void populateSnapshotProperties(
			com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM,
			Map<String, List<SnapshotJob>> jobs,
			String vmId,
			SnapshotInventory snapshotInventory,
			ReplManager replManager) {

		VirtualMachineSnapshotInfo snapshotProps = domainVM.getSnapshot();
		// Jobs are looked up by vmId first. When there is no entry, the "system-default" list is
		// used and the system-default flag is set, even if that list is also absent. An empty
		// VM-specific list does not fall back.
		List<SnapshotJob> jobList = jobs.get(vmId);

		if (jobList == null) {
			jobList = jobs.get("system-default");
			snapshotProps.setIsSystemDefaultSchedule(true);
		}

		Set<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType> foundScheduleTypes = new HashSet<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType>();
		if (jobList != null) {
    		for (SnapshotJob job : jobList) {
    			// Each job's update time is offered as a candidate last-update time for the VM.
    			if (job.getUpdateTime() != null) {
        			domainVM.calulateAndSetLastUpdateTime(job.getUpdateTime().getTime());
    			}

    			VirtualMachineSnapshotSchedule schedule = toSnapshotSchedule(job);

    			foundScheduleTypes.add(schedule.getType());
    			snapshotProps.getSchedules().add(schedule);
    		}
		}

		// Runs after every job schedule has been added, so it sees all schedules found above.
		snapshotProps.addMissingDefaultSchedules();

        // snapshotInventory is used without a null check, so it must be supplied whenever a job
        // map is given.
        com.pelvemex.api.rest.v110.dto.domain.Snapshot latestSnapshot = snapshotInventory.getLatestSnapshot(vmId);
        com.pelvemex.api.rest.v110.dto.domain.Snapshot baseSnapshot = snapshotInventory.getSnapshotForCloneVm(vmId);
        // The base VM name is set only when a clone base snapshot exists, but base and latest are
        // always assigned, so they become null when the inventory has none.
        if (baseSnapshot != null) {
        	snapshotProps.setBaseVmName(baseSnapshot.getVmName());
        }

        // If the current instance is cloned vm then base snapshot will point to a valid snapshot.
        // The name of this snapshot automatically adheres to the naming convention of a base vm.
        // So we pick up the vm name of this snapshot and set it as basevmname.

        snapshotProps.setBase(baseSnapshot);
        snapshotProps.setLatest(latestSnapshot);

        // Latest replicated snapshot
        com.pelvemex.api.rest.v110.dto.domain.Snapshot latestReplSnapshot = snapshotInventory.getLatestReplicatedSnapshot(vmId);
        snapshotProps.setLatestReplicated(latestReplSnapshot);
        // The replicated snapshot time comes from the outgoing replication config; with no
        // outgoing config it is left unset.
        ReplVmConfiguration replVmConfiguration = replManager.findOutgoingReplVmConfiguration(vmId);
        if (replVmConfiguration != null) {
            snapshotProps.setLatestReplicatedSnapshotTimeMs(replVmConfiguration.getFsLastReplicatonSnapshotCreationTimeInMs());
        }

        // The latest snapshot's time and the outgoing config's update time also compete for the
        // VM's last-update time.
        if(latestSnapshot != null) {
            domainVM.calulateAndSetLastUpdateTime(latestSnapshot.getLastUpdatedTime());
        }
        if(replVmConfiguration != null && replVmConfiguration.getUpdateTime() != null) {
            domainVM.calulateAndSetLastUpdateTime(replVmConfiguration.getUpdateTime().getTime());
        }
	}

    /**
     * Populates the snapshot properties of a domain VM for V300.
     */
    public static void populateSnapshotPropertiesV300(
            com.pelvemex.api.rest.v300.dto.domain.VirtualMachine domainVM,
            Map<String, List<SnapshotJob>> jobs,
            String vmId,
            SnapshotInventory snapshotInventory,
            ReplManager replManager) {

        // A v300 VM is handed to the v110 method, which fills the schedules first.
        // buildSchedulesInternal then derives the v300 schedules from them and from the VM's live
        // flag, so isLive should already be set.
        populateSnapshotProperties(domainVM, jobs, vmId, snapshotInventory, replManager);

        // build snapshot scheduleV300
        domainVM.getSnapshot().buildSchedulesInternal(domainVM.getIsLive());
    }

    public static void populateReplicationProperties(com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM, PerfStatsNormalizedVmDataPoint dpEnd, String vmId, ReplManager replManager) {
        // The single incoming config and then each one-shot incoming config are adapted and
        // appended to the incoming list. The one-shot collection is iterated without a null check.
        ReplVmConfiguration rc = replManager.findIncomingReplVmConfiguration(vmId);
        if (rc != null) {
        	domainVM.getReplication().addIncomingReplConfig(com.pelvemex.repl.Adapter.adaptReplConfig(rc));
        	if (rc.getUpdateTime() != null) {
	    		domainVM.calulateAndSetLastUpdateTime(rc.getUpdateTime().getTime());
        	}
        }

        // Include one shot replication configs as well
        Collection<ReplVmConfiguration> oneshotIncomingConfigs = replManager.getOneshotIncomingReplVmConfigurations(vmId);
        for (ReplVmConfiguration config : oneshotIncomingConfigs) {
        	domainVM.getReplication().addIncomingReplConfig(com.pelvemex.repl.Adapter.adaptReplConfig(config));
        	if (config.getUpdateTime() != null) {
	    		domainVM.calulateAndSetLastUpdateTime(config.getUpdateTime().getTime());
        	}
        }

        // An outgoing config enables replication and copies its state. An error object is attached
        // only for a non-zero error code, so code 0 leaves the error unset.
        rc = replManager.findOutgoingReplVmConfiguration(vmId);
        if (rc != null) {
        	domainVM.getReplication().setIsEnabled(true);
            domainVM.getReplication().addOutgoingReplConfig(com.pelvemex.repl.Adapter.adaptReplConfig(rc));
            domainVM.getReplication().setReplicationState(rc.getState().name());
            if(rc.getErrorCode() != 0) {
                PelvemexError eb = new PelvemexError();
                eb.setCauseDetails(rc.getErrorDetailedDescription());
                eb.setMessage(rc.getErrorDescription());
                eb.setCode(String.valueOf(rc.getErrorCode()));
                eb.setTitle(rc.getErrorText());
                eb.setTargetId(vmId);
                domainVM.getReplication().setError(eb);
            }
        	if (rc.getUpdateTime() != null) {
	            domainVM.calulateAndSetLastUpdateTime(rc.getUpdateTime().getTime());
        	}
        } else {
        	// With no outgoing config, replication is disabled and the state is NOT_CONFIGURED,
        	// even when incoming configs were added above.
        	domainVM.getReplication().setIsEnabled(false);
        	domainVM.getReplication().setReplicationState(ReplicationState.NOT_CONFIGURED.name());
        }

        // Only the first config is given stats. Outgoing wins over incoming, and incoming is used
        // only when the outgoing list is empty.
        if (dpEnd != null) {
	    	VirtualMachineReplicationConfig outgoingReplConfig = null;
	    	VirtualMachineReplicationConfig incomingReplConfig = null;
	    	if (CollectionUtils.isNotEmpty(domainVM.getReplication().getConfigurationsOutgoingList())) {
	    		outgoingReplConfig = domainVM.getReplication().getConfigurationsOutgoingList().get(0);
	    	} else if (CollectionUtils.isNotEmpty(domainVM.getReplication().getConfigurationsIncomingList())) {
	    		incomingReplConfig = domainVM.getReplication().getConfigurationsIncomingList().get(0);
	    	}

	    	if (outgoingReplConfig != null) {
		        ReplicationStat lastReplPerfSlice = outgoingReplConfig.getStat();
		        if (lastReplPerfSlice == null) {
		            lastReplPerfSlice = new ReplicationStat();
		            outgoingReplConfig.setStat(lastReplPerfSlice);
		        }
		        // Outgoing stats read the source-side (src_) counters; the incoming branch below
		        // reads the destination-side (dst_) ones.
		        lastReplPerfSlice.setThroughputLogicalMBps(com.pelvemex.util.Util.convertBytesToMB(dpEnd.src_repl_logical_throughput));
		        lastReplPerfSlice.setThroughputPhysicalMBps(com.pelvemex.util.Util.convertBytesToMB(dpEnd.src_repl_physical_throughput));
		        lastReplPerfSlice.setBytesRemainingMB(com.pelvemex.util.Util.convertBytesToMB(dpEnd.src_repl_total_bytes_remaining));
		        // Remaining time is bytes remaining divided by logical throughput; for example,
		        // 1,200,000,000 over 10,000,000 gives 120. It is skipped when throughput is zero
		        // or less, to avoid dividing by zero.
		        if (dpEnd.src_repl_logical_throughput > 0) {
		        	lastReplPerfSlice.setTimeRemainingSeconds(dpEnd.src_repl_total_bytes_remaining / dpEnd.src_repl_logical_throughput);
		        }
	    	} else if (incomingReplConfig != null) {
		        ReplicationStat lastReplPerfSlice = incomingReplConfig.getStat();
		        if (lastReplPerfSlice == null) {
		            lastReplPerfSlice = new ReplicationStat();
		            incomingReplConfig.setStat(lastReplPerfSlice);
		        }
		        lastReplPerfSlice.setThroughputLogicalMBps(com.pelvemex.util.Util.convertBytesToMB(dpEnd.dst_repl_logical_throughput));
		        lastReplPerfSlice.setThroughputPhysicalMBps(com.pelvemex.util.Util.convertBytesToMB(dpEnd.dst_repl_physical_throughput));
		        lastReplPerfSlice.setBytesRemainingMB(com.pelvemex.util.Util.convertBytesToMB(dpEnd.dst_repl_total_bytes_remaining));
		        if (dpEnd.dst_repl_logical_throughput > 0) {
		        	lastReplPerfSlice.setTimeRemainingSeconds(dpEnd.dst_repl_total_bytes_remaining / dpEnd.dst_repl_logical_throughput);
		        }
	    	}
        }
	}

	/**
	 * The preferred replication destination is resolved through the ReplManager singleton for
	 * every VM, including one with no legacy data.
	 */
	public static void populateHypervisorProperties(VirtualMachine legacyVm, com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM, String vmId) {
		// Populate the preferred replication destination
		ReplManager replMgr = ReplManager.getInstance();
		ReplVmConfiguration preferredConfig = replMgr.getPreferredReplVmConfiguration(vmId, null);
		String preferredDestination = replMgr.getPreferredReplDestination(preferredConfig);
		domainVM.getReplication().setPreferredDestinationId(preferredDestination);

		if (legacyVm != null) {
    		// The display name falls back from name() to uuid() to toString() when the earlier
    		// values are blank.
    		String vmName = (!StringUtils.isBlank(legacyVm.name()) ? legacyVm.name() : (!StringUtils.isBlank(legacyVm.uuid()) ? legacyVm.uuid() : legacyVm.toString()));
    		domainVM.getVmware().setName(vmName);
    		domainVM.getVmware().setHost(legacyVm.hostname());
    		domainVM.getVmware().setInstanceUuids(Collections.singletonList(legacyVm.uuid()));
    		domainVM.getVmware().setVcenterName(legacyVm.getManagerName());
    		domainVM.getVmware().setMor(legacyVm.getMor());
    		domainVM.getVmware().setIsTemplate(legacyVm.template());
    		domainVM.getVmware().setFolderPath(legacyVm.getPath());
    		// The power state is matched case-insensitively against "poweredOn"; a null state
    		// counts as powered off.
    		boolean poweredOn = legacyVm.powerState() != null && legacyVm.powerState().equalsIgnoreCase("poweredOn");
    		domainVM.getVmware().setIsPowered(poweredOn);
    		domainVM.getVmware().setHasSnapshots(legacyVm.hasSnapshots());
	        // The hypervisor's last-updated time is both offered to the overall update time and
	        // kept separately on the vmware section.
	        domainVM.calulateAndSetLastUpdateTime(legacyVm.getLastUpdated());
	        domainVM.getVmware().setLastUpdateFromHypervisor(legacyVm.getLastUpdated());

    		StringBuffer storageContainer = new StringBuffer();
    		Set<Datastore> datastores = legacyVm.getDatastores();
    		if (!CollectionUtils.isEmpty(datastores)) {
    			for (Datastore ds : datastores) {
    				if (storageContainer.length() > 0) {
    					storageContainer.append(", ");
    				}

    				storageContainer.append(ds.getName());
    			}
    		}
		} else {
			// Without a legacy VM, the name is the domain UUID value, or empty when the UUID is
			// null, and the host, vCenter and folder fields are blanked.
			String vmName = (domainVM.getUuid() != null ? domainVM.getUuid().getValue() : "");
    		domainVM.getVmware().setName(vmName);
    		domainVM.getVmware().setHost("");
    		domainVM.getVmware().setVcenterName("");
    		domainVM.getVmware().setHasSnapshots(false);
    		domainVM.getVmware().setFolderPath("");
		}
	}

	/**
	 * Same mapping as the v110 overload, plus the guest IP and a list of storage container names.
	 */
	public static void populateHypervisorProperties(VirtualMachine legacyVm, com.pelvemex.api.rest.v300.dto.domain.VirtualMachine domainVM, String vmId) {
	    // Populate the preferred replication destination
        ReplManager replMgr = ReplManager.getInstance();
        ReplVmConfiguration preferredConfig = replMgr.getPreferredReplVmConfiguration(vmId, null);
        String preferredDestination = replMgr.getPreferredReplDestination(preferredConfig);
        domainVM.getReplication().setPreferredDestinationId(preferredDestination);

	        if (legacyVm != null) {
	            String vmName = (!StringUtils.isBlank(legacyVm.name()) ? legacyVm.name()
	                    : (!StringUtils.isBlank(legacyVm.uuid()) ? legacyVm.uuid() : legacyVm.toString()));
	            domainVM.getVmware().setName(vmName);
	            domainVM.getVmware().setHost(legacyVm.hostname());
	            domainVM.getVmware().setInstanceUuids(Collections.singletonList(legacyVm.uuid()));
	            domainVM.getVmware().setVcenterName(legacyVm.getManagerName());
	            domainVM.getVmware().setMor(legacyVm.getMor());
	            domainVM.getVmware().setIsTemplate(legacyVm.template());
	            domainVM.getVmware().setFolderPath(legacyVm.getPath());
	            boolean poweredOn = legacyVm.powerState() != null && legacyVm.powerState().equalsIgnoreCase("poweredOn");
	            domainVM.getVmware().setIsPowered(poweredOn);
	            domainVM.getVmware().setHasSnapshots(legacyVm.hasSnapshots());
	            domainVM.calulateAndSetLastUpdateTime(legacyVm.getLastUpdated());
	            domainVM.getVmware().setLastUpdateFromHypervisor(legacyVm.getLastUpdated());

	            // The IP is set only when guest OS info exists and its address is non-blank;
	            // otherwise any existing value stays.
	            if (legacyVm.getGuestOsInfo() != null && StringUtils.isNotBlank(legacyVm.getGuestOsInfo().getIpAddress())) {
	                domainVM.getVmware().setIp(legacyVm.getGuestOsInfo().getIpAddress());
	            }

	            // Storage containers are replaced only when the VM has datastores, one name per
	            // datastore; an empty set leaves the field as it was.
	            Set<Datastore> datastores = legacyVm.getDatastores();
	            if (!CollectionUtils.isEmpty(datastores)) {
	                List<String> storageContainers = new ArrayList<String>();
	                for (Datastore ds : datastores) {
	                    storageContainers.add(ds.getName());
	                }
	                domainVM.getVmware().setStorageContainers(storageContainers);
	            }
	        } else {
	            String vmName = (domainVM.getUuid() != null ? domainVM.getUuid().getValue() : "");
	            domainVM.getVmware().setName(vmName);
	            domainVM.getVmware().setHost("");
	            domainVM.getVmware().setVcenterName("");
	            domainVM.getVmware().setHasSnapshots(false);
	            domainVM.getVmware().setFolderPath("");
	            // Without a legacy VM, the container list is reset to empty rather than left
	            // unset.
	            domainVM.getVmware().setStorageContainers(new ArrayList<String>());
	        }
	    }

	public static void populateVirtualDiskPerformanceReserves(
			com.pelvemex.api.rest.v110.dto.domain.VirtualDisk domainVDisk,
	    	PerfStatsNormalizedVdDataPoint dpStart,
	    	PerfStatsNormalizedVdDataPoint dpEnd) {
		// With no end point, nothing is set. The debug message shows the disk key only when a UUID
		// exists.
		if (dpEnd == null) {
	        logger.debug("No dp end for vd: " + (isUuidNotNull(domainVDisk) ? VirtualMachineUtil.virtualDiskKey(domainVDisk.getUuid().getUuid(), domainVDisk.getInstanceUuid()) : "Not available")
	                + " in populateVirtualDiskPerformanceReserves");
			return;
		}
		// A missing start falls back to the end point, so the change is the converted value of a
		// zero difference and the percent is 0.
		if (dpStart == null) {
			dpStart = dpEnd;
		}

		// The pin flag set in adaptVDisk chooses between the pinned and unpinned reserve values,
		// each passed through convertTRUS10Kto100.
		double performanceReserve = !domainVDisk.getIsPinned() ? com.pelvemex.util.Util.convertTRUS10Kto100(dpEnd.tru.truIfUnpinned()) : com.pelvemex.util.Util.convertTRUS10Kto100(dpEnd.tru.truIfPinned());
		domainVDisk.getStat().setPerformanceReserveActual(performanceReserve);

		// Change is the converted difference end minus start for the same pinned or unpinned
		// variant.
		double performanceReserveChange = !domainVDisk.getIsPinned() ?
				com.pelvemex.util.Util.convertTRUS10Kto100(dpEnd.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned()) :
					com.pelvemex.util.Util.convertTRUS10Kto100(dpEnd.tru.truIfPinned() - dpStart.tru.truIfPinned());
		domainVDisk.getStat().setPerformanceReserveChange(performanceReserveChange);

        // Both percentages are computed and one is chosen below. Each is the relative change times
        // 100, rounded, and a start of zero or less gives 0. For example, start 2000 and end 2500
        // give 500 / 2000 * 100 = 25.0.
        double s = dpStart.tru.truIfUnpinned() > 0 ? com.pelvemex.util.Util.roundToDecimalPlace(((dpEnd.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned()) / ((double) dpStart.tru.truIfUnpinned()) * 100.0)) : 0;
        double sm = dpStart.tru.truIfPinned() > 0 ? com.pelvemex.util.Util.roundToDecimalPlace(((dpEnd.tru.truIfPinned() - dpStart.tru.truIfPinned()) / ((double) dpStart.tru.truIfPinned()) * 100.0)) : 0;

		double performanceReserveChangePercent = !domainVDisk.getIsPinned() ? s : sm;

		domainVDisk.getStat().setPerformanceReserveChangePercent(performanceReserveChangePercent);
	}

	/**
	 * Populates performance reserve properties for a VM.
	 */
	public static void populatePerformanceReserves(
			com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM,
	    	PerfStatsNormalizedVmDataPoint dpStart,
	    	PerfStatsNormalizedVmDataPoint dpEnd) {
		// Same early return as the disk version, logging the VM UUID when one is present.
		if (dpEnd == null) {
	        logger.debug("No dp end for vm: " + (isUuidNotNull(domainVM) ? domainVM.getUuid().getUuid() : "Not available")
	                + " in populatePerformanceReserves");
			return;
		}
		// Falling back to the end point makes the change and percent refer to a zero difference.
		if (dpStart == null) {
			dpStart = dpEnd;
		}

		// Only PinnedType.PINNED selects the pinned values; every other pinned type uses the
		// unpinned ones.
		double performanceReserve = domainVM.getPinnedType() != com.pelvemex.api.rest.v110.dto.domain.VirtualMachine.PinnedType.PINNED ? com.pelvemex.util.Util.convertTRUS10Kto100(dpEnd.tru.truIfUnpinned()) : com.pelvemex.util.Util.convertTRUS10Kto100(dpEnd.tru.truIfPinned());
		domainVM.getLatestStat().setPerformanceReserveActual(performanceReserve);

		double performanceReserveChange = domainVM.getPinnedType() != com.pelvemex.api.rest.v110.dto.domain.VirtualMachine.PinnedType.PINNED ?
				com.pelvemex.util.Util.convertTRUS10Kto100(dpEnd.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned()) :
					com.pelvemex.util.Util.convertTRUS10Kto100(dpEnd.tru.truIfPinned() - dpStart.tru.truIfPinned());
		domainVM.getLatestStat().setPerformanceReserveChange(performanceReserveChange);

        // Relative change in percent, as for disks, with a start of zero or less yielding 0
        // instead of dividing by zero.
        double s = dpStart.tru.truIfUnpinned() > 0 ? com.pelvemex.util.Util.roundToDecimalPlace(((dpEnd.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned()) / ((double) dpStart.tru.truIfUnpinned()) * 100.0)) : 0;
        double sm = dpStart.tru.truIfPinned() > 0 ? com.pelvemex.util.Util.roundToDecimalPlace(((dpEnd.tru.truIfPinned() - dpStart.tru.truIfPinned()) / ((double) dpStart.tru.truIfPinned()) * 100.0)) : 0;

		double performanceReserveChangePercent = domainVM.getPinnedType() != com.pelvemex.api.rest.v110.dto.domain.VirtualMachine.PinnedType.PINNED ? s : sm;

		domainVM.getLatestStat().setPerformanceReserveChangePercent(performanceReserveChangePercent);
	}

    /**
     * A VM matches when the isLive flag filter agrees and its last-update time lies within the
     * since/until window.
     */
    public static boolean isVirtualMachineMatch(PageFilterSpec params, com.pelvemex.api.rest.v110.dto.domain.VirtualMachine domainVM) {
        PageFilterSpec.IncludeFlagType isLiveFlagtype = params.getFlagTypeByField("isLive");
        boolean isMatch = true;

        // TRUE keeps only live VMs and FALSE only non-live ones; any other flag value applies no
        // live filter.
        switch (isLiveFlagtype) {
        case TRUE:
            isMatch = domainVM.getIsLive();
            break;
        case FALSE:
            isMatch = !domainVM.getIsLive();
            break;
        default:
            break;
        }

        // The range check is applied on top of the live filter, so both must pass.
        isMatch = isMatch && isInSinceUntilRange(domainVM, params.getSince(), params.getUntil());

        return isMatch;
    }

    private static boolean isInSinceUntilRange(com.pelvemex.api.rest.v110.dto.domain.VirtualMachine vm, Date since, Date until) {
        // Both bounds are inclusive: with since = 1000, a VM last updated at 1000 still passes,
        // and a null bound is not checked.
        if (since != null && vm.getLastUpdatedTime() < since.getTime()) {
            return false;
        }
        if (until != null && vm.getLastUpdatedTime() > until.getTime()) {
            return false;
        }
        return true;
    }

    /**
     * Null-safe UUID test used only to build the debug messages in the reserve methods.
     */
    private static boolean isUuidNotNull(ManagedEntity entity) {
        return entity != null && entity.getUuid() != null;
    }

}
