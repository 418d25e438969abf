/*
 * Gathers replication statistics for a set of VMs from the replication manager and turns them into
 * batch-insertable data points. collectNow reads every kind of replication VM configuration, maps
 * each VM uuid to its replication ids, then walks the VM list in batches. For each batch it
 * fetches replication state for all ids in two calls, one ASYNC and one CLOUD, and matches the
 * results back to ids by position. Per VM it emits one raw point per outgoing async or cloud
 * replication whose configuration and link are found, plus one VM-level point that also takes
 * those outgoing points in. The collect helpers read stats out of the per-batch maps, and
 * checkReplError compares reported error codes with those stored on each configuration, gathering
 * changed configurations and error records that collectNow persists once, after all batches.
 */
package com.pelvemex.collector;

import com.google.common.collect.Lists;
import com.pelvemex.FakeStubs;
import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.PerfStatsRawReplDataPoint;
import com.pelvemex.db.PerfStatsRawVmDataPoint;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplGetStateInfo;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetStateInfo;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.repl.ReplErrorHandler;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorFullInfo;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.ReplicationUtils;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

/**
 * Collector to fetch replication statistics data as data points.
 *
 */
public class ReplStatsCollector {
    // Logger is based on the caller class.
    private Logger logger_;

    /**
     * Shared key for the collector's PerformanceTimer and PhaseTimer and for the LogThrottler
     * registration made in the constructor.
     */
    private static String collectorKey = "ReplStatsCollector";

    /**
     * Key for the timer that measures each batch's state fetch from the manager.
     */
    private static String getReplStateKey = "ReplStatsCollector-getReplState";

    /**
     * Key for the timer that runs around persisting modified configurations and error records at
     * the end of collectNow.
     */
    private static String updateReplMgrKey = "ReplStatsCollector-updateReplMgr";

    /**
     * Started after the optional refresh in collectNow and stopped once the results have been
     * persisted, so it leaves out the configuration reads and the refresh.
     */
    private PerformanceTimer collectorPerfTimer = new PerformanceTimer(collectorKey);

    /**
     * Started and stopped once per batch; each batch's getLast() value is added to the local total
     * that collectNow logs at the end.
     */
    private PerformanceTimer getReplStatPerfTimer = new PerformanceTimer(getReplStateKey);

    // Collection time.
    private Date collectionTime_ = null;

    // VMs for which replication stats need to be collected from the FS.
    private Set<String> completeVms_ = null;

    // Replication manager from which the replication stats are collected.
    private ReplManager replManager_ = null;

    // Replication error handler for looking up error code records and
    // processing replication info against error data.
    private ReplErrorHandler replErrorHandler_ = null;

    private static ExecutorService replManagerRefreshExecutorService;

    /**
     * Default batch size, in VMs, given to Constants.getReplStatsBatchSize; getQueryLimit returns
     * whatever that call yields.
     */
    private static final int QUERY_SIZE = 500;

    /**
     * Constructor.
     *
     * @param collectionTime
     *            Time when the stats were collected.
     * @param completeVms
     *            VMs for which replication stats need to be collected from the FS.
     * @param replManager
     *            Replication manager from which the replication stats are collected.
     * @param replErrorHandler
     *            Handler for looking up replication error records.
     * @param logger
     *            The logger based on the caller class.
     */
    public ReplStatsCollector(Date collectionTime, Set<String> completeVms, ReplManager replManager,
            ReplErrorHandler replErrorHandler, Logger logger) {
        collectionTime_ = collectionTime;
        completeVms_ = completeVms;
        replManager_ = replManager;
        replErrorHandler_ = replErrorHandler;
        logger_ = logger;
        // Registers the collector key with an hourly LogThrottler interval; every new collector
        // instance makes this call again.
        LogThrottler.register(collectorKey, LogInterval.HOUR);
    }

    /**
     * Per-VM holder of the replication ids found for one VM in the current batch. The list fields
     * stay null when the VM has no entry in the matching map. The single-id fields hold only the
     * first id of the map's list.
     */
    protected static class VmReplIdRecord {
        protected String vmUuid;

        /**
         * Outgoing non-cloud ids; these go into the ASYNC fetch.
         */
        protected List<Long> asyncOutReplIds;

        /**
         * Outgoing cloud ids; these go into the CLOUD fetch, together with cloudRestoreReplIds.
         */
        protected List<Long> cloudOutReplIds;

        /**
         * First incoming id only, or null when the map has no list or an empty list for the VM.
         */
        protected Long inReplId;

        protected Long outOneShotReplId;

        protected Long inOneShotReplId;

        /**
         * Ids built by buildReplIdsMap from the outgoing migration configurations; these are
         * fetched with ReplicationType.ASYNC.
         */
        protected List<Long> outMigrationReplIds;

        protected List<Long> cloudRestoreReplIds;

