package com.pelvemex.repl;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.CloudReplDestinationInfo;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetDestinationInfo;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemCredentialsProvider;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.repl.common.CommonReplConfigInfo;
import com.pelvemex.repl.common.CommonReplDestinationListInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.quartz.SchedulerException;

public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory
{
    protected static PelvemexDebugLogger tLogger;
    protected PersistenceService persistence = PersistenceService.getInstance();
    protected ReplThrottleManager replThrottleMgr = ReplThrottleManager.getInstance();
    protected ReplErrorHandler errorHandler = ReplErrorHandler.getInstance();
    protected final Object cacheLock = new Object();

    protected Map<String, ReplLink> migrationLinks = new HashMap<>();

    AtomicBoolean ready = new AtomicBoolean();
    AtomicBoolean inProgress = new AtomicBoolean();
    AtomicBoolean replLinkCacheReady = new AtomicBoolean();

    Timer refreshMigratonTimer = null;

    protected void setSystemDefaultConfigsDisabled(Collection<String> vmIds, boolean disabled, boolean updateWarehouse)
            throws PelvemexException
    {
        // Filesystem deletions are collected here and run after the loop, once for each
        // replication type, outside cacheLock.
        Set<Long> asyncReplIdsToBeDeleted = new HashSet<>();
        Set<Long> cloudReplIdsToBeDeleted = new HashSet<>();
        Collection<ReplVmConfiguration> configsToBeUpdatedInJson = new ArrayList<>();

        for (String vmId : vmIds)
        {
            boolean origIsDisabled = false;
            synchronized (cacheLock)
            {
                // A VM with no outgoing config throws and aborts the whole call. In that case no
                // filesystem deletion, persistence or warehouse update happens for any VM, even
                // ones already flipped in memory by earlier passes of the loop.
                ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId);
                if (config == null)
                {
                    tLogger.debug("No replication configuration for VM '" + vmId + "' detected");
                    throw new PelvemexException("No replication configuration for VM detected");
                }

                origIsDisabled = config.isDisabled();
                // A VM already in the requested state is left out of configsToBeUpdatedInJson, so
                // it is neither persisted nor has its filesystem config touched.
                if (origIsDisabled == disabled)
                {
                    continue;
                }

                configsToBeUpdatedInJson.add(config);
                config.setDisabled(disabled);

                // Disabling drops the filesystem replication config of the VM
                if (!origIsDisabled && disabled)
                {
                    tLogger.info("Disabling replication for vmId " + vmId);
                    if (config.getType() == ReplicationType.CLOUD)
                    {
                        cloudReplIdsToBeDeleted.add(config.getReplId());
                    }
                    else
                    {
                        asyncReplIdsToBeDeleted.add(config.getReplId());
                    }
                    // A replId of -1 marks that the VM no longer has a filesystem replication
                    // config; createRemoteCopyRequest treats a replDestId of -1 on a link the same
                    // way.
                    config.setReplId(-1L);
                    tLogger.info("Set isDisabled from '" + origIsDisabled + "' to '" + disabled + "' for vmId " + vmId);
                }
            }
        }

        if (asyncReplIdsToBeDeleted.size() > 0)
        {
            deleteReplConfigsFromFS(asyncReplIdsToBeDeleted, ReplicationType.ASYNC);
        }

        if (cloudReplIdsToBeDeleted.size() > 0)
        {
            deleteReplConfigsFromFS(cloudReplIdsToBeDeleted, ReplicationType.CLOUD);
        }

        // Every changed config is persisted, including re-enabled ones, after the filesystem
        // deletions have been issued.
        updateVmReplConfig(configsToBeUpdatedInJson, updateWarehouse, false);

        if (updateWarehouse)
        {
            updateWarehouse(vmIds);
        }
    }

    // Clears the system-default flag once the config differs from the system default configuration.
    protected void markCustomizedIfDifferentFromDefault(ReplVmConfiguration config)
    {
        synchronized (cacheLock)
        {
            if (config == null)
            {
                return;
            }

            // Only configs still flagged as system default are checked. A config that is already
            // customized never becomes system default again here.
            if (!config.isSystemDefault())
            {
                return;
            }

            ReplVmConfiguration defaultConfig = getSystemDefaultReplVmConfiguration();
            boolean changedFlagDisabled = config.isDisabled() != defaultConfig.isDisabled();
            boolean changedLagThreshold = config.getLagThresholdMinutes() != defaultConfig.getLagThresholdMinutes();
            // The link comparison is null-safe, so a config and default that both have no link
            // count as equal.
            boolean changedLink = !replLinkMatches(config.getReplLink(), defaultConfig.getReplLink());

            if (changedFlagDisabled || changedLagThreshold || changedLink)
            {
                config.setSystemDefault(false);
            }
        }
    }

    /**
     * Null-safe string equality: two nulls match, and a null against a non-null never matches.
     */
    private boolean replLinkMatches(String link1, String link2)
    {
        if (link1 == null && link2 == null)
        {
            return true;
        }

        if (link1 != null && link2 == null)
        {
            return false;
        }

        if (link1 == null && link2 != null)
        {
            return false;
        }

        return link1.equals(link2);
    }

    public ReplVmConfiguration createRemoteCopyRequest(String vmId, SnapshotGlobalIdWrapper snapshotId,
            String replLinkId, String destinationDirectory, String vmPelvemexUuid) throws PelvemexException
    {
        ReplVmConfiguration config = null;
        synchronized (cacheLock)
        {
            ReplLink replLink = findReplLink(replLinkId);
            if (replLink == null)
            {
                tLogger.debug("ReplLink not found for id: " + replLinkId);
                throw new PelvemexException("ReplLink not found for id: " + replLinkId);
            }

            // The one-shot config is created against the link's filesystem destination id, so a
            // link without one cannot be used.
            if (replLink.getReplDestId() == -1L)
            {
                tLogger.debug("Got invalid replication link with no filesystem replication id: " + replLinkId);
                throw new PelvemexException("Got invalid replication link with no filesystem replication id: " + replLinkId);
            }

            try
            {
                // A null snapshot is passed on as a null global id rather than rejected.
                SnapshotGlobalId globalId = snapshotId != null ? snapshotId.toSnapshotGlobalId() : null;
                CommonReplConfigInfo res = getReplicationServiceMultiplexor().createOneShotSourceConfig(
                        globalId, replLink.getReplDestId(), destinationDirectory);
                if (!res.getErrorCode().isNoError())
                {
                    tLogger.debug("createOneShotSourceConfig errorCode: " + res.getErrorCode().toString());
                    throw new PelvemexException("Failed to create remote clone configuration, errorCode: "
                            + res.getErrorCode().toString());
                }

                String[] replLinks = {replLink.getId()};
                // The one-shot config is only built and returned here. Nothing in this method
                // persists it.
                config = new ReplVmConfiguration(vmId, replLinks, vmPelvemexUuid);
                config.setReplId(res.getReplId());
                config.setIsOneShot(true);
                config.setOneShotDestDir(destinationDirectory);
                tLogger.info("Created remote copy request: " + config.toString());
            }
            catch (Exception ex)
            {
                throw new PelvemexException("Faild to retrieve replication state: " + ex.toString());
            }
        }

        // The warehouse update runs after cacheLock is released.
        updateWarehouse(vmId);
        return config;
    }

    protected ReplManager()
    {
        init();
    }

    protected void init()
    {
        persistence.register(
                ReplLink.class, 16777216L, 2);
        persistence.register(
                ReplVmConfiguration.class, 16777216L, 2);

        EventSelector filter = new EventSelector();

        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        EventService.getInstance().subscribe(this, filter, null);

        try
        {
            long timestamp = GlobalVar.getReplPassphrasePortLastupdatedTimeInMs(DatabaseOperation.DatabaseId.ConfigurationDatabase);
            // A stored value of 0 means no timestamp was ever recorded, so the clock starts at
            // construction time.
            if (timestamp == 0)
            {
                // No timestamp recorded yet, start it from now.
                GlobalVar.setReplPassphrasePortLastupdatedTimeInMs(System.currentTimeMillis());
            }
        }
        catch (Throwable t)
        {
            tLogger.debug("failed to get or setReplPassphrasePortLastupdatedTimeInMs: " + Log.backtrace(t));
        }
    }

    public boolean isReady()
    {
        return ready.get();
    }

    protected boolean isInProgress()
    {
        return inProgress.get();
    }

    private int getSafeServerPort(int portNum)
    {
        // A port of 0 from the filesystem global config means unset and is replaced by the default
        // destination port.
        if (portNum == 0)
        {
            return com.pelvemex.util.Util.DEFAULT_REPLICATION_DESTINATION_PORT;
        }

        return portNum;
    }

    private int getSafeSyncReplPort(int portNum)
    {
        // Same rule as getSafeServerPort, applied to the sync replication port.
        if (portNum == 0)
        {
            return com.pelvemex.util.Util.DEFAULT_SYNC_REPL_DESTINATION_PORT;
        }

        return portNum;
    }

    @Override
    public void onServerStart() throws Exception
    {
        synchronized (cacheLock)
        {
            Log.log(Log.Message.SERVICE_STARTING, new Object[]{"ReplManagerService"});
            try
            {
                // Get global configuration and set the service port
                ReplGetGlobalConfigInfo globalConfig = getGlobalConfig();
                Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
                PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
                PelvemexSystem.ReplicationConfiguration config = new PelvemexSystem.ReplicationConfiguration(getSafeServerPort(globalConfig.serverPortNumber));
                pelvemexSystem.setReplicationConfiguration(config);
                PelvemexSystem.SyncReplConfiguration syncReplConfig = new PelvemexSystem.SyncReplConfiguration(getSafeSyncReplPort(globalConfig.syncReplServerPortNumber));
                pelvemexSystem.setSyncReplConfiguration(syncReplConfig);
            }
            catch (Exception e)
            {
                tLogger.debug(Log.backtrace(e));
                Log.log(Log.Message.SET_REPLICATION_CONFIG_DURING_START_UP_FAILED, new Object[]{Log.backtrace(e)});
            }

            errorHandler.refreshReplErrorCodesCache();

            // Setup throttle
            errorHandler.setupVmLogThrottler(ReplicationType.ASYNC);
            errorHandler.setupVmLogThrottler(ReplicationType.CLOUD);

            // Start timers for background repl-update and throttle policies
            replThrottleMgr.onServerStart();

            // Reload the caches and sync them with the file system
            refreshReplLinkCache();
            refreshReplVmConfigCache();
            // This calls the sync directly instead of refreshReplInfo, because ready is still
            // false at this point and refreshReplInfo would skip it.
            internalSyncReplConfig(false);
            resetReplThrottleTimers();

            checkForDefaultReplicationKey();

            // Any timer left from an earlier start is cancelled first, so a repeated onServerStart
            // never leaves two timers running.
            if (refreshMigratonTimer != null)
            {
                refreshMigratonTimer.cancel();
                refreshMigratonTimer = null;
            }

            // Both timers are daemon threads and do not keep the JVM alive.
            refreshMigratonTimer = new Timer("refresh-migration", true);
            // runs every minute
            refreshMigratonTimer.schedule(new MigrationRefreshTimerTask(), 60000L, 60000L);

            if (replManagerRefreshTimer !=  null)
            {
                replManagerRefreshTimer.cancel();
                replManagerRefreshTimer = null;
            }

            replManagerRefreshTimer = new Timer("repl-refresh", true);
            replManagerRefreshTimer.schedule(new ReplManagerRefreshTimerTask(), (long)Collector.CollectionIntervalMilliseconds, (long)Collector.CollectionIntervalMilliseconds);

            // ready is set last, so periodic refreshes skip until the caches and the filesystem
            // sync above are done.
            ready.set(true);
        }

        // Published outside the cacheLock
        tLogger.debug("publishing REPL_MANAGER_STARTED event");
        Event event = new Event(EventType.REPL_MANAGER_STARTED, null, EventPriority.HIGH);
        EventService.getInstance().publish(event);

        Log.log(Log.Message.SERVICE_STARTED, new Object[]{"ReplManagerService"});
    }

    @Override
    public void onServerStop() throws Exception
    {
        synchronized (cacheLock)
        {
            try
            {
                // ready is cleared first so that refreshes arriving during shutdown are skipped.
                ready.set(false);
                replLinkCacheReady.set(false);

                Log.log(Log.Message.SERVICE_STOPPING, new Object[]{"ReplManagerService"});

                // If this throws SchedulerException, the timer cancellation and the stop event
                // below are skipped and only the error is logged.
                replThrottleMgr.onServerStop();

                if (refreshMigratonTimer != null)
                {
                    refreshMigratonTimer.cancel();
                    refreshMigratonTimer = null;
                }

                if (replManagerRefreshTimer != null)
                {
                    replManagerRefreshTimer.cancel();
                    replManagerRefreshTimer = null;
                }

                tLogger.debug("publishing REPL_MANAGER_STOPPED event");
                Event event = new Event(EventType.REPL_MANAGER_STOPPED, null, EventPriority.HIGH);
                EventService.getInstance().publish(event);

                Log.log(Log.Message.SERVICE_STOPPED, new Object[]{"ReplManagerService"});
            }
            catch (SchedulerException ex)
            {
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, new Object[]{"Failed to stop ReplThrottleManager. Exception: " + ex.toString()});
            }
        }
    }

    private void checkForDefaultReplicationKey()
    {
        final String serviceName = "SetLocalAuthKey";

        Log.log(Log.Message.SERVICE_STARTING, new Object[] {serviceName});

        // If there is no key set by the user, set the replication key to a default value
        try
        {
            String localAuthKey = ReplManager.getInstance().getLocalAuthKey();
            // A null or empty key is replaced with the first 8 characters of a random UUID, which
            // are hex digits such as "3f2a9c1e". A key set by the user is never overwritten.
            if (localAuthKey == null || localAuthKey.length() == 0)
            {
                String randomKey = UUID.randomUUID().toString().substring(0, 8);
                ReplManager.getInstance().setLocalAuthKey(randomKey);
            }

            Log.log(Log.Message.SERVICE_STARTED, new Object[] {serviceName});
        }
        catch (Throwable t)
        {
            Log.log(Log.Message.UI_SET_DEFAULT_REPLICATION_KEY_FAILED, new Object[]{Log.backtrace(t)});
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // handlers
    ///////////////////////////////////////////////////////////////////////////
    public void refresh()
    {
        // Passing false means the system default configuration is not applied. Only the periodic
        // timer task applies it.
        refreshReplInfo(false);
    }

    public void refreshReplLinkAndVmConfigOnly()
    {
        tLogger.debug("ReplManager performing refresh of replication links and replication configurations from filesystem.");
        refreshReplInfo(false);
    }

    Timer replManagerRefreshTimer = null;

    PerformanceTimer syncPerfTimer = new PerformanceTimer("repl-sync-with-fs");
    public void refreshReplInfo(boolean systemWideReplConfig)
    {
        // A refresh is dropped, not queued, when the manager is not ready or another refresh is
        // running. The skipped caller does not retry.
        if (isReady())
        {
            if (!isInProgress())
            {
                tLogger.debug("ReplManager is ready, doing refresh.");
                inProgress.set(true);
                internalSyncReplConfig(systemWideReplConfig);
                inProgress.set(false);
            }
            else
            {
                tLogger.trace("Refresh is in progress for another thread, we bail out for this thread " + Thread.currentThread().getName());
            }
        }
        else
        {
            tLogger.debug("ReplManager is not ready, skip refresh.");
        }
    }

    private void internalSyncReplConfig(boolean systemWideReplConfig)
    {
        syncPerfTimer.start();
        // Links are synced before VM configs.
        syncReplLinkConfig();
        syncReplVmConfig();
        if (systemWideReplConfig)
        {
            applySystemDefaultConfigurationAsync(false);
        }
        syncPerfTimer.stop();
        tLogger.debug(syncPerfTimer.toString());
    }

    void syncReplLinkConfig()
    {
        synchronized (cacheLock)
        {
            try
            {
                // Get replication destinations from file system and synchronize with JSON DB
                CommonReplDestinationListInfo asyncDestinations = getReplicationServiceMultiplexor().listReplDestinations(ReplicationType.ASYNC);
                CommonReplDestinationListInfo cloudDestinations = getReplicationServiceMultiplexor().listReplDestinations(ReplicationType.CLOUD);
                // If either destination list is missing, the sync stops before any link is
                // changed.
                if (asyncDestinations == null || asyncDestinations.getReplDestinationIds() == null ||
                        cloudDestinations == null || cloudDestinations.getReplDestinationIds() == null)
                {
                    Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{"Failed to synchronize Replication Link with file system. Reason: null destination object."});
                    return;
                }

                List<CommonReplDestinationListInfo> allDestinations = new ArrayList<>();
                allDestinations.add(asyncDestinations);
                allDestinations.add(cloudDestinations);

                // These are copies. Matched links are removed from them so that what remains
                // afterwards is the set of links that the filesystem did not report.
                List<ReplLink> currentReplLinks = new ArrayList<>(getAllReplLinks());
                List<ReplLink> currentMigrationLinks = new ArrayList<>(getMigrationLinks());

                // Perform consistency check to make sure there are no ReplLinks in both MigrationLinks and ReplLinks.
                assert Collections.disjoint(currentReplLinks, currentMigrationLinks) : "ReplLinks is not disjoined with MigrationLinks. syncReplLinkConfig should have potential issues.";

                tLogger.info(String.format("Num of replDests: %s, Num of cloudReplDests: %s, Num of SM replLinks: %s, Num of SM MigrationLinks: %s",
                            asyncDestinations.getReplDestinationIds().size(), cloudDestinations.getReplDestinationIds().size(),
                            currentReplLinks.size(), currentMigrationLinks.size()));

                for (CommonReplDestinationListInfo commonReplDestinationListInfo : allDestinations)
                {
                    for (long destId : commonReplDestinationListInfo.getReplDestinationIds())
                    {
                        ReplLink fsReplLink;
                        if (commonReplDestinationListInfo.getReplicationType() == ReplicationType.ASYNC)
                        {
                            ReplGetDestinationInfo destination = getReplicationServiceMultiplexor().getAsyncReplDestination(destId);
                            // An async destination that returns an error is skipped. Its SM link
                            // stays in currentReplLinks and is later pushed back to the
                            // filesystem.
                            if (!destination.getErrorCode().equals(ReplErrorCode.ReplErrNoError))
                            {
                                Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{"getReplDestination return null for destId: " + destId});
                                continue;
                            }

                            fsReplLink = asyncDestinationToReplLink(destination, destId);
                        }
                        else
                        {
                            // Cloud destinations are used without an error-code check.
                            CloudReplDestinationInfo destination = getReplicationServiceMultiplexor().getCloudReplDestination(destId);
                            fsReplLink = cloudDestinationToReplLink(destination, destId);
                        }

                        ReplLink link = null;
                        // The filesystem link's migration flag decides whether it is matched
                        // against migration links or ordinary replication links.
                        if (fsReplLink.isMigration())
                        {
                            link = findMigrationLinkByReplDestId(destId);
                            if (link == null)
                            {
                                tLogger.debug("Migration link from FS is not found in SM, destId: " + destId);
                                link = fsReplLink;
                            }
                            else
                            {
                                // Take MigrationLinks object from currentMigrationLinks to keep track of what has been used.
                                currentMigrationLinks.remove(link);

                                if (link.isSyncEquals(fsReplLink))
                                {
                                    tLogger.debug3("Migration link from FS found in SM, config is unchanged, destId: " + destId);
                                    // Unchanged links skip persistReplLink, so only new or changed
                                    // links are written.
                                    continue;
                                }

                                tLogger.debug("Migration link config values have changed, use values from FS.");
                                tLogger.debug("SM config: " + link.toString());
                                tLogger.debug("FS config: " + fsReplLink.toString());

                                link.syncValues(fsReplLink);
                            }
                        }
                        else
                        {
                            link = findReplLinkByReplDestId(destId);
                            if (link == null)
                            {
                                tLogger.debug("ReplLink from FS is not found in SM, destId: " + destId);
                                link = fsReplLink;
                            }
                            else
                            {
                                // Take ReplLink objects from currentReplLinks to keep track of what has been used.
                                currentReplLinks.remove(link);

                                // Copy the cloud fields kept in SM into the link from FS before comparing.
                                if (link.isCloudDestination() && fsReplLink.isCloudDestination())
                                {
                                    fsReplLink.getCloudReplLinkDestination().getDestinationInfo().setReplLinkCloudStorageType(
                                    link.getCloudReplLinkDestination().getDestinationInfo().getReplLinkCloudStorageType());
                                    fsReplLink.getCloudReplLinkDestination().setOwningTgcHost(
                                    link.getCloudReplLinkDestination().getOwningTgcHost());
                                    fsReplLink.getCloudReplLinkDestination().setOwningTgcUuid(
                                    link.getCloudReplLinkDestination().getOwningTgcUuid());
                                    fsReplLink.getCloudReplLinkDestination().setRepoUrl(
                                    link.getCloudReplLinkDestination().getRepoUrl());
                                }

                                if (link.isSyncEquals(fsReplLink))
                                {
                                    tLogger.debug3("ReplLink from FS found in SM, config is unchanged, destId: " + destId);
                                    continue;
                                }

                                tLogger.debug("ReplLink config values have changed, use values from FS.");
                                tLogger.debug("SM config: " + link.toString());
                                tLogger.debug("FS config: " + fsReplLink.toString());

                                link.syncValues(fsReplLink);
                            }
                        }
                        // persist to JSON-DB the replLink retrieved from file system.
                        try
                        {
                            persistReplLink(link);
                        }
                        catch (IOException ex)
                        {
                            StringBuilder buf = new StringBuilder();
                            buf.append("Failed to save ReplLink object to JSON-DB. Reason: ");
                            buf.append(ex.toString());
                            buf.append("\n");
                            buf.append("Affected: ").append(link.toString());
                            Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{buf.toString()});
                        }
                    }
                }

                if (currentReplLinks.size() > 0)
                {
                    tLogger.info("# of repl links not present in FS which will be pushed: " + currentReplLinks.size());
                }

                if (currentMigrationLinks.size() > 0)
                {
                    tLogger.info("# of migration links not present in FS which will be threw away: " + currentMigrationLinks.size());
                }

                // Stale migration links are dropped from the in-memory map only. They are neither
                // pushed nor deleted from the filesystem.
                for (ReplLink staledMigrationLink : currentMigrationLinks)
                {
                    // this removes from migration links only
                    migrationLinks.remove(staledMigrationLink.getId());
                }

                // Now push any links in the JSON DB that didn't show up in the call to listReplLinks to the file system
                // RemoteOdx replLink should not pushed to fs and only in JSON-DB
                List<ReplLink> linksToPush = currentReplLinks;
                for (ReplLink link : linksToPush)
                {
                    try
                    {
                        // A RemoteOdx link missing from the filesystem is removed from SM rather
                        // than pushed; all other leftover links are pushed to the filesystem.
                        if (link.isRemoteOdx())
                        {
                            // A RemoteOdx link missing from FS is removed from JSON-DB instead of being pushed.
                            removeReplLinkInternal(link.getId(), false);
                            tLogger.debug("RemoteOdx replLink is in SM and not in FS. Remove remoteOdx replLink from SM JSON-DB." + link.toString());
                        }
                        else
                        {
                            tLogger.debug("Push ReplLink that is in SM and not in FS to FS: " + link.toString());
                            pushReplLink(link);
                        }
                    }
                    catch (PelvemexException ex)
                    {
                        StringBuilder buf = new StringBuilder();
                        buf.append("Failed to push ReplLink object to filesystem. Reason: ");
                        buf.append(ex.toString());
                        buf.append("\n");
                        buf.append("Affected: ").append(link.toString());
                        Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{buf.toString()});
                    }
                }
            }
            catch (Throwable t)
            {
                Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{"Failed to sync repl link with file system. " + t.toString()});
            }
        }
    }

    /**
     * This is the only caller shown that passes true, so the system default configuration is
     * applied once per collection interval.
     */
    private class ReplManagerRefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            PhaseTimer timer = new PhaseTimer(tLogger, "replmanager-refresh");

            timer.nextPhase("refreh repl info");
            refreshReplInfo(true);

            timer.done();
        }
    }
}
