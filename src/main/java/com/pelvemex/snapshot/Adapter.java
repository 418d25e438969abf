package com.pelvemex.snapshot;

import com.pelvemex.api.rest.v110.dto.SnapshotFilterSpec;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.UuidException;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystemSnapshots;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotDeletionPolicy;
import com.pelvemex.platform.dataTransfer.SnapshotKind;
import com.pelvemex.platform.dataTransfer.SsSo;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Holds only static methods and no fields, so calls share no state here; shared state lives in the
 * singletons they consult (SnapshotManager, HypervisorMultiplexor, UuidAssociation).
 */
public class Adapter {

    /**
     * params must be non-null because it is dereferenced at once. Type and consistency are always
     * set to lists, left empty when the spec gives none. Exact matching is not set here, so
     * isSnapshotMatch sees whatever GetSnapshotFilter defaults to.
     */
    public static GetSnapshotFilter adaptSnapshotParamsFilterToGetSnapshotFilter(SnapshotFilterSpec params) {
        GetSnapshotFilter filter = new GetSnapshotFilter();
        if (!StringUtils.isBlank(params.getContain())) {
            // we always want searching case-insensitive
            filter.setContain(params.getContain().toLowerCase());
        }

        filter.setFromDate(params.getFromDate());
        filter.setToDate(params.getToDate());
        filter.setIncludeOrphan(params.getIncludeOrphan());
        filter.setHasClone(params.getHasClone());
        // An empty list, rather than null, is stored when no types are given; isSnapshotMatch
        // treats an empty type list as no restriction, through CollectionUtils.isEmpty.
        List<SnapshotKind> snapshotKinds = new ArrayList<SnapshotKind>();
        if (params.getType() != null) {
            List<String> types = params.getType();
            for (String kind : types) {
                snapshotKinds.add(SnapshotKind.toSnapshotKind(kind));
            }
        }
        filter.setType(snapshotKinds);
        List<SnapshotConsistency> consistencyList = new ArrayList<SnapshotConsistency>();
        if (params.getConsistency() != null) {
            List<String> consistencies = params.getConsistency();
            for (String snapshotConsistency : consistencies) {
                consistencyList.add(SnapshotConsistency.toSnapshotConsistency(snapshotConsistency));
            }
        }
        filter.setConsistency(consistencyList);
        filter.setReplica(params.getIsReplica());
        return filter;
    }

    /**
     * Returns null for a null snapshot. The snapshot UUID and the size are dereferenced without
     * checks, so both must be present; only the VM UUID is optional.
     */
    public static SsSo toSsSoFromSnapshot(Snapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        com.pelvemex.platform.dataTransfer.SsSo so = new SsSo();
        so.id = snapshot.getUuid().getValue();
        so.c = snapshot.getDescription();
        so.cn = snapshot.getCreatorName();
        so.collapsed = snapshot.getIsCollapsed();
        so.ct = snapshot.getCreateDate();
        so.expirationTime = snapshot.getExpirationTime();
        so.numCloneReferences = snapshot.getCloneReferenceCount();
        so.orphaned = snapshot.getIsOrphaned();

        // Dependent only when both flags hold, e.g. a replica that is not the last replicated
        // snapshot gives false.
        boolean replConfigDependent = snapshot.getIsReplica() && snapshot.getIsLastReplicatedSnapshot();
        so.replConfigDependent = replConfigDependent;
        so.replica = snapshot.getIsReplica();
        so.replicaRetentionMinutes = snapshot.getReplicaRetentionMinutes();
        so.replId = Util.toPrimitive(snapshot.getReplicationId());

        so.size = (float) snapshot.getSizeChangedMB().doubleValue();
        if (snapshot.getVmUuid() != null) {
            so.vi = snapshot.getVmUuid().getValue();
        }
        so.vm = snapshot.getVmName();
        so.vmIsTemplate = snapshot.getVmIsTemplate();

        // Starts from SCHEDULED_SNAPSHOT, so any type outside the four listed, including null,
        // ends up scheduled.
        SnapshotKind kind = SnapshotKind.SCHEDULED_SNAPSHOT;
        if (snapshot.getType() == Snapshot.SnapshotType.AUTO_GENERATED_CLONING_SNAPSHOT) {
            kind = SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
        } else if (snapshot.getType() == Snapshot.SnapshotType.USER_GENERATED_SNAPSHOT) {
            kind = SnapshotKind.USER_GENERATED_SNAPSHOT;
        } else if (snapshot.getType() == Snapshot.SnapshotType.VAAI_GENERATED_SNAPSHOT) {
            kind = SnapshotKind.VAAI_GENERATED_SNAPSHOT;
        } else if (snapshot.getType() == Snapshot.SnapshotType.ODX_GENERATED_SNAPSHOT) {
            kind = SnapshotKind.ODX_GENERATED_SNAPSHOT;
        }
        so.kind = kind;

        // Only DELETE_ON_ZERO_CLONE_REFERENCES is carried across; every other REST policy,
        // DELETE_ON_SYNCREPL_RESYNC_COMPLETE included, becomes DELETE_ON_EXPIRATION.
        SnapshotDeletionPolicy deletionPolicy = SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        if (snapshot.getDeletionPolicy() == Snapshot.SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES) {
            deletionPolicy = SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;
        }
        so.deletionPolicy = deletionPolicy;
        // Crash-consistent is the fallback for any consistency other than VM or APP, including
        // null.
        SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;
        if (snapshot.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT) {
            consistency = SnapshotConsistency.VM_CONSISTENT;
        } else if (snapshot.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.APP_CONSISTENT) {
            consistency = SnapshotConsistency.APP_CONSISTENT;
        }
        so.consistency = consistency;
        return so;
    }

