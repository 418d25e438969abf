/*
 * Converts between legacy VM-layer objects (virtual disks, VMs, snapshots, snapshot jobs) and v310
 * REST DTOs through static methods that hold no per-call state. Snapshot schedules become
 * SnapshotJobs through toSnapshotJob, toSnapshotJobForTarget and setSnapshotJobId.
 * toSnapshotSchedule turns jobs back into schedules, reading the type from the ID prefix that
 * setSnapshotJobId writes, so the two must stay in step. populateSnapshotProperties fills a VM
 * DTO's snapshot section from jobs, the snapshot inventory, replication configs and RPO snapshots,
 * calling the high-frequency and replicated-snapshot helpers and createV310Snapshot. Disk and VM
 * performance reserves are derived from a start and an end data point.
 */
package com.pelvemex.vm.v310;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.adapter.dto.domain.VMAdapter;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot.SnapshotDeletionPolicy;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot.SnapshotType;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.PinnedType;
import com.pelvemex.api.rest.v310.dto.domain.beans.HighFrequencySnapshotConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSyncVmConfig;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.job.CompositeSchedule;
import com.pelvemex.job.CronSchedule;
import com.pelvemex.job.JobSchedule;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.ServiceGroup;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLastSnapshotReplicatedInfo;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.Util;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.Snapshot;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.config.model.SyncVmConfig;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Adapts legacy VM, disk, snapshot and schedule objects to the v310 REST DTOs and back.
 */
public class Adapter {

    /**
     * Shared static logger on the "api" category; only setSnapshotJobId writes to it here.
     */
    protected static Logger logger = Logger.getLogger("api");

    /**
     * Format string for the live-VM high-frequency snapshot state; its single %d takes the lag
     * threshold in minutes, so 5 yields "Alert after 5 minutes".
     */
    public static String HFS_ALERT_STATE_TEMPLATE = "Alert after %d minutes";

    /**
     * Fills a v310 disk DTO from the legacy disk and the already adapted VM DTO. domainVM must
     * already have its vmware name and UUID, and domainVDisk its UUID, because the pinned-map key
     * reads it. Either data point may be null; a null end point skips the performance slice, and
     * the reserve step then only logs.
     */
    public static void adaptVDisk(VirtualDisk legacyVDisk, com.pelvemex.api.rest.v310.dto.domain.VirtualDisk domainVDisk, VirtualMachine domainVM, PerfStatsNormalizedVdDataPoint dpEnd, PerfStatsNormalizedVdDataPoint dpStart,
            Map<String, Integer> pinnedVDiskMap, Map<String, List<VirtualDisk>> syncVmFlrDiskMap) {

        domainVDisk.setName(legacyVDisk.label());
        domainVDisk.setDisplayName(legacyVDisk.displayName());
        domainVDisk.setVmName(domainVM.getVmware().getName());
        domainVDisk.setPath(legacyVDisk.displayPath());
        domainVDisk.setVmUuid(domainVM.getUuid());
        domainVDisk.setIsSynthetic(legacyVDisk.synthetic());
        domainVDisk.setTypeDescription(legacyVDisk.typeDescription());
        domainVDisk.setLastUpdatedTime(new DateTime(legacyVDisk.getLastUpdated()));
        domainVDisk.setIsDiskDrive(legacyVDisk.isDiskDrive());

        // Every disk gets the default datastore UUID; nothing from the legacy disk is used here.
        Uuid datastoreUUid = Uuid.buildDefaultDatastoreUuid();
        domainVDisk.setDatastoreUuid(datastoreUUid);
        String vmId = domainVM.getUuid().getValue();
        // The VM UUID is swapped for its instance UUID. This value keys the pinned map and,
        // through setInstanceUuid, the later sync VM FLR map lookup, so that setter must run
        // before populateSymcVmFlrDiskInfo.
        vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
        domainVDisk.setInstanceUuid(vmId);
        // Pinned map keys are the instance UUID, a slash and the disk UUID, e.g. "i-1/d-7". Only a
        // stored value of exactly 1 counts as pinned, so a missing key or 0 means unpinned.
        Integer pinned = pinnedVDiskMap.get(vmId + "/" + domainVDisk.getUuid().getValue());
        boolean isPinned = pinned != null && pinned == 1;

        // populateVirtualDiskPerformanceReserves reads getIsPinned to choose the pinned or
        // unpinned series, so this must be set before it runs.
        domainVDisk.setIsPinned(isPinned);

        String previousVmUuid = vmId;

        // The auto-aligned lookup prefers the UUID of the VM the legacy disk points to, falling
        // back to the instance UUID when the disk has no VM reference.
        if (legacyVDisk.virtualMachine() != null) {
            previousVmUuid = legacyVDisk.virtualMachine().uuid();
        }

        domainVDisk.setIsAutoAligned(Collector.getCollector().getVdiskAutoAligned(previousVmUuid, legacyVDisk.uuid()));

        // With no end data point no performance slice is built; dpStart may still be null here and
        // is passed on as it is.
        if (null != dpEnd) {
            dpEnd.buildVDiskPerfSlice310(domainVDisk, dpStart, null, isPinned);
        }

        // Runs even when dpEnd is null; in that case it only logs a throttled message and leaves
        // the reserve stats untouched.
        populateVirtualDiskPerformanceReserves(domainVDisk, dpStart, dpEnd);

        populateSymcVmFlrDiskInfo(legacyVDisk, domainVDisk, syncVmFlrDiskMap);

        // Only RSVD carries over; every other mode, including null, becomes NONE.
        domainVDisk.setSharedMode(adaptSharedDiskModeForDisk(legacyVDisk.getSharedDiskMode()));
    }

