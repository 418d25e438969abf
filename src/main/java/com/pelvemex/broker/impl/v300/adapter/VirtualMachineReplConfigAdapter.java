/*
 * Fills the replication section of a REST VirtualMachine from the replication manager's stored
 * configurations and the latest performance data point. populateReplicationProperties reads the
 * outgoing configuration first, then the single regular incoming one, then any one-shot incoming
 * ones. It converts each through adaptReplConfig, which calls adaptReplicationConfig to copy
 * fields and resolve the first replication link and the VM reference. Each configuration that has
 * an update time feeds the VM's last-update calculation. Statistics are attached last because they
 * read back the first outgoing entry that the earlier steps placed on the VM.
 */
package com.pelvemex.broker.impl.v300.adapter;

import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v300.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;

import java.util.Collection;

/**
 * Has only static methods and no fields; the managers it needs are passed in or looked up as
 * singletons on each call.
 */
public class VirtualMachineReplConfigAdapter {

    /**
     * This method is responsible to fill following information to domainVM object - -- Incoming repl configs -- Outgoing
     * Repl Configs -- Latest performance stats (if they exists) for configurations of type outgoing -- Population of
     * last update time information for domainVM as it contains incoming/outgoing repl config objects and latest
     * performance stats.
     * 
     */
    public static void populateReplicationProperties(VirtualMachine domainVM, PerfStatsNormalizedVmDataPoint dpEnd, String vmId,
            ReplManager replManager) {
        /*
         * Populate outgoing information.
         */
        ReplVmConfiguration rc = replManager.findAllOutgoingReplVmConfigurationInDB(vmId);
        // A null result means there is no outgoing configuration, so the else branch marks
        // replication disabled and NOT_CONFIGURED without adding an outgoing entry.
        if (rc != null) {
            domainVM.getReplication().setIsEnabled(!rc.isDisabled());
            domainVM.getReplication().addOutgoingReplConfig(adaptReplConfig(rc));

            // Populate Replication error information, if exists.
            String replicationState = ReplicationState.NOT_CONFIGURED.name();

            // A disabled configuration reports NOT_CONFIGURED even though it exists; only an
            // enabled one exposes its own state name, so an enabled PAUSED configuration yields
            // "PAUSED".
            if (!rc.isDisabled()) {
                replicationState = rc.getState().name();
            }

            domainVM.getReplication().setReplicationState(replicationState);

            // An error code of 0 means no error, so no error bean is attached; any other code is
            // stored as its decimal string with the VM id as the target.
            if (rc.getErrorCode() != 0) {
                PelvemexError eb = new PelvemexError();
                eb.setCauseDetails(rc.getErrorDetailedDescription());
                eb.setMessage(rc.getErrorDescription());
                eb.setCode(String.valueOf(rc.getErrorCode()));
                eb.setTitle(rc.getErrorText());
                eb.setTargetId(vmId);
                domainVM.getReplication().setError(eb);
            }

            // Each configuration with an update time passes its getTime() value to the VM's
            // last-update calculation; configurations without one are skipped.
            if (rc.getUpdateTime() != null) {
                domainVM.calulateAndSetLastUpdateTime(rc.getUpdateTime().getTime());
            }
        } else {
            domainVM.getReplication().setIsEnabled(false);
            domainVM.getReplication().setReplicationState(ReplicationState.NOT_CONFIGURED.name());
        }

        // Population of incoming information for proper repl vm configuration, if exists.
        rc = replManager.findIncomingReplVmConfiguration(vmId);
        // Only one regular incoming configuration is looked up; one-shot incoming configurations
        // are collected separately below and appended to the same incoming list.
        if (rc != null) {
            domainVM.getReplication().addIncomingReplConfig(adaptReplConfig(rc));
            if (rc.getUpdateTime() != null) {
                domainVM.calulateAndSetLastUpdateTime(rc.getUpdateTime().getTime());
            }
        }

        // Population of incoming information for oneshot replication configurations.
        Collection<ReplVmConfiguration> oneshotIncomingConfigs = replManager.getOneshotIncomingReplVmConfigurations(vmId);
        // The loop needs a non-null collection; an empty one adds nothing.
        for (ReplVmConfiguration config : oneshotIncomingConfigs) {
            domainVM.getReplication().addIncomingReplConfig(adaptReplConfig(config));
            if (config.getUpdateTime() != null) {
                domainVM.calulateAndSetLastUpdateTime(config.getUpdateTime().getTime());
            }
        }

        /*
         * Outgoing repl stats, but only for a proper outgoing repl configuration
         */
        if (dpEnd != null) {
            VirtualMachineReplicationConfig outgoingReplConfig = null;

            // Only the first outgoing entry receives statistics; a null or empty outgoing list
            // leaves nothing to update, as when no outgoing configuration was found above.
            if ((domainVM.getReplication().getConfigurationsOutgoingList() != null)
                    && (domainVM.getReplication().getConfigurationsOutgoingList().size() > 0)) {
                outgoingReplConfig = (VirtualMachineReplicationConfig) domainVM.getReplication()
                        .getConfigurationsOutgoingList().get(0);
            }

            if (outgoingReplConfig != null) {
                // A disabled configuration has any existing stat removed, so it reports no
                // throughput figures.
                if (outgoingReplConfig.getIsDisabled()) {
                    outgoingReplConfig.setStat(null);
                } else {
                    ReplicationStat lastReplPerfSlice = outgoingReplConfig.getStat();
                    // An existing stat object is reused and overwritten; a new one is created only
                    // when none is present.
                    if (lastReplPerfSlice == null) {
                        lastReplPerfSlice = new ReplicationStat();
                        outgoingReplConfig.setStat(lastReplPerfSlice);
                    }

                    lastReplPerfSlice.setThroughputLogicalMBps(Util.convertBytesToMB(dpEnd.src_repl_logical_throughput));
                    lastReplPerfSlice.setThroughputPhysicalMBps(Util.convertBytesToMB(dpEnd.src_repl_physical_throughput));
                    lastReplPerfSlice.setBytesRemainingMB(Util.convertBytesToMB(dpEnd.src_repl_total_bytes_remaining));
                    // Time remaining is bytes remaining divided by logical throughput, so 600
                    // remaining at 200 per second gives 3 seconds; the positive check avoids
                    // division by zero, and with zero throughput any earlier time-remaining value
                    // on a reused stat stays unchanged.
                    if (dpEnd.src_repl_logical_throughput > 0) {
                        lastReplPerfSlice.setTimeRemainingSeconds(dpEnd.src_repl_total_bytes_remaining
                                / dpEnd.src_repl_logical_throughput);
                    }
                }
            }
        }
    }

