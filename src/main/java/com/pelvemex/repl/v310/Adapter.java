/*
 * Converts replication data between the internal model (ReplLink, ReplThrottle,
 * ReplVmConfiguration, cloud link destinations, clone destinations) and the v310 REST DTOs.
 * Throttles and cloud destinations are converted in both directions. All methods are static; the
 * only outside state they read comes from ReplManager, HypervisorMultiplexor, the passed
 * SnapshotInventory and GlobalVar. adaptReplLink creates a DTO and fills it through its
 * two-argument overload, which calls adaptReplThrottleSchedule and adaptCloudReplDestination.
 * adaptReplConfig reuses that overload for a VM's first link.
 */
package com.pelvemex.repl.v310;

import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.AwsInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CleversafeInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplDestination;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.EncryptionKeyInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineHostResource;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplThrottle;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.model.AwsReplLinkInfo;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.repl.model.CloudReplLinkDestinationInfo;
import com.pelvemex.repl.model.CloudReplLinkEncryptionKeyInfo;
import com.pelvemex.repl.model.S3ReplLinkInfo;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.Snapshot;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This class provides utility methods to adapt domain model from common model to SM model.
*/
public class Adapter
{
    /**
     * Debug output from populateGlobalReplConfig goes to the "management" logger.
     */
    protected static final Logger logger = Logger.getLogger("management");

    /**
     * Null or empty input gives null, not an empty list. Each element goes through adaptReplLink,
     * so a null element becomes a null entry at the same position.
     */
    public static List<DatastoreReplicationPath> adaptReplLinks(Collection<ReplLink> rls)
    {
        List<DatastoreReplicationPath> result = null;

        if (rls != null && !rls.isEmpty()) {
            result = new ArrayList<>();
            for (ReplLink rl : rls) {
                result.add(adaptReplLink(rl));
            }
        }
        return result;
    }

    /**
     *
     * @param rl
     * @return SM Model representation of ReplLink
     */
    public static DatastoreReplicationPath adaptReplLink(ReplLink rl)
    {
        DatastoreReplicationPath smReplLink = null;
        if (rl != null) {
            smReplLink = new DatastoreReplicationPath();
            adaptReplLink(rl, smReplLink);
        }
        return smReplLink;
    }

    /**
     * Fills the given SM Model representation from the ReplLink.
     */
    public static void adaptReplLink(ReplLink rl, DatastoreReplicationPath smReplLink)
    {
        // A null rl leaves the DTO untouched, but smReplLink itself must be non-null whenever rl
        // is non-null.
        if (rl != null) {
            smReplLink.setDisplayName(rl.getLabel());
            smReplLink.setInternalId(rl.getReplDestId());
            smReplLink.setSourceIp(rl.getSourceIp());
            smReplLink.setDestinationPassphrase(rl.getDestinationAuthKey());
            // A stored port of zero or less is replaced by the default replication port. For
            // example, 0 becomes Util.DEFAULT_REPLICATION_DESTINATION_PORT and 9000 stays 9000.
            if (rl.getDestinationPort() > 0) {
                smReplLink.setDestinationPort(rl.getDestinationPort());
            } else {
                smReplLink.setDestinationPort(Util.DEFAULT_REPLICATION_DESTINATION_PORT);
            }
            smReplLink.setDestinationIp(rl.getDestinationIp());
            // A link without a throttle yields a null throttle on the DTO, because
            // adaptReplThrottleSchedule returns null for null.
            smReplLink.setThrottle(adaptReplThrottleSchedule(rl.getThrottle()));
            smReplLink.setId(rl.getId());
            // The cloud destination is set only for cloud links. For other links the field is not
            // written, so a reused DTO keeps whatever it held before.
            if (rl.isCloudDestination()) {
                smReplLink.setCloudReplDestination(adaptCloudReplDestination(rl.getCloudReplLinkDestination()));
            }
        }
    }

    /**
     * Maps the internal throttle to its REST form. Peak bandwidth becomes the throttled rate and
     * non-peak bandwidth the non-throttled rate, each converted from bytes to megabits by Util.
     */
    public static DatastoreReplicationPathThrottle adaptReplThrottleSchedule(ReplThrottle rt)
    {
        DatastoreReplicationPathThrottle rts = null;
        if (rt != null) {
            rts = new DatastoreReplicationPathThrottle();
            rts.setIsEnabled(rt.isEnable());
            rts.setTimeStart(rt.getStartTime());
            rts.setTimeEnd(rt.getEndTime());
            rts.setThroughputThrottledMbps(Util.convertBytesToMegabits(rt.getPeakBandwidth()));
            rts.setThroughputNonThrottledMbps(Util.convertBytesToMegabits(rt.getNonPeakBandwidth()));
        }
        return rts;
    }