    /**
     * Finds this disk's sync VM FLR disk in the list keyed by the DTO's instance UUID and copies
     * its auto-detach settings into a v310 config. The first listed disk whose display path is a
     * prefix of this disk's path wins, and that includes redo-log deltas named path plus
     * "-delta.REDO_". Nothing is set when the map has no entry, no disk matches, or the match has
     * no SyncVmConfig.
     */
    private static void populateSymcVmFlrDiskInfo(VirtualDisk legacyVDisk, com.pelvemex.api.rest.v310.dto.domain.VirtualDisk domainVDisk, Map<String, List<VirtualDisk>> syncVmFlrDiskMap) {
        // add the sync VM config of the matching FLR disk, if any
        List<VirtualDisk> syncVmFlrDisks = syncVmFlrDiskMap.get(domainVDisk.getInstanceUuid());
        VirtualDisk syncVmFlrDisk = null;
        if (syncVmFlrDisks != null) {
            for (VirtualDisk disk : syncVmFlrDisks) {
                // For example, an FLR disk "a/b.vmdk" matches both "a/b.vmdk" and
                // "a/b.vmdk-delta.REDO_x".
                if (legacyVDisk.displayPath().startsWith(disk.displayPath() + "-delta.REDO_")) {
                    syncVmFlrDisk = disk;
                    break;
                }
                if (legacyVDisk.displayPath().startsWith(disk.displayPath())) {
                    syncVmFlrDisk = disk;
                    break;
                }
            }

            if (syncVmFlrDisk == null) {
                return;
            }

            SyncVmConfig syncVmConfig = syncVmFlrDisk.getSyncVmConfig();
            if (syncVmConfig != null) {
                VirtualMachineSyncVmConfig config = new VirtualMachineSyncVmConfig(syncVmConfig.isDiskAutoDetach(),
                        syncVmConfig.getDiskAutoDetachInMinutes(), syncVmConfig.getDiskWhenAdded());

                domainVDisk.setSyncVmConfig(config);
            }
        }
    }

    /**
     * Builds the default job for the service group, since passing no VM leaves the target null.
     * CUSTOM is rejected up front because setSnapshotJobId can only name a CUSTOM job when it has
     * a target ID; without one the job ID would stay unset.
     */
    public static SnapshotJob toSystemSnapshotJob(final VirtualMachineSnapshotSchedule schedule) throws PelvemexException {
        if (schedule.getType() == VirtualMachineSnapshotScheduleType.CUSTOM) {
            throw new ValidationException(ValidationExceptionType.FEATURE_NOT_SUPPORTED, "System default snapshot schedule of type CUSTOM is not supported");
        }

        return toSnapshotJob(schedule, null);

    }

    /**
     * Converts a REST schedule into a SnapshotJob aimed at jobTarget, or at the default service
     * group when jobTarget is null. It changes the passed schedule: an empty or null cron list
     * forces both of its retentions to -1.
     */
    public static SnapshotJob toSnapshotJobForTarget(final VirtualMachineSnapshotSchedule schedule, JobTarget jobTarget) throws PelvemexException {
        Util.checkNotNull("snapshot schedule", schedule);

        final SnapshotJob snapshotJob = new SnapshotJob();
        // Mapping SnapshotConsistency  in VirtualMachineSnapshotSchedule
        // to snapshotJob.getConsistency()

        SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;
        // Any consistency other than VM or APP, including null, maps to crash-consistent.
        if (schedule.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT) {
            consistency = SnapshotConsistency.VM_CONSISTENT;
        } else if (schedule.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT) {
            consistency = SnapshotConsistency.APP_CONSISTENT;
        }

        snapshotJob.setConsistency(consistency);

        // An empty cron list means no schedule. The -1 retentions set here also select the
        // NonSchedule branch below and are copied onto the job's retention fields.
        if (CollectionUtils.isEmpty(schedule.getCronExpressions())) {
            schedule.setRetentionDestinationMinutes(-1);
            schedule.setRetentionSourceMinutes(-1);
        }

        // A source retention of -1 selects NonSchedule even when cron expressions are present.
        if (schedule.getRetentionSourceMinutes() == -1) {
            snapshotJob.setSchedule(NonSchedule.INSTANCE);
        } else {
            List<Integer> minutesOfHour = new ArrayList<Integer>();
            // Several expressions become a CompositeSchedule of CronSchedules, each labelled with
            // the schedule type's name, while a single expression becomes a bare CronSchedule;
            // toSnapshotSchedule reads either shape back.
            if (schedule.getCronExpressions().size() > 1) {
                List<JobSchedule> cronSchedules = new ArrayList<JobSchedule>();

                for (String expression : schedule.getCronExpressions()) {
                    CronSchedule cron = new CronSchedule(expression, convertVirtualMachineSnapshotScheduleTypeV310(schedule.getType()).name());
                    if (schedule.getType() == VirtualMachineSnapshotScheduleType.HOURLY) {
                        // For hourly schedules, each expression's minute of the hour is collected
                        // for the spacing check below.
                        minutesOfHour.add(Util.getMinutesOfHourFromCronExpression(expression));
                    }
                    cronSchedules.add(cron);
                }

                snapshotJob.setSchedule(new CompositeSchedule(cronSchedules));
            } else {
                String expression = schedule.getCronExpressions().get(0);
                CronSchedule cron = new CronSchedule(expression, convertVirtualMachineSnapshotScheduleTypeV310(schedule.getType()).name());
                if (schedule.getType() == VirtualMachineSnapshotScheduleType.HOURLY) {
                    minutesOfHour.add(Util.getMinutesOfHourFromCronExpression(expression));
                }

                snapshotJob.setSchedule(cron);
            }

            // With two or more hourly minutes, neighbours in sorted order must be at least 15
            // apart. Minutes 0, 20, 30 fail at 30 - 20 = 10, while 0, 15, 30, 45 pass.
            if (minutesOfHour.size() > 1) {
                Collections.sort(minutesOfHour);
                Integer prevIntVal = null;

                for (Integer intVal : minutesOfHour) {
                    System.out.println("int val: " + intVal.toString());
                    if (prevIntVal != null && (intVal - prevIntVal) < 15) {
                        throw new PelvemexException("Hourly schedule should not have an interval less than 15 minutes apart.");
                    }
                    prevIntVal = intVal;
                }
            }
        }

        // Target type codes: 2 is a service group and 1 a virtual machine (see toSnapshotJob). A
        // null target gives the "<Type>_default" ID form; otherwise the target UUID is appended.
        if (jobTarget == null) {
            // target type 2: service group
            jobTarget = new JobTarget(ServiceGroup.DEFAULT.getUUID(), 2);
            setSnapshotJobId(snapshotJob, schedule.getType(), null, schedule.getName());
        } else {
            setSnapshotJobId(snapshotJob, schedule.getType(), jobTarget.getUUID(), schedule.getName());
        }

        // Retentions are copied as they are, so the -1 from the empty-cron case reaches the job;
        // toSnapshotSchedule later ignores values that are not positive.
        snapshotJob.setRetentionMinutes(schedule.getRetentionSourceMinutes());
        snapshotJob.setReplicaRetentionMinutes(schedule.getRetentionDestinationMinutes());

        snapshotJob.setTarget(jobTarget);
        snapshotJob.setTgcServiceGroupDefault(schedule.isTgcServiceGroupDefault());

        return snapshotJob;
    }

