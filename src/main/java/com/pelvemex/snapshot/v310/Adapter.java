/*
 * Converts snapshot data between the v310 REST DTOs and the internal filter, attribute, partition
 * and replication models, using only static methods and no state of its own. A REST filter spec
 * becomes a GetSnapshotFilter, and isSnapshotMatch can then test one SnapshotAttributes against
 * such a filter in memory. toSnapshot builds the snapshot UUID, delegates the shared field mapping
 * to toRestApiSnapshot and then picks the hypervisor type from the snapshot format. Several
 * conversions read live process singletons (UUID association, SnapshotManager,
 * HypervisorMultiplexor, ReplManager), so their results depend on what those currently hold.
 */
package com.pelvemex.snapshot.v310;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.SnapshotFilterSpec;
import com.pelvemex.api.rest.v310.dto.UuidException;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotReplicateSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystemSnapshots;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotKind;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.snapshot.model.SnapshotReplicateRequest;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartition;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;

/**
 * Stateless holder of static conversion methods, so callers never need an instance.
 */
public class Adapter
{
    /**
     * Copies each REST filter field into a new GetSnapshotFilter, normalizing on the way: the
     * search word is lowercased, the preferred date fields win over their aliases, and string
     * lists become enum lists. A VM Pelvemex UUID is also resolved to a VM instance UUID. params
     * must not be null, and getDeleted() must return a value because it is used in a switch.
     */
    public static GetSnapshotFilter adaptSnapshotParamsFilterToGetSnapshotFilter(SnapshotFilterSpec params)
    {
        GetSnapshotFilter filter = new GetSnapshotFilter();
        // A blank or null search word leaves contain unset, and isSnapshotMatch treats an unset
        // word as matching every snapshot.
        if (!StringUtils.isBlank(params.getContain()))
        {
            // isSnapshotMatch lowercases the names it compares but not the word, so lowercasing
            // here is what makes the search case-insensitive.
            filter.setContain(params.getContain().toLowerCase());
        }

        // fromDate/toDate take precedence over since/until; e.g. fromDate null and since set means
        // since becomes the lower bound, and both null leaves that bound open.
        Date since = params.getFromDate() == null ? params.getSince() : params.getFromDate();
        Date until = params.getToDate() == null ? params.getUntil() : params.getToDate();

        filter.setFromDate(since);
        filter.setToDate(until);
        filter.setIncludeOrphan(params.getOrphaned());
        filter.setHasClone(params.getHasClone());

        // With no types requested the filter gets an empty list, which isSnapshotMatch reads as no
        // type restriction.
        List<SnapshotKind> snapshotKinds = new ArrayList<>();
        if (params.getType() != null)
        {
            List<String> types = params.getType();
            for (String kind : types)
            {
                snapshotKinds.add(SnapshotKind.toSnapshotKind(kind));
            }
        }

        filter.setType(snapshotKinds);

        // Same pattern as the kinds: an absent consistency list yields an empty list, which means
        // no restriction.
        List<SnapshotConsistency> consistencyList = new ArrayList<>();
        if (params.getConsistency() != null)
        {
            List<String> consistencies = params.getConsistency();
            for (String snapshotConsistency : consistencies)
            {
                consistencyList.add(SnapshotConsistency.toSnapshotConsistency(snapshotConsistency));
            }
        }
        filter.setConsistency(consistencyList);
        filter.setReplica(params.getReplica());
        filter.setSortedBy(params.getSortedBy());
        filter.setSortOrder(params.getSortOrder());
        filter.setLimit(params.getLimit());
        if (params.getInstanceId() != null)
        {
            filter.setInstanceId(params.getInstanceId());
        }
        if (params.getUuid() != null)
        {
            filter.setUuid(params.getUuid());
        }
        if (params.getLocation() != null)
        {
            filter.setLocation(params.getLocation());
        }
        // Maps the tri-state deleted flag to the strings the filter uses: BOTH stays "BOTH", TRUE
        // becomes "YES", and FALSE and NOT_FOUND both become "NO". Any other constant leaves null,
        // which then becomes the single list element.
        String isDeleted = null;
        switch (params.getDeleted())
        {
        case BOTH:
            isDeleted = "BOTH";
            break;
        case TRUE:
            isDeleted = "YES";
            break;
        case FALSE:
        case NOT_FOUND:
            isDeleted = "NO";
            break;
        default:
            break;
        }
        // The filter receives a one-element immutable list, so later code cannot add to it.
        filter.setIsDeleted(Collections.singletonList(isDeleted));

        // Look up the VM's instance UUID in the VM UUID association table.
        if (StringUtils.isNotBlank(params.getVmUuid()))
        {
            // The Pelvemex UUID is set even when the instance UUID lookup fails. In that case the
            // filter carries only the Pelvemex UUID and the failure is logged.
            filter.setVmPelvemexUuid(params.getVmUuid());
            // The instance UUID is looked up in the association table so the filter can match
            // snapshots recorded under either identifier.
            String vmInstanceUuid = UuidAssociation.getInstance().getInstanceUuid(params.getVmUuid());
            if (StringUtils.isNotBlank(vmInstanceUuid))
            {
                filter.setVmInstanceUuid(vmInstanceUuid);
            }
            else
            {
                Log.log(Log.Message.UUID_FAILED_GET_INSTANCE_UUID_BY_PELVEMEX_UUID, new Object[] { params.getVmUuid() });
            }
        }
        return filter;
    }

