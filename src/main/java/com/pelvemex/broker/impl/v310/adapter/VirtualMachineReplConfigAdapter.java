/*
 * Converts internal replication configuration records for a VM into REST v310 beans and fills a
 * VirtualMachine's replication section. populateReplicationProperties clears the incoming,
 * outgoing and restore lists, then fetches incoming, one-shot incoming, cloud-restore and outgoing
 * configurations from the ReplManager and converts each through adaptReplConfig, which delegates
 * field mapping to adaptReplicationConfig (link path, latest replicated snapshot time, error,
 * state, backup schedules). Outgoing configurations also feed an aggregate enabled flag and state,
 * the first error seen, and per-replication throughput stats matched by replication id. A config's
 * update time is passed to calulateAndSetLastUpdateTime whenever it is non-null.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBackupScheduleInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.repl.BackupVmSchedule;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.ReplicationUtils;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.Snapshot;
import com.pelvemex.vm.v310.Adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;

/**
 * Has no fields and only static methods, so it holds no state between calls.
 */
public class VirtualMachineReplConfigAdapter {
	/**
     * Generate an error bean from replication info.
     *
     * @param vmId vmId of VM
     * @param rc ReplVmConfiguration
     *
     * @return error bean, or null if rc is null
     */
    public static PelvemexError getVmReplError(String vmId, ReplVmConfiguration rc) {
        // A null configuration yields no bean at all, rather than a bean with empty fields.
        if (rc == null) {
            return null;
        }

        PelvemexError eb = new PelvemexError();
        eb.setCauseDetails(rc.getErrorDetailedDescription());
        eb.setMessage(rc.getErrorDescription());
        // The numeric error code is turned into text, so a code of 17 becomes "17".
        eb.setCode(String.valueOf(rc.getErrorCode()));
        eb.setTitle(rc.getErrorText());
        // The target id is whatever identifier the caller passes, so the same config can report
        // different targets.
        eb.setTargetId(vmId);
        return eb;
    }

    /**
     * Populate replication information for a VM. This includes both outgoing and incoming replications.
     *
     * @param domainVM VirtualMachine object to be populated
     * @param vmId Pelvemex ID for the given VM
     */
    public static void populateReplicationProperties(VirtualMachine domainVM, String vmId, ReplManager replManager, List<PerfStatsNormalizedReplDataPoint> replDps) {
        ReplVmConfiguration rc = null;
        // Aggregate values stay NOT_CONFIGURED and false unless at least one outgoing config is
        // neither SRM-disabled nor disabled.
        ReplicationState aggregateState = ReplicationState.NOT_CONFIGURED;
        boolean aggregateEnabled = false;
        PelvemexError firstError = null;

        // Data points are indexed by replication id; if two share an id, the later one in the list
        // wins. A null or empty list leaves the map empty, so no outgoing config gets stats.
        Map<Long, PerfStatsNormalizedReplDataPoint> replDataPointMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(replDps)) {
            for(PerfStatsNormalizedReplDataPoint dp: replDps) {
                if (dp != null) {
                    replDataPointMap.put(dp.replId, dp);
                }
            }
        }

        // The lists are replaced before anything is added, so calling this twice on the same VM
        // does not duplicate entries.
        domainVM.getReplication().setConfigurationsIncomingList(new ArrayList<VirtualMachineReplicationConfig>());
        domainVM.getReplication().setConfigurationsOutgoing(new ArrayList<VirtualMachineReplicationConfig>());
        domainVM.getReplication().setRestoreIncomingConfigurations(new ArrayList<VirtualMachineReplicationConfig>());

        rc = replManager.findIncomingReplVmConfiguration(vmId);
        // Only one regular incoming config is looked up, and it is skipped when it belongs to a
        // migration.
        if ((rc != null) && (!rc.isMigration())) {
            domainVM.getReplication().addIncomingReplConfig(VirtualMachineReplConfigAdapter.adaptReplConfig(rc));
            if (rc.getUpdateTime() != null) {
                domainVM.calulateAndSetLastUpdateTime(rc.getUpdateTime().getTime());
            }
        }
        // One-shot incoming configs are added without any migration check, into the same incoming
        // list.
        Collection<ReplVmConfiguration> oneshotIncomingConfigs = replManager.getOneshotIncomingReplVmConfigurations(vmId);
        for (ReplVmConfiguration config : oneshotIncomingConfigs) {
            domainVM.getReplication().addIncomingReplConfig(VirtualMachineReplConfigAdapter.adaptReplConfig(config));
            if (config.getUpdateTime() != null) {
                domainVM.calulateAndSetLastUpdateTime(config.getUpdateTime().getTime());
            }
        }
        // Cloud-restore configs go to their own restore list, not the incoming list.
        Collection<ReplVmConfiguration> incomingRestoreConfigs = replManager.findAllIncomingCloudRestoreVmConfigurations(vmId);
        for (ReplVmConfiguration config : incomingRestoreConfigs) {
            domainVM.getReplication().addIncomingRestoreConfig(VirtualMachineReplConfigAdapter.adaptReplConfig(config));
            if (config.getUpdateTime() != null) {
                domainVM.calulateAndSetLastUpdateTime(config.getUpdateTime().getTime());
            }
        }

