/*
 * Converts replication objects into REST DTOs and back: replication links and throttles to paths,
 * VM replication configurations, clone destinations and global replication settings. Most
 * converters return null for null input. Several come in pairs where a creating overload allocates
 * the DTO and delegates to a filling overload. Configuration conversion also looks up the first
 * link through ReplManager and the VM through HypervisorMultiplexor, so it depends on those
 * singletons.
 */
package com.pelvemex.repl;

import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.util.Util;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Adapter {
    public static List<DatastoreReplicationPath> adaptReplLinks(Collection<ReplLink> rls) {
        List<DatastoreReplicationPath> result = null;
        // Null and empty input both give null, not an empty list.
        if (rls != null && !rls.isEmpty()) {
            result = new ArrayList<DatastoreReplicationPath>();
            for (ReplLink rl : rls) {
                result.add(adaptReplLink(rl));
            }
        }
        return result;
    }

    public static DatastoreReplicationPath adaptReplLink(ReplLink rl) {
        DatastoreReplicationPath smReplLink = null;
        if (rl != null) {
            smReplLink = new DatastoreReplicationPath();
            adaptReplLink(rl, smReplLink);
        }
        return smReplLink;
    }

    public static void adaptReplLink(ReplLink rl, DatastoreReplicationPath smReplLink) {
        if (rl != null) {
            smReplLink.setDisplayName(rl.getLabel());
            smReplLink.setInternalId(rl.getReplDestId());
            smReplLink.setSourceIp(rl.getSourceIp());
            smReplLink.setDestinationPassphrase(rl.getDestinationAuthKey());
            // A port of zero or below is treated as unset and replaced by the default replication
            // port; for example 0 becomes Util.DEFAULT_REPLICATION_DESTINATION_PORT, while 9000 is
            // kept.
            if (rl.getDestinationPort() > 0) {
                smReplLink.setDestinationPort(rl.getDestinationPort());
            } else {
                smReplLink.setDestinationPort(Util.DEFAULT_REPLICATION_DESTINATION_PORT);
            }
            smReplLink.setDestinationIp(rl.getDestinationIp());
            // A null throttle on the link gives a null throttle on the path.
            smReplLink.setThrottle(adaptReplThrottleSchedule(rl.getThrottle()));
            smReplLink.setId(rl.getId());
        }
    }

    public static DatastoreReplicationPathThrottle adaptReplThrottleSchedule(ReplThrottle rt) {
        DatastoreReplicationPathThrottle rts = null;
        if (rt != null) {
            rts = new DatastoreReplicationPathThrottle();
            rts.setIsEnabled(rt.isEnable());
            rts.setTimeStart(rt.getStartTime());
            rts.setTimeEnd(rt.getEndTime());
            // Peak bandwidth becomes the throttled rate and non-peak bandwidth the non-throttled
            // rate, each passed through Util.convertBytesToMegabits.
            rts.setThroughputThrottledMbps(Util.convertBytesToMegabits(rt.getPeakBandwidth()));
            rts.setThroughputNonThrottledMbps(Util.convertBytesToMegabits(rt.getNonPeakBandwidth()));
        }
        return rts;
    }

    public static ReplThrottle adaptReplThrottle(DatastoreReplicationPathThrottle schedule) {
        ReplThrottle result = null;
        if (schedule != null) {
            // The constructor arguments follow the order enabled, start, end, throttled rate,
            // non-throttled rate.
            result = new ReplThrottle(schedule.getIsEnabled(), schedule.getTimeStart(), schedule.getTimeEnd(),
                    schedule.getThroughputThrottledMbps(), schedule.getThroughputNonThrottledMbps());
        }
        return result;
    }

    public static VirtualMachineReplicationConfig adaptReplConfig(ReplVmConfiguration replVmConfiguration) {

        VirtualMachineReplicationConfig replConfig = null;

        if (replVmConfiguration == null) {
            return replConfig;
        }
        replConfig = new VirtualMachineReplicationConfig();
        Adapter.adaptReplConfig(replVmConfiguration, replConfig);
        return replConfig;
    }

    public static void adaptReplConfig(ReplVmConfiguration replVmConfiguration, VirtualMachineReplicationConfig replConfig) {
        if (replVmConfiguration != null) {
            DatastoreReplicationPath firstLink = null;
            ReplLink link = null;
            String[] linkIds = replVmConfiguration.getReplLinks();
            // Only the first link id is used; if ReplManager does not know that id, adaptReplLink
            // skips the null link and the path stays a blank DTO rather than null.
            if (linkIds != null && linkIds.length > 0) {
                firstLink = new DatastoreReplicationPath();
                link = ReplManager.getInstance().findReplLink(linkIds[0]);
                adaptReplLink(link, firstLink);
            }
            VirtualMachine legacyVm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(replVmConfiguration.getId());
            // If no VM matches the configuration id, replConfig is left untouched, so a freshly
            // created config comes back with no fields set.
            if (legacyVm != null) {
                // The reference is the VM's own uuid from the hypervisor lookup, while the config
                // id comes from the replication id.
                replConfig.setVmUuidReference(legacyVm.getPelvemexUuid());
                replConfig.setId(replVmConfiguration.getReplId());
                replConfig.setAlertThresholdMinutes(replVmConfiguration.getLagThresholdMinutes());
                // Any state other than PAUSED reports as not paused.
                replConfig.setIsPaused(replVmConfiguration.getState().equals(ReplicationState.PAUSED));
                replConfig.setSourceIpAddress(replVmConfiguration.getSourceIpAddressFromSource());
                replConfig.setPath(firstLink);
                replConfig.setIsSource(replVmConfiguration.isSource());
            }
        }
    }

    public static VirtualMachineHostResource adaptCloneDestination(CloneDest cloneDest) {
        VirtualMachineHostResource entity = new VirtualMachineHostResource();
        entity.setDisplayName(cloneDest.getDisplayName());
        entity.setHostname(cloneDest.getHostName());
        entity.setId(cloneDest.getId());
        entity.setPath(cloneDest.getPath());
        // The resource type is looked up by the destination type's enum name, with the
        // VMWARE_DESTINATION name passed as the second argument.
        entity.setType(VirtualMachineHostResource.VirtualMachineHostResourceType.getType(cloneDest.getType().name(),
                VirtualMachineHostResource.HypervisorDestinationType.VMWARE_DESTINATION.name()));
        entity.setFolderId(cloneDest.getFolderId());
        entity.setDatastoreName(cloneDest.getDatastoreName());
        entity.setIsStandalone(cloneDest.getStandAloneHost());
        return entity;
    }

    public static void populateGlobalReplConfig(DatastoreReplicationInfo ds, ReplGetGlobalConfigInfo globalConfig) {
        // Does nothing when either argument is null; the port falls back to the default in the
        // same way as for links.
        if (ds != null && globalConfig != null) {
            ds.setPassphrase(globalConfig.getLocalAuthkey());
            if (globalConfig.getServerPortNumber() > 0) {
                ds.setPort(globalConfig.getServerPortNumber());
            } else {
                ds.setPort(Util.DEFAULT_REPLICATION_DESTINATION_PORT);
            }
            ds.setAcceptIncomingTraffic(globalConfig.isIncomingReplicationEnabled());
            ds.setAllowOutgoingTraffic(globalConfig.isOutgoingReplicationEnabled());
        }
    }
}