    /**
     * Returns null for null input, otherwise a new config filled by adaptReplicationConfig.
     */
    public static VirtualMachineReplicationConfig adaptReplConfig(ReplVmConfiguration replVmConfiguration) {
        VirtualMachineReplicationConfig replConfig = null;
        if (replVmConfiguration == null) {
            return replConfig;
        }
        replConfig = new VirtualMachineReplicationConfig();
        adaptReplicationConfig(replVmConfiguration, replConfig);
        return replConfig;
    }

    /**
     * Writes into the caller's object and does nothing for null input.
     */
    public static void adaptReplicationConfig(ReplVmConfiguration replVmConfig, VirtualMachineReplicationConfig replConfig) {
        if (replVmConfig != null) {
            DatastoreReplicationPath path = null;
            String[] linkIds = replVmConfig.getReplLinks();
            // Only the first link id is resolved; with no links the path stays null, and setPath
            // below then clears any earlier path on replConfig.
            if (linkIds != null && linkIds.length > 0) {
                ReplLink replLink = ReplManager.getInstance().findReplLink(linkIds[0]);
                path = new DatastoreReplicationPath();
                DatastoreReplicationPathAdapter.adaptReplLink(replLink, path);
            }
            // The VM is looked up by the configuration's getVcenterInstanceUuid value; when the
            // hypervisor layer returns null, the UUID reference on replConfig is left unchanged.
            com.pelvemex.vm.VirtualMachine domainVm = HypervisorMultiplexor.getInstance()
                    .virtualMachineByUuid(replVmConfig.getVcenterInstanceUuid());
            if (domainVm != null) {
                replConfig.setVmUuidReference(domainVm.getPelvemexUuid());
            }
            replConfig.setId(replVmConfig.getReplId());
            replConfig.setAlertThresholdMinutes(replVmConfig.getLagThresholdMinutes());
            // Paused is derived from the current state rather than read from a flag, so getState()
            // must be non-null here.
            replConfig.setIsPaused(replVmConfig.getState().equals(ReplicationState.PAUSED));
            replConfig.setSourceIpAddress(replVmConfig.getSourceIpAddressFromSource());
            replConfig.setPath(path);
            replConfig.setIsSource(replVmConfig.isSource());
            replConfig.setIsSystemDefault(replVmConfig.isSystemDefault());
            replConfig.setIsDisabled(replVmConfig.isDisabled());
        }
    }
}