        // A null or empty result takes the else branch below, which reports disabled and
        // NOT_CONFIGURED and sets no error.
        Collection<ReplVmConfiguration> rcList = replManager.findAllOutgoingReplVmConfigurationsInDB(vmId);

        if (CollectionUtils.isNotEmpty(rcList)) {
            // Sorting fixes the iteration order, which decides which error counts as first and the
            // order of the outgoing list.
            rcList = ReplicationUtils.sortVmReplConfigByFsCreationTime(rcList);
            // Take a aggregate of outgoing replication if there are any outgoing replications.
            for (Iterator<ReplVmConfiguration> iterator = rcList.iterator(); iterator.hasNext();) {
                rc = iterator.next();
                assert (rc != null): "Null outgoing ReplVmConfiguration";
                // SRM-disabled configs are skipped entirely: not listed, not counted toward the
                // aggregate and not checked for errors.
                if (rc != null && !ReplManager.isDisabledSrmReplConfig(rc)) {
                    // Replication is enabled to report aggregate status if there is at least one enabled replication.
                    if (!rc.isDisabled()) {
                        aggregateEnabled = true;
                        ReplicationState replicationState = rc.getState();
                        // PAUSED overrides everything, and RUNNING never replaces PAUSED, so
                        // states RUNNING, PAUSED, RUNNING aggregate to PAUSED in any order. States
                        // other than these two leave the aggregate unchanged.
                        if (replicationState == ReplicationState.PAUSED) {
                            aggregateState = ReplicationState.PAUSED;
                        } else {
                            if (replicationState == ReplicationState.RUNNING && aggregateState != ReplicationState.PAUSED) {
                                aggregateState = ReplicationState.RUNNING;
                            }
                        }
                    }
                    // Errors are collected from disabled configs too, as long as they are not
                    // SRM-disabled.
                    if (rc.getErrorCode() != 0) {
                        if (firstError == null) {
                            // Only the first erroring config in sorted order is reported at VM
                            // level, with the Pelvemex VM id as the target.
                            firstError = Adapter.getVmReplError(vmId, rc);
                        }
                    }
                    if (rc.getUpdateTime() != null) {
                        domainVM.calulateAndSetLastUpdateTime(rc.getUpdateTime().getTime());
                    }
                    VirtualMachineReplicationConfig outgoingReplConfig = adaptReplConfig(rc);
                    domainVM.getReplication().addOutgoingReplConfig(outgoingReplConfig);
                    if (outgoingReplConfig != null) {
                    	// A config with no matching data point gets a null dp, which clears its
                    	// stats.
                    	populateOutgoingReplConfigStats(outgoingReplConfig, replDataPointMap.get(outgoingReplConfig.getId()));
                    }
                }
            }

            // With no error found, whatever error the replication bean already held is left in
            // place.
            if (firstError != null) {
                domainVM.getReplication().setError(firstError);
            }
            domainVM.getReplication().setIsEnabled(aggregateEnabled);
            domainVM.getReplication().setReplicationState(aggregateState.name());
        } else {
            domainVM.getReplication().setIsEnabled(false);
            domainVM.getReplication().setReplicationState(ReplicationState.NOT_CONFIGURED.name());
        }
    }    
    /**
     * Populate per replication snapshot io stats
     *
     * @param outgoingReplConfig repl config to be populated
     * @param dp source snapshot io stats data point
     */
    private static void populateOutgoingReplConfigStats( VirtualMachineReplicationConfig outgoingReplConfig, PerfStatsNormalizedReplDataPoint dp) {
    	// Stats are set only for an enabled replication that has a data point; otherwise any
    	// existing stat is removed.
    	if(!outgoingReplConfig.getIsDisabled() && dp != null) {

    		// An existing stat object is reused and updated in place rather than replaced.
    		ReplicationStat lastReplPerfSlice = outgoingReplConfig.getStat();
    		if (lastReplPerfSlice == null) {
    			lastReplPerfSlice = new ReplicationStat();
    			outgoingReplConfig.setStat(lastReplPerfSlice);
    		}

    		//set all the values from the snapshot io stat data point.
    		lastReplPerfSlice.setThroughputLogicalMBps(Util.convertBytesToMB(dp.src_repl_logical_throughput));
    		lastReplPerfSlice.setThroughputPhysicalMBps(Util.convertBytesToMB(dp.src_repl_physical_throughput));
    		lastReplPerfSlice.setBytesRemainingMB(Util.convertBytesToMB(dp.src_repl_total_bytes_remaining));

    		// Guards the division; with zero throughput the time remaining keeps whatever value
    		// the stat already had. For example, 600,000,000 bytes remaining at 2,000,000 bytes
    		// per second gives 300 seconds.
    		if (dp.src_repl_logical_throughput > 0) {
    			lastReplPerfSlice.setTimeRemainingSeconds(dp.src_repl_total_bytes_remaining / dp.src_repl_logical_throughput);
    		}
    	} else {
    		//stats should not be set
    		outgoingReplConfig.setStat(null);
    	}
    }    
    /**
     * Adapt {@link com.pelvemex.repl.ReplVmConfiguration} object to {@link com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig}
     *
     * @param replVmConfiguration ReplVmConfiguration to be adapted
     *
     * @return the VirtualMachineReplicationConfig or null
     */
    public static VirtualMachineReplicationConfig adaptReplConfig(ReplVmConfiguration replVmConfiguration) {
        VirtualMachineReplicationConfig replConfig = null;

        // A null input returns null; callers that add the result to a list may therefore add null.
        if (replVmConfiguration == null) {
            return replConfig;
        }
        replConfig = new VirtualMachineReplicationConfig();
        VirtualMachineReplConfigAdapter.adaptReplicationConfig(replVmConfiguration, replConfig);
        return replConfig;
    }
    /**
     * Adapt a {@link com.pelvemex.repl.ReplVmConfiguration} to a {@link VirtualMachineReplicationConfig}.
     *
     * @param replVmConfig ReplVmConfiguration to be adapted
     * @param replConfig output VirtualMachineReplicationConfig
     */
    public static void adaptReplicationConfig(ReplVmConfiguration replVmConfig, VirtualMachineReplicationConfig replConfig) {
    	// The inventory singleton is fetched even when the config turns out to be null.
    	SnapshotInventory snapshotInventory = SnapshotInventoryImpl.getInstance();
        if (replVmConfig != null) {
            DatastoreReplicationPath path = null;
            String[] linkIds = replVmConfig.getReplLinks();
            // Only the first replication link is used for the path; with no links the path stays
            // null.
            if (linkIds != null && linkIds.length > 0) {
                ReplLink replLink = ReplManager.getInstance().findReplLink(linkIds[0]);
                path = new DatastoreReplicationPath();
                // The bean created on the previous line is discarded and replaced by the adapted
                // link.
                path = com.pelvemex.repl.v310.Adapter.adaptReplLink(replLink);
            }

            // The VM is looked up by vCenter instance uuid; if none is found, the uuid reference
            // is left unset.
            com.pelvemex.vm.VirtualMachine domainVm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(replVmConfig.getVcenterInstanceUuid());
            if (domainVm != null) {
                replConfig.setVmUuidReference(domainVm.getPelvemexUuid());
            }
            replConfig.setId(replVmConfig.getReplId());
            replConfig.setAlertThresholdMinutes(replVmConfig.getLagThresholdMinutes());
            // The state is dereferenced here, so the config must carry a non-null state.
            replConfig.setIsPaused(replVmConfig.getState().equals(ReplicationState.PAUSED));
            replConfig.setSourceIpAddress(replVmConfig.getSourceIpAddressFromSource());
            replConfig.setPath(path);
            replConfig.setIsSource(replVmConfig.isSource());
            replConfig.setIsSystemDefault(replVmConfig.isSystemDefault());
            replConfig.setIsDisabled(replVmConfig.isDisabled());
            // Get the latest replicated snapshot from the snapshot inventory. Not from repl configuration.
            Snapshot latestReplicatedSnapshot = snapshotInventory.getLatestReplicatedSnapshot(replVmConfig.getVcenterInstanceUuid(), replVmConfig.getReplId());
            com.pelvemex.api.rest.v310.dto.domain.Snapshot latestReplicatedSnapshot310 = null;
            if (latestReplicatedSnapshot != null) {
                latestReplicatedSnapshot310 = Adapter.createV310Snapshot(latestReplicatedSnapshot);
                replConfig.setLatestReplicatedSnapshot(latestReplicatedSnapshot310);
            } else {
                replConfig.setLatestReplicatedSnapshot(null);
            }
            // Creation time of the last replication snapshot as recorded in the repl configuration.
            long fsLastReplSnapshotCreateTimeMs = 0;
            // A zero creation time counts as "not recorded" and leaves the value at 0.
            if (replVmConfig != null && replVmConfig.getFsLastReplicatonSnapshotCreationTimeInMs() != 0) {
                fsLastReplSnapshotCreateTimeMs = replVmConfig.getFsLastReplicatonSnapshotCreationTimeInMs();
            }
            long lastReplicatedSnapshotTime = 0;
            // Report the later of the repl configuration's snapshot creation time and the
            // latest replicated snapshot's creation time.
            if (latestReplicatedSnapshot310 == null || latestReplicatedSnapshot310.getCreateTime() == null
                    || fsLastReplSnapshotCreateTimeMs > latestReplicatedSnapshot310.getCreateTime().getTime()) {
                // Example: a config time of 5000 ms and a snapshot time of 4000 ms gives 5000; a
                // config time of 0 and a snapshot time of 4000 gives 4000. With no snapshot or no
                // snapshot time, the config time is used even if it is 0.
                lastReplicatedSnapshotTime = fsLastReplSnapshotCreateTimeMs;
            } else if (latestReplicatedSnapshot310 != null && latestReplicatedSnapshot310.getCreateTime() != null) {
                lastReplicatedSnapshotTime = latestReplicatedSnapshot310.getCreateTime().getTime();
            }
            // A time of zero or less, such as no snapshot together with no recorded config time,
            // is reported as null rather than the epoch.
            if (lastReplicatedSnapshotTime <= 0) {
                replConfig.setLatestReplicatedSnapshotTime(null);
            } else {
                replConfig.setLatestReplicatedSnapshotTime(new DateTime(lastReplicatedSnapshotTime));
            }
            // An error bean is attached only for a non-zero code; otherwise the bean's error is
            // left untouched.
            if (replVmConfig.getErrorCode() != 0) {
                // Here the error target is the vCenter instance uuid, not the Pelvemex VM id used at
                // the VM level.
                PelvemexError eb = Adapter.getVmReplError(replVmConfig.getVcenterInstanceUuid(), replVmConfig);
                replConfig.setError(eb);
            }
            // a disabled replication simply shows NOT_CONFIGURED
            String replicationState = ReplicationState.NOT_CONFIGURED.name();
            if (!replVmConfig.isDisabled()) {
                // The stored state name is passed through unchanged, for example PAUSED or
                // RUNNING.
                replicationState = replVmConfig.getState().name();
            }
            replConfig.setReplicationState(replicationState);

            // A null schedule list still produces an empty list, never null.
            replConfig.setBackupScheduleInfo(adaptBackupSchedule(replVmConfig.getBackupVmSchedule()));
        }
    }
    /**
     * Adapt backup VM schedules to backup schedule info beans.
     *
     * @param backupVmScheduleList schedules to be adapted, may be null
     * @return the adapted list, empty if there are no schedules
     */
    public static List<VirtualMachineBackupScheduleInfo> adaptBackupSchedule(List<BackupVmSchedule> backupVmScheduleList) {
        // Always returns a new non-null list, kept in the same order as the input schedules.
        List<VirtualMachineBackupScheduleInfo> vmBackupScheduleInfoList = Lists.newArrayList();
        if (backupVmScheduleList != null) {
        	for(BackupVmSchedule bvs: backupVmScheduleList) {
        		VirtualMachineBackupScheduleInfo vmBackupScheduleInfo = new VirtualMachineBackupScheduleInfo();
        		vmBackupScheduleInfo.setScheduleName(bvs.getScheduleName());
        		// Only the schedule name and destination retention are copied into each bean.
        		vmBackupScheduleInfo.setRetentionDestinationMinutes(bvs.getRetentionDestinationMinutes());
        		vmBackupScheduleInfoList.add(vmBackupScheduleInfo);
        	}
        }
        return vmBackupScheduleInfoList;
    }
}