    /**
     * Reverse of adaptReplThrottleSchedule. The Mbps values go to the ReplThrottle constructor
     * exactly as they arrive, in the order enabled, start, end, throttled, non-throttled; no
     * conversion happens in this method.
     */
    public static ReplThrottle adaptReplThrottle(DatastoreReplicationPathThrottle schedule)
    {
        ReplThrottle result = null;
        if (schedule != null) {
            result = new ReplThrottle(schedule.getIsEnabled(), schedule.getTimeStart(), schedule.getTimeEnd(), schedule.getThroughputThrottledMbps(),
                    schedule.getThroughputNonThrottledMbps());
        }
        return result;
    }

    /**
     * Builds the internal cloud destination from its REST form. Encryption key info is resolved
     * through ReplManager rather than copied field by field.
     */
    public static CloudReplLinkDestination adaptCloudReplLinkDestination(CloudReplDestination crd)
    {
        CloudReplLinkDestination crld = null;
        if (crd != null) {
            crld = new CloudReplLinkDestination();
            crld.setRepoId(crd.getRepositoryId());
            crld.setOwningTgcHost(crd.getOwningTgcHost());
            crld.setOwningTgcUuid(crd.getOwningTgcUuid());
            crld.setRepoUrl(crd.getRepositoryUrl());
            EncryptionKeyInfo eki = crd.getEncryptionKeyInfo();
            if (eki != null) {
                crld.setCloudReplLinkEncryptionKeyInfo(ReplManager.getInstance().getCloudReplLinkEncryptionKeyInfo(eki));
            }
            AwsInfo awsS3Info = crd.getAwsInfo();
            CleversafeInfo cleversafeInfo = crd.getCleversafeInfo();

            // If both AWS and Cleversafe info are present, AWS wins. Cleversafe maps to an
            // S3ReplLinkInfo tagged CLEVERSAFE. If neither is present, no destination info is set.
            if (awsS3Info != null) {
                AwsReplLinkInfo awsReplLinkInfo = new AwsReplLinkInfo(awsS3Info.getAccessKey(), awsS3Info.getSecretKey(), awsS3Info.getRegion());
                crld.setDestinationInfo(awsReplLinkInfo);
            } else if (cleversafeInfo != null) {
                S3ReplLinkInfo s3ReplLinkInfo = new S3ReplLinkInfo(cleversafeInfo.getAccessKey(), cleversafeInfo.getSecretKey(), cleversafeInfo.getDataEndPoint(),
                        cleversafeInfo.getAdminEndPoint(), CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.CLEVERSAFE);
                crld.setDestinationInfo(s3ReplLinkInfo);
            }

        }
        return crld;
    }

    /**
     * A null configuration gives null; otherwise a fresh DTO is filled by the three-argument
     * overload.
     */
    public static VirtualMachineReplicationConfig adaptReplConfig(ReplVmConfiguration replVmConfiguration, SnapshotInventory snapshotInventory)
    {
        VirtualMachineReplicationConfig replConfig = null;
        if (replVmConfiguration == null) {
            return replConfig;
        }
        replConfig = new VirtualMachineReplicationConfig();
        adaptReplConfig(replVmConfiguration, replConfig, snapshotInventory);

        return replConfig;
    }