    /**
     * Resolves the VM's UUID to its instance UUID and targets that VM as type 1; a null domainVM
     * targets the default service group instead. If the association has no instance UUID, this is
     * logged but the target is still built with a null UUID, so setSnapshotJobId then produces the
     * "_default" form of the ID.
     */
    public static SnapshotJob toSnapshotJob(final VirtualMachineSnapshotSchedule schedule, VirtualMachine domainVM) throws PelvemexException {
        String targetId = (domainVM != null) ? domainVM.getUuid().getValue() : null;

        JobTarget jobTarget = null;

        if (targetId != null) {
            String id = targetId;
            targetId = UuidAssociation.getInstance().getInstanceUuid(targetId);
            if (null == targetId) {
                Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, id);
            }

            // target type 1: virtual machine
            jobTarget = new JobTarget(targetId, 1);
        }

        return toSnapshotJobForTarget(schedule, jobTarget);
    }

    /**
     * Writes the job ID as "<Type>_<targetId>" or "<Type>_default", the form toSnapshotSchedule
     * parses back; DAILY with target "vm42" gives "Daily_vm42". An empty targetId is treated as
     * null. A null type throws NullPointerException at the switch.
     */
    public static void setSnapshotJobId(SnapshotJob snapshotJob, VirtualMachineSnapshotScheduleType type, String targetId, String scheduleName) {

        targetId = StringUtils.isEmpty(targetId) ? null : targetId;

        switch (type) {
        case DAILY:
            if (targetId != null) {
                snapshotJob.setId("Daily_" + targetId);
            } else {
                snapshotJob.setId("Daily_default");
            }
            break;
        case WEEKLY:
            if (targetId != null) {
                snapshotJob.setId("Weekly_" + targetId);
            } else {
                snapshotJob.setId("Weekly_default");
            }
            break;
        case MONTHLY:
            if (targetId != null) {
                snapshotJob.setId("Monthly_" + targetId);
            } else {
                snapshotJob.setId("Monthly_default");
            }
            break;
        case QUARTERLY:
            if (targetId != null) {
                snapshotJob.setId("Quarterly_" + targetId);
            } else {
                snapshotJob.setId("Quarterly_default");
            }
            break;
        // CUSTOM IDs come from the schedule name. A name that already contains "_" is used whole
        // ("nightly_vm42" stays as it is); otherwise the target is appended ("nightly" becomes
        // "nightly_vm42"). Without a target only an error is logged and the job's ID is left as it
        // was.
        case CUSTOM: {
            if (targetId != null) {
                if (scheduleName.indexOf("_") != -1) {
                    snapshotJob.setId(scheduleName);
                } else {
                    snapshotJob.setId(scheduleName + "_" + targetId);
                }
            } else {
                logger.error("Snapshot schedule type CUSTOM should always has a targetId");
            }
            break;
        }

        // HOURLY lands here, as would any type not listed above.
        default: // default is always Hourly
            if (targetId != null) {
                snapshotJob.setId("Hourly_" + targetId);
            } else {
                snapshotJob.setId("Hourly_default");
            }
            break;
        }
    }

    /**
     * Maps v310 schedule types onto the v110 enum; CUSTOM and null have no v110 counterpart and
     * yield null.
     */
    public static
            com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType
            convertVirtualMachineSnapshotScheduleType(VirtualMachineSnapshotScheduleType vmsst) {
        if (vmsst == VirtualMachineSnapshotScheduleType.HOURLY)
            return com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.DAILY)
            return com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.WEEKLY)
            return com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.MONTHLY)
            return com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.QUARTERLY)
            return com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY;
        else
            return null;
    }

    /**
     * Returns the same v310 constant for each listed type and null for null.
     * toSnapshotJobForTarget calls name() on the result, so a null type fails there with
     * NullPointerException.
     */
    public static VirtualMachineSnapshotScheduleType
            convertVirtualMachineSnapshotScheduleTypeV310(VirtualMachineSnapshotScheduleType vmsst) {
        if (vmsst == VirtualMachineSnapshotScheduleType.HOURLY)
            return VirtualMachineSnapshotScheduleType.HOURLY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.DAILY)
            return VirtualMachineSnapshotScheduleType.DAILY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.WEEKLY)
            return VirtualMachineSnapshotScheduleType.WEEKLY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.MONTHLY)
            return VirtualMachineSnapshotScheduleType.MONTHLY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.QUARTERLY)
            return VirtualMachineSnapshotScheduleType.QUARTERLY;
        else if (vmsst == VirtualMachineSnapshotScheduleType.CUSTOM)
            return VirtualMachineSnapshotScheduleType.CUSTOM;
        else
            return null;
    }

    /**
     * A null or empty job list yields an empty list, never null; output order follows the input.
     */
    public static List<VirtualMachineSnapshotSchedule> toSnapshotSchedules(List<SnapshotJob> jobs) {
        List<VirtualMachineSnapshotSchedule> schedules = new ArrayList<VirtualMachineSnapshotSchedule>();
        if (CollectionUtils.isNotEmpty(jobs)) {

            for (SnapshotJob job : jobs) {
                schedules.add(Adapter.toSnapshotSchedule(job));
            }
        }
        return schedules;
    }

    /**
     * Inverse of setSnapshotJobId: the ID prefix sets the type, and any ID without a known prefix
     * is treated as CUSTOM. The full job ID becomes the schedule name.
     */
    public static VirtualMachineSnapshotSchedule toSnapshotSchedule(SnapshotJob job) {
        // The schedule type is encoded as a prefix of the job ID.

        VirtualMachineSnapshotScheduleType t = VirtualMachineSnapshotScheduleType.CUSTOM;
        String name = job.getId();
        if (name.startsWith("Hourly_")) {
            t = VirtualMachineSnapshotScheduleType.HOURLY;
        } else if (name.startsWith("Weekly_")) {
            t = VirtualMachineSnapshotScheduleType.WEEKLY;
        } else if (name.startsWith("Monthly_")) {
            t = VirtualMachineSnapshotScheduleType.MONTHLY;
        } else if (name.startsWith("Quarterly_")) {
            t = VirtualMachineSnapshotScheduleType.QUARTERLY;
        } else if (name.startsWith("Daily_")) {
            t = VirtualMachineSnapshotScheduleType.DAILY;
        }

        List<String> expressions = new ArrayList<String>();
        // A NonSchedule, or any schedule that is neither composite nor cron, gives an empty
        // expression list. Each child of a composite is cast to CronSchedule, so any other child
        // type throws ClassCastException.
        JobSchedule s = job.getSchedule();
        if (CompositeSchedule.class.isInstance(s)) {
            CompositeSchedule cs = (CompositeSchedule) s;
            List<JobSchedule> ss = cs.getSchedulers();
            for (JobSchedule js : ss) {
                CronSchedule cs2 = (CronSchedule) js;
                expressions.add(cs2.getExpression());
            }
        } else if (CronSchedule.class.isInstance(s)) {
            CronSchedule cs = (CronSchedule) s;
            expressions.add(cs.getExpression());
        }

        VirtualMachineSnapshotSchedule.SnapshotConsistency c = VirtualMachineSnapshotSchedule.SnapshotConsistency.CRASH_CONSISTENT;
        if (job.getConsistency() == com.pelvemex.platform.dataTransfer.SnapshotConsistency.VM_CONSISTENT) {
            c = VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT;
        } else if (job.getConsistency() == com.pelvemex.platform.dataTransfer.SnapshotConsistency.APP_CONSISTENT) {
            c = VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT;
        }

        VirtualMachineSnapshotSchedule schedule = new VirtualMachineSnapshotSchedule(t);
        schedule.setCronExpressions(expressions);
        schedule.setConsistency(c);
        schedule.setName(job.getId());
        // Only positive retentions are copied, so the -1 stored for unscheduled jobs leaves the
        // DTO's own defaults in place.
        if (job.getReplicaRetentionMinutes() > 0) {
            schedule.setRetentionDestinationMinutes(job.getReplicaRetentionMinutes());
        }
        if (job.getRetentionMinutes() > 0) {
            schedule.setRetentionSourceMinutes(job.getRetentionMinutes());
        }
        return schedule;
    }

    /**
     * Sets the VM's latest replicated snapshot DTO and the time of its last replication, and
     * returns the replication config that supplied that time, or null. The time is the later of
     * the inventory's latest replicated snapshot and the filesystem time of the config found by
     * the last replication ID; on a tie the snapshot's time is used.
     */
    public static ReplVmConfiguration populateLatestReplicatedSnapshotProperties(VirtualMachineSnapshotInfo snapshotProps, ReplManager replManager, String vmId, SnapshotInventory snapshotInventory) {
        Snapshot latestReplicatedSnapshot = snapshotInventory.getLatestReplicatedSnapshot(vmId);
        ReplVmConfiguration replVmConfiguration = null;
        ReplLastSnapshotReplicatedInfo lastReplicatedInfo = snapshotInventory.getLatestReplicatedSnapshotInfo(vmId);

        // A replId of 0 or less means no replication is recorded, so no config is looked up.
        if (lastReplicatedInfo != null && lastReplicatedInfo.replId > 0) {
            replVmConfiguration = replManager.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.OUTGOING, lastReplicatedInfo.replId);
        }

        com.pelvemex.api.rest.v310.dto.domain.Snapshot latestReplicatedSnapshot310 = null;
        DateTime lastReplicatedSnapshotDateTime = null;

        if (latestReplicatedSnapshot != null) {
            latestReplicatedSnapshot310 = createV310Snapshot(latestReplicatedSnapshot);
        }

        long fsLastReplSnapshotCreateTimeMs = 0;
        if (replVmConfiguration != null && replVmConfiguration.getFsLastReplicatonSnapshotCreationTimeInMs() != 0) {
            fsLastReplSnapshotCreateTimeMs = replVmConfiguration.getFsLastReplicatonSnapshotCreationTimeInMs();
        }

        long lastReplicatedSnapshotTime = 0;
        // Example: a snapshot created at 2000 ms with a config time of 1500 gives 2000, while a
        // config time of 2500 gives 2500. With no snapshot create time the config's value,
        // possibly 0, is used.
        if (latestReplicatedSnapshot310 != null && latestReplicatedSnapshot310.getCreateTime() != null && fsLastReplSnapshotCreateTimeMs <= latestReplicatedSnapshot310.getCreateTime().getTime()) {
            lastReplicatedSnapshotTime = latestReplicatedSnapshot310.getCreateTime().getTime();
        } else {
            lastReplicatedSnapshotTime = fsLastReplSnapshotCreateTimeMs;
        }

        // When neither source gives a positive time, every outgoing config for the VM is scanned.
        // The one with the largest positive filesystem time supplies the time and becomes the
        // returned config.
        if (lastReplicatedSnapshotTime > 0) {
            lastReplicatedSnapshotDateTime = new DateTime(lastReplicatedSnapshotTime);
        } else {
            Collection<ReplVmConfiguration> replConfigs = replManager.findAllOutgoingReplVmConfigurationsInDB(vmId);
            if (CollectionUtils.isNotEmpty(replConfigs)) {
                for (ReplVmConfiguration rc : replConfigs) {
                    if (rc.getFsLastReplicatonSnapshotCreationTimeInMs() > 0 && rc.getFsLastReplicatonSnapshotCreationTimeInMs() > lastReplicatedSnapshotTime) {
                        lastReplicatedSnapshotTime = rc.getFsLastReplicatonSnapshotCreationTimeInMs();
                        replVmConfiguration = rc;
                    }
                }
            }

            if (lastReplicatedSnapshotTime > 0) {
                lastReplicatedSnapshotDateTime = new DateTime(lastReplicatedSnapshotTime);
            }
        }
        // The snapshot DTO is set even when the time came from a config rather than from the
        // snapshot.
        snapshotProps.setLatestReplicated(latestReplicatedSnapshot310);
        snapshotProps.setLatestReplicatedSnapshotTime(lastReplicatedSnapshotDateTime);

        return replVmConfiguration;
    }

    /**
     * Fills domainVM's snapshot section for vmId: schedules from jobs, high-frequency state,
     * latest and base snapshots, clone-referenced snapshot IDs and replication info. It also
     * passes each source's time to calulateAndSetLastUpdateTime. domainVM.getSnapshot() and its
     * schedule list must be non-null, since schedules are appended to that list.
     */
    public static void populateSnapshotProperties(VirtualMachine domainVM, Map<String, List<SnapshotJob>> jobs, String vmId, SnapshotInventory snapshotInventory, ReplManager replManager,
            RPOSnapshotManager rpoSnapshotManager) {
        VirtualMachineSnapshotInfo snapshotProps = domainVM.getSnapshot();
        List<SnapshotJob> jobList = jobs.get(vmId);
        // A VM with no jobs of its own uses the "system-default" entry and is flagged as such,
        // even when that entry is missing too.
        if (jobList == null) {
            jobList = jobs.get("system-default");
            snapshotProps.setIsSystemDefaultSchedule(true);
        }
        Set<VirtualMachineSnapshotScheduleType> foundScheduleTypes = new HashSet<VirtualMachineSnapshotScheduleType>();

        if (jobList != null) {
            for (SnapshotJob job : jobList) {
                // Each job that has an update time passes it to the VM's last-update calculation.
                if (null != job.getUpdateTime()) {
                    domainVM.calulateAndSetLastUpdateTime(job.getUpdateTime().getTime());
                }
                VirtualMachineSnapshotSchedule schedule = toSnapshotSchedule(job);
                foundScheduleTypes.add(schedule.getType());
                snapshotProps.getSchedules().add(schedule);
            }
        }

        // Runs before default schedules are merged in; addMissingDefaultSchedules then adds
        // defaults for the schedule types the list lacks.
        populateHighFrequencySnapshotInfo(domainVM, vmId, snapshotProps, replManager, rpoSnapshotManager);

        // add a default schedule for missing schedule types
        snapshotProps.setSchedules(com.pelvemex.api.rest.util.Util.addMissingDefaultSchedules(snapshotProps.getSchedules()));

        Snapshot latestSnapshot = snapshotInventory.getLatestSnapshot(vmId);
        Collection<Snapshot> baseSnapshots = snapshotInventory.getSnapshotsForCloneVm(vmId);

        com.pelvemex.api.rest.v310.dto.domain.Snapshot latestSnapshot310 = null;
        List<com.pelvemex.api.rest.v310.dto.domain.Snapshot> baseSnapshots310 = null;
        com.pelvemex.api.rest.v310.dto.domain.Snapshot baseSnapshot310 = null;

        if (latestSnapshot != null) {
            latestSnapshot310 = createV310Snapshot(latestSnapshot);
        }

        // Every base snapshot is converted. The one iterated last becomes the single base and
        // supplies the base VM name, so which one that is depends on the collection's iteration
        // order.
        if (CollectionUtils.isNotEmpty(baseSnapshots)) {
            com.pelvemex.api.rest.v310.dto.domain.Snapshot snapshotDTO = null;
            baseSnapshots310 = Lists.newArrayList();

            for (Snapshot baseSnapshot : baseSnapshots) {
                snapshotDTO = createV310Snapshot(baseSnapshot);
                baseSnapshots310.add(snapshotDTO);
            }

            // populate baseSnapshot310 with the last snapshot from the list
            baseSnapshot310 = snapshotDTO;
            snapshotProps.setBaseVmName(baseSnapshot310.getVmName());
        }

        snapshotProps.setBase(baseSnapshot310);
        snapshotProps.setBases(baseSnapshots310);
        snapshotProps.setLatest(latestSnapshot310);

        // Snapshots referenced by clones are listed by snapshot UUID, built from the creating
        // filesystem's UUID and that filesystem's snapshot ID. When there are none, the property
        // is left unset rather than set to an empty list.
        Collection<SnapshotGlobalIdWrapper> snapIdsWithClone = snapshotInventory.getSnapshotIdsWithCloneForVm(vmId);
        if (CollectionUtils.isNotEmpty(snapIdsWithClone)) {
            List<String> snapIds = new ArrayList<String>();
            for (SnapshotGlobalIdWrapper snapshotGlobalId : snapIdsWithClone) {
                String ssUUID = SnapshotPelvemexUuid.buildSnapshotUuid(snapshotGlobalId.getCreatorFilesystemUUID(), snapshotGlobalId.getCreatorSnapshotId());
                snapIds.add(ssUUID);
            }
            snapshotProps.setSnapshotIdsWithClone(snapIds);
        }
        // The returned config is the one whose time was used, so its update time can count toward
        // the VM's last-update time below.
        ReplVmConfiguration replVmConfiguration = populateLatestReplicatedSnapshotProperties(snapshotProps, replManager, vmId, snapshotInventory);

        if (latestSnapshot != null) {
            domainVM.calulateAndSetLastUpdateTime(latestSnapshot.getLastUpdatedTime());
        }

        if (replVmConfiguration != null && replVmConfiguration.getUpdateTime() != null) {
            domainVM.calulateAndSetLastUpdateTime(replVmConfiguration.getUpdateTime().getTime());
        }

        // Must run last, after defaults are merged, so it works on the final schedule list; it is
        // told whether the VM is live.
        domainVM.getSnapshot().buildSchedulesInternal(domainVM.getIsLive());
    }

    /**
     * Marks high-frequency snapshots enabled only when an RPO snapshot exists for domainVM's UUID
     * and is not pending deletion; the replication lookup uses instanceUuid instead. State text is
     * written only for live VMs: "Disabled", an alert message when the first async outgoing config
     * is active, or an empty string otherwise. For VMs that are not live the state is left as it
     * was.
     */
    public static void populateHighFrequencySnapshotInfo(VirtualMachine domainVM, String instanceUuid, VirtualMachineSnapshotInfo snapshotProps, ReplManager replManager, RPOSnapshotManager rpoSnapshotManager) {
        RPOSnapshot rpoSnapshot = rpoSnapshotManager.getRPOSnapshot(domainVM.getUuid().getUuid());

        if (snapshotProps.getHighFrequencySnapshotConfig() == null) {
            snapshotProps.setHighFrequencySnapshotConfig(new HighFrequencySnapshotConfig());
        }

        // Reset to false on every call, so an enabled flag already on the config does not carry
        // over.
        snapshotProps.getHighFrequencySnapshotConfig().setEnabled(false);
        if (rpoSnapshot != null && !rpoSnapshot.isPendingDelete()) {
            snapshotProps.getHighFrequencySnapshotConfig().setEnabled(true);
        }

        if (domainVM.getIsLive()) {
            if (!snapshotProps.getHighFrequencySnapshotConfig().getIsEnabled()) {
                snapshotProps.setHighFrequencySnapshotState("Disabled");
            } else {
                ReplVmConfiguration replVmConfig = replManager.findFirstAsyncOutgoingReplVmConfigurationInDB(instanceUuid);
                String alertAfterMsg = "";
                if (replVmConfig != null && !replVmConfig.isDisabled()) {
                    int alertThresholdMin = replVmConfig.getLagThresholdMinutes();
                    // This assert only runs when assertions are enabled; otherwise any threshold,
                    // even 0, is formatted as it is.
                    assert alertThresholdMin >= 1 : "Alert threshold for an HFS-enabled VM should not have an alert threshold less than 1.";

                    alertAfterMsg = String.format(HFS_ALERT_STATE_TEMPLATE, alertThresholdMin);
                }
                snapshotProps.setHighFrequencySnapshotState(alertAfterMsg);
            }
        }
    }

    /**
     * Always returns a new Uuid; a null input gives one with no value set.
     */
    public static Uuid adaptUuidFrom110to310(com.pelvemex.api.rest.v110.dto.Uuid fromUuid) {
        Uuid uuid = new Uuid();

        if (fromUuid != null) {
            uuid.setValue(fromUuid.getValue());
        }

        return uuid;
    }

    /**
     * Copies a legacy snapshot into a new v310 DTO. getConsistency, getDeletionPolicy and getType
     * must be non-null, since equals is called on each of them. Unmatched values fall back to
     * CRASH_CONSISTENT, DELETE_ON_ZERO_CLONE_REFERENCES and VAAI_GENERATED_SNAPSHOT respectively.
     */
    public static com.pelvemex.api.rest.v310.dto.domain.Snapshot createV310Snapshot(Snapshot ss) {
        com.pelvemex.api.rest.v310.dto.domain.Snapshot result = new com.pelvemex.api.rest.v310.dto.domain.Snapshot();
        result.setId(ss.getId());
        result.setDescription(ss.getDescription());
        result.setVmName(ss.getVmName());
        result.setVmUuid(VMAdapter.adapt110UuidtoCommon(ss.getVmUuid()));
        result.setCreatorName(ss.getCreatorName());
        result.setCreateTime(ss.getCreateDate());
        result.setSizeChangedMB(ss.getSizeChangedMB());
        result.setUuid(adaptUuidFrom110to310(ss.getUuid()));
        result.setLastUpdatedTime(new DateTime(ss.getLastUpdatedTime()));

        // map the v110 consistency to the v310 one
        if (ss.getConsistency().equals(com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT)) {
            result.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT);
        } else if (ss.getConsistency().equals(com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT)) {
            result.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT);
        } else {
            result.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.CRASH_CONSISTENT);
        }

        result.setExpirationTime(ss.getExpirationTime());
        result.setCloneReferenceCount(ss.getCloneReferenceCount());

        if (ss.getDeletionPolicy().equals(SnapshotDeletionPolicy.DELETE_ON_EXPIRATION)) {
            result.setDeletionPolicy(com.pelvemex.api.rest.v310.dto.domain.Snapshot.SnapshotDeletionPolicy.DELETE_ON_EXPIRATION);
        } else {
            result.setDeletionPolicy(com.pelvemex.api.rest.v310.dto.domain.Snapshot.SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES);
        }

        if (ss.getType().equals(SnapshotType.AUTO_GENERATED_CLONING_SNAPSHOT)) {
            result.setType(com.pelvemex.api.rest.v310.dto.domain.Snapshot.SnapshotType.AUTO_GENERATED_CLONING_SNAPSHOT);
        } else if (ss.getType().equals(SnapshotType.SCHEDULED_SNAPSHOT)) {
            result.setType(com.pelvemex.api.rest.v310.dto.domain.Snapshot.SnapshotType.SCHEDULED_SNAPSHOT);
        } else if (ss.getType().equals(SnapshotType.USER_GENERATED_SNAPSHOT)) {
            result.setType(com.pelvemex.api.rest.v310.dto.domain.Snapshot.SnapshotType.USER_GENERATED_SNAPSHOT);
        } else {
            result.setType(com.pelvemex.api.rest.v310.dto.domain.Snapshot.SnapshotType.VAAI_GENERATED_SNAPSHOT);
        }

        result.setIsOrphaned(ss.getIsOrphaned());
        result.setVmIsTemplate(ss.getVmIsTemplate());
        result.setReplicaRetentionMinutes(ss.getReplicaRetentionMinutes());
        result.setIsReplica(ss.getIsReplica());
        result.setIsCollapsed(ss.getIsCollapsed());
        result.setReplicationId(ss.getReplicationId());
        result.setIsLastReplicatedSnapshot(ss.getIsLastReplicatedSnapshot());
        result.setIsDeleted(ss.getIsDeleted());
        result.setTimeDeleted(ss.getTimeDeleted());
        result.setVcenterInstanceUuid(ss.getVcenterInstanceUuid());
        result.setTag(com.pelvemex.snapshot.v310.Adapter.adaptAttributesTagToSnapshotDtoTag(ss.getTag()));
        // A missing hypervisor type passes null to HypervisorType.fromString. The location is
        // derived from the instance ID by SnapshotUtils.
        HypervisorType ht = HypervisorType.fromString(ss.getHypervisorType() != null ? ss.getHypervisorType().getName() : null);
        result.setHypervisorType(ht);
        result.setInstanceId(ss.getInstanceId());
        result.setLocation(SnapshotUtils.getSnapshotLocation(ss.getInstanceId()));
        return result;
    }

    /**
     * Builds an error bean from the config's error fields and tags it with the VM ID; the code
     * goes through String.valueOf. rc must be non-null.
     */
    public static PelvemexError getVmReplError(String vmId, ReplVmConfiguration rc) {
        PelvemexError eb = new PelvemexError();
        eb.setCauseDetails(rc.getErrorDetailedDescription());
        eb.setMessage(rc.getErrorDescription());
        eb.setCode(String.valueOf(rc.getErrorCode()));
        eb.setTitle(rc.getErrorText());
        eb.setTargetId(vmId);
        return eb;
    }

    /**
     * Returns the newest update time in milliseconds across the VM's replication configs and its
     * own snapshot jobs, or 0 when none has one. Example: configs at 500 and 700 with a job at 600
     * give 700. Unlike populateSnapshotProperties, it does not fall back to the "system-default"
     * jobs.
     */
    public static long calculateLatestConfigChangeTime(String vmId, Collection<ReplVmConfiguration> rcList, Map<String, List<SnapshotJob>> jobs) {
        long replConfigUpdateTimestamp = 0L;
        long scheduleConfigUpdateTimestamp = 0L;

        if (CollectionUtils.isNotEmpty(rcList)) {
            for (Iterator<ReplVmConfiguration> iterator = rcList.iterator(); iterator.hasNext();) {
                ReplVmConfiguration rc = iterator.next();

                // Null entries and configs without an update time are skipped.
                if (rc != null && rc.getUpdateTime() != null) {
                    if (replConfigUpdateTimestamp < rc.getUpdateTime().getTime()) {
                        replConfigUpdateTimestamp = rc.getUpdateTime().getTime();
                    }
                }
            }
        }

        if (jobs != null) {
            List<SnapshotJob> jobList = jobs.get(vmId);

            if (jobList != null) {
                for (SnapshotJob job : jobList) {
                    if (job.getUpdateTime() != null) {
                        if (scheduleConfigUpdateTimestamp < job.getUpdateTime().getTime()) {
                            scheduleConfigUpdateTimestamp = job.getUpdateTime().getTime();
                        }
                    }
                }
            }
        }

        return replConfigUpdateTimestamp > scheduleConfigUpdateTimestamp ? replConfigUpdateTimestamp : scheduleConfigUpdateTimestamp;
    }

    /**
     * Fills the VM DTO's hypervisor section. The preferred replication destination is set first,
     * whether or not legacyVm is present. With a legacy VM its fields are copied; without one,
     * placeholders are written: a name from the DTO's UUID or "", empty strings and empty
     * container lists.
     */
    public static void populateHypervisorProperties(com.pelvemex.vm.VirtualMachine legacyVm, VirtualMachine domainVM, String vmId) {
        ReplManager replMgr = ReplManager.getInstance();
        ReplVmConfiguration preferredConfig = replMgr.getPreferredReplVmConfiguration(vmId, null);
        String preferredDestination = replMgr.getPreferredReplDestination(preferredConfig);
        domainVM.getReplication().setPreferredDestinationId(preferredDestination);

        if (legacyVm != null) {
            // The display name falls back from the VM name to its UUID, then to its toString, when
            // each is blank.
            String vmName = !StringUtils.isBlank(legacyVm.name()) ? legacyVm.name()
                    : (!StringUtils.isBlank(legacyVm.uuid()) ? legacyVm.uuid() : legacyVm.toString());
            domainVM.getVmware().setName(vmName);
            domainVM.getVmware().setHost(legacyVm.hostname());
            domainVM.getVmware().setInstanceUuids(Collections.singletonList(legacyVm.uuid()));
            domainVM.getVmware().setVcenterName(legacyVm.getManagerName());
            domainVM.getVmware().setHypervisorManagerDisplayName(legacyVm.getManagerDisplayName());
            domainVM.getVmware().setMor(legacyVm.getMor());
            domainVM.getVmware().setIsTemplate(legacyVm.template());
            domainVM.getVmware().setFolderPath(legacyVm.getPath());
            // Only the power state "poweredOn", in any letter case, counts as powered; a null
            // state counts as off.
            boolean poweredOn = legacyVm.powerState() != null && legacyVm.powerState().equalsIgnoreCase("poweredOn");
            domainVM.getVmware().setIsPowered(poweredOn);
            domainVM.getVmware().setHasSnapshots(legacyVm.hasSnapshots());

            domainVM.calulateAndSetLastUpdateTime(legacyVm.getLastUpdated());
            domainVM.getVmware().setLastUpdateFromHypervisor(new DateTime(legacyVm.getLastUpdated()));
            domainVM.getVmware().setBiosUuid(legacyVm.getBiosUuid());

            // The IP is set only when guest info reports a non-blank address, so an IP already on
            // the DTO is kept otherwise.
            if (legacyVm.getGuestOsInfo() != null && StringUtils.isNotBlank(legacyVm.getGuestOsInfo().getIpAddress())) {
                domainVM.getVmware().setIp(legacyVm.getGuestOsInfo().getIpAddress());
            }

            if (legacyVm.getGuestOsInfo() != null && StringUtils.isNotBlank(legacyVm.getGuestOsInfo().getIpAddress())) {
                domainVM.getVmware().setIp(legacyVm.getGuestOsInfo().getIpAddress());
            }

            domainVM.getVmware().setSubdir(legacyVm.getSubdir());

            List<String> storageContainerNames = new ArrayList<String>();
            List<String> storageContainerIds = new ArrayList<String>();

            // A non-null display-only list, even an empty one, replaces the datastores as the
            // source of storage container names and IDs. The two output lists stay aligned by
            // index.
            List<com.pelvemex.vm.VirtualMachine.DisplayStorageContainer> displayContainers = legacyVm.getDisplayOnlyStorageContainers();

            if (displayContainers == null) {
                Set<Datastore> datastores = legacyVm.getDatastores();

                if (!CollectionUtils.isEmpty(datastores)) {
                    for (Datastore ds : datastores) {
                        storageContainerNames.add(ds.getName());
                        storageContainerIds.add(ds.getId());
                    }
                }
            } else {
                for (com.pelvemex.vm.VirtualMachine.DisplayStorageContainer c : displayContainers) {
                    storageContainerNames.add(c.name);
                    storageContainerIds.add(c.id);
                }
            }

            domainVM.getVmware().setStorageContainers(storageContainerNames);
            domainVM.getVmware().setStorageContainerIds(storageContainerIds);

            domainVM.getVmware().setHasBaseExtents(CollectionUtils.isNotEmpty(legacyVm.baseExtentFiles()) || legacyVm.isOwnerOfBaseExtents());
            domainVM.getVmware().setMemoryProvisionedMB(legacyVm.getMemoryProvisionedMB());
            domainVM.getVmware().setNumberCpu(legacyVm.getNumCpu());

            // Final base-extents flag: true with base extent files or ownership of base extents.
            // For Hyper-V VMs of type LIVE or SHARED_LIVE, any disk in RSVD shared mode also
            // counts. This replaces the value set a few lines above.
            if (com.pelvemex.vm.HypervisorType.HYPERV == legacyVm.getHypervisorType()
                    && (legacyVm.syntheticType() == VirtualMachineType.LIVE || legacyVm.syntheticType() == VirtualMachineType.SHARED_LIVE)) {
               domainVM.getVmware().setHasBaseExtents(CollectionUtils.isNotEmpty(legacyVm.baseExtentFiles()) || legacyVm.isOwnerOfBaseExtents()
                       || legacyVm.getSharedModeOfDisks().contains(SharedDiskMode.RSVD));
            } else {
                domainVM.getVmware().setHasBaseExtents(CollectionUtils.isNotEmpty(legacyVm.baseExtentFiles()) || legacyVm.isOwnerOfBaseExtents());
            }
        } else {
            String vmName = domainVM.getUuid() != null ? domainVM.getUuid().getValue() : "";
            domainVM.getVmware().setName(vmName);
            domainVM.getVmware().setHost("");
            domainVM.getVmware().setVcenterName("");
            domainVM.getVmware().setHypervisorManagerDisplayName("");
            domainVM.getVmware().setHasSnapshots(false);
            domainVM.getVmware().setFolderPath("");
            domainVM.getVmware().setStorageContainers(new ArrayList<String>());
            domainVM.getVmware().setStorageContainerIds(new ArrayList<String>());
        }
    }

    /**
     * Writes the actual reserve, its change and its change percent into the disk's stat, choosing
     * the pinned or unpinned series from getIsPinned. The percent is (end - start) / start * 100,
     * rounded by Util.roundToDecimalPlace, and is 0 when start is 0 or less; start 200 and end 250
     * give 25.0. A null start reuses the end point, so the change and percent come out as 0.
     */
    public static void populateVirtualDiskPerformanceReserves(final com.pelvemex.api.rest.v310.dto.domain.VirtualDisk domainVDisk, PerfStatsNormalizedVdDataPoint dpStart,
            final PerfStatsNormalizedVdDataPoint dpEnd) {
        if (null == dpEnd) {
            // The message is throttled to once per day interval and keyed by virtualDiskKey of the
            // disk UUID and instance UUID, or by "Not available" when the disk or its UUID is
            // null.
            LogThrottler.logMessage((Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS), LogInterval.DAY,
                    isUuidNotNull(domainVDisk) ? (VirtualMachineUtil.virtualDiskKey(domainVDisk.getUuid().getUuid(), domainVDisk.getInstanceUuid())) : "Not available");
            return;
        }

        if (null == dpStart) {
            dpStart = dpEnd;
        }

        double performanceReserve = !domainVDisk.getIsPinned() ? Util.convertTRUS10Kto100(dpEnd.tru.truIfUnpinned()) : Util.convertTRUS10Kto100(dpEnd.tru.truIfPinned());

        domainVDisk.getStat().setPerformanceReserveActual(performanceReserve);

        double performanceReserveChange = !domainVDisk.getIsPinned() ? Util.convertTRUS10Kto100(dpEnd.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned())
                : Util.convertTRUS10Kto100(dpEnd.tru.truIfPinned() - dpStart.tru.truIfPinned());
        domainVDisk.getStat().setPerformanceReserveChange(performanceReserveChange);

        // Both percentages are computed, but only the one matching the pinned flag is stored.
        double s = dpStart.tru.truIfUnpinned() > 0 ? Util.roundToDecimalPlace((double) (dpEnd.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned()) / (dpStart.tru.truIfUnpinned()) * 100.0) : 0d;
        double sm = dpStart.tru.truIfPinned() > 0 ? Util.roundToDecimalPlace((double) (dpEnd.tru.truIfPinned() - dpStart.tru.truIfPinned()) / (dpStart.tru.truIfPinned()) * 100.0) : 0d;

        double performanceReserveChangePercent = !domainVDisk.getIsPinned() ? s : sm;
        domainVDisk.getStat().setPerformanceReserveChangePercent(performanceReserveChangePercent);
    }

    /**
     * VM-level version of the disk calculation. The pinned series is used only when the pinned
     * type is PINNED; any other type, including null, uses the unpinned series. The log for a null
     * end point carries no key.
     */
    public static void populatePerformanceReserves(final VirtualMachine domainVM, PerfStatsNormalizedVmDataPoint dpStart, final PerfStatsNormalizedVmDataPoint dpEnd) {
        if (null == dpEnd) {
            LogThrottler.logMessage((Message.UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS), LogInterval.DAY);
            return;
        }

        if (null == dpStart) {
            dpStart = dpEnd;
        }

        double performanceReserve = domainVM.getPinnedType() != PinnedType.PINNED ? Util.convertTRUS10Kto100(dpEnd.tru.truIfUnpinned())
                : Util.convertTRUS10Kto100(dpEnd.tru.truIfPinned());
        domainVM.getLatestStat().setPerformanceReserveActual(performanceReserve);

        double performanceReserveChange = domainVM.getPinnedType() != PinnedType.PINNED ? Util.convertTRUS10Kto100(dpEnd.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned())
                : Util.convertTRUS10Kto100(dpEnd.tru.truIfPinned() - dpStart.tru.truIfPinned());
        domainVM.getLatestStat().setPerformanceReserveChange(performanceReserveChange);

        double s = dpStart.tru.truIfUnpinned() > 0 ? Util.roundToDecimalPlace((double) (dpEnd.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned()) / (dpStart.tru.truIfUnpinned()) * 100.0) : 0d;
        double sm = dpStart.tru.truIfPinned() > 0 ? Util.roundToDecimalPlace((double) (dpEnd.tru.truIfPinned() - dpStart.tru.truIfPinned()) / (dpStart.tru.truIfPinned()) * 100.0) : 0d;

        double performanceReserveChangePercent = domainVM.getPinnedType() != PinnedType.PINNED ? s : sm;
        domainVM.getLatestStat().setPerformanceReserveChangePercent(performanceReserveChangePercent);
    }

    /**
     * Keeps the log key for a null end point from dereferencing a missing disk or UUID.
     */
    private static boolean isUuidNotNull(final ManagedEntity entity) {
        return null != entity && null != entity.getUuid();
    }

    private static com.pelvemex.api.rest.v310.dto.domain.beans.SharedDiskMode adaptSharedDiskModeForDisk(final SharedDiskMode mode) {
        if (SharedDiskMode.RSVD == mode) {
            return com.pelvemex.api.rest.v310.dto.domain.beans.SharedDiskMode.RSVD;
        }
        return com.pelvemex.api.rest.v310.dto.domain.beans.SharedDiskMode.NONE;
    }

}