    /**
     * Fills an already constructed Snapshot DTO in place from SnapshotAttributes. toSnapshot calls
     * it right after creating the DTO with its UUID. Some fields are set twice on purpose: the VM
     * name may be replaced by the live VM name, and the last-updated time is replaced by the
     * database timestamp for data points. A null replManager falls back to the ReplManager
     * singleton.
     */
    public static void toRestApiSnapshot(Snapshot restSnapshot, SnapshotAttributes attributes, SnapshotInventory snapshotInventory, ReplManager replManager,
            PelvemexDebugLogger logger)
    {
        // The id is the local numeric snapshotId as text, unlike the DTO UUID, which toSnapshot
        // builds from the snapshot's global id.
        restSnapshot.setId(String.valueOf(attributes.snapshotId));
        restSnapshot.setDescription(attributes.getSnapshotName());
        restSnapshot.setVcenterInstanceUuid(attributes.vcenterInstanceUUID);
        restSnapshot.setTag(adaptAttributesTagToSnapshotDtoTag(attributes.getSnapshotTag()));

        // Consistency depends only on whether a VMware snapshot was taken as part of this
        // snapshot; any other case is reported as crash consistent.
        if (attributes.isVmwareSnapshotTaken())
        {
            restSnapshot.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT);
        }
        else
        {
            restSnapshot.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.CRASH_CONSISTENT);
        }

        // The parsed cloud backup info tells a local snapshot from a remote one and is reused
        // below for the expiration time, the instance id, adoption and location.
        SnapshotCloudBackupInfo cloudBackupInfo = SnapshotCloudBackupInfo.fromJsonString(attributes.cloudreplInfoTag);
        // Remote snapshots report the expiration time stored in their attributes, while local ones
        // ask SnapshotManager to compute it from the attributes.
        if (!cloudBackupInfo.isLocal())
        {
            restSnapshot.setExpirationTime(new Date(attributes.getExpirationTimeMs()));
        }
        else
        {
            restSnapshot.setExpirationTime(new Date(SnapshotManager.getInstance().getExpirationTimeInMs(attributes)));
        }
        restSnapshot.setReplicaRetentionMinutes(attributes.getReplicaRetentionMinutes());

        // Starts from SCHEDULED_SNAPSHOT, so any kind not listed in the switch is reported as a
        // scheduled snapshot.
        Snapshot.SnapshotType kind = Snapshot.SnapshotType.SCHEDULED_SNAPSHOT;
        switch (attributes.snapshotKind)
        {
        case AUTO_GENERATED_CLONING_SNAPSHOT:
            kind = Snapshot.SnapshotType.AUTO_GENERATED_CLONING_SNAPSHOT;
            break;
        case ODX_GENERATED_SNAPSHOT:
            kind = Snapshot.SnapshotType.ODX_GENERATED_SNAPSHOT;
            break;
        case SCHEDULED_HIGH_FREQUENCY_SNAPSHOT:
            kind = Snapshot.SnapshotType.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT;
            break;
        case SCHEDULED_SNAPSHOT:
            kind = Snapshot.SnapshotType.SCHEDULED_SNAPSHOT;
            break;
        case USER_GENERATED_SNAPSHOT:
            kind = Snapshot.SnapshotType.USER_GENERATED_SNAPSHOT;
            break;
        case VAAI_GENERATED_SNAPSHOT:
            kind = Snapshot.SnapshotType.VAAI_GENERATED_SNAPSHOT;
            break;
        case CINDER_GENERATED_SNAPSHOT:
            kind = Snapshot.SnapshotType.CINDER_GENERATED_SNAPSHOT;
            break;
        case HYPERV_SHARE_SNAPSHOT:
            kind = Snapshot.SnapshotType.HYPERV_SHARE_SNAPSHOT;
            break;
        case SYNCREPL_RESYNC_SNAPSHOT:
            kind = Snapshot.SnapshotType.SYNCREPL_RESYNC_SNAPSHOT;
            break;
        default:
            break;
        }
        restSnapshot.setType(kind);

        restSnapshot.setCloneReferenceCount(attributes.numCloneReferences);

        // Only two policies are mapped explicitly; every other stored policy is reported as
        // DELETE_ON_EXPIRATION.
        Snapshot.SnapshotDeletionPolicy deletionPolicy = Snapshot.SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        if (attributes.deletionPolicy == SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES)
        {
            deletionPolicy = Snapshot.SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;
        }
        else if (attributes.deletionPolicy == SnapshotDeletionPolicy.DELETE_ON_SYNCREPL_RESYNC_COMPLETE)
        {
            deletionPolicy = Snapshot.SnapshotDeletionPolicy.DELETE_ON_SYNCREPL_RESYNC_COMPLETE;
        }
        restSnapshot.setDeletionPolicy(deletionPolicy);

        String vmPelvemexId = attributes.getVmId();
        // When the VM id is missing, a debug message is throttled under a key built from the
        // message identifier and the id, registered with a one-day interval, and "Unknown" is used
        // in place of the id.
        if (vmPelvemexId == null)
        {
            String key = Log.Message.VCACHE_PELVEMEX_UUID_ASSOC_NOT_FOUND.getIdentifier() + "-" + attributes.getVmId();
            LogThrottler.register(key, LogInterval.DAY);
            String message = Log.Message.VCACHE_PELVEMEX_UUID_ASSOC_NOT_FOUND.getFormattedMessage(attributes.getVmId());
            LogThrottler.logDebug(logger, key, message);
            vmPelvemexId = "Unknown";
        }
        try
        {
            // If the Uuid constructor rejects the id, the DTO is left without a VM UUID and the
            // conversion carries on.
            restSnapshot.setVmUuid(new Uuid(vmPelvemexId, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE));
        }
        catch (IllegalArgumentException | UuidException e)
        {
            // VAAI, ODX and Hyper-V share snapshots get only a debug stack trace; any other kind
            // produces a logged message with the attributes and the error text.
            if (com.pelvemex.ipc.generated.SnapshotKind.VAAI_GENERATED_SNAPSHOT == attributes.getSnapshotKind()
                    || com.pelvemex.ipc.generated.SnapshotKind.ODX_GENERATED_SNAPSHOT == attributes.getSnapshotKind()
                    || com.pelvemex.ipc.generated.SnapshotKind.HYPERV_SHARE_SNAPSHOT == attributes.getSnapshotKind())
            {
                // For VAAI/ODX/HyperV snapshots an empty VM UUID is only logged at debug level
                logger.debug3("Encountered bad UUID for VAAI/ODX/HyperV snapshot: " + ExceptionUtils.getStackTrace(e));
            }
            else
            {
                Log.log(Log.Message.SNAPSHOT_EMPTY_VM_UUID_CONTINUING_ANYWAY, new Object[] { attributes.toString(), ExceptionUtils.getMessage(e) });
            }
        }
        restSnapshot.setVmName(attributes.getVmName());

        // The live VM is looked up by vCenter instance UUID. If it is found, the VM name is
        // reconciled and the orphan flag comes from its synthetic type; if it is not found, the
        // snapshot is always reported as orphaned.
        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(attributes.getVcenterInstanceUUID());
        if (vm != null)
        {
            // A blank stored name, or any VAAI snapshot, takes the live VM name outright.
            if (StringUtils.isBlank(attributes.getVmName()) || PelvemexSystemSnapshots.isVaaiSnapshot(attributes))
            {
                restSnapshot.setVmName(vm.name());
            }
            else
            {
                String vmwareMName = vm.name();
                String ssVMname = attributes.getVmName();
                // A renamed VM shows both names; e.g. live name "db01" and stored name "db-old"
                // give "db01 (was db-old)". Equal names keep the stored name set above.
                if (vmwareMName != null && ssVMname != null && !vmwareMName.equals(ssVMname))
                {
                    restSnapshot.setVmName(vmwareMName + " (was " + ssVMname + ")");
                }
            }
            restSnapshot.setIsOrphaned(vm.syntheticType().areSnapshotsOrphaned());
        }
        else
        {
            restSnapshot.setIsOrphaned(true);
        }

        restSnapshot.setLastUpdatedTime(new DateTime(attributes.getLastUpdateTimeMs()));
        restSnapshot.setCreateTime(new Date(attributes.getCreationTimeMs()));
        restSnapshot.setCreatorName(attributes.getSnapshotCreator());

        // Changed sizes are reported in MB from byte counts, for both logical and physical usage.
        restSnapshot.setSizeChangedMB(Util.convertBytesToMB(attributes.getTotalLogicalSpaceUsed()));
        restSnapshot.setSizeChangedPhysicalMB(Util.convertBytesToMB(attributes.getTotalPhysicalSpaceUsed()));

        // -1 means the logical full size is not available
        if (attributes.getTotalLogicalSpaceUsedMapped() == -1L)
        {
            restSnapshot.setLogicalFullSizeGiB(null);
        }
        else
        {
            // The mapped logical size is converted from bytes to GiB; null in the DTO means no
            // size was available.
            restSnapshot.setLogicalFullSizeGiB(Util.convertBytesToGiB(attributes.getTotalLogicalSpaceUsedMapped()));
        }
        restSnapshot.setVmIsTemplate(attributes.vmIsTemplate);

        restSnapshot.setIsReplica(attributes.isIsReplica());
        restSnapshot.setIsCollapsed(attributes.isIsCollapsed());

        restSnapshot.setInstanceId(cloudBackupInfo.getInstanceId());

        // The assert only runs with assertions enabled, so the null check keeps the adoption step
        // from running without a filesystem id.
        String filesystemId = Util.getFileSystemUUID();
        assert (filesystemId != null) : "Filesystem ID should not be null because SnapshotInventory should be ready by now";
        if (filesystemId != null)
        {
            // A remote snapshot counts as adopted when it was uploaded by a different filesystem,
            // compared case-insensitively with this filesystem's UUID.
            if (!cloudBackupInfo.isLocal() && !filesystemId.equalsIgnoreCase(cloudBackupInfo.getUploaderFilesystemUUID()))
            {
                restSnapshot.setIsAdopted(true);
            }
        }

        // set location and replication id
        if (null == replManager)
        {
            // If the singleton is also null, the location, replication id and last-replicated flag
            // all stay unset.
            replManager = ReplManager.getInstance();
        }

        if (replManager != null)
        {
            // set location
            if (cloudBackupInfo.isLocal())
            {
                // Local snapshots report "local"; remote ones report the label of the cloud
                // replication link for their repository, or no location if no link is found.
                restSnapshot.setLocation("local");
            }
            else
            {
                ReplLink replLink = replManager.findCloudReplLinkByRepositoryId(cloudBackupInfo.getRepositoryId());
                if (replLink != null)
                {
                    restSnapshot.setLocation(replLink.getLabel());
                }
            }

            // -1 marks "no replication"; an incoming configuration for the VM takes precedence
            // over an outgoing one.
            long replId = -1L;
            ReplVmConfiguration incomingReplVmConfig = replManager.findIncomingReplVmConfiguration(attributes.getVcenterInstanceUUID());
            if (incomingReplVmConfig == null)
            {
                ReplVmConfiguration outgoingReplVmConfig = replManager.findOutgoingReplVmConfiguration(attributes.getVcenterInstanceUUID());
                if (outgoingReplVmConfig != null)
                {
                    replId = outgoingReplVmConfig.getReplId();
                }
            }
            else
            {
                replId = incomingReplVmConfig.getReplId();
            }

            if (replId != -1L)
            {
                // check if this is last replicated snapshot
                SnapshotAttributes latestCreatedReplSnapshot = snapshotInventory.getLatestCreatedHighFrequencyOrNormallyScheduledReplSnapshot(attributes.getVcenterInstanceUUID());
                if (latestCreatedReplSnapshot != null)
                {
                    // Global ids are compared through their wrappers. This only ever sets the
                    // last-replicated flag to true and never clears it.
                    SnapshotGlobalIdWrapper latestCreatedReplSnapshotWrapper = SnapshotGlobalIdWrapper
                            .toSnapshotGlobalIdWrapper(latestCreatedReplSnapshot.getSnapshotGlobalId());
                    SnapshotGlobalIdWrapper snapshotGlobalIdWrapper = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(attributes.getSnapshotGlobalId());
                    if (latestCreatedReplSnapshotWrapper.equals(snapshotGlobalIdWrapper))
                    {
                        restSnapshot.setIsLastReplicatedSnapshot(true);
                    }
                }
                // The replication id is set whenever the VM has a replication configuration,
                // whether or not this is the last replicated snapshot.
                restSnapshot.setReplicationId(replId);
            }
        }

        // Populate attributes that are unique to SnapshotAttributesDataPoint
        if (attributes instanceof SnapshotAttributesDataPoint)
        {
            // This must stay after the earlier last-updated assignment: for database data points
            // it replaces that value with the database timestamp and adds the deleted flag.
            SnapshotAttributesDataPoint snapshotDp = (SnapshotAttributesDataPoint) attributes;
            restSnapshot.setLastUpdatedTime(new DateTime(snapshotDp.getDbLastUpdateTs()));
            restSnapshot.setIsDeleted(snapshotDp.getIsDeleted());
        }
    }

    /**
     * Adapts input tag from SnapshotAttributes to SnapshotDto.tag.
     * The tag is trimmed and the "pelvemex_reusable:" directive is replaced by the readable form "pelvemex_reusable".
     *
     * @param attributesTag
     * @return snapshotWithoutTagDirective
     */
    public static String adaptAttributesTagToSnapshotDtoTag(String attributesTag)
    {
        // Null or blank input yields "". Every occurrence of the directive is rewritten, e.g. "
        // pelvemex_reusable: " is trimmed and returned as "pelvemex_reusable".
        String tag = StringUtils.isNotBlank(attributesTag) ? attributesTag.trim() : "";
        final String pelvemexReUsablePattern = "pelvemex_reusable:";
        return tag.replace(pelvemexReUsablePattern, "pelvemex_reusable");
    }

    /**
     * Converts snapshot attributes coming from SnapshotManager to Snapshot DTO for REST API.
     *
     * @param attributes
     * @param snapshotInventory
     * @param replManager
     * @param logger
     * @return the Snapshot DTO
     */
    public static Snapshot toSnapshot(SnapshotAttributes attributes, SnapshotInventory snapshotInventory, ReplManager replManager, PelvemexDebugLogger logger)
    {
        // The UUID is built from the creator filesystem UUID and the creator's snapshot id, not
        // from the local snapshotId used as the DTO id.
        String ssUUID = SnapshotPelvemexUuid.buildSnapshotUuid(attributes.snapshotGlobalId.creatorFilesystemUUID, attributes.snapshotGlobalId.creatorSnapshotId);

        Snapshot restSnapshot = new Snapshot(new Uuid(ssUUID, ManagedEntity.EntityTypeCode.SNAPSHOT));

        boolean formatUnknown = false;

        // Shared fields are filled first; only the hypervisor type is decided here.
        toRestApiSnapshot(restSnapshot, attributes, snapshotInventory, replManager, logger);

        // Each specific snapshot format maps directly to one hypervisor type. GENERIC is refined
        // using the tag and the kind, and any other format is treated as unknown.
        if (attributes.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.VMWARE_SNAPSHOT)
        {
            restSnapshot.setHypervisorType(HypervisorType.VMWARE);
        }
        else if (attributes.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.RHEV_SNAPSHOT)
        {
            restSnapshot.setHypervisorType(HypervisorType.RHEV);
        }
        else if (attributes.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.HYPERV_SNAPSHOT)
        {
            restSnapshot.setHypervisorType(HypervisorType.HYPERV);
        }
        else if (attributes.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.CINDER_SNAPSHOT)
        {
            restSnapshot.setHypervisorType(HypervisorType.OPENSTACK);
        }
        else if (attributes.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.GENERIC_SNAPSHOT)
        {
            // The tag checks are case-sensitive substring tests, and "vvol" is tested first, so a
            // tag containing both "vvol" and "HypervBackup" gives VMWARE_VVOL.
            String snapshotTag = attributes.getSnapshotTag();
            if (StringUtils.isNotBlank(snapshotTag) && snapshotTag.contains("vvol"))
            {
                restSnapshot.setHypervisorType(HypervisorType.VMWARE_VVOL);
            }
            else if (StringUtils.isNotBlank(attributes.getSnapshotTag()) && snapshotTag.contains("HypervBackup"))
            {
                restSnapshot.setHypervisorType(HypervisorType.HYPERV);
            }
            else if (com.pelvemex.ipc.generated.SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT == attributes.getSnapshotKind())
            {
                // Sync replication resync snapshots are reported as VMware instead of Generic.
                restSnapshot.setHypervisorType(HypervisorType.VMWARE);
            }
            else
            {
                restSnapshot.setHypervisorType(HypervisorType.GENERIC);
            }
        }
        else
        {
            // Every recognized format sets a hypervisor type, so this flag marks the only path
            // that would leave it unset.
            formatUnknown = true;
        }

        // If below assertion fails, it means we need to handle new format in the if statements above. Format should always be valid.
        if (formatUnknown)
        {
            assert (false) : "Snapshot should always have a valid format";
            // With assertions disabled the assert above does nothing, so this throw is what stops
            // a DTO from being returned without a hypervisor type.
            throw new IllegalArgumentException("Unknown snapshot format: " + attributes.getSnapshotFormatInfo().getSnapshotFormat().toString());
        }

        return restSnapshot;
    }

    @Deprecated
    public static boolean isSnapshotMatch(SnapshotAttributes attributes, GetSnapshotFilter filter)
    {
        if (filter == null)
        {
            return true;
        }

        String soVmName = "";
        boolean soOrphan = false;
        // Starts from the stored VM name, which the live VM name may replace below.
        soVmName = attributes.getVmName();

        // ensure that vm names from attributes and from VmWare correspond
        // - except in case of vaai taken snapshots where we know and are storing the right vm name already
        String vmwareVmName = "";
        // Here the orphan flag depends only on whether the VM is found, unlike toRestApiSnapshot,
        // which also asks the VM's synthetic type.
        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(attributes.getVcenterInstanceUUID());
        if (vm != null)
        {
            vmwareVmName = vm.name();

            if (StringUtils.isBlank(soVmName) || PelvemexSystemSnapshots.isVaaiSnapshot(attributes))
            {
                soVmName = vm.name();
            }

            soOrphan = false;
        }
        else
        {
            soOrphan = true;
        }

        boolean containMatch = false;
        // The word is compared as stored, so it must already be lowercase, as
        // adaptSnapshotParamsFilterToGetSnapshotFilter makes it.
        String word = filter.getContain();
        if (word != null)
        {
            boolean isExactMatch = filter.isExactMatch();
            String snapshotName = "";
            if (attributes.getSnapshotName() != null)
            {
                snapshotName = attributes.getSnapshotName();
            }

            if (soVmName == null)
            {
                soVmName = "";
            }

            // The word is matched against the snapshot name or the VM name; e.g. word "db" matches
            // snapshot "DB-nightly" in contains mode but not in exact mode.
            if (isExactMatch && (snapshotName.toLowerCase().equals(word) || soVmName.toLowerCase().equals(word)))
            {
                containMatch = true;
            }
            else if (!isExactMatch && (snapshotName.toLowerCase().contains(word) || soVmName.toLowerCase().contains(word)))
            {
                containMatch = true;
            }

            // With no match yet, the live VMware name is also tried, unless the lowercased
            // snapshot name equals that VMware name. When no VM was found that name is "", which
            // matches no non-blank word.
            if (!containMatch && !snapshotName.toLowerCase().equals(vmwareVmName))
            {
                // Fall back to matching against the vm name from VMware
                if (isExactMatch && vmwareVmName.toLowerCase().equals(word))
                {
                    containMatch = true;
                }
                else if (!isExactMatch && vmwareVmName.toLowerCase().contains(word))
                {
                    containMatch = true;
                }
            }
        }
        else
        {
            containMatch = true;
        }

        boolean createdTimeMatch = false;
        // Both bounds are inclusive; e.g. fromDate 10:00 and a snapshot created at exactly 10:00
        // passes.
        Date createTime = new Date(attributes.getCreationTimeMs());
        if (createTime != null)
        {
            boolean fromDateMatch = false;
            if (filter.getFromDate() != null)
            {
                if (createTime.compareTo(filter.getFromDate()) >= 0)
                {
                    fromDateMatch = true;
                }
            }
            else
            {
                fromDateMatch = true;
            }

            boolean toDateMatch = false;
            if (filter.getToDate() != null)
            {
                if (createTime.compareTo(filter.getToDate()) <= 0)
                {
                    toDateMatch = true;
                }
            }
            else
            {
                toDateMatch = true;
            }

            createdTimeMatch = fromDateMatch && toDateMatch;
        }

        boolean typeMatch = true;
        SnapshotKind filterKind = null;
        // The stored kind is converted by enum name. A kind that converts to null counts as a
        // match, and any exception keeps typeMatch true, so conversion failures never exclude a
        // snapshot.
        if (!CollectionUtils.isEmpty(filter.getType()))
        {
            try
            {
                filterKind = SnapshotKind.toSnapshotKind(attributes.snapshotKind.name());
                typeMatch = (filterKind == null) ? true : filter.getType().contains(filterKind);
            }
            catch (Exception e)
            {
                // ignoring for now
            }
        }

        boolean consistencyMatch = true;
        SnapshotConsistency soConsistency = null;
        // Consistency is derived the same way toRestApiSnapshot derives it, from whether a VMware
        // snapshot was taken.
        if (!CollectionUtils.isEmpty(filter.getConsistency()))
        {
            if (attributes.isVmwareSnapshotTaken())
            {
                soConsistency = SnapshotConsistency.VM_CONSISTENT;
            }
            else
            {
                soConsistency = SnapshotConsistency.CRASH_CONSISTENT;
            }

            consistencyMatch = filter.getConsistency().contains(soConsistency);
        }

        boolean cloneMatch = false;
        // Accepted values are "Both", "Yes" and "No"; "Yes" means at least one clone reference. A
        // list with both "Yes" and "No" accepts every snapshot, while a list with only other
        // strings accepts none.
        if (filter.getHasClone() != null && filter.getHasClone().size() > 0)
        {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;

            if (filter.getHasClone().contains("Both") || filter.getHasClone().isEmpty())
            {
                bothMatch = true;
            }
            else
            {
                if (filter.getHasClone().contains("Yes"))
                {
                    yesMatch = (attributes.numCloneReferences > 0) ? true : false;
                }

                if (filter.getHasClone().contains("No"))
                {
                    noMatch = (attributes.numCloneReferences <= 0) ? true : false;
                }
            }
            cloneMatch = (bothMatch || yesMatch || noMatch) ? true : false;
        }
        else
        {
            cloneMatch = true;
        }

        boolean orphanMatch = false;
        // Same Both/Yes/No scheme, applied to the orphan flag computed from the VM lookup above.
        if (filter.getIncludeOrphan() != null && filter.getIncludeOrphan().size() > 0)
        {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;

            if (filter.getIncludeOrphan().contains("Both") || filter.getIncludeOrphan().isEmpty())
            {
                bothMatch = true;
            }
            else
            {
                if (filter.getIncludeOrphan().contains("Yes"))
                {
                    yesMatch = (soOrphan) ? true : false;
                }

                if (filter.getIncludeOrphan().contains("No"))
                {
                    noMatch = (!soOrphan) ? true : false;
                }
            }
            orphanMatch = (bothMatch || yesMatch || noMatch) ? true : false;
        }
        else
        {
            orphanMatch = true;
        }

        boolean isReplicaMatch = false;
        // Same Both/Yes/No scheme, applied to the stored isReplica flag.
        if (filter.getReplica() != null && filter.getReplica().size() > 0)
        {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;

            if (filter.getReplica().contains("Both") || filter.getReplica().isEmpty())
            {
                bothMatch = true;
            }
            else
            {
                if (filter.getReplica().contains("Yes"))
                {
                    yesMatch = (attributes.isReplica) ? true : false;
                }

                if (filter.getReplica().contains("No"))
                {
                    noMatch = (!attributes.isReplica) ? true : false;
                }
            }
            isReplicaMatch = (bothMatch || yesMatch || noMatch) ? true : false;
        }
        else
        {
            isReplicaMatch = true;
        }

        return (containMatch && createdTimeMatch && typeMatch && consistencyMatch && cloneMatch && orphanMatch && isReplicaMatch);
    }

    /**
     * Adapt dto SnapshotRepositoryPartition to model SnapshotRepositoryPartition.
     *
     * @param dtoPartition
     * @param isAdopted
     * @return the model partition, or null if dtoPartition is null
     */
    public static SnapshotRepositoryPartition adaptFromDtoSnapshotPartition(
            com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition dtoPartition, boolean isAdopted)
    {
        // A null DTO yields null rather than a partition.
        if (dtoPartition == null)
        {
            return null;
        }
        // Only the uploader filesystem id and repository id come from the DTO; the adoption flag
        // comes from the caller.
        return new SnapshotRepositoryPartition(dtoPartition.getUploaderFilesystemId(), dtoPartition.getRepositoryId(), isAdopted);
    }

    /**
     * Adapt multiple Model SnapshotRepositoryPartition to dto SnapshotRepositoryPartition.
     *
     * @param modelPartitionList
     * @return the dto partitions
     */
    public static List<com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition> adaptToDtoSnapshotPartitions(
            List<SnapshotRepositoryPartition> modelPartitionList)
    {
        // Null or empty input returns a new empty mutable list, never null.
        if (CollectionUtils.isEmpty(modelPartitionList))
        {
            return Lists.newArrayList();
        }

        List<com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition> dtoPartitionList = Lists.newArrayList();
        for (SnapshotRepositoryPartition modelPartition : modelPartitionList)
        {
            com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition dtoPartition = new com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition();
            // Each model partition becomes a new DTO, with its last update time wrapped as a Joda
            // DateTime.
            dtoPartition.setLastUpdateTime(new DateTime(modelPartition.getLastUpdateTime()));
            dtoPartition.setRepositoryId(modelPartition.getRepositoryId());
            dtoPartition.setSnapshotCount(modelPartition.getSnapshotCount());
            dtoPartition.setInitialSyncCompleted(modelPartition.getInitialSyncCompleted());
            dtoPartition.setUploaderFilesystemId(modelPartition.getUploaderFsUuid());
            dtoPartition.setVmCount(modelPartition.getVmCount());
            dtoPartition.setSyncFailureCount(modelPartition.getSyncFailureCount());
            // The sync state is converted through the model state's string form, so the DTO's
            // getType must recognize every string that the model state can produce.
            dtoPartition.setSyncState(com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition.SnapshotRepositoryPartitionSyncState
                    .getType(modelPartition.getSyncState().toString()));
            dtoPartition.setIsAdopted(modelPartition.getIsAdopted());
            dtoPartition.setProgressDescription(modelPartition.getProgressDescription());
            dtoPartitionList.add(dtoPartition);
        }
        return dtoPartitionList;
    }

    /**
     * Adapt dto SnapshotReplicateSpec to model SnapshotReplicateRequest.
     *
     * @param snapshotReplicateSpec
     * @return the model request
     */
    public static SnapshotReplicateRequest adaptToSnapshotReplicateRequest(SnapshotReplicateSpec snapshotReplicateSpec)
    {
        // Only the replication path id and retention minutes are carried over; a null spec throws
        // NullPointerException.
        return new SnapshotReplicateRequest(snapshotReplicateSpec.getReplicationPathId(), snapshotReplicateSpec.getRetentionMinutes());
    }
}