    /**
     * Only the first link id in the configuration is used.
     */
    public static void adaptReplConfig(ReplVmConfiguration replVmConfiguration, VirtualMachineReplicationConfig replConfig, SnapshotInventory snapshotInventory)
    {
        if (replVmConfiguration != null) {
            DatastoreReplicationPath firstLink = null;
            ReplLink link = null;
            String[] linkIds = replVmConfiguration.getReplLinks();
            if (linkIds != null && linkIds.length > 0) {
                firstLink = new DatastoreReplicationPath();
                // If findReplLink finds nothing, adaptReplLink leaves firstLink as an empty DTO,
                // so the path is set but holds no data rather than being null.
                link = ReplManager.getInstance().findReplLink(linkIds[0]);
                adaptReplLink(link, firstLink);
            }
            // The vCenter instance UUID serves as the VM id, both for the hypervisor lookup and
            // for the snapshot inventory query.
            String vmId = replVmConfiguration.getVcenterInstanceUuid();
            // TODO: We are using legacy model of vmware here, eventually we need to use VM with SC and VcenterInstance retrieved from replVmConfiguration
            VirtualMachine legacyVm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
            // When the VM cannot be found, the method writes nothing to replConfig, not even the
            // replication id.
            if (legacyVm != null) {
                replConfig.setVmUuidReference(legacyVm.getPelvemexUuid());
                replConfig.setId(replVmConfiguration.getReplId());
                replConfig.setAlertThresholdMinutes(replVmConfiguration.getLagThresholdMinutes());
                // getState() is dereferenced here, so the configuration's state must be non-null.
                replConfig.setIsPaused(replVmConfiguration.getState().equals(ReplicationState.PAUSED));
                replConfig.setSourceIpAddress(replVmConfiguration.getSourceIpAddressFromSource());
                replConfig.setPath(firstLink);
                replConfig.setIsSource(replVmConfiguration.isSource());
                // fetch last successfully replicated snapshot
                Snapshot latestReplicatedSnapshot = snapshotInventory.getLatestReplicatedSnapshot(vmId, replVmConfiguration.getReplId());
                com.pelvemex.api.rest.v310.dto.domain.Snapshot latestReplicatedSnapshot310 = null;

                if (latestReplicatedSnapshot != null) {
                    latestReplicatedSnapshot310 = com.pelvemex.vm.v310.Adapter.createV310Snapshot(latestReplicatedSnapshot);
                    replConfig.setLatestReplicatedSnapshot(latestReplicatedSnapshot310);
                } else {
                    // Setting null explicitly clears any snapshot left in a reused DTO.
                    replConfig.setLatestReplicatedSnapshot(null);
                }

                /**
                 * The lastReplicatedSnapshotTime is the later of the FS snapshot creation time and the creation time of the
                 * latest replicated snapshot.
                 */
                long fsLastReplSnapshotCreateTimeMs = 0;
                // A value of zero means no filesystem snapshot time is known, and it keeps the
                // default of 0.
                if (replVmConfiguration.getFsLastReplicatonSnapshotCreationTimeInMs() != 0) {
                    fsLastReplSnapshotCreateTimeMs = replVmConfiguration.getFsLastReplicatonSnapshotCreationTimeInMs();
                }

                long lastReplicatedSnapshotTime = 0;

                // The later of the two times wins. With an FS time of 5000 and a snapshot time of
                // 3000, the result is 5000. With an FS time of 0 and a snapshot time of 3000, it
                // is 3000. If the snapshot or its create time is missing, the FS time is used.
                if (latestReplicatedSnapshot310 == null || latestReplicatedSnapshot310.getCreateTime() == null
                        || (fsLastReplSnapshotCreateTimeMs > latestReplicatedSnapshot310.getCreateTime().getTime())) {
                    lastReplicatedSnapshotTime = fsLastReplSnapshotCreateTimeMs;
                } else  {
                    if (latestReplicatedSnapshot310 != null) {
                        lastReplicatedSnapshotTime = latestReplicatedSnapshot310.getCreateTime().getTime();
                    }
                } 

                // A time of zero or less is reported as null rather than as a date at the epoch.
                if (lastReplicatedSnapshotTime <= 0) {
                    replConfig.setLatestReplicatedSnapshotTime(null);
                } else {
                    replConfig.setLatestReplicatedSnapshotTime(new DateTime(lastReplicatedSnapshotTime));
                }

                // A nonzero error code produces an error built by the VM v310 adapter. A zero code
                // leaves the error field as it was.
                if (replVmConfiguration.getErrorCode() != 0) {
                    PelvemexError eb = com.pelvemex.vm.v310.Adapter.getVmReplError(vmId, replVmConfiguration);
                    replConfig.setError(eb);
                }
                // A disabled configuration reports NOT_CONFIGURED whatever its actual state is.
                String replicationState = ReplicationState.NOT_CONFIGURED.name();
                if (!replVmConfiguration.isDisabled()) {
                    replicationState = replVmConfiguration.getState().name();
                }
                replConfig.setReplicationState(replicationState);
            }
        }
    }