        /**
         * Only the uuid is set here; collectNow fills in the id fields right after the record is
         * added to the batch list.
         */
        VmReplIdRecord(String vmUuid) {
            this.vmUuid = vmUuid;
        }
    }

    /**
     * The replication stats collector collects the stats of all VMs that require the collection and
     * returns them as data points. The stats collection is split into the following phases: 1.
     * Collect ReplVmConfiguration objects. 2. Collect the FS replication stats for all
     * ReplVmConfiguration objects in batches. 3. Normalize the repl stats to VM level.
     *
     * @param internalCollectorRun
     *            true if collector runs internally.
     * @return List of data points.
     */
    public List<BatchInsertableDataPoint> collectNow(boolean internalCollectorRun) {
        // Each nextPhase label below names a step timed by this PhaseTimer, and done() closes it
        // after the persistence step.
        PhaseTimer phaseTimer = new PhaseTimer(logger_, collectorKey);
        phaseTimer.nextPhase("get outgoing repl vm configs");
        // Lists.newArrayList copies the manager's result into a new ArrayList, so later loops work
        // on that copy.
        Collection<ReplVmConfiguration> outgoing = Lists.newArrayList(
                replManager_.getOutgoingReplVmConfigurations());
        phaseTimer.nextPhase("get incoming repl vm configs");
        Collection<ReplVmConfiguration> incoming = Lists.newArrayList(
                replManager_.getIncomingReplVmConfigurations());
        phaseTimer.nextPhase("get oneshot out repl vm configs");
        // Unlike the other configuration collections, the one-shot results are used as returned,
        // without copying.
        Collection<ReplVmConfiguration> outgoingOneshot = replManager_.getOneshotReplVmConfigurations(
                ReplManager.ReplVmConfigurationType.ONESHOT_OUTGOING);
        phaseTimer.nextPhase("get oneshot in repl vm configs");
        Collection<ReplVmConfiguration> incomingOneshot = replManager_.getOneshotReplVmConfigurations(
                ReplManager.ReplVmConfigurationType.ONESHOT_INCOMING);
        phaseTimer.nextPhase("get migration out vm configs");
        Collection<ReplVmConfiguration> outgoingMigration = Lists.newArrayList(
                replManager_.getOutgoingMigrationVmConfigurations());
        phaseTimer.nextPhase("get cloud restore repl vm configs");
        Collection<ReplVmConfiguration> incomingCloudRestore = Lists.newArrayList(
                replManager_.getIncomingCloudRestoreVmConfigs());
        phaseTimer.nextPhase("refresh repl mgr");
        // Outgoing configurations are split by isCloud() because cloud ids are fetched with
        // ReplicationType.CLOUD and the rest with ASYNC. Both halves are still looked up later
        // with the OUTGOING configuration type.
        Collection<ReplVmConfiguration> asyncOutgoing = Lists.newArrayList();
        Collection<ReplVmConfiguration> cloudOutgoing = Lists.newArrayList();
        for (ReplVmConfiguration replVmConfiguration: outgoing) {
            if (replVmConfiguration.isCloud()) {
                cloudOutgoing.add(replVmConfiguration);
            } else {
                asyncOutgoing.add(replVmConfiguration);
            }
        }
        // Only internal runs force a refresh. It happens after the configurations above were read,
        // so the id maps are built from the configurations read before the refresh.
        if (internalCollectorRun) {
            replManager_.refreshReplInfo(true);
        }
        collectorPerfTimer.start();

        // Each map links a VM uuid to its replication ids. Only the one-shot maps are built with
        // the oneshot flag set to true, and migration ids come from the separate buildReplIdsMap.
        Map<String, List<Long>> asyncOutgoingReplIdMap = ReplicationUtils.buildReplIdMap(asyncOutgoing, false, logger_);
        Map<String, List<Long>> cloudOutgoingReplIdMap = ReplicationUtils.buildReplIdMap(cloudOutgoing, false, logger_);
        Map<String, List<Long>> incomingReplIdMap = ReplicationUtils.buildReplIdMap(incoming, false, logger_);
        Map<String, List<Long>> outgoingOneshotReplIdMap = ReplicationUtils.buildReplIdMap(
                outgoingOneshot, true /* oneshot */, logger_);
        Map<String, List<Long>> incomingOneshotReplIdMap = ReplicationUtils.buildReplIdMap(
                incomingOneshot,  true /* oneshot */, logger_);
        Map<String, List<Long>> incomingCloudRestoreReplIdMap = ReplicationUtils.buildReplIdMap(
                incomingCloudRestore, false, logger_);
        Map<String, List<Long>> outgoingMigrationReplIdsMap = ReplicationUtils.buildReplIdsMap(outgoingMigration);

        // vm repl configs modified by reading repl error.
        List<ReplVmConfiguration> modifiedReplVmConfigs = new ArrayList<>();
        // collected repl error records
        List<ReplErrorHandler.ReplErrorRecord> replErrorRecords = new ArrayList<>();
        // vm migration configs modified by reading repl error.
        List<ReplVmConfiguration> modifiedMigrationVmConfigs = new ArrayList<>();
        // collected migration error records
        List<ReplErrorHandler.ReplErrorRecord> migrationErrorRecords = new ArrayList<>();

        // Holds points from every batch; within one VM, the per-replication outgoing points are
        // added before that VM's VM-level point.
        List<BatchInsertableDataPoint> rawDataPoints = new ArrayList<>();


        // Copies the set into a list so batches can be sliced by index with subList; the order is
        // the set's iteration order.
        Iterator<String> completeVmsIter = completeVms_.iterator();
        ArrayList<String> vmUuids = new ArrayList<String>();
        while (completeVmsIter.hasNext()) {
            String uuid = completeVmsIter.next();
            vmUuids.add(uuid);
        }
        phaseTimer.nextPhase("collect repl stats from fs");
        // Sums the fetch time of every batch, including batches whose fetch threw.
        long totalGetTimeFromFs = 0;
        int totalSize = vmUuids.size();
        int leftLen = totalSize;
        // Slices the VM list by index. For example, with 1234 VMs and a limit of 500, the slices
        // are [0,500), [500,1000) and [1000,1234), and leftLen goes 1234, 734, 234, 0.
        // getQueryLimit is called again for each slice.
        while (leftLen > 0) {
            int size = Math.min(leftLen, getQueryLimit());
            // The start index totalSize-leftLen has to be computed before leftLen is reduced on
            // the next lines.
            List<String> vmIdSubList = vmUuids.subList(totalSize-leftLen, (totalSize-leftLen) + size);
            logger_.debug("call size is " + size + " calling realstore from index " + (totalSize-leftLen));
            leftLen = leftLen - size;

            // Results are matched to ids by position, so the order ids are appended here decides
            // which state each id receives. ASYNC targets take async outgoing, incoming, both
            // one-shot and migration ids; the cloud list takes cloud outgoing and cloud restore
            // ids.
            ArrayList<Long> targetReplIds = new ArrayList<>();
            ArrayList<Long> cloudReplIds = new ArrayList<>();
            ArrayList<VmReplIdRecord> replIdVmList = new ArrayList<>();

            for (String vmId : vmIdSubList) {

                VmReplIdRecord replIdRec = new VmReplIdRecord(vmId);
                replIdVmList.add(replIdRec);

                replIdRec.asyncOutReplIds = asyncOutgoingReplIdMap.get(vmId);
                replIdRec.cloudOutReplIds = cloudOutgoingReplIdMap.get(vmId);
                // isNotEmpty guards against both a missing (null) list and an empty list before
                // get(0), and any further incoming ids are ignored.
                replIdRec.inReplId = CollectionUtils.isNotEmpty(incomingReplIdMap.get(vmId)) ? incomingReplIdMap.get(vmId).get(0) : null;
                replIdRec.outOneShotReplId =  CollectionUtils.isNotEmpty(outgoingOneshotReplIdMap.get(vmId)) ? outgoingOneshotReplIdMap.get(vmId).get(0) : null;
                replIdRec.inOneShotReplId = CollectionUtils.isNotEmpty(incomingOneshotReplIdMap.get(vmId)) ? incomingOneshotReplIdMap.get(vmId).get(0) : null;
                replIdRec.outMigrationReplIds = outgoingMigrationReplIdsMap.get(vmId);
                replIdRec.cloudRestoreReplIds = incomingCloudRestoreReplIdMap.get(vmId);

                // A map get returns null for VMs with no configuration of that kind, so each kind
                // is checked before it is added to a fetch list.
                if (replIdRec.asyncOutReplIds != null) {
                    targetReplIds.addAll(replIdRec.asyncOutReplIds);
                }

                if (replIdRec.cloudOutReplIds != null) {
                    cloudReplIds.addAll(replIdRec.cloudOutReplIds);
                }

                if (replIdRec.inReplId!= null) {
                    targetReplIds.add(replIdRec.inReplId);
                }
                if (replIdRec.outOneShotReplId!= null) {
                    targetReplIds.add(replIdRec.outOneShotReplId);
                }
                if (replIdRec.inOneShotReplId!= null) {
                    targetReplIds.add(replIdRec.inOneShotReplId);
                }
                if (replIdRec.outMigrationReplIds != null) {
                    targetReplIds.addAll(replIdRec.outMigrationReplIds);
                }
                if (replIdRec.cloudRestoreReplIds != null) {
                    cloudReplIds.addAll(replIdRec.cloudRestoreReplIds);
                }
            }
            List<CommonReplGetStateInfo> replStates = new ArrayList<>();
            List<CommonReplGetStateInfo> cloudReplStates = new ArrayList<>();
            // Both fetches share one try block. If either throws, the batch is skipped and none of
            // its VMs get any data point, not even the VM-level one. The finally block still runs
            // before the continue takes effect.
            try {
                // Fetch repl stat
                getReplStatPerfTimer.start();
                replStates = replManager_.getReplStates(targetReplIds, ReplicationType.ASYNC);
                cloudReplStates = replManager_.getReplStates(cloudReplIds, ReplicationType.CLOUD);
            } catch (Exception ex) {
                // If repl states are not available, skip this batch.
                logger_.warn("Failed to get repl states for VMs: " + vmIdSubList, ex);
                continue;
            } finally {
                getReplStatPerfTimer.stop();
                totalGetTimeFromFs += getReplStatPerfTimer.getLast();
                logger_.debug(getReplStatPerfTimer.toString());
            }

            // One state is expected per requested id, in request order. On a mismatch the batch
            // ids and the states are logged at debug level, and assert(false) stops here only when
            // Java assertions are enabled.
            if (replStates.size() != targetReplIds.size()) {
                logger_.debug( "vmIdSubList: " + vmIdSubList);
                logger_.debug("targetReplIds: " + targetReplIds);
                for( CommonReplGetStateInfo replState :  replStates) {
                    logger_.debug(replState.toString());
                }
                assert(false);
            }

            if (cloudReplStates.size() != cloudReplIds.size()) {
                logger_.debug("cloudReplIds: " + cloudReplIds);
                for( CommonReplGetStateInfo cloudReplGetStateInfo: cloudReplStates) {
                    logger_.debug(cloudReplGetStateInfo.toString());
                }
                assert(false);
            }

            // The common state is rebuilt as a ReplGetStateInfo, with the error code converted
            // through its numeric value. The state is keyed by the id at the same list position,
            // so a repeated id keeps the state of its last position.
            Map<Long, ReplGetStateInfo> statMap = new HashMap<Long, ReplGetStateInfo>();
            for (int i = 0; i < targetReplIds.size(); i++) {
                CommonReplGetStateInfo commonInfo = replStates.get(i);

                ReplGetStateInfo replStatsInfo = new ReplGetStateInfo(
                        ReplErrorCode.findByValue(commonInfo.getErrorCode().getValue()),
                        commonInfo.getReplBasicStats(),
                        commonInfo.getReplStatusInfo());

                statMap.put(targetReplIds.get(i), replStatsInfo);
            }

            // Same positional pairing for cloud results, using the cloud error-code enum and the
            // cloud stats and status.
            Map<Long, CloudReplGetStateInfo> cloudStatMap = new HashMap<Long, CloudReplGetStateInfo>();
            for (int i = 0; i < cloudReplIds.size(); i++) {
                CommonReplGetStateInfo commonInfo = cloudReplStates.get(i);

                CloudReplGetStateInfo cloudReplGetStateInfo = new CloudReplGetStateInfo(
                        CloudReplErrorCode.findByValue(commonInfo.getErrorCode().getValue()),
                        commonInfo.getCloudReplBasicStats(),
                        commonInfo.getCloudReplStatusInfo());

                cloudStatMap.put(cloudReplIds.get(i), cloudReplGetStateInfo);
            }

            for (VmReplIdRecord rec : replIdVmList) {

                // Stats left null here reach the VM-level point as null. That happens for
                // migration and restore stats when their conditions fail, and for every stat in
                // the fake-replication branch.
                ReplBasicStats vmOutgoingReplStats = null;
                List<PerfStatsRawReplDataPoint> asyncOutgoingReplDataPoints = Lists.newArrayList();
                List<PerfStatsRawReplDataPoint> cloudOutgoingReplDataPoints = Lists.newArrayList();
                ReplBasicStats incomingReplStats = null;
                ReplBasicStats outOneshotReplStats = null;
                ReplBasicStats inOneshotReplStats = null;
                ReplBasicStats outMigrationReplStats = null;
                CloudReplBasicStats incomingCloudRestoreStats = null;

                // When FakeStubs.isFakeReplication() is true, none of the ids in rec are used, and
                // the VM-level point below is built with every stat null.
                if (FakeStubs.isFakeReplication()) {
                    // Fake replication: collect stats for a random repl id.
                    Long replId = (long)(Util.genRandomInt(new Random(), true, 10));
                    vmOutgoingReplStats = collectReplStats(rec.vmUuid, replId, statMap, modifiedReplVmConfigs,
                            null, replErrorRecords, true);

                } else {

                    // For each async id, the configuration and its link must both be found, or the
                    // id is skipped after an error log; the assert fires first only when
                    // assertions are enabled. The link provides the destination id stored in the
                    // data point.
                    if (CollectionUtils.isNotEmpty(rec.asyncOutReplIds)) {
                        for (Long replId : rec.asyncOutReplIds) {
                            ReplVmConfiguration asyncOutReplConfig = replManager_.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.OUTGOING,  replId);
                            assert asyncOutReplConfig != null : "ReplVmConfiguration object should have been found by replId " + replId;
                            if (asyncOutReplConfig == null) {
                                logger_.error("ReplVmConfiguration object should have been found by replId " + replId);
                                continue;
                            }

                            ReplLink link = replManager_.findReplLink(asyncOutReplConfig.getReplLink());
                            assert link!=null : "ReplLink should not be null. Id = " + asyncOutReplConfig.getReplLink();
                            if (link == null) {
                                logger_.error("ReplLink should not be null. Id = " + asyncOutReplConfig.getReplLink());
                                continue;
                            }


                            // This is the only collectReplStats call in this method that passes a
                            // configuration with error checking on, so error changes are tracked
                            // here for outgoing async replication.
                            ReplBasicStats outgoingReplStats = collectReplStats(rec.vmUuid, replId, statMap, modifiedReplVmConfigs,
                                    asyncOutReplConfig, replErrorRecords, true);
                            asyncOutgoingReplDataPoints.add(new PerfStatsRawReplDataPoint(collectionTime_, rec.vmUuid, asyncOutReplConfig.getPelvemexUuid(),
                                    replId, Long.valueOf(link.getReplDestId()), outgoingReplStats));
                        }
                        // Add repl stats in raw data points list
                        rawDataPoints.addAll(asyncOutgoingReplDataPoints);
                    }

                    // Cloud outgoing ids follow the same lookups, but their stats come from
                    // collectCloudReplStats and no error check is made.
                    if (CollectionUtils.isNotEmpty(rec.cloudOutReplIds)) {
                        for (Long replId : rec.cloudOutReplIds) {
                            ReplVmConfiguration cloudOutReplConfig = replManager_.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.OUTGOING,  replId);
                            assert cloudOutReplConfig != null : "ReplVmConfiguration object should have been found by replId " + replId;
                            if (cloudOutReplConfig == null) {
                                logger_.error("ReplVmConfiguration object should have been found by replId " + replId);
                                continue;
                            }

                            ReplLink link = replManager_.findReplLink(cloudOutReplConfig.getReplLink());
                            assert link!=null : "ReplLink should not be null. Id = " + cloudOutReplConfig.getReplLink();
                            if (link == null) {
                                logger_.error("ReplLink should not be null. Id = " + cloudOutReplConfig.getReplLink());
                                continue;
                            }

                            // The single id is wrapped in a list, so the summed result equals that
                            // id's counters, or the fresh object when the id has no state.
                            CloudReplBasicStats outgoingCloudReplStats = collectCloudReplStats(rec.vmUuid, Arrays.asList(replId), cloudStatMap);
                            cloudOutgoingReplDataPoints.add(new PerfStatsRawReplDataPoint(collectionTime_, rec.vmUuid, cloudOutReplConfig.getPelvemexUuid(),
                                    replId, Long.valueOf(link.getReplDestId()), outgoingCloudReplStats));
                        }
                        // Add cloud repl stats in raw data points list
                        rawDataPoints.addAll(cloudOutgoingReplDataPoints);
                    }

                    // Incoming repl stats
                    incomingReplStats = collectReplStats(rec.vmUuid, rec.inReplId, statMap, modifiedReplVmConfigs,
                            null, replErrorRecords, false);

                    // Incoming and both one-shot reads pass a null configuration and false, so
                    // they only read stats. A null id yields a fresh, empty ReplBasicStats rather
                    // than null.
                    outOneshotReplStats = collectReplStats(rec.vmUuid, rec.outOneShotReplId, statMap, modifiedReplVmConfigs,
                            null, replErrorRecords, false);

                    inOneshotReplStats = collectReplStats(rec.vmUuid, rec.inOneShotReplId, statMap, modifiedReplVmConfigs,
                            null, replErrorRecords, false);

                    // Incoming cloud restore stats
                    Collection<ReplVmConfiguration> incomingCloudRestoreConfigs = replManager_.findAllIncomingCloudRestoreVmConfigurations(rec.vmUuid);
                    // Restore stats are collected only when the manager has restore configurations
                    // for this VM and rec.cloudRestoreReplIds is not null.
                    if (CollectionUtils.isNotEmpty(incomingCloudRestoreConfigs) && rec.cloudRestoreReplIds != null) {
                        // All restore ids of the VM are summed into one stats object.
                        incomingCloudRestoreStats = collectCloudReplStats(rec.vmUuid,
                                rec.cloudRestoreReplIds, cloudStatMap);
                    }

                    // check migration out vmconfigs.
                    Map<String, ReplVmConfiguration> outMigrationConfigs = replManager_.findOutgoingMigrationVmConfigurationByInstanceUuid(rec.vmUuid);
                    // The map's configurations are passed so each migration id can be paired with
                    // its configuration for error checking. Changes and records go to the
                    // migration lists, not the replication ones.
                    if (MapUtils.isNotEmpty(outMigrationConfigs)) {
                        outMigrationReplStats = collectMigrationStats(rec.vmUuid,
                                rec.outMigrationReplIds, statMap, modifiedMigrationVmConfigs,
                                outMigrationConfigs.values(), migrationErrorRecords, true);
                    }
                }

                // VM level raw data point; the outgoing repl data points are normalized into it.
                PerfStatsRawVmDataPoint vmRawData =
                        new PerfStatsRawVmDataPoint(collectionTime_, rec.vmUuid, null, incomingReplStats, outOneshotReplStats, inOneshotReplStats,
                                outMigrationReplStats, incomingCloudRestoreStats);

                // The VM-level point receives this VM's outgoing async and cloud points, which
                // were already added to rawDataPoints above. In the fake branch both lists are
                // empty.
                vmRawData.normalizeReplDataPoints(asyncOutgoingReplDataPoints);
                vmRawData.normalizeReplDataPoints(cloudOutgoingReplDataPoints);
                rawDataPoints.add(vmRawData);

            }
        }
        phaseTimer.nextPhase("write repl error to JSON-DB");
        PerformanceTimer updateReplManagerTimer = new PerformanceTimer(updateReplMgrKey);
        updateReplManagerTimer.start();
        // if any replVmConfig was modified, persist it and publish a config modified event.
        if (!modifiedReplVmConfigs.isEmpty() || !modifiedMigrationVmConfigs.isEmpty()) {
            if (!modifiedReplVmConfigs.isEmpty()) {
                replManager_.updateVmReplConfig(modifiedReplVmConfigs, false, false);
            }
            if (!modifiedMigrationVmConfigs.isEmpty()) {
                replManager_.updateVmMigrationConfig(modifiedMigrationVmConfigs, false);
            }
            Event event = new Event(EventType.SYSTEM_REPLICATION_CONFIG_MODIFIED, EventPriority.LOW);
            EventService.getInstance().publish(event);
        }
        // Error records are handed to the manager separately from the configuration updates, and
        // only when some were gathered.
        if (!replErrorRecords.isEmpty()) {
            replManager_.processReplErrorRecords(replErrorRecords);
        }
        if (!migrationErrorRecords.isEmpty()) {
            replManager_.processMigrationErrorRecords(migrationErrorRecords);
        }
        // The update timer covers only persistence; the collector timer also includes every batch.
        updateReplManagerTimer.stop();
        phaseTimer.done();
        collectorPerfTimer.stop();
        logger_.debug(updateReplManagerTimer.toString());
        logger_.debug("PerformanceTimer, totalGetTimeFromFs(ms): " + totalGetTimeFromFs);
        logger_.debug(collectorPerfTimer.toString());

        // VMs from batches whose fetch failed are absent from the result.
        return rawDataPoints;
    }

    /**
     * Returns the stats for one id from the batch map. It returns a freshly constructed
     * ReplBasicStats when the id is null, has no state, or its state carries null stats. Error
     * checking happens only for a found state when checkReplErrorCode is true.
     */
    private ReplBasicStats collectReplStats(String vmUUID, Long replId,
            Map<Long, ReplGetStateInfo> replStateInfoMap, List<ReplVmConfiguration>modifiedReplVmConfigs,
            ReplVmConfiguration outReplConfig, List<ReplErrorHandler.ReplErrorRecord> replErrorRecords,
            boolean checkReplErrorCode) {
        ReplBasicStats replStats = new ReplBasicStats();
        // When the given configuration is flagged for FS replication cleanup, fresh stats are
        // returned with no map lookup and no error check.
        if (replId!= null && outReplConfig != null && outReplConfig.isFsReplCleanup()) {
            return replStats;
        }
        // A null replId is looked up as an ordinary key, which finds nothing in the maps built by
        // collectNow, so it falls through to the fresh stats.
        ReplGetStateInfo replStateInfo = replStateInfoMap.get(replId);
        if (replId != null && replStateInfo != null) {
            if (replStateInfo.getStats() != null) {
                replStats = replStateInfo.getStats();
            } else {
                logger_.debug("Replication state object is null for VM: " + vmUUID);
            }
            // The error check runs even when the state's stats are null, because error codes live
            // outside the stats.
            if (checkReplErrorCode) {
                checkReplError(vmUUID, outReplConfig, replStateInfo, modifiedReplVmConfigs, replErrorRecords);
            }
        }
        logger_.trace("collect repl stats: vmId=" + vmUUID + ", replId=" + replId +
                ", data=" + replStats.toString());
        return replStats;
    }

    /**
     * Sums five counters over every given id onto a freshly constructed CloudReplBasicStats; ids
     * without a state add nothing. For example, two restore ids reporting 100 and 250 logical
     * bytes replicated add 350.
     */
    private CloudReplBasicStats collectCloudReplStats(String vmUuid, List<Long> replIds,
            Map<Long, CloudReplGetStateInfo> cloudReplStateInfoMap) {
        CloudReplBasicStats cloudReplStats = new CloudReplBasicStats();
        for (Long replId: replIds) {
            CloudReplGetStateInfo cloudReplStateInfo = cloudReplStateInfoMap.get(replId);
            if (replId != null && cloudReplStateInfo != null) {
                // The assert stops the run only when assertions are enabled; otherwise null stats
                // are logged and skipped.
                assert cloudReplStateInfo.getStats() != null: "Cloud replication state object is null for VM: " + vmUuid;
                if (cloudReplStateInfo.getStats() != null) {
                    cloudReplStats.compressedDataBytesReplicated += cloudReplStateInfo.getStats().compressedDataBytesReplicated;
                    cloudReplStats.logicalBytesRemaining += cloudReplStateInfo.getStats().logicalBytesRemaining;
                    cloudReplStats.logicalBytesReplicated += cloudReplStateInfo.getStats().logicalBytesReplicated;
                    cloudReplStats.logicalBytesReplicatedPostDedup += cloudReplStateInfo.getStats().logicalBytesReplicatedPostDedup;
                    cloudReplStats.physicalBytesReplicated += cloudReplStateInfo.getStats().physicalBytesReplicated;
                } else {
                    logger_.debug("Cloud replication state object is null for VM: " + vmUuid);
                }
            }
        }
        logger_.trace("collect cloud repl stats: vmId=" + vmUuid + ", replIds=" +
                (replIds!=null?replIds.toString() : "N/A") +
                ", data=" + cloudReplStats.toString());
        return cloudReplStats;
    }

    /**
     * Sums the same five counters over every migration id, and for each id with a state runs the
     * error check against the configuration whose replId matches it.
     */
    private ReplBasicStats collectMigrationStats(String vmInstanceUuid,
            List<Long> replIds,
            Map<Long, ReplGetStateInfo> replStateInfoMap, List<ReplVmConfiguration>modifiedReplVmConfigs,
            Collection<ReplVmConfiguration> outReplConfigs,
            List<ReplErrorHandler.ReplErrorRecord> replErrorRecords,
            boolean checkReplErrorCode) {
        ReplBasicStats replStats = new ReplBasicStats();
        for (Long replId: replIds) {
            ReplGetStateInfo replStateInfo = replStateInfoMap.get(replId);
            if (replId != null && replStateInfo != null) {
                // With assertions disabled, an id with null stats still reaches the configuration
                // match and error check below.
                assert replStateInfo.getStats() != null : "Replication state object is null for VM: " + vmInstanceUuid;
                if (replStateInfo.getStats() != null) {
                    replStats.compressedDataBytesReplicated +=
                            replStateInfo.getStats().compressedDataBytesReplicated;
                    replStats.logicalBytesRemaining +=
                            replStateInfo.getStats().logicalBytesRemaining;
                    replStats.logicalBytesReplicated +=
                            replStateInfo.getStats().logicalBytesReplicated;
                    replStats.logicalBytesReplicatedPostDedup +=
                            replStateInfo.getStats().logicalBytesReplicatedPostDedup;
                    replStats.physicalBytesReplicated +=
                            replStateInfo.getStats().physicalBytesReplicated;
                }
                // A linear scan over the VM's migration configurations; if several share the id,
                // the last one found wins.
                ReplVmConfiguration outReplConfig = null;
                for (ReplVmConfiguration outConfig : outReplConfigs) {
                    // longValue() makes this a numeric comparison of the ids rather than a
                    // comparison of Long object references.
                    if (outConfig.getReplId() == replId.longValue()) {
                        outReplConfig = outConfig;
                    }
                }
                // Without a matching configuration there is nothing to compare the error against,
                // so the check is skipped.
                if (checkReplErrorCode && outReplConfig != null) {
                    checkReplError(vmInstanceUuid, outReplConfig, replStateInfo, modifiedReplVmConfigs, replErrorRecords);
                }
            }
        }
        logger_.trace("collect migraiton stats: vmId=" + vmInstanceUuid + ", replIds=" +
                (replIds!=null?replIds.toString() : "N/A") +
                ", data=" + replStats.toString());
        return replStats;
    }

    /**
     * Reconciles the error stored on a configuration with the state's API error code or, when that
     * reports no error, with the status error number. Changed configurations and new error records
     * are appended to the caller's lists, and collectNow persists them after all batches.
     */
    private void checkReplError(String vmUUID, ReplVmConfiguration outReplConfig, ReplGetStateInfo replStateInfo,
            List<ReplVmConfiguration>modifiedReplVmConfigs, List<ReplErrorHandler.ReplErrorRecord> replErrorRecords) {
        // Callers that pass a null configuration, such as the incoming and one-shot reads, get no
        // effect here.
        if (replStateInfo != null && outReplConfig != null) {
            // check for error from getReplState() api
            if (!ReplErrorCode.ReplErrNoError.equals(replStateInfo.getErrorCode())) {
                // compare error code with DB doc: if changed
                if (outReplConfig != null && replStateInfo.getErrorCode() != null &&
                    outReplConfig.getErrorCode() != replStateInfo.getErrorCode().getValue()) {
                    // Look up the error record code for the replication group.
                    CommonReplErrorFullInfo fullInfo = replErrorHandler_.getReplErrorRecord(
                            replStateInfo.getErrorCode().getValue(), outReplConfig.getType());
                    // If no error record exists for the code and type, the configuration is still
                    // added to the modified list, but without a new error set on it.
                    if (fullInfo != null) {
                        outReplConfig.setError(fullInfo.getErrorCode().getValue(),
                                "", fullInfo.getErrorName(),
                                fullInfo.getErrorDescription(), fullInfo.getErrorDetailedDescription());
                    }
                    // In the API-error branch only the configuration changes; no ReplErrorRecord
                    // is appended.
                    modifiedReplVmConfigs.add(outReplConfig);
                }
            } else {
                // check for fs error set in Status object
                if (replStateInfo.getStatus() != null) {
                    // compare error code with DB doc: if changed
                    if (outReplConfig.getErrorCode() != replStateInfo.getStatus().getReplErrorNumber()) {
                        // The list holds the configuration object itself, so the setError call
                        // below still reaches the persisted update. When the status returns to no
                        // error, the stored error is cleared here.
                        if (ReplErrorCode.ReplErrNoError.getValue() == replStateInfo.getStatus().getReplErrorNumber()) {
                            // Example: stored code E, status reports no error. The codes differ,
                            // so the stored error is cleared with empty texts and the
                            // configuration is queued.
                            outReplConfig.setError(ReplErrorCode.ReplErrNoError.getValue(), "", "", "", "");
                        }
                        // Queued only when the stored code differs from the status number, so a
                        // status that matches the stored code adds nothing here.
                        modifiedReplVmConfigs.add(outReplConfig);
                    }
                    // This check does not depend on the code having changed. While the status
                    // keeps reporting an error, each run appends a new record stamped with the
                    // current time and sets the error on the configuration again.
                    if (ReplErrorCode.ReplErrNoError.getValue() != replStateInfo.getStatus().getReplErrorNumber()) {
                        // Look up the error record code for the replication group.
                        CommonReplErrorFullInfo fullInfo = replErrorHandler_.getReplErrorRecord(
                                replStateInfo.getStatus().getReplErrorNumber(), outReplConfig.getType());
                        if (fullInfo != null) {
                            // The record carries the VM name, the code, error texts, a timestamp,
                            // the replication id and the configuration type, for
                            // processReplErrorRecords or processMigrationErrorRecords.
                            ReplErrorHandler.ReplErrorRecord record =
                                    new ReplErrorHandler.ReplErrorRecord(
                                        outReplConfig.getVmName(),
                                        fullInfo.getErrorCode().getValue(),
                                        "", fullInfo.getErrorName(),
                                        fullInfo.getErrorDescription(), fullInfo.getErrorDetailedDescription(),
                                        System.currentTimeMillis(), outReplConfig.getReplId(), outReplConfig.getType());
                            replErrorRecords.add(record);
                            outReplConfig.setError(fullInfo.getErrorCode().getValue(),
                                    "", fullInfo.getErrorName(), fullInfo.getErrorDescription(),
                                    fullInfo.getErrorDetailedDescription());
                        }
                    }
                } else {
                    // With no status, nothing is compared or changed beyond this debug message.
                    logger_.debug(" replStateInfo.getState() is null for " +  vmUUID);
                }
            }
        }
    }

    /**
     * Called once per batch in collectNow to size the next slice.
     */
    private int getQueryLimit() {
        return Constants.getReplStatsBatchSize(QUERY_SIZE);
    }

    /**
     * Runnable that forces refreshReplInfo(true) and then counts down the latch, so a thread
     * waiting on the latch continues once the refresh has returned.
     */
    private class ReplManagerRefreshTask implements Runnable {

        /**
         * Supplied by whoever schedules the task; it is counted down once per run.
         */
        private CountDownLatch completionLatch;

        public ReplManagerRefreshTask(CountDownLatch completionLatch) {
            this.completionLatch = completionLatch;
        }

        @Override
        public void run() {
            // The countDown comes after the refresh, so it is reached only when refreshReplInfo
            // returns normally.
            replManager_.refreshReplInfo(true);
            completionLatch.countDown();
        }
    }
}
