package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplDestination;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.EncryptionKeyInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBackupScheduleInfo;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.AwsCloudContext;
import com.pelvemex.ipc.generated.CloudReplDestinationParams;
import com.pelvemex.ipc.generated.CloudStorageCredentials;
import com.pelvemex.ipc.generated.CloudStorageType;
import com.pelvemex.ipc.generated.S3CloneCloudContext;
import com.pelvemex.repl.common.CommonReplGetStatusOnly;
import com.pelvemex.repl.model.AwsReplLinkInfo;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.repl.model.CloudReplLinkDestinationInfo;
import com.pelvemex.repl.model.CloudReplLinkEncryptionKeyInfo;
import com.pelvemex.repl.model.S3ReplLinkInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    public enum ReplVmConfigurationType {
        OUTGOING,
        INCOMING,

        ONESHOT_ALL,
        ONESHOT_OUTGOING,
        ONESHOT_INCOMING,

        CLOUD_RESTORE_INCOMING,
    }

    protected static PelvemexDebugLogger tLogger;

    /**
     * Guards cloudReplLinks and outgoingReplVmConfigs. Reads and writes of either map take this
     * lock.
     */
    protected final Object cacheLock = new Object();

    protected Map<String, ReplLink> cloudReplLinks = new HashMap<String, ReplLink>();

    // Outgoing replication configurations keyed by VM instance UUID
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs =
            HashMultimap.create();

    // Cached size of outgoingReplVmConfigs
    protected volatile int outgoingReplVmConfigsCount;

    /**
     * Exactly one of the AWS or Cleversafe info may be set. Both set throws. Neither set returns
     * null, not an exception, so callers must check for null. Every blank field is reported in a
     * single exception so the user can fix them all at once.
     */
    public CloudReplLinkDestinationInfo validateCloudReplDestination(CloudReplDestination cloudReplDestination)
            throws ReplicationException {
        CloudReplLinkDestinationInfo cloudReplLinkDestinationInfo = null;

        if ((cloudReplDestination.getAwsInfo() != null)
                && (cloudReplDestination.getCleversafeInfo() == null)) {
            String accessKey = cloudReplDestination.getAwsInfo().getAccessKey();
            String secretKey = cloudReplDestination.getAwsInfo().getSecretKey();
            String awsRegion = cloudReplDestination.getAwsInfo().getRegion();

            if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey) || StringUtils.isBlank(awsRegion)) {
                List<String> nullParams = new ArrayList<>();

                if (StringUtils.isBlank(accessKey)) {
                    nullParams.add("AWS Access Key");
                }
                if (StringUtils.isBlank(secretKey)) {
                    nullParams.add("AWS Secret Key");
                }
                if (StringUtils.isBlank(awsRegion)) {
                    nullParams.add("AWS Regional Endpoint");
                }

                throw new ReplicationException(
                        "Failed to create cloud replication link.  The following parameters are null: "
                                + StringUtils.join(nullParams, ", "));
            }

            cloudReplLinkDestinationInfo = new AwsReplLinkInfo(accessKey, secretKey, awsRegion);
        } else if ((cloudReplDestination.getCleversafeInfo() != null)
                && (cloudReplDestination.getAwsInfo() == null)) {

            String accessKey = cloudReplDestination.getCleversafeInfo().getAccessKey();
            String secretKey = cloudReplDestination.getCleversafeInfo().getSecretKey();
            String cleversafeDataEndpoint = cloudReplDestination.getCleversafeInfo().getDataEndPoint();
            String cleversafeAdminEndpoint = cloudReplDestination.getCleversafeInfo().getAdminEndPoint();

            if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)
                    || StringUtils.isBlank(cleversafeDataEndpoint) || StringUtils.isBlank(cleversafeAdminEndpoint)) {
                List<String> nullParams = new ArrayList<>();

                if (StringUtils.isBlank(accessKey)) {
                    nullParams.add("Cleversafe Access Key");
                }
                if (StringUtils.isBlank(secretKey)) {
                    nullParams.add("Cleversafe Secret Key");
                }
                if (StringUtils.isBlank(cleversafeDataEndpoint)) {
                    nullParams.add("Cleversafe Data Endpoint");
                }
                if (StringUtils.isBlank(cleversafeAdminEndpoint)) {
                    nullParams.add("Cleversafe Admin Endpoint");
                }

                throw new ReplicationException(
                        "Failed to create cloud replication link.  The following parameters are null: "
                                + StringUtils.join(nullParams, ", "));
            }

            cloudReplLinkDestinationInfo = new S3ReplLinkInfo(accessKey, secretKey, cleversafeDataEndpoint,
                    cleversafeAdminEndpoint, CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.CLEVERSAFE);
        } else if ((cloudReplDestination.getCleversafeInfo() != null)
                && (cloudReplDestination.getAwsInfo() != null)) {
            throw new ReplicationException("Failed to create cloud replication link. Please provide only one cloud "
                    + "destination info");
        }

        return cloudReplLinkDestinationInfo;
    }

    /**
     * Returns true or throws, never false. The check is >=, so with the default limit of 4 and 4
     * existing links a fifth link is refused.
     */
    private boolean validateCloudReplicationCount() throws ReplicationException {
        int replLinkCount = getCloudReplLinkCount();
        final int MAX_OUTGOING_CLOUD_DESTINATION = Constants.getAsInt("pelvemex.repl.max.outgoing.cloud.destinations",
                4);

        if (replLinkCount >= MAX_OUTGOING_CLOUD_DESTINATION) {
            Log.log(Log.Message.REPL_PATH_LIMIT_REACHED_ALERT, replLinkCount, MAX_OUTGOING_CLOUD_DESTINATION);
            throw new ReplicationException(
                    "Maximum number of outgoing cloud destinations reached(" + MAX_OUTGOING_CLOUD_DESTINATION + ")");
        }

        return true;
    }

    /**
     * Blank ids return null without taking the lock. Otherwise the first link whose repository id
     * matches is returned.
     */
    public ReplLink findCloudReplLinkByRepositoryId(String repositoryId) {
        if (StringUtils.isBlank(repositoryId)) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplLink> links = getCloudReplLinks();
            for (ReplLink link : links) {
                assert (link.getCloudReplLinkDestination() != null) : "Cloud replLink cannot be null";
                if (repositoryId.equals(link.getCloudReplLinkDestination().getRepoId())) {
                    return link;
                }
            }

            return null;
        }
    }

    public int getCloudReplLinkCount() {
        synchronized (cacheLock) {
            return cloudReplLinks.size();
        }
    }

    public List<CommonReplGetStatusOnly> getCommonReplConfigOnlyFromFS(List<Long> replIds,
            boolean replaceVmIdWithInstanceUuid, ReplicationType type) throws PelvemexException {
        // Any Throwable, including errors from the multiplexor, is logged and rethrown as a
        // PelvemexException carrying the requested ids.
        try {
            List<CommonReplGetStatusOnly> result = getReplicationServiceMultiplexor().getReplStatusOnly(replIds, type);
            for (CommonReplGetStatusOnly record : result) {
                // Only records with no error and a status get their id rewritten. The other
                // records are returned unchanged.
                if (record != null && record.getErrorCode().isNoError() && record.getStatus() != null) {
                    replaceId(record.getStatus(), replaceVmIdWithInstanceUuid);
                }
            }
            return result;
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to get replication config for replId: "
                    + StringUtils.join(replIds, ", ") + ", message: " + Log.backtrace(t));
            throw new PelvemexException(message);
        }
    }

    public CloudReplDestinationParams createCloudDestinationParams(ReplLink replLink) throws ReplicationException {
        return createCloudDestinationParams(replLink.getCloudReplLinkDestination(), replLink.getSourceIp(),
                replLink.getSmFlags());
    }

    /**
     * When the destination, its info or its storage type is missing, or the type is neither AWS
     * nor Cleversafe, an empty default params object is returned rather than null.
     */
    private CloudReplDestinationParams createCloudDestinationParams(CloudReplLinkDestination cloudLinkDest,
            String sourceIp, long smFlags) throws ReplicationException {
        CloudReplDestinationParams destParams = new CloudReplDestinationParams();
        byte[] aek = null;
        String mediaKeyEncrytionAlgo = "";
        String mekFileNamePrefix = "mek_";
        long mekVersion = 0;
        long aekVersion = 0;

        CloudStorageCredentials credentials = new CloudStorageCredentials();
        CloudStorageType cloudStorageType = null;

        if (cloudLinkDest != null && cloudLinkDest.getDestinationInfo() != null
                && cloudLinkDest.getDestinationInfo().getReplLinkCloudStorageType() != null) {
            if (cloudLinkDest.getDestinationInfo()
                    .getReplLinkCloudStorageType() == CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.AWS) {
                AwsReplLinkInfo awsReplLinkInfo = (AwsReplLinkInfo) cloudLinkDest
                        .getDestinationInfo();
                AwsCloudContext awsCloudContext = new AwsCloudContext(awsReplLinkInfo.getAwsRegion(),
                        awsReplLinkInfo.getAccessKey(), awsReplLinkInfo.getSecretKey());
                credentials = new CloudStorageCredentials(CloudStorageCredentials._Fields.AWS, awsCloudContext);
                cloudStorageType = CloudStorageType.AWS;
            } else if (cloudLinkDest.getDestinationInfo()
                    .getReplLinkCloudStorageType() == CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.CLEVERSAFE) {
                S3ReplLinkInfo cleversafeReplLinkInfo = (S3ReplLinkInfo) cloudLinkDest
                        .getDestinationInfo();
                S3CloneCloudContext s3CloudContext = new S3CloneCloudContext(
                        cleversafeReplLinkInfo.getDataEndPoint(), cleversafeReplLinkInfo.getAccessKey(),
                        cleversafeReplLinkInfo.getSecretKey(), cleversafeReplLinkInfo.getAdminEndPoint());
                credentials = new CloudStorageCredentials(CloudStorageCredentials._Fields.S3CLONE, s3CloudContext);
                cloudStorageType = CloudStorageType.S3CLONE;
            }

            if (cloudStorageType != null) {
                CloudReplLinkEncryptionKeyInfo encryptionKeyInfo = cloudLinkDest
                        .getCloudReplLinkEncryptionKeyInfo();

                // Without key info the AEK stays null, the algorithm stays "" and both versions
                // stay 0.
                if (encryptionKeyInfo != null) {
                    try {
                        // A malformed hex AEK is reported as a ReplicationException rather than
                        // escaping as a codec exception.
                        aek = Hex.decodeHex(encryptionKeyInfo.getAekValue().toCharArray());
                    } catch (Exception e) {
                        throw new ReplicationException("Invalid hex string for an AEK", e);
                    }
                    mediaKeyEncrytionAlgo = encryptionKeyInfo.getCipherTransformation();
                    mekVersion = encryptionKeyInfo.getMekVersion();
                    aekVersion = encryptionKeyInfo.getAekVersion();
                }

                ByteBuffer aekWrapper = null;
                if (aek != null) {
                    aekWrapper = ByteBuffer.wrap(aek);
                }

                destParams = new CloudReplDestinationParams(cloudStorageType, credentials, 0L, smFlags, sourceIp,
                        aekWrapper, mediaKeyEncrytionAlgo, mekFileNamePrefix, mekVersion, aekVersion);
            }
        }

        return destParams;
    }

    /**
     * A null input list gives an empty list, never null.
     */
    public static List<BackupVmSchedule> convertToBackupVmScheduleList(String vmId,
            List<VirtualMachineBackupScheduleInfo> backupScheduleInfo) {
        List<BackupVmSchedule> backupVmSchedule = Lists.newArrayList();
        if (backupScheduleInfo != null) {
            for (VirtualMachineBackupScheduleInfo backupSchedule : backupScheduleInfo) {
                backupVmSchedule.add(convertToBackupVmSchedule(vmId, backupSchedule));
            }
        }
        return backupVmSchedule;
    }

    public static BackupVmSchedule convertToBackupVmSchedule(String vmId,
            VirtualMachineBackupScheduleInfo backupScheduleInfo) {
        if (backupScheduleInfo != null) {
            String backupVmScheduleName = backupScheduleInfo.getScheduleName();
            // The VM id is appended only once, so names stay stable on repeat calls: "daily" with
            // vmId "vm1" becomes "daily_vm1", and "daily_vm1" is kept as is.
            if (!backupVmScheduleName.endsWith("_" + vmId)) {
                backupVmScheduleName = backupVmScheduleName.concat("_" + vmId);
            }
            return new BackupVmSchedule(backupVmScheduleName, backupScheduleInfo.getRetentionDestinationMinutes());
        } else {
            return new BackupVmSchedule("", 0);
        }
    }

    public void setBackupSchedule(String vmId, String replLinkId, List<BackupVmSchedule> backupScheduleList) throws PelvemexException {
        ReplVmConfiguration config = null;
        // Lookup and update happen under one lock hold so the config cannot be changed or removed
        // between the two steps.
        synchronized (cacheLock) {
            config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
            if (config == null) {
                tLogger.debug("No replication configuration for VM '" + vmId + "' detected");
                throw new PelvemexException("No replication configuration for VM detected");
            }

            config.setBackupVmSchedule(backupScheduleList);
            ArrayList<ReplVmConfiguration> result = new ArrayList<>();
            result.add(config);
            updateVmReplConfig(result, false, false);
        }
    }

    /**
     * Always returns an object. A null input gives one with all fields left at their defaults.
     */
    public CloudReplLinkEncryptionKeyInfo getCloudReplLinkEncryptionKeyInfo(EncryptionKeyInfo encryptionKeyInfo) {
        CloudReplLinkEncryptionKeyInfo info = new CloudReplLinkEncryptionKeyInfo();
        if (encryptionKeyInfo != null) {
            info.setAekValue(encryptionKeyInfo.getAekValue());
            info.setAekVersion(encryptionKeyInfo.getAekVersion());
            info.setCipherTransformation(encryptionKeyInfo.getCipherTransformation());
            info.setEncKeySize(encryptionKeyInfo.getEncKeySize());
            info.setMekVersion(encryptionKeyInfo.getMekVersion());
        }
        return info;
    }

    /**
     * Only configs already in the outgoing cache are persisted. A config whose persist returns
     * null is left out of both the result and the cache update. Persist and cache update share one
     * lock hold, so no reader sees the database and the cache out of step.
     */
    private List<ReplVmConfiguration> persistUpdateForOutgoingReplVmConfigs(Collection<ReplVmConfiguration> configs) {
        List<ReplVmConfiguration> result;
        synchronized (cacheLock) {
            result = new ArrayList<>();
            for (ReplVmConfiguration config : configs) {
                ReplVmConfiguration outgoingConfig =
                        findReplVmConfigurationByReplId(ReplVmConfigurationType.OUTGOING, config.getReplId());
                if (outgoingConfig != null) {
                    ReplVmConfiguration newConfig = persistReplVmConfig(config);
                    if (newConfig != null) {
                        result.add(newConfig);
                    }
                } else {
                    tLogger.debug("Config not present in cache, not persisting updated outgoing config,  "
                  + config.toString());
                }
            }

            updateOutgoingReplVmConfigurationCache(result);
        }
        return result;

    }

    /**
     * Called with cacheLock held. Pass only configs that have already been persisted.
     */
    private void updateOutgoingReplVmConfigurationCache(List<ReplVmConfiguration> result) {
      for (ReplVmConfiguration config : result) {
          // HashMultimap.put returns false when an equal config is already stored under this UUID,
          // and in that case the old instance stays. Removing and re-adding below swaps in the new
          // instance, which carries the updated fields.
          boolean storedEntry = outgoingReplVmConfigs.put(config.getVcenterInstanceUuid(), config);
          if (!storedEntry) {
              // already exists ... remove and add ..
              Collection<ReplVmConfiguration> updatedConfigs =
                      Sets.newHashSet(outgoingReplVmConfigs.get(config.getVcenterInstanceUuid()));
              assert (CollectionUtils.isNotEmpty(updatedConfigs)):
                      "Should have at least one existing outgoing replConfig for the VM " + config.getVcenterInstanceUuid();
              updatedConfigs.remove(config);
              updatedConfigs.add(config);
              outgoingReplVmConfigs.replaceValues(config.getVcenterInstanceUuid(), updatedConfigs);
          }
      }

      // The count is refreshed after every change so readers of the volatile field can get the
      // size without taking cacheLock.
      outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
    }
}