    /**
     * cloneDest and its type must be non-null, since both are dereferenced without checks. The
     * type passes to getType as its enum name, together with the VMWARE_DESTINATION name.
     */
    public static VirtualMachineHostResource adaptCloneDestination(CloneDest cloneDest)
    {
        VirtualMachineHostResource entity = new VirtualMachineHostResource();

        entity.setDisplayName(cloneDest.getDisplayName());
        entity.setHostname(cloneDest.getHostName());
        entity.setId(cloneDest.getId());

        entity.setPath(cloneDest.getPath());
        entity.setType(VirtualMachineHostResource.VirtualMachineHostResourceType.getType(cloneDest.getType().name(),
                VirtualMachineHostResource.HypervisorDestinationType.VMWARE_DESTINATION.name()));
        entity.setFolderId(cloneDest.getFolderId());
        entity.setDatastoreName(cloneDest.getDatastoreName());
        entity.setIsStandalone(cloneDest.getStandAloneHost());

        return entity;
    }

    /**
     * Fills the caller's DTO in place and does nothing if either argument is null. The cloud
     * traffic flags come from the caller, not from globalConfig.
     */
    public static void populateGlobalReplConfig(DatastoreReplicationInfo ds, ReplGetGlobalConfigInfo globalConfig, boolean allowIncomingCloudTraffic,
            boolean allowOutgoingCloudTraffic)
    {
        if (ds != null && globalConfig != null) {
            ds.setPassphrase(globalConfig.getLocalAuthkey());

            // As with links, a port of zero or less falls back to a default. The sync-replication
            // port has its own default.
            if (globalConfig.getServerPortNumber() > 0) {
                ds.setPort(globalConfig.getServerPortNumber());
            } else {
                ds.setPort(Util.DEFAULT_REPLICATION_DESTINATION_PORT);
            }

            if (globalConfig.getSyncReplServerPortNumber() > 0) {
                ds.setSyncReplPort(globalConfig.getSyncReplServerPortNumber());
            } else {
                ds.setSyncReplPort(Util.DEFAULT_SYNC_REPL_DESTINATION_PORT);
            }

            ds.setAcceptIncomingTraffic(globalConfig.isIncomingReplicationEnabled());
            ds.setAllowOutgoingTraffic(globalConfig.isOutgoingReplicationEnabled());
            ds.setAcceptIncomingTrafficCloud(allowIncomingCloudTraffic);
            ds.setAllowOutgoingTrafficCloud(allowOutgoingCloudTraffic);

            // Failing to read the timestamp is logged at debug and swallowed. The fields set above
            // remain, and this call does not set the last-update time.
            try {
                long lastPassphrasePortChangedTs = GlobalVar.getReplPassphrasePortLastupdatedTimeInMs(DatabaseOperation.DatabaseId.ConfigurationDatabase);
                com.pelvemex.api.rest.util.Util.calulateAndSetLastUpdateTime(ds, lastPassphrasePortChangedTs);
            } catch (Exception ex) {
                logger.debug("failed to get lastPassphrasePortChangedTs: " + Log.backtrace(ex));
            }
        }
    }

    /**
     * Returns null when the collection is null or empty, or when the link is null.
     */
    public static VirtualMachineMigrationConfig adaptMigrationConfig(Collection<ReplVmConfiguration> migrationVmConfigurations, ReplLink link)
    {
        VirtualMachineMigrationConfig migrationConfig = null;

        if (!CollectionUtils.isEmpty(migrationVmConfigurations) && link != null) {
            migrationConfig = new VirtualMachineMigrationConfig();
            migrationConfig.setDestinationAddress(link.getDestinationIp());
            migrationConfig.setSourceIP(link.getSourceIp());
            // Unlike adaptReplLink, the port is copied as stored, with no default for values of
            // zero or less.
            migrationConfig.setDestinationPort(link.getDestinationPort());
            // Each configuration with a nonzero error code replaces the previous error. Only the
            // last such configuration in iteration order is reported.
            for (ReplVmConfiguration migrationVmConfiguration : migrationVmConfigurations) {
                if (migrationVmConfiguration.getErrorCode() != 0) {
                    PelvemexError error = new PelvemexError();
                    error.setCauseDetails(migrationVmConfiguration.getErrorDetailedDescription());
                    error.setMessage(migrationVmConfiguration.getErrorDescription());
                    error.setCode(String.valueOf(migrationVmConfiguration.getErrorCode()));
                    error.setTitle(migrationVmConfiguration.getErrorText());
                    error.setTargetId(migrationVmConfiguration.getVcenterInstanceUuid());
                    migrationConfig.setError(error);
                }
            }
            return migrationConfig;
        }
        return migrationConfig;
    }

