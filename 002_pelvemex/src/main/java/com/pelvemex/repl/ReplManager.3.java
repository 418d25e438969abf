package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.CloudReplDestinationInfo;
import com.pelvemex.ipc.generated.CloudReplDestinationParams;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetDestinationInfo;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.ReplicationUtils;
import com.pelvemex.util.PelvemexDebugLogger;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections.CollectionUtils;
import org.quartz.SchedulerException;

/**
 * Manages replication for the Pelvemex Server.
 *
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {
    /**
     * Selects which cached collection a lookup by replication id searches.
     */
    public enum ReplVmConfigurationType {
        OUTGOING, INCOMING, ONESHOT_ALL, ONESHOT_OUTGOING, ONESHOT_INCOMING, CLOUD_RESTORE_INCOMING
    }

    protected static PelvemexDebugLogger tLogger;

    // throttle and schedule
    protected ReplThrottleManager replThrottleMgr = ReplThrottleManager.getInstance();

    // Lock guarding the in-memory configuration caches below
    protected final Object cacheLock = new Object();
    // Maps from VM id to replication configuration, cached in memory.
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();
    protected Map<String, ReplVmConfiguration> incomingReplVmConfigs = new HashMap<String, ReplVmConfiguration>();
    protected Multimap<String, ReplVmConfiguration> incomingCloudRestoreVmConfigs = HashMultimap.create();
    protected Map<String, ReplVmConfiguration> oneshotReplVmConfigs = new HashMap<String, ReplVmConfiguration>();

    public ReplLink updateReplThrottle(String replLinkId, ReplThrottle throttle) throws PelvemexException {
        tLogger.debug("updateReplThrottle, replLinkId:  " + replLinkId + ", " + throttle.toString());

        // Changes are refused while the file system is down because every update has to reach the
        // file system first.
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        if (replLinkId == null) {
            throw new PelvemexException("Invalid parameter: replLinkId is null.");
        }

        // The lookup, the file system call, the schedule change and the persist all run under
        // cacheLock, so two updates to the same link cannot interleave their steps.
        synchronized (cacheLock) {
            ReplLink oldReplLink = findReplLink(replLinkId);
            if (oldReplLink == null) {
                throw new PelvemexException("Invalid parameter: Object is not found.");
            }

            if (!replThrottleMgr.validateStartEndTime(throttle)) {
                throw new PelvemexException("Replication throttle contains invalid settings.");
            }

            oldReplLink.setThrottle(throttle);
            long bandwidth = 0;
            // When the throttle is disabled, 0 is sent to the file system. Otherwise the non-peak
            // bandwidth is used unless the current time falls in the peak window.
            if (oldReplLink.getThrottle().isEnable()) {
                bandwidth = oldReplLink.getThrottle().getNonPeakBandwidth();
                boolean usePeak = replThrottleMgr.checkUsePeakBandwidth(oldReplLink, Calendar.getInstance());
                if (usePeak) {
                    bandwidth = oldReplLink.getThrottle().getPeakBandwidth();
                }
            }

            try {
                long destId = oldReplLink.getReplDestId();
                CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().setAsyncReplDestinationThrottle(destId, (int) bandwidth);
                if (!errorCode.isNoError()) {
                    tLogger.debug("updateReplThrottle errorCode: " + errorCode.toString());
                    String message = "Failed to update replication throttle: ";
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
                    throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
                }
            } catch (Throwable t) {
                String message = "Failed to change replication throttle in the file system. ";
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + t.toString());
                throw new PelvemexException(message);
            }

            try {
                if (oldReplLink.getThrottle().isEnable()) {
                    // Remove comes before add so the link ends up with exactly one schedule built
                    // from the new start and end times. A disabled throttle just drops the
                    // schedule.
                    replThrottleMgr.removeThrottleSchedule(oldReplLink);
                    replThrottleMgr.addThrottleSchedule(oldReplLink);
                } else {
                    replThrottleMgr.removeThrottleSchedule(oldReplLink);
                }
            } catch (SchedulerException ex) {
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, oldReplLink.toString() + ". Failed to update timer. Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the replication throttle changes due to persistence error.");
            }

            try {
                // The persisted link is what the caller receives.
                oldReplLink = persistReplLink(oldReplLink);
            } catch (IOException ex) {
                // Persist failures are logged at most once per hour under the "replLink" key, so
                // repeated failures do not flood the log.
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR, oldReplLink.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the changes due to persistence error.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to save the changes due to persistence error. " + e.toString());
            }

            return oldReplLink;
        }
    }

    public ReplLink updateCloudReplDestination(String replLinkId, CloudReplLinkDestination cloudReplLinkDestination)
            throws PelvemexException, com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        if (replLinkId == null) {
            throw new PelvemexException("Invalid parameter: replLinkId is null.");
        }
        if (cloudReplLinkDestination == null) {
            throw new PelvemexException("Invalid parameter: cloudReplLinkDestination is null.");
        }

        tLogger.debug("updateCloudReplDestination, replLinkId:  " + replLinkId + ", " + cloudReplLinkDestination.toString());

        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        synchronized (cacheLock) {
            ReplLink replLink = findReplLink(replLinkId);
            if (replLink == null) {
                throw new PelvemexException("No object found.");
            }

            replLink.getCloudReplLinkDestination().isValidUpdate(cloudReplLinkDestination);
            try {
                long destId = replLink.getReplDestId();
                // The new destination goes to a clone, so the cached link keeps its old
                // destination until the file system accepts the change. It is applied to the
                // cached link only afterwards.
                ReplLink cloneLink = (ReplLink) replLink.clone();
                cloneLink.setCloudReplLinkDestination(cloudReplLinkDestination);
                CloudReplDestinationParams destParams = createCloudDestinationParams(cloneLink);

                CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().modifyCloudReplDestination(destId, destParams);
                if (!errorCode.isNoError()) {
                    tLogger.debug("modifyCloudReplDestination errorCode: " + errorCode.toString());
                    String message = "Failed to modify cloud replication destination: ";
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD));
                    throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.CLOUD));
                }
            } catch (Throwable t) {
                String message = "Failed to change cloud replication destination in the file system. ";
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + t.toString());
                throw new PelvemexException(message);
            }

            replLink.setCloudReplLinkDestination(cloudReplLinkDestination);
            try {
                replLink = persistReplLink(replLink);
            } catch (IOException ex) {
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR, replLink.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the changes due to persistence error.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to save the changes due to persistence error. " + e.toString());
            }

            return replLink;
        }
    }

    /**
     * Only the file system throttle is changed here. No cached link, schedule or persisted state
     * is touched, and cacheLock is not taken.
     */
    public void setReplThrottle(long replDestId, long throttleVal) throws PelvemexException {
        try {
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().setAsyncReplDestinationThrottle(replDestId, (int) throttleVal);
            if (!errorCode.isNoError()) {
                tLogger.debug("setReplDestinationThrottle errorCode: " + errorCode.toString());
                String message = "Failed to set replication throttle: ";
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, message + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
                throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
            }
        } catch (Exception ex) {
            String message = "Failed to change replication throttle in the file system. ";
            Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, message + ex.toString());
            throw new PelvemexException(message);
        }
    }

    /**
     * Any error code makes this throw, so a returned code always reports no error.
     */
    protected CommonReplErrorCode replPauseDestinationWithLog(long destId, boolean pause, ReplicationType type, String destinationDetail) throws PelvemexException {
        String pauseResume = pause ? "pause" : "resume";
        CommonReplErrorCode commonErrorCode = getReplicationServiceMultiplexor().replPauseDestination(destId, pause, type);
        if (!commonErrorCode.isNoError()) {
            tLogger.debug("Pause ReplLink errorCode: " + commonErrorCode.toString());
            tLogger.debug(destinationDetail);
            String message = "Failed to " + pauseResume + " replication destination: ";
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + getErrorCodeMessage(commonErrorCode, false, type));
            throw new PelvemexException(message + getErrorCodeMessage(commonErrorCode, true, type));
        }
        return commonErrorCode;
    }

    /** Pause or resume replication for the given ReplLink */
    public void pauseReplication(String id, boolean pause) throws PelvemexException {
        String pauseResume = pause ? "pause" : "resume";
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        synchronized (cacheLock) {
            ReplLink replLink = findReplLink(id);
            if (replLink == null) {
                throw new PelvemexException("Invalid parameter: Object is not found.");
            }

            tLogger.debug("Pausing ReplLink: " + replLink.getId() + ", new value: " + pause);
            try {
                long destId = replLink.getReplDestId();
                ReplicationType type = ReplicationType.ASYNC;
                boolean failedToPause = false;
                CommonReplErrorCode commonErrorCode = null;
                if (replLink.isCloudDestination()) {
                    type = ReplicationType.CLOUD;
                    CloudReplDestinationInfo cloudConfig = getReplicationServiceMultiplexor().getCloudReplDestination(destId);
                    if (cloudConfig != null) {
                        // if cloudConfig.state == false, the destination is paused.
                        // if pause == false, we need to unpause the destination
                        // make sure these two are different. we can do (a == !b)
                        if (cloudConfig.isEnabled() == !pause) {
                            commonErrorCode = replPauseDestinationWithLog(destId, pause, type, cloudConfig.toString());
                        }
                    } else {
                        // With no cloud config there is no error code, so the failure message
                        // carries no code detail.
                        failedToPause = true;
                    }
                } else {
                    ReplGetDestinationInfo asyncConfig = getReplicationServiceMultiplexor().getAsyncReplDestination(destId);
                    if (ReplErrorCode.ReplErrNoError.equals(asyncConfig.getErrorCode())) {
                        // Same rule as the cloud branch: the call is made only when the
                        // destination's enabled flag does not yet match the request. An enabled
                        // destination with pause == true qualifies, and so does a disabled one
                        // with pause == false.
                        if (asyncConfig.isEnabled() == !pause) {
                            commonErrorCode = replPauseDestinationWithLog(destId, pause, type, Util.toString(asyncConfig));
                        }
                    } else {
                        failedToPause = true;
                        commonErrorCode = new CommonReplErrorCode(asyncConfig.getErrorCode());
                    }
                }
                // This exception is thrown inside the try, so the Throwable handler below catches
                // it and the caller gets that handler's message instead. This message still
                // reaches the log first.
                if (failedToPause) {
                    String message = "Failed to " + pauseResume + " replication destination in the filesystem: ";
                    if (commonErrorCode != null) {
                        message += getErrorCodeMessage(commonErrorCode, false, type);
                    }
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message);
                    throw new PelvemexException(message);
                }
            } catch (Throwable t) {
                String message = "Failed to " + pauseResume + " replication destination in the file system";
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + ": " + Log.backtrace(t));
                throw new PelvemexException(message);
            }

            // The state is set and persisted even when the destination was already in the
            // requested state and no file system call was made.
            ReplicationState newState = ReplicationState.RUNNING;
            if (pause) {
                newState = ReplicationState.PAUSED;
            }
            replLink.setState(newState);

            try {
                replLink = persistReplLink(replLink);
            } catch (IOException e) {
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR, replLink.toString() + ": " + Log.backtrace(e));
                throw new PelvemexException("Failed to persist replication '" + pauseResume + "' state.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to persist replication '" + pauseResume + "' state. " + Log.backtrace(e));
            }
        }
    }

    public boolean hasIncomingReplVmConfiguration(String vmId) {
        return findIncomingReplVmConfiguration(vmId) != null;
    }

    public boolean hasOutgoingReplVmConfigurationEnabled(String vmId) {
        Collection<ReplVmConfiguration> configs = findOutgoingReplVmConfigurations(vmId);
        return CollectionUtils.isNotEmpty(configs);
    }

    public ReplVmConfiguration findOutgoingReplVmConfiguration(String vmId) {
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId);
        return effectiveConfig(config);
    }

    public ReplVmConfiguration findOutgoingReplVmConfiguration(String vmId, String replLinkId) {
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
        return effectiveConfig(config);
    }

    public Collection<ReplVmConfiguration> findOutgoingReplVmConfigurations(String vmId) {
        Collection<ReplVmConfiguration> configs = findAllOutgoingReplVmConfigurationsInDB(vmId);
        Iterator<ReplVmConfiguration> it = configs.iterator();
        while (it.hasNext()) {
            ReplVmConfiguration config = it.next();
            config = effectiveConfig(config);
            // The removal only affects the list copied by findAllOutgoingReplVmConfigurationsInDB,
            // not the cache. Disabled configs are dropped from the result.
            if (config == null) it.remove();
        }
        return configs;
    }

    public ReplVmConfiguration findCustomOutgoingReplVmConfiguration(String vmId) {
        return internalFindCustomOrDefaultOutgoingReplVmConfiguration(vmId, false);
    }

    public ReplVmConfiguration findDefaultOutgoingReplVmConfiguration(String vmId) {
        return internalFindCustomOrDefaultOutgoingReplVmConfiguration(vmId, true);
    }

    private ReplVmConfiguration internalFindCustomOrDefaultOutgoingReplVmConfiguration(String vmId, boolean isSystemDefault) {
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId);
        if (config == null) {
            return null;
        }

        // Only the first config by creation time is checked. If it does not match the requested
        // default flag, the result is null even when a later config would match.
        if (config.isSystemDefault() == isSystemDefault) {
            return config;
        }
        return null;
    }

    // Returns the first outgoing replication config (disabled or enabled) for
    // this VM id, ordered by file system creation time.
    public ReplVmConfiguration findAllOutgoingReplVmConfigurationInDB(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
            if (CollectionUtils.isNotEmpty(vmConfigs)) {
                // The configs are sorted by file system creation time so that "first" is stable.
                // For example, with configs created at times 5 and 2, the one created at 2 is
                // returned.
                vmConfigs = ReplicationUtils.sortVmReplConfigByFsCreationTime(vmConfigs);
            }
            return CollectionUtils.isNotEmpty(vmConfigs) ? Lists.newArrayList(vmConfigs).get(0) : null;
        }
    }

    public ReplVmConfiguration findFirstAsyncOutgoingReplVmConfigurationInDB(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
            Collection<ReplVmConfiguration> asyncVmConfigs = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(vmConfigs)) {
                for (ReplVmConfiguration replConfig : vmConfigs) {
                    // Cloud configs are left out, so only async destinations can be returned.
                    if (!replConfig.isCloud()) {
                        asyncVmConfigs.add(replConfig);
                    }
                }
                vmConfigs = ReplicationUtils.sortVmReplConfigByFsCreationTime(asyncVmConfigs);
            }
            return CollectionUtils.isNotEmpty(asyncVmConfigs) ? Lists.newArrayList(asyncVmConfigs).get(0) : null;
        }
    }

    public ReplVmConfiguration findAllOutgoingReplVmConfigurationInDB(String vmInstanceId, String replLinkId) {
        if (vmInstanceId == null) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmInstanceId);
            if (CollectionUtils.isNotEmpty(vmConfigs)) {
                // Without a link id only an unambiguous match is returned. One config is returned,
                // but two or more give null rather than an arbitrary pick.
                if (vmConfigs.size() == 1 && replLinkId == null) {
                    return vmConfigs.iterator().next(); // replLinkId is null
                } else if (replLinkId == null) {
                    return null;
                } else {
                    for (ReplVmConfiguration config : vmConfigs) {
                        assert (config != null) : "ReplManager.findAllOutgoingReplVMConfigurationInDB get a Null ReplVmConfiguration for vmId: " + vmInstanceId;
                        if (config != null && replLinkId.equals(config.getReplLink())) {
                            return config;
                        }
                    }
                }
            }
        }
        return null;
    }

    public Collection<ReplVmConfiguration> findAllOutgoingReplVmConfigurationsInDB(String vmId) {
        Collection<ReplVmConfiguration> outgoingConfigs = Lists.newArrayList();
        if (vmId != null) {
            synchronized (cacheLock) {
                // The configs are copied under the lock, so callers can iterate or change the
                // returned list without holding cacheLock.
                outgoingConfigs.addAll(outgoingReplVmConfigs.get(vmId));
            }
        }
        return outgoingConfigs;
    }

    public Collection<ReplVmConfiguration> findAllIncomingCloudRestoreVmConfigurations(String vmId) {
        Collection<ReplVmConfiguration> restoreVmConfig = Lists.newArrayList();
        if (vmId != null) {
            synchronized (cacheLock) {
                restoreVmConfig.addAll(incomingCloudRestoreVmConfigs.get(vmId));
            }
        }
        return restoreVmConfig;
    }

    public ReplVmConfiguration findFirstRepVmConfigurationWithErrorsByVmIds(List<String> vmIds) {
        if (CollectionUtils.isEmpty(vmIds)) {
            return null;
        }

        synchronized (cacheLock) {
            for (String vmId : vmIds) {
                // Guava's Multimap.get returns an empty collection, never null, for an unknown VM
                // id, so the inner loop needs no null check.
                Collection<ReplVmConfiguration> replVmConfigs = outgoingReplVmConfigs.get(vmId);
                for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                    // A non-zero error code marks a config with errors. VMs are scanned in list
                    // order, but within one VM the HashMultimap order is unspecified.
                    if (replVmConfig.getErrorCode() != 0) {
                        return replVmConfig;
                    }
                }
            }
        }
        return null;
    }

    public ReplVmConfiguration findFirstEnabledOutgoingReplVmConfigurationInDB(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
            if (CollectionUtils.isNotEmpty(vmConfigs)) {
                // The configs are sorted before scanning, so the earliest-created enabled config
                // wins even if an older one is disabled.
                vmConfigs = ReplicationUtils.sortVmReplConfigByFsCreationTime(vmConfigs);
                for (ReplVmConfiguration replConfig : vmConfigs) {
                    if (isEnabledReplConfig(replConfig)) {
                        return replConfig;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Disabled configs count as absent: callers get null exactly as if no config existed.
     */
    private ReplVmConfiguration effectiveConfig(ReplVmConfiguration config) {
        if (config == null) return null;
        return config.isDisabled() ? null : config;
    }

    public ReplVmConfiguration findIncomingReplVmConfiguration(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            // Incoming and oneshot caches hold at most one config per VM. Outgoing and
            // cloud-restore caches can hold several.
            return incomingReplVmConfigs.get(vmId);
        }
    }

    public ReplVmConfiguration findOneshotReplVmConfiguration(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            return oneshotReplVmConfigs.get(vmId);
        }
    }

    protected ReplVmConfiguration findOutgoingReplVmConfigurationByReplId(long replId) {
        return findReplVmConfigurationByReplId(ReplVmConfigurationType.OUTGOING, replId);
    }

    protected ReplVmConfiguration findIncomingReplVmConfigurationByReplId(long replId) {
        return findReplVmConfigurationByReplId(ReplVmConfigurationType.INCOMING, replId);
    }

    protected ReplVmConfiguration findIncomingCloudRestoreVmConfigurationByReplId(long replId) {
        return findReplVmConfigurationByReplId(ReplVmConfigurationType.CLOUD_RESTORE_INCOMING, replId);
    }

    /**
     * The list lookup and the search both run under cacheLock, so the list cannot change during
     * the scan.
     */
    public ReplVmConfiguration findReplVmConfigurationByReplId(ReplVmConfigurationType type, long replId) {
        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> configs = getReplVmConfigurationList(type);
            return findReplVmConfigurationFromList(configs, replId);
        }
    }
}
