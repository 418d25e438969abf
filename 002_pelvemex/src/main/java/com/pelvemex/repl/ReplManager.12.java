package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.AwsCloudContext;
import com.pelvemex.ipc.generated.CloudReplDestinationInfo;
import com.pelvemex.ipc.generated.CloudReplDestinationParams;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplStatusInfo;
import com.pelvemex.ipc.generated.CloudStorageCredentials;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetDestinationInfo;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.ipc.generated.S3CloneCloudContext;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.repl.common.CommonReplConfigInfo;
import com.pelvemex.repl.common.CommonReplDestinationInfo;
import com.pelvemex.repl.common.CommonReplStatusInfo;
import com.pelvemex.repl.model.AwsReplLinkInfo;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.repl.model.CloudReplLinkDestinationInfo;
import com.pelvemex.repl.model.CloudReplLinkEncryptionKeyInfo;
import com.pelvemex.repl.model.S3ReplLinkInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.ReplicationUtils;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.VirtualMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.SchedulerException;

/**
 * Keeps the outgoing replication and migration caches and pushes links and VM configurations to
 * the filesystem, then to persistence.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    protected static PelvemexDebugLogger tLogger;

    protected ReplThrottleManager replThrottleMgr = ReplThrottleManager.getInstance();

    /**
     * Guards both outgoing caches; pushReplLink and pushReplVmConfig hold it for their whole run,
     * filesystem calls included.
     */
    protected final Object cacheLock = new Object();

    // Cache of all the outgoing VMs' replication configurations.
    // Key is source vmId, value is outgoing vms replication configuration.
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();

    // Size of outgoingReplVmConfigs, for a fast check.
    protected volatile int outgoingReplVmConfigsCount;

    // Cache of all the outgoing VMs' migration configurations, keyed by vCenter instance uuid; the inner map is
    // keyed by the source vm pelvemex uuid.
    protected Map<String, Map<String, ReplVmConfiguration>> outgoingMigrationVmConfigs = new HashMap<>();


    /**
     * Checks whether a replication configuration can be deleted.
     *
     * It can never be deleted for failover groups or remote ODX configurations.
     * It can be deleted when neither the VM nor its snapshots exist.
     * For a VM that is not live, it can be deleted only when the latest snapshot has been replicated.
     *
     * @param config
     */
    boolean isReplConfigDeletable(ReplVmConfiguration config) {

        // Do not clean up Failover Groups and ODX special case VM IDs
        if (StringUtils.isNotBlank(config.getFailoverGroupId()) || config.isRemoteOdx()) {
            return false;
        }

        // When the check finds no VM and no snapshots, nothing depends on the configuration and it
        // may go.
        if (!checkForVMorSnapshots(config)) {
            return true;
        }

        final VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(config.getVcenterInstanceUuid());
        final Snapshot latestSnapshot = getSnapshotInventory().getLatestSnapshot(config.getVcenterInstanceUuid());
        // Only a non-live VM that has a latest snapshot gets the comparison; a missing VM, a live
        // VM or no snapshot keeps the configuration.
        if (vm != null && latestSnapshot != null && !vm.syntheticType().isLiveVM() ) {
            // VM type = Snapshot
            final Snapshot latestReplicatedSnapshot = getSnapshotInventory().getLatestReplicatedSnapshot(config.getVcenterInstanceUuid());
            // When nothing has been replicated yet the id is blank, the check below fails, and the
            // configuration is kept.
            String lastReplicationSnapshotId = latestReplicatedSnapshot != null ? latestReplicatedSnapshot.getId() : "";
            String lastCreatedSnapshotId = latestSnapshot.getId();
            // Snapshot ids are compared as numbers, so "100" >= "99" is true where a string
            // compare would say false. Both ids must parse as int, or NumberFormatException
            // reaches the caller.
            if (StringUtils.isNotBlank(lastReplicationSnapshotId) && StringUtils.isNotBlank(lastCreatedSnapshotId)) {
                // the delete will be enabled when the replicated snapshot is equal to or
                // greater than the latest snapshot
                return Integer.parseInt(lastReplicationSnapshotId) >= Integer.parseInt(lastCreatedSnapshotId);
            }
        }
        return false;
    }

    /**
     * Build a full ReplLink from ReplGetDestinationInfo in FS.
     */
    private ReplLink asyncDestinationToReplLink(ReplGetDestinationInfo dest, long destId) {
        // The filesystem destination carries no throttle settings, so the link gets a disabled
        // throttle with the default window and zero limits.
        ReplThrottle throttle = new ReplThrottle(false, ReplThrottleManager.DEFAULT_START_TIME, ReplThrottleManager.DEFAULT_END_TIME,
                Long.valueOf(0), Long.valueOf(0));
        final ReplLink link = new ReplLink(Long.toString(destId), dest.getSourceIpAddress(), dest.getDestHost(),
                dest.getDestPortNumber(), dest.getAuthKey(), throttle, dest.getSMFlags());
        // Label, link id and destId all derive from destId.
        link.setLabel(Long.toString(destId));
        link.setReplDestId(destId);
        link.setSourceIp(dest.getSourceIpAddress());
        // A disabled destination is reported as PAUSED.
        ReplicationState state = ReplicationState.PAUSED;
        if (dest.isEnabled()) {
            state = ReplicationState.RUNNING;
        }
        link.setState(state);
        return link;
    }

    /**
     * Build a full ReplLink from CloudReplDestinationInfo in FS.
     */
    private ReplLink cloudDestinationToReplLink(CloudReplDestinationInfo dest, long destId) {
        ReplThrottle throttle = new ReplThrottle(false, ReplThrottleManager.DEFAULT_START_TIME, ReplThrottleManager.DEFAULT_END_TIME,
                Long.valueOf(0), Long.valueOf(0));

        CloudReplLinkDestination cloudReplLinkDestination = new CloudReplLinkDestination();
        cloudReplLinkDestination.setRepoId(dest.getRepositoryId());

        CloudReplDestinationParams destParams = dest.destParams;
        CloudStorageCredentials credentials = destParams.credentials;

        byte[] authEncryptKey = destParams.getAuthEncryptionKey();
        String aek = StringUtils.EMPTY;
        if (!ArrayUtils.isEmpty(authEncryptKey)) {
            try {
                // Encodes two lowercase hex digits per byte, so bytes 0x0a, 0xff become "0aff". A
                // null or empty key, or an encoding failure, leaves the value empty.
                aek = Hex.encodeHexString(authEncryptKey);
            } catch (Exception e) {
                tLogger.error("Auth key from FS could not be encoded: " + authEncryptKey.toString() + ". " + e.toString());
            }
        }

        // The long versions are narrowed to int by the cast.
        int aekVersion = (int) destParams.getAekVersion();
        int mekVersion = (int) destParams.getMekVersion();
        String cipherTransformation = destParams.getMediaKeyEncrytionAlgo();

        CloudReplLinkEncryptionKeyInfo encryptKeyInfo = new CloudReplLinkEncryptionKeyInfo();
        encryptKeyInfo.setAekValue(aek);
        encryptKeyInfo.setAekVersion(aekVersion);
        encryptKeyInfo.setMekVersion(mekVersion);
        encryptKeyInfo.setCipherTransformation(cipherTransformation);

        cloudReplLinkDestination.setCloudReplLinkEncryptionKeyInfo(encryptKeyInfo);

        // AWS credentials win when both kinds are set; with neither, the destination info stays
        // unset.
        if (credentials.isSetAws()) {
            AwsCloudContext awsCloudContext = credentials.getAws();
            AwsReplLinkInfo awsReplLinkInfo = new AwsReplLinkInfo(awsCloudContext.getAwsAccessKey(), awsCloudContext.getAwsSecretKey(),
                    awsCloudContext.getAwsRegion());
            cloudReplLinkDestination.setDestinationInfo(awsReplLinkInfo);
        } else if (credentials.isSetS3clone()) {
            S3CloneCloudContext s3CloneCloudContext = credentials.getS3clone();
            // S3-clone credentials are always tagged with this fixed storage type.
            S3ReplLinkInfo s3ReplLinkInfo = new S3ReplLinkInfo(s3CloneCloudContext.getS3CloneAccessKey(), s3CloneCloudContext.getS3CloneSecretKey(),
                    s3CloneCloudContext.getS3CloneEndPoint(), s3CloneCloudContext.getS3CloneAdminEndPoint(),
                    CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.CLEVERSAFE);
            cloudReplLinkDestination.setDestinationInfo(s3ReplLinkInfo);
        }

        // Cloud links are built without a destination host, port or auth key.
        final ReplLink link = new ReplLink(Long.toString(destId), destParams.getSourceIpAddress(), throttle, destParams.getSmFlags(),
                cloudReplLinkDestination);
        link.setLabel(Long.toString(destId));
        link.setReplDestId(destId);
        ReplicationState state = ReplicationState.PAUSED;
        if (dest.isEnabled()) {
            state = ReplicationState.RUNNING;
        }
        link.setState(state);
        return link;
    }

    /* Convert FS replication config info into ReplVmConfiguration.
     */
    protected ReplVmConfiguration toReplVmConfig(CommonReplStatusInfo fsCommonConfig, long replId, String vmId,
            ReplGetGlobalConfigInfo globalInfo, ReplicationType type) {

        ReplVmConfiguration config;

        // ASYNC reads ReplStatusInfo; every other type is read as cloud status.
        if (type == ReplicationType.ASYNC) {
            final ReplStatusInfo fsConfig = fsCommonConfig.getReplStatusInfo();
            config = new ReplVmConfiguration(vmId, fsConfig.getVmName(), new String[] {},
                    fsConfig.isSource(), ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES, fsConfig.failoverState, fsConfig.failoverGroupId,
                    fsConfig.failoverGroupName, fsConfig.failoverGroupSourceDir, fsConfig.failoverVmDir, fsConfig.failoverGroupDestDir,
                    fsConfig.failoverGroupSrmTargetKey, fsConfig.peerFilesystemUUID, fsConfig.getVmId(), fsConfig.getSMFlags());
            config.setReplId(replId);
            config.setIsOneShot(fsConfig.isIsOneShot());
            config.setOneShotDestDir(fsConfig.getOneShotDestDir());
            config.setFsCreationTimeinMs(fsConfig.getCreationTimeMs());
            config.setCreateTime(new Date(fsConfig.getCreationTimeMs()));
            config.setSourceIpAddressFromSource(fsConfig.getSourceIpAddressFromSource());
            config.setVcenterInstanceUuid(fsConfig.getVcenterInstanceUUID());

            config.setFsLastReplicatonSnapshotCreationTimeInMs(fsConfig.getSyncTime());
            config.setFsLastReplicatedSnapshotId(fsConfig.getLastReplicatedSnapshotIdSourceOnly());
            config.setError(fsConfig.getReplErrorNumber(), fsConfig.getReplErrorText(), fsConfig.getReplErrorName(),
                    fsConfig.getReplErrorDescription(), fsConfig.getReplErrorDetailedDescription());
        } else {
            final CloudReplStatusInfo fsConfig = fsCommonConfig.getCloudReplStatusInfo();
            // A cloud configuration is treated as a source unless its SM flags equal
            // CLOUD_SNAPSHOT_RESTORE_FLAGS exactly.
            config = new ReplVmConfiguration(vmId, fsConfig.getVmName(), new String[] {},
                    fsConfig.getSmFlags() != ReplSmFlagsHelper.CLOUD_SNAPSHOT_RESTORE_FLAGS,
                    ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES, false, false, fsConfig.getVmId());
            config.setSmFlags(fsConfig.getSmFlags());
            config.setReplId(replId);
            config.setFsCreationTimeinMs(fsConfig.getCreationTimeMs());
            config.setCreateTime(new Date(fsConfig.getCreationTimeMs()));
            config.setVcenterInstanceUuid(fsConfig.getVcenterInstanceUUID());

            config.setFsLastReplicatonSnapshotCreationTimeInMs(fsConfig.getSyncTime());
            // Cloud errors carry only the error code, with no text or description.
            config.errorCode = fsConfig.getCloudReplErrorNumber();
        }

        // A destId of 0 or less, or one with no matching link, leaves the configuration with the
        // empty link array it was built with. Migration configurations resolve through migration
        // links, others through replication links.
        if (fsCommonConfig.getDestId() > 0) {
            if (config.isMigration()) {
                final ReplLink link = findMigrationLinkByReplDestId(fsCommonConfig.getDestId());
                if (link != null) {
                    config.setReplLinks(new String[] { link.getId() });
                }
            } else {
                final ReplLink link = findReplLinkByReplDestId(fsCommonConfig.getDestId());
                if (link != null) {
                    config.setReplLinks(new String[] { link.getId() });
                }
            }
        }
        if (fsCommonConfig.isEnabled()) {
            config.setState(ReplicationState.RUNNING);
        } else {
            config.setState(ReplicationState.PAUSED);
        }

        // Set after the filesystem error, so for a migration with outgoing replication disabled
        // this error replaces it. A null globalInfo skips the check.
        if (globalInfo != null && config.isMigration() && !globalInfo.outgoingReplicationEnabled) {
            config.setError(33022, "", "errReplicationFeatureDisabled",
                    "Replication is disabled",
                    "Replication on this appliance is paused or disabled. Enable or resume replication on this appliance.");
        }
        return config;
    }

    /**
     * Refreshes only timing, state and error fields; identity and links are left as they are.
     */
    private void updateReplVmConfigStateFromReplStatusInfo(ReplVmConfiguration config, ReplStatusInfo fsConfig) {
        config.setFsCreationTimeinMs(fsConfig.getCreationTimeMs());
        config.setFsLastReplicatonSnapshotCreationTimeInMs(fsConfig.getSyncTime());
        config.setFsLastReplicatedSnapshotId(fsConfig.getLastReplicatedSnapshotIdSourceOnly());

        if (fsConfig.enabled) {
            config.setState(ReplicationState.RUNNING);
        } else {
            config.setState(ReplicationState.PAUSED);
        }
        config.setError(fsConfig.getReplErrorNumber(), fsConfig.getReplErrorText(), fsConfig.getReplErrorName(),
                fsConfig.getReplErrorDescription(), fsConfig.getReplErrorDetailedDescription());
    }

    /**
     * Push ReplLink to FS and save the new generated destId in DB.
     * returns ReplLink is success else throws exception.
     */
    private ReplLink pushReplLink(ReplLink replLink) throws PelvemexException {
        // Held across the filesystem call and persistence so concurrent pushes do not interleave.
        synchronized (cacheLock) {
            tLogger.debug("Push ReplLink to FS: " + replLink.toString());
            try {
                final CommonReplDestinationInfo createInfo = getReplicationServiceMultiplexor().createReplDestination(replLink);
                // A failure code here throws inside the try, so the Throwable handler below
                // catches it and rethrows it wrapped, with this message as the cause's message
                // under the generic one.
                if (!createInfo.getErrorCode().isNoError()) {
                    final ReplicationType replType = createInfo.getErrorCode().getType();
                    String message = StringUtils.EMPTY;
                    // For a type other than ASYNC or CLOUD the message stays empty.
                    if (replType == ReplicationType.ASYNC) {
                        message = "Failed to create replication object in file system, reason: return null object. "
                                + ReplErrorCode.findByValue(createInfo.getErrorCode().getValue());
                    } else if (replType == ReplicationType.CLOUD) {
                        message = "Failed to create cloud replication object in file system, reason: "
                                + CloudReplErrorCode.findByValue(createInfo.getErrorCode().getValue());
                    }
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { message });
                    throw new PelvemexException(message);
                }
                final long destinationId = createInfo.getDestinationId();
                // The destId must be on the link before throttle scheduling and persistence.
                replLink.setReplDestId(destinationId);
                tLogger.debug("Push is successfuly, got destId: " + destinationId);
            } catch (Throwable t) {
                final String message = "Failed to create repl link in the file system. Message: " + t.getMessage();
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { message });
                throw new PelvemexException(message, t);
            }
            // These steps run after the filesystem destination was created; a throttle or
            // persistence failure throws without removing it.
            try {
                replThrottleMgr.addThrottleSchedule(replLink);
                // The instance returned by persistence replaces the argument and is what the
                // caller receives.
                replLink = persistReplLink(replLink);
            } catch (final SchedulerException ex) {
                final String message = "Failed to create the object due to throttle schedule" + ex.getMessage();
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, new Object[] { message + "." + replLink.toString() });
                throw new PelvemexException(message);
            } catch (final IOException ex) {
                final StringBuilder buf = new StringBuilder();
                buf.append("Failed to persist replication in JSON-DB. Reason: ");
                buf.append(ex.toString());
                // Persistence errors are logged at most once an hour under the "replLink" key.
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR,
                        replLink.toString() + buf.toString());
                throw new PelvemexException("Failed to create the object due persistence error." + ex.getMessage());
            } catch (Exception e) {
                throw new PelvemexException("Failed to create the object due persistence error." + e.getMessage());
            }
            return replLink;
        }
    }

    /**
     * Push an outgoing ReplVmConfiguration to the filesystem and cache it.
     * returns ReplVmConfiguration if success else throws exception.
     */
    ReplVmConfiguration pushReplVmConfig(ReplVmConfiguration config, boolean alreadyInSMdb,
            final boolean createDisabledConfigInFS) throws PelvemexException {
        synchronized (cacheLock) {

            // Only enabled configurations, or disabled ones explicitly requested, are created in the filesystem.
            if (!config.isDisabled() || createDisabledConfigInFS) {
                tLogger.debug("pushReplVmConfig to FS: " + config.toString());
                final String[] replLinks = config.getReplLinks();
                // Exactly one link is required; none or several is rejected before any filesystem
                // call.
                if (replLinks == null || replLinks.length != 1) {
                    final String message = "Failed to find the replLinks for " + config.toString();
                    tLogger.debug(message);
                    throw new PelvemexException(message);
                }
                final String replLinkId = replLinks[0];
                ReplLink replLink = null;
                if (config.isMigration()) {
                    replLink = findMigrationLink(replLinkId);
                } else {
                    replLink = findReplLink(replLinkId);
                }
                if (replLink == null) {
                    String message = "Failed to find the replLinks for " + config.toString();
                    tLogger.debug(message);
                    throw new PelvemexException(message);
                }
                final long destId = replLink.getReplDestId();
                // A destId of 0 means the link was never pushed to the filesystem.
                if (destId == 0) {
                    final String message = "ReplLink destid is invalid: " + replLink.toString();
                    tLogger.debug(message);
                    throw new PelvemexException(message);
                }

                tLogger.debug("pushReplVmConfig, id: " + config.getId() + ", destId: " + destId + ", vmName: " + config.getVmName() + " vmId: "
                        + config.getVcenterInstanceUuid());
                // vCenter Instance VM UUID check rather than pelvemexUuid.
                if (findIncomingReplVmConfiguration(config.getVcenterInstanceUuid()) != null) {
                    final String message = "Failed to create repl configuration for VM because vm has incoming replication configured.  vmid:"
                            + config.getVcenterInstanceUuid();
                    tLogger.debug(message);
                    // An incoming-replication conflict removes the configuration from persistence
                    // before throwing; only this check and the listed error codes do that.
                    persistDeletion(config);
                    throw new PelvemexException(message);
                }

                // A new outgoing migration is rejected if the same source VM (pelvemex uuid) is already being migrated.
                if (config.isMigration() && !alreadyInSMdb
                        && findOutgoingMigrationVmConfigurationByPelvemexUuid(config.getPelvemexUuid()) != null) {
                    final String message ="Failed to create repl configuration for VM because vm has outgoing migration configured.  vmid:"
                            +config.getPelvemexUuid();
                    tLogger.debug(message);
                    throw new PelvemexException(message);
                }

                // push the replication configuration to FS now.
                ReplicationType type = ReplicationType.ASYNC;
                // Cloud and cloud-restore configurations both use the cloud replication type.
                if (config.isCloud() || config.isCloudRestore()) {
                    type = ReplicationType.CLOUD;
                }
                CommonReplConfigInfo createInfo = null;
                try {
                    // A disabled configuration pushed on request is created disabled in the
                    // filesystem; every other push is created enabled.
                    final boolean enabledInFilesystem = !createDisabledConfigInFS;
                    tLogger.debug("vmPelvemexId: " + config.getPelvemexUuid() + ", enabledInFilesystem: " + enabledInFilesystem);
                    createInfo = getReplicationServiceMultiplexor().createReplSourceConfig(config.getPelvemexUuid(), destId, config.getVmName(),
                            config.getVcenterInstanceUuid(), config.getSmFlags(), enabledInFilesystem, type);

                } catch (Throwable t) {
                    // Report the failure without persisting the configuration.
                    final StringBuilder messageBuf = new StringBuilder();
                    messageBuf.append("Failed to create repl configuration for VM: ");
                    messageBuf.append(config.getVcenterInstanceUuid());
                    messageBuf.append(", reason: ");
                    messageBuf.append(t.toString());
                    tLogger.debug(messageBuf);
                    throw new PelvemexException(messageBuf.toString());
                }
                // A null result means the filesystem did nothing; nothing is deleted or cached.
                if (createInfo == null) {
                    // in this case FS update is not done.
                    final String message = "Failed to configure replication";
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { message + " for VM: " + config.getVcenterInstanceUuid() });
                    throw new PelvemexException(message);
                }
                if (!createInfo.getErrorCode().isNoError()) {
                    // For the configured FS error codes the configuration is also deleted from SM.
                    final String message = "Failed to configure replication: ";
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                            new Object[] { message + getErrorCodeMessage(createInfo.getErrorCode(), false, type) });
                    // Only the configured error codes delete the configuration; any other
                    // filesystem error leaves persisted state as it was.
                    List<Integer> listOfErrorCode = getListOfFsErrorCodes();
                    if (listOfErrorCode.contains(createInfo.getErrorCode().getValue())) {
                        tLogger.info("Cleaning up replId:" + config.getReplId() + " vmId: " + config.getVcenterInstanceUuid() + " from SM received FS errorcode: " + createInfo.getErrorCode());
                        persistDeletion(config);
                    }
                    throw new PelvemexException(message + getErrorCodeMessage(createInfo.getErrorCode(), true, type));
                }
                // Creation time comes from this clock at push time, not from the filesystem.
                final long now = System.currentTimeMillis();
                config.setFsCreationTimeinMs(now);
                config.setCreateTime(new Date(now));
                config.setReplId(createInfo.getReplId());
                config.setFsReplCleanup(false);
                tLogger.info("pushed successful, got replId: " + createInfo.getReplId());
            }

            // A disabled configuration not requested for the filesystem still reaches this point
            // and is cached and persisted without a replId from the filesystem.
            Map<String, ReplVmConfiguration> vmMigrationConfigs;
            ReplVmConfiguration newConfig;
            // Migration configurations go only into the in-memory map, keyed by vCenter uuid and
            // then pelvemex uuid; a second push for the same pelvemex uuid replaces the first.
            if (config.isMigration()) {
                vmMigrationConfigs = outgoingMigrationVmConfigs.get(config.getVcenterInstanceUuid());
                if (vmMigrationConfigs != null) {
                    vmMigrationConfigs.put(config.getPelvemexUuid(), config);
                } else {
                    vmMigrationConfigs = Maps.newHashMap();
                    vmMigrationConfigs.put(config.getPelvemexUuid(), config);
                    outgoingMigrationVmConfigs.put(config.getVcenterInstanceUuid(), vmMigrationConfigs);
                }
            } else {
                boolean skipUpdateIfManagerNull = false;
                // When the stored configuration matches, its manager name is carried over and the
                // persist call is told to skip the update when the manager is null.
                ReplVmConfiguration existingConfig = findAllOutgoingReplVmConfigurationInDB(config.getVcenterInstanceUuid());
                if(ReplicationUtils.matchVmReplConfigs(existingConfig, config)) {
                    if(existingConfig.getManagerName() != null) {
                        config.setManagerName(existingConfig.getManagerName());
                    }
                    skipUpdateIfManagerNull = true;
                }

                newConfig = persistReplVmConfig(config, skipUpdateIfManagerNull);
                // If persistence returns null, the cache is not updated and the unpersisted
                // argument is returned.
                if (newConfig != null) {
                    config.setUpdateTime(newConfig.getUpdateTime());
                    outgoingReplVmConfigs.put(config.getVcenterInstanceUuid(), newConfig);
                    // The volatile count is refreshed under cacheLock after every put so readers
                    // can check it without the lock. HashMultimap keeps one copy of an equal value
                    // under the same key.
                    outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
                    return newConfig;
                }
            }

            return config;
        }
    }

    /**
     * Reads the configurable list of filesystem error codes that trigger cleanup, with the default
     * codes used when the property is unset. Entries that fail Integer.parseInt are logged and
     * dropped; an empty result means no error code triggers cleanup. The property is read again on
     * every call.
     */
    private List<Integer> getListOfFsErrorCodes() {
        // Fetch the error codes-string for which we will do cleanup of repl config
        List<String> fsErrorCodesForReplConfigCleanup = new ArrayList<String>(Arrays.asList(Constants.getAsArray(
                "pelvemex.repl.fs.error.codes.for.config.cleanup", "33018,39004,33017,39003")));
        tLogger.debug("Error codes for repl config cleanup : " + fsErrorCodesForReplConfigCleanup);

        // Convert the List of string-error codes to List of int error codes
        List<Integer> errorCodesList = new ArrayList<Integer>();
        if (CollectionUtils.isNotEmpty(fsErrorCodesForReplConfigCleanup)) {
            for (String str : fsErrorCodesForReplConfigCleanup) {
                try {
                    errorCodesList.add(Integer.parseInt(str));
                } catch (java.lang.NumberFormatException e) {
                    tLogger.debug("Exception while converting string " + str + " to integer. " + e.getStackTrace());
                }
            }
        }
        return errorCodesList;
    }
}