    /**
     * Returns null unless the configuration exists and is a migration. Only the id and the source
     * IP are filled.
     */
    public static VirtualMachineMigrationConfig adaptIncomingMigrationConfig(ReplVmConfiguration migrationVmConfig)
    {
        VirtualMachineMigrationConfig migrationConfig = null;
        if (migrationVmConfig != null && migrationVmConfig.isMigration()) {
            migrationConfig = new VirtualMachineMigrationConfig();
            migrationConfig.setId(migrationVmConfig.getReplId());
            migrationConfig.setSourceIP(migrationVmConfig.getSourceIpAddressFromSource());
        }
        return migrationConfig;
    }

    /**
     * Converts the internal cloud destination to its REST form. The provision state is always
     * UNMANAGED.
     */
    public static CloudReplDestination adaptCloudReplDestination(CloudReplLinkDestination crld)
    {
        CloudReplDestination crd = null;
        if (crld != null) {
            crd = new CloudReplDestination();
            CloudReplLinkDestinationInfo crldInfo = crld.getDestinationInfo();
            // The assertion fires only when assertions are enabled. Without them, null destination
            // info just leaves both the AWS and the Cleversafe fields unset.
            assert (crldInfo != null) : "Cloud Repl Link Destination Info should not be null";
            crd.setRepositoryId(crld.getRepoId());
            crd.setRepositoryUrl(crld.getRepoUrl());
            crd.setOwningTgcHost(crld.getOwningTgcHost());
            crd.setOwningTgcUuid(crld.getOwningTgcUuid());
            // adaptEncryptionKeyInfo never returns null, so the DTO always carries an
            // EncryptionKeyInfo, which may be empty.
            crd.setEncryptionKeyInfo(adaptEncryptionKeyInfo(crld.getCloudReplLinkEncryptionKeyInfo())); // encryptionKeyInfo
            crd.setProvisionState(CloudReplDestination.ProvisionState.UNMANAGED); // default
            if (crldInfo != null) {
                // The concrete type of the destination info chooses the REST field. Any type other
                // than these two sets neither field.
                if (crldInfo instanceof AwsReplLinkInfo) {
                    AwsReplLinkInfo awsReplLinkInfo = (AwsReplLinkInfo) crld.getDestinationInfo();
                    AwsInfo awsS3Info = new AwsInfo();
                    awsS3Info.setRegion(awsReplLinkInfo.getAwsRegion());
                    awsS3Info.setAccessKey(awsReplLinkInfo.getAccessKey());
                    awsS3Info.setSecretKey(awsReplLinkInfo.getSecretKey());
                    crd.setAwsInfo(awsS3Info);
                } else if (crldInfo instanceof S3ReplLinkInfo) {
                    S3ReplLinkInfo s3ReplLinkInfo = (S3ReplLinkInfo) crld.getDestinationInfo();
                    CleversafeInfo cleversafeInfo = new CleversafeInfo();
                    cleversafeInfo.setDataEndPoint(s3ReplLinkInfo.getDataEndPoint());
                    cleversafeInfo.setAdminEndPoint(s3ReplLinkInfo.getAdminEndPoint());
                    cleversafeInfo.setAccessKey(s3ReplLinkInfo.getAccessKey());
                    cleversafeInfo.setSecretKey(s3ReplLinkInfo.getSecretKey());
                    crd.setCleversafeInfo(cleversafeInfo);
                }
            }
        }
        return crd;
    }

    /**
     * Always returns a new object. A null input gives one with every field left unset, never null.
     */
    public static EncryptionKeyInfo adaptEncryptionKeyInfo(CloudReplLinkEncryptionKeyInfo crleki)
    {
        EncryptionKeyInfo eki = new EncryptionKeyInfo();
        if (crleki != null) {
            eki.setAekValue(crleki.getAekValue());
            eki.setAekVersion(crleki.getAekVersion());
            eki.setCipherTransformation(crleki.getCipherTransformation());
            eki.setEncKeySize(crleki.getEncKeySize());
            eki.setMekVersion(crleki.getMekVersion());
        }
        return eki;
    }
}