    /**
     * Fills the given v110 Snapshot in place rather than creating one. Expiration time comes from
     * the SnapshotManager singleton. When replManager is null, the replication fields are left
     * untouched. snapshotInventory is read only when a replication id is found, so it may be null
     * only if replManager is null or has no configuration for the VM.
     */
    public static void toRestApiSnapshot(Snapshot so,
                                         SnapshotAttributes s, SnapshotInventory snapshotInventory,
                                         ReplManager replManager, PelvemexDebugLogger logger) {
        so.setId(String.valueOf(s.snapshotId));
        so.setVmSnapshotId(s.vmSnapshotId);
        so.setDescription(s.getSnapshotName());
        so.setVcenterInstanceUuid(s.vcenterInstanceUUID);
        // Consistency comes only from whether a VMware snapshot was taken, so this path yields VM
        // or crash consistency and never APP_CONSISTENT.
        if (s.isVmwareSnapshotTaken()) {
            so.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT);
        } else {
            so.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.CRASH_CONSISTENT);
        }
        so.setExpirationTime(new Date(SnapshotManager.getInstance().getExpirationTimeInMs(s)));
        so.setReplicaRetentionMinutes(s.getReplicaRetentionMinutes());

        // IPC kinds without a branch here, such as HYPERV_SHARE_SNAPSHOT or
        // SYNCREPL_RESYNC_SNAPSHOT, fall back to SCHEDULED_SNAPSHOT in the v110 type.
        Snapshot.SnapshotType kind = Snapshot.SnapshotType.SCHEDULED_SNAPSHOT;
        if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.USER_GENERATED_SNAPSHOT) {
            kind = Snapshot.SnapshotType.USER_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT) {
            kind = Snapshot.SnapshotType.AUTO_GENERATED_CLONING_SNAPSHOT;
        } else if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.VAAI_GENERATED_SNAPSHOT) {
            kind = Snapshot.SnapshotType.VAAI_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.ODX_GENERATED_SNAPSHOT) {
            kind = Snapshot.SnapshotType.ODX_GENERATED_SNAPSHOT;
        }
        so.setType(kind);
        so.setCloneReferenceCount(s.numCloneReferences);

        Snapshot.SnapshotDeletionPolicy deletionPolicy = Snapshot.SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        if (s.deletionPolicy == com.pelvemex.ipc.generated.SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES) {
            deletionPolicy = Snapshot.SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;
        } else if (s.deletionPolicy == com.pelvemex.ipc.generated.SnapshotDeletionPolicy.DELETE_ON_SYNCREPL_RESYNC_COMPLETE) {
            deletionPolicy = Snapshot.SnapshotDeletionPolicy.DELETE_ON_SYNCREPL_RESYNC_COMPLETE;
        }
        so.setDeletionPolicy(deletionPolicy);

        // A missing VM id is logged and replaced with the text "Unknown" so that the Uuid
        // construction below still runs.
        String vmPelvemexId = s.getVmId();
        if (vmPelvemexId == null) {
            logger.info("vmPelvemexUuid is null for SnapshotAttributes : " + s.toString());
            vmPelvemexId = "Unknown";
        }
        // A rejected UUID does not abort the conversion; the VM UUID stays unset and the rest of
        // the fields are still filled. For VAAI, ODX and HyperV share snapshots the failure goes
        // only to the debug3 log with a stack trace, while other kinds are reported through the
        // system log message.
        try {
            so.setVmUuid(new Uuid(vmPelvemexId));
        } catch (IllegalArgumentException | UuidException e) {
            if (com.pelvemex.ipc.generated.SnapshotKind.VAAI_GENERATED_SNAPSHOT == s.getSnapshotKind() ||
                    com.pelvemex.ipc.generated.SnapshotKind.ODX_GENERATED_SNAPSHOT == s.getSnapshotKind() ||
                    com.pelvemex.ipc.generated.SnapshotKind.HYPERV_SHARE_SNAPSHOT == s.getSnapshotKind()) {
                logger.debug3("Encountered bad UUID for VAAI/ODX/HyperV snapshot: " + ExceptionUtils.getStackTrace(e));
            } else {
                Log.log(Log.Message.SNAPSHOT_EMPTY_VM_UUID_CONTINUING_ANYWAY, new Object[]{s.toString(), ExceptionUtils.getMessage(e)});
            }
        }
        // The VM is found by vcenter instance UUID, not by the id read above; a null result marks
        // the snapshot orphaned in populateSnapshotNameAndOrphanState.
        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(s.getVcenterInstanceUUID());
        populateSnapshotNameAndOrphanState(vm, so, s);

        so.setLastUpdatedTime(s.getLastUpdateTimeMs());
        so.setCreateDate(new Date(s.getCreationTimeMs()));
        so.setCreatorName(s.getSnapshotCreator());
        // The size comes from the total logical space used, which is reported in bytes and
        // converted to megabytes here.
        so.setSizeChangedMB(Util.convertBytesToMB(s.getTotalLogicalSpaceUsed()));
        so.setVmIsTemplate(s.vmIsTemplate);

        so.setIsReplica(s.isIsReplica());
        so.setIsCollapsed(s.isIsCollapsed());

        // -1 means no replication configuration. An incoming configuration wins over an outgoing
        // one, so a VM with both gets the incoming replId, and the outgoing lookup only runs when
        // no incoming configuration exists.
        if (replManager != null) {
            long replId = -1;

            ReplVmConfiguration incomingReplVmConfig = replManager.findIncomingReplVmConfiguration(s.getVcenterInstanceUUID());
            if (incomingReplVmConfig == null) {
                ReplVmConfiguration outgoingReplVmConfig = replManager.findOutgoingReplVmConfiguration(s.getVcenterInstanceUUID());

                if (outgoingReplVmConfig != null) {
                    replId = outgoingReplVmConfig.getReplId();
                }
            } else {
                replId = incomingReplVmConfig.getReplId();
            }

            // Both the last-replicated flag and replicationId are set only when a configuration
            // was found. The flag is only ever set to true here, never cleared.
            if (replId != -1) {
                // determine whether the snapshot is the last replicated one
                Snapshot latestSnapshot = snapshotInventory.getLatestSnapshot(s.getVcenterInstanceUUID());
                if (latestSnapshot != null) {
                    // The latest snapshot's UUID value is compared with the UUID built from the
                    // creator filesystem UUID and creator snapshot id, as toSnapshot builds it.
                    if (latestSnapshot.getUuid().getValue().equals(SnapshotPelvemexUuid.buildSnapshotUuid(s.snapshotGlobalId.creatorFilesystemUUID, s.snapshotGlobalId.creatorSnapshotId))) {
                        so.setIsLastReplicatedSnapshot(true);
                    }
                }
                so.setReplicationId(replId);
            }
        }
    }

    /**
     * Starts from the attribute's VM name and, if a VM is found and that name is blank, uses the
     * live VM name instead. Orphan state comes from the VM's synthetic type, and a missing VM
     * always means orphaned.
     */
    static void populateSnapshotNameAndOrphanState(VirtualMachine vm, Snapshot so, SnapshotAttributes s) {
        so.setVmName(s.getVmName());
        if (vm != null) {
            if (StringUtils.isBlank(s.getVmName())) {
                so.setVmName(vm.name());
            }
            so.setIsOrphaned(vm.syntheticType().areSnapshotsOrphaned());
        } else {
            so.setIsOrphaned(true);
        }
    }

    /**
     * Same mapping as toRestApiSnapshot for the v300 DTO, with these differences: no id is set;
     * SYNCREPL_RESYNC_SNAPSHOT has its own type; only the zero-clone deletion policy is carried
     * across; the VM UUID comes from UuidAssociation; and VAAI snapshots always take the live VM
     * name.
     */
    public static void toRestApiSnapshot300(com.pelvemex.api.rest.v300.dto.domain.Snapshot so,
                                            SnapshotAttributes s, SnapshotInventory snapshotInventory,
                                            ReplManager replManager, PelvemexDebugLogger logger) {
        so.setVmSnapshotId(s.vmSnapshotId);
        so.setDescription(s.getSnapshotName());
        so.setVcenterInstanceUuid(s.vcenterInstanceUUID);
        if (s.isVmwareSnapshotTaken()) {
            so.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT);
        } else {
            so.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.CRASH_CONSISTENT);
        }
        so.setExpirationTime(new Date(SnapshotManager.getInstance().getExpirationTimeInMs(s)));
        so.setReplicaRetentionMinutes(s.getReplicaRetentionMinutes());

        com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotType kind = com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotType.SCHEDULED_SNAPSHOT;
        if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.USER_GENERATED_SNAPSHOT) {
            kind = com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotType.USER_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT) {
            kind = com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotType.AUTO_GENERATED_CLONING_SNAPSHOT;
        } else if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.VAAI_GENERATED_SNAPSHOT) {
            kind = com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotType.VAAI_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.ODX_GENERATED_SNAPSHOT) {
            kind = com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotType.ODX_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == com.pelvemex.ipc.generated.SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT) {
            kind = com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotType.SYNCREPL_RESYNC_SNAPSHOT;
        }
        so.setType(kind);

        so.setCloneReferenceCount(s.numCloneReferences);

        com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotDeletionPolicy deletionPolicy = com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        if (s.deletionPolicy == com.pelvemex.ipc.generated.SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES) {
            deletionPolicy = com.pelvemex.api.rest.v300.dto.domain.Snapshot.SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;
        }
        so.setDeletionPolicy(deletionPolicy);

        // The VM id is looked up from the vcenter instance UUID through UuidAssociation, not read
        // from the attributes as the v110 path does.
        String vmPelvemexId = UuidAssociation.getInstance().getPelvemexUuid(s.getVcenterInstanceUUID());
        if (vmPelvemexId == null) {
            // The throttle key joins the message identifier with the vcenter UUID, so each VM gets
            // its own key, registered with a one-day interval before the debug message goes
            // through LogThrottler.
            String key = Log.Message.VCACHE_PELVEMEX_UUID_ASSOC_NOT_FOUND.getIdentifier() + "-" + s.getVcenterInstanceUUID();
            LogThrottler.register(key, LogInterval.DAY);
            String message = Log.Message.VCACHE_PELVEMEX_UUID_ASSOC_NOT_FOUND.getFormattedMessage(s.getVcenterInstanceUUID());
            LogThrottler.logDebug(logger, key, message);
            vmPelvemexId = "Unknown";

        }
        try {
            so.setVmUuid(new Uuid(vmPelvemexId));
        } catch (IllegalArgumentException | UuidException e) {
            if (com.pelvemex.ipc.generated.SnapshotKind.VAAI_GENERATED_SNAPSHOT == s.getSnapshotKind() ||
                    com.pelvemex.ipc.generated.SnapshotKind.ODX_GENERATED_SNAPSHOT == s.getSnapshotKind() ||
                    com.pelvemex.ipc.generated.SnapshotKind.HYPERV_SHARE_SNAPSHOT == s.getSnapshotKind()) {
                logger.debug3("Encountered bad UUID for VAAI/ODX/HyperV snapshot: " + ExceptionUtils.getStackTrace(e));
            } else {
                Log.log(Log.Message.SNAPSHOT_EMPTY_VM_UUID_CONTINUING_ANYWAY, new Object[]{s.toString(), ExceptionUtils.getMessage(e)});
            }
        }
        so.setVmName(s.getVmName());
        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(s.getVcenterInstanceUUID());
        if (vm != null) {
            // VAAI snapshots take the live VM name even when the attributes already carry a
            // non-blank name.
            if (StringUtils.isBlank(s.getVmName()) || PelvemexSystemSnapshots.isVaaiSnapshot(s)) {
                so.setVmName(vm.name());
            }
            so.setIsOrphaned(vm.syntheticType().areSnapshotsOrphaned());
        } else {
            so.setIsOrphaned(true);
        }

        so.setLastUpdatedTime(s.getLastUpdateTimeMs());
        so.setCreateDate(new Date(s.getCreationTimeMs()));
        so.setCreatorName(s.getSnapshotCreator());
        so.setSizeChangedMB(Util.convertBytesToMB(s.getTotalLogicalSpaceUsed()));
        so.setVmIsTemplate(s.vmIsTemplate);

        so.setIsReplica(s.isIsReplica());
        so.setIsCollapsed(s.isIsCollapsed());

        // Same replication lookup as the v110 path. The latest snapshot from the inventory is a
        // v110 Snapshot whose UUID is compared with the built UUID, while the flag and id are set
        // on the v300 object.
        if (replManager != null) {
            long replId = -1;

            ReplVmConfiguration incomingReplVmConfig = replManager.findIncomingReplVmConfiguration(s.getVcenterInstanceUUID());
            if (incomingReplVmConfig == null) {
                ReplVmConfiguration outgoingReplVmConfig = replManager.findOutgoingReplVmConfiguration(s.getVcenterInstanceUUID());

                if (outgoingReplVmConfig != null) {
                    replId = outgoingReplVmConfig.getReplId();
                }
            } else {
                replId = incomingReplVmConfig.getReplId();
            }

            if (replId != -1) {
                // determine whether the snapshot is the last replicated one
                Snapshot latestSnapshot = snapshotInventory.getLatestSnapshot(s.getVcenterInstanceUUID());
                if (latestSnapshot != null) {
                    if (latestSnapshot.getUuid().getValue().equals(SnapshotPelvemexUuid.buildSnapshotUuid(s.snapshotGlobalId.creatorFilesystemUUID, s.snapshotGlobalId.creatorSnapshotId))) {
                        so.setIsLastReplicatedSnapshot(true);
                    }
                }
                so.setReplicationId(replId);
            }
        }
    }

    /**
     * Passing the domain snapshot to toRestApiSnapshot means it is a v110 Snapshot subtype, so it
     * gets every REST field first and then the tag and hypervisor type. Without format info it
     * returns early, leaving the hypervisor type unset. An unknown format throws
     * IllegalArgumentException only after all other fields have been written.
     */
    public static void toDomainSnapshot(com.pelvemex.vm.Snapshot snapshot,
                                        SnapshotAttributes s, SnapshotInventory snapshotInventory,
                                        ReplManager replManager, PelvemexDebugLogger logger) {
        toRestApiSnapshot(snapshot, s, snapshotInventory, replManager, logger);

        // A blank tag is stored as an empty string, so the lowercase "vvol" check below never
        // meets null.
        String tag = StringUtils.isNotBlank(s.getSnapshotTag()) ? s.getSnapshotTag() : "";
        snapshot.setTag(tag);

        if (s.getSnapshotFormatInfo() == null) {
            logger.info("SnapshotAttributes " + s.getVmSnapshotId() + " doesn't have snapshot format.");
            return;
        }

        if (s.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.VMWARE_SNAPSHOT) {
            snapshot.setHypervisorType(HypervisorType.VMWARE);
        } else if (s.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.RHEV_SNAPSHOT) {
            snapshot.setHypervisorType(HypervisorType.RHEV);
        } else if (s.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.HYPERV_SNAPSHOT) {
            snapshot.setHypervisorType(HypervisorType.HYPERV);
        } else if (s.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.CINDER_SNAPSHOT) {
            snapshot.setHypervisorType(HypervisorType.OPENSTACK);
        } else if (s.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.GENERIC_SNAPSHOT) {
            if (tag.toLowerCase().contains("vvol")) {
                snapshot.setHypervisorType(HypervisorType.VMWARE_VVOL);
            } else if (com.pelvemex.ipc.generated.SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT == s.getSnapshotKind()) {
                snapshot.setHypervisorType(HypervisorType.VMWARE);
            } else {
                snapshot.setHypervisorType(HypervisorType.GENERIC);
            }
        } else {
            throw new IllegalArgumentException("Unknown snapshot format: " + s.getSnapshotFormatInfo().getSnapshotFormat().toString());
        }
    }

    /**
     * The UUID is built from the creator filesystem UUID and creator snapshot id, the same builder
     * the last-replicated comparison uses, so the inventory's latest snapshot can equal a snapshot
     * made here.
     */
    public static Snapshot toSnapshot(SnapshotAttributes s, SnapshotInventory snapshotInventory,
                                      ReplManager replManager, PelvemexDebugLogger logger) {
        String ssUUID = SnapshotPelvemexUuid.buildSnapshotUuid(s.snapshotGlobalId.creatorFilesystemUUID, s.snapshotGlobalId.creatorSnapshotId);
        Snapshot so = new Snapshot(new Uuid(ssUUID));
        toRestApiSnapshot(so, s, snapshotInventory, replManager, logger);
        return so;
    }

    @SuppressWarnings("UnusedParameters")
    public static com.pelvemex.api.rest.v300.dto.domain.Snapshot toSnapshot300(SnapshotAttributes s, SnapshotInventory snapshotInventory,
                                                                             ReplManager replManager, Logger logger) {
        throw new UnsupportedOperationException();
    }

    /**
     * A null filter matches everything. Otherwise every criterion must hold, and a criterion the
     * filter leaves null or empty passes.
     */
    public static boolean isSnapshotMatch(SnapshotAttributes s, GetSnapshotFilter filter) {

        if (filter == null) return true;

        String soVmName = "";
        boolean soOrphan = false;
        soVmName = s.getVmName();
        // Orphan state here depends only on whether the VM lookup finds a VM; unlike
        // populateSnapshotNameAndOrphanState, it does not consult the VM's synthetic type.
        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(s.getVcenterInstanceUUID());
        if (vm != null) {
            if (StringUtils.isBlank(soVmName) || PelvemexSystemSnapshots.isVaaiSnapshot(s)) {
                soVmName = vm.name();
            }
            soOrphan = false;
        } else {
            soOrphan = true;
        }

        boolean containMatch = false;
        String word = filter.getContain();
        // The search word is compared as stored, against lowercased names, so it must already be
        // lowercase, as adaptSnapshotParamsFilterToGetSnapshotFilter makes it. With word "db",
        // snapshot "Nightly" and VM "DB-01", the substring test matches through "db-01", while
        // exact matching fails.
        if (word != null) {
            boolean isExactMatch = filter.isExactMatch();
            String snapshotName = "";
            if (s.getSnapshotName() != null) {
                snapshotName = s.getSnapshotName();
            }
            if (soVmName == null) {
                soVmName = "";
            }
            if (isExactMatch &&
                    (snapshotName.toLowerCase().equals(word)
                            || soVmName.toLowerCase().equals(word))) {
                containMatch = true;
            } else if (!isExactMatch &&
                    (snapshotName.toLowerCase().contains(word)
                            || soVmName.toLowerCase().contains(word))) {
                containMatch = true;
            }
        } else {
            containMatch = true;
        }

        boolean createdTimeMatch = false;
        // Both bounds are inclusive: a creation time equal to fromDate or toDate still matches.
        Date createTime = new Date(s.getCreationTimeMs());
        if (createTime != null) {

            boolean fromDateMatch = false;
            if (filter.getFromDate() != null) {
                if (createTime.compareTo(filter.getFromDate()) >= 0) {
                    fromDateMatch = true;
                }
            } else {
                fromDateMatch = true;
            }

            boolean toDateMatch = false;
            if (filter.getToDate() != null) {
                if (createTime.compareTo(filter.getToDate()) <= 0) {
                    toDateMatch = true;
                }
            } else {
                toDateMatch = true;
            }

            createdTimeMatch = fromDateMatch && toDateMatch;
        }

        boolean typeMatch = true;
        SnapshotKind filterKind = null;

        // The IPC kind is mapped by name. If mapping throws, typeMatch stays true; a null mapping
        // also passes, so such snapshots are never excluded by type.
        if (!CollectionUtils.isEmpty(filter.getType())) {
            try {
                filterKind = SnapshotKind.toSnapshotKind(s.snapshotKind.name());
                typeMatch = (filterKind == null || filter.getType().contains(filterKind));
            } catch (Exception e) {
                // a kind that cannot be mapped does not exclude the snapshot
            }
        }

        boolean consistencyMatch = true;
        SnapshotConsistency soConsistency = null;
        // Only VM or crash consistency is derived, so a filter listing only APP_CONSISTENT
        // excludes every snapshot.
        if (!CollectionUtils.isEmpty(filter.getConsistency())) {
            if (s.isVmwareSnapshotTaken()) {
                soConsistency = SnapshotConsistency.VM_CONSISTENT;
            } else {
                soConsistency = SnapshotConsistency.CRASH_CONSISTENT;
            }
            consistencyMatch = filter.getConsistency().contains(soConsistency);
        }

        boolean cloneMatch = false;
        // The list holds the case-sensitive words "Yes", "No" or "Both". ["Yes"] with zero clone
        // references fails, ["Yes","No"] matches every snapshot, and a list with none of the three
        // words matches nothing.
        if (filter.getHasClone() != null && filter.getHasClone().size() > 0) {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;

            if (filter.getHasClone().contains("Both") || filter.getHasClone().isEmpty()) {
                bothMatch = true;
            } else {
                if (filter.getHasClone().contains("Yes")) {
                    yesMatch = (s.numCloneReferences > 0);
                }
                if (filter.getHasClone().contains("No")) {
                    noMatch = (s.numCloneReferences <= 0);
                }
            }

            cloneMatch = bothMatch || yesMatch || noMatch;
        } else {
            cloneMatch = true;
        }

        boolean orphanMatch = false;
        // Uses the VM-lookup orphan state computed above, with the same Yes/No/Both rules as the
        // clone filter.
        if (filter.getIncludeOrphan() != null && filter.getIncludeOrphan().size() > 0) {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;

            if (filter.getIncludeOrphan().contains("Both") || filter.getIncludeOrphan().isEmpty()) {
                bothMatch = true;
            } else {
                if (filter.getIncludeOrphan().contains("Yes")) {
                    yesMatch = soOrphan;
                }
                if (filter.getIncludeOrphan().contains("No")) {
                    noMatch = !soOrphan;
                }
            }

            orphanMatch = bothMatch || yesMatch || noMatch;
        } else {
            orphanMatch = true;
        }

        boolean isReplicaMatch = false;
        // Reads the raw isReplica field of the attributes, under the same Yes/No/Both rules.
        if (filter.getReplica() != null && filter.getReplica().size() > 0) {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;

            if (filter.getReplica().contains("Both") || filter.getReplica().isEmpty()) {
                bothMatch = true;
            } else {
                if (filter.getReplica().contains("Yes")) {
                    yesMatch = s.isReplica;
                }
                if (filter.getReplica().contains("No")) {
                    noMatch = !s.isReplica;
                }
            }

            isReplicaMatch = bothMatch || yesMatch || noMatch;
        } else {
            isReplicaMatch = true;
        }

        // Each criterion is computed in full before this combination, so no check is skipped
        // early.
        boolean allMatch = containMatch
                && createdTimeMatch && typeMatch && consistencyMatch &&
                cloneMatch && orphanMatch && isReplicaMatch;

        return allMatch;
    }
}
