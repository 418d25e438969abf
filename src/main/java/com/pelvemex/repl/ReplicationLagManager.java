/*
 * Detects replication lag and replication errors on outgoing VM replications and logs throttled
 * alerts for them. In the per-VM path, handleLagThresholdBreaches calls getLagMessage for each VM.
 * That method builds one ReplicationLagMessage per replication config by combining
 * getReplLagOrReplErrorMessage and getReplLagHealth, and throttles repeats through a map keyed by
 * VM, error code and repl link. The messages are then logged either merged per VM
 * (mergeVmLagMessages, logMultiple) or grouped by error code (logReplLagOrReplErrorMessages),
 * depending on how many VMs lag. The high frequency path, processHighFrequencyLagThresholdAlerts,
 * reads filesystem replication configs and keeps alerts in the static
 * hfsLagAlertTypeToLagMessageMap, which all instances share; each entry is reported once through
 * its okToAlert flag. When several alerts are combined, PRIORITIZED_MESSAGES decides which log
 * template represents them: the lowest index wins.
 */
package com.pelvemex.repl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.Replication;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Holds the snapshot inventory and replication manager it queries, plus the caller-supplied
 * throttle map for the per-VM path; the high frequency path keeps its state in the static map
 * instead.
 */
public class ReplicationLagManager {
    /**
     * Re-alert window of the per-VM path, read once at class load; the default 7 * 24 * 60 = 10080
     * minutes becomes 604,800,000 ms in okToAlertReplicationLag.
     */
    public static final long REPL_LAG_ALERT_THRESHOLD_MINUTE = Constants
            .getAsLong("pelvemex.repl.lag.alert.threshold.minute", 7 * 24 * 60 /* every 7 days */);
    /**
     * Prefix for the LogThrottler key of invalid-config warnings; the config id is appended so
     * each bad config is throttled on its own.
     */
    private static final String REPL_CONFIG_INVALID_LOG_KEY = "com.pelvemex.repl.ReplicationLagManager.replConfigInvalidLogKey";

    /**
     * Per-instance value in minutes; the default 60.0 gives a 3,600,000 ms window in
     * getHfsReplLagAlertThrottleThresholdInMillis.
     */
    protected double REP_HFS_LAG_ALERT_THRESHOLD_IN_MINUTE = Constants
            .getAsDouble("pelvemex.repl.hfs.lag.alert.threshold.minute", 60.00);
    protected static Logger logger = Logger.getLogger("repl");

    /** <ReplLinkId:AlertType, Repl Lag Message to report>*/
    protected static Map<String, ReplicationLagMessage> hfsLagAlertTypeToLagMessageMap = new HashMap<String, ReplicationLagMessage>();
    /**
     * Source of latest replicated and latest created snapshot times, looked up by instance UUID.
     */
    SnapshotInventory snapshotInventory_;
    /**
     * Supplies a VM's outgoing replication configs and resolves repl link ids to ReplLink objects.
     */
    ReplManager replManager_;
    // InstanceUuid_errorCode_replLinkId -> replication lag alert time
    Map<String, Long> uuidTolastReplicationLagAlertTimeMillisMap_;

    /**
     * Passes null as the throttle map. okToAlertReplicationLag and
     * clearAlertReplicationLagThrottle read that map without a null check, so the getLagMessage
     * path needs the three-argument constructor.
     */
    public ReplicationLagManager(SnapshotInventory snapshotInventory, ReplManager replManager) {
        this(snapshotInventory, replManager, null);
    }

    /**
     * Keeps the given map itself, not a copy, so throttle entries last as long as the caller keeps
     * the map and survive across calls.
     */
    public ReplicationLagManager(SnapshotInventory snapshotInventory, ReplManager replManager,
            Map<String, Long> uuidTolastReplicationLagAlertTimeMillisMap) {
        this.snapshotInventory_ = snapshotInventory;
        this.replManager_ = replManager;
        this.uuidTolastReplicationLagAlertTimeMillisMap_ = uuidTolastReplicationLagAlertTimeMillisMap;
    }

    /**
     * Example: the default of 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms.
     * okToRemoveVmFromHfsAlert compares an alert's age against this value.
     */
    protected double getHfsReplLagAlertThrottleThresholdInMillis() {
        // The HFS alert throttle window is the same as the HFS replication lag alerting threshold.
        return REP_HFS_LAG_ALERT_THRESHOLD_IN_MINUTE * 60 * 1000;
    }

    /**
     * Fields shared by a single-config message and a per-VM merged message. message selects the
     * log template, and date is the last replicated snapshot time or, when no snapshot exists, the
     * config creation time.
     */
    protected class BaseReplicationLagMessage {
        Log.Message message;
        String vmName;
        Date date;
        boolean underThresholdWithReplError;
        int lagThresholdHours;
        int lagThresholdMinutes;
        /**
         * Number of VMs besides the named one that share this alert. The high frequency path
         * raises it when a VM joins an entry and lowers it when one is removed.
         */
        int otherVMsCount = 0;
        /**
         * Instance UUIDs aggregated into one high frequency alert entry. The entry is removed from
         * the map once this set becomes empty.
         */
        Set<String> instanceUuidsMatchingLag = Sets.newHashSet();
        /**
         * Set to true only when a high frequency entry is first stored and set back to false after
         * it has been logged, so each entry is reported once while it stays in the map.
         */
        boolean okToAlert = false;
        /**
         * Time the message was built. The high frequency path only removes a VM from an alert once
         * this is older than the throttle window.
         */
        Date creationDate;
    }

    /**
     * One message per replication config. errorCode 0 means the config reported no error, and
     * replId and destination identify the link for the log line.
     */
    protected class ReplicationLagMessage extends BaseReplicationLagMessage {
        String errorDescription;
        int errorCode;
        long replId;
        String destination;
    }

    /**
     * One VM's messages folded together. totalErrors counts the merged messages, and errorMap
     * groups them by error code.
     */
    protected class ReplicationLagMessageMultiple extends BaseReplicationLagMessage {
        int totalErrors = 0;
        Map<Integer, ReplicationLagErrorInfo> errorMap;
    }

    /**
     * Messages sharing one error code. destinations and replIds are appended in step, so the same
     * index refers to the same repl link. minPriority is the lowest PRIORITIZED_MESSAGES index
     * seen and starts at Integer.MAX_VALUE.
     */
    protected class ReplicationLagErrorInfo {
        int errorCode;
        String errorDescription;
        List<String> destinations; // Note destinations + replIds together should make sense - they should refer to the same repl link.
        List<Long> replIds;
        int minPriority = Integer.MAX_VALUE;
    }

    /**
     * Result of getReplLagHealth: lag in ms, whether it counts as healthy, and the last replicated
     * snapshot time.
     */
    protected class ReplicationLagInfo {
        private long lag; // ms, the lag between current time and replication point
        private boolean isHealthy; // the boolean to decide the state of lag health
        private boolean hasLastReplSnapshot; // whether a last replicated snapshot is known
        /**
         * Epoch ms of the last replicated snapshot, or -1 when there is none; hasLastReplSnapshot
         * is derived from that sentinel.
         */
        private long lastReplSnapshotTime;

        public long getLag() {
            return lag;
        }

        public void setLag(long lag) {
            this.lag = lag;
        }

        public boolean isHealthy() {
            return isHealthy;
        }

        public void setHealthy(boolean isHealthy) {
            this.isHealthy = isHealthy;
        }

        public boolean isHasLastReplSnapshot() {
            return hasLastReplSnapshot;
        }

        public void setHasLastReplSnapshot(boolean hasLastReplSnapshot) {
            this.hasLastReplSnapshot = hasLastReplSnapshot;
        }

        public long getLastReplSnapshotTime() {
            return lastReplSnapshotTime;
        }

        public void setLastReplSnapshotTime(long lastReplSnapshotTime) {
            this.lastReplSnapshotTime = lastReplSnapshotTime;
        }
    }

    /**
     * Pairs a timestamp with a list of instance UUIDs; the list starts empty rather than null.
     */
    public class LastHighFrequencyAlertInfo {
        private long timestamp;
        private List<String> instanceUuids = new ArrayList<String>();

        public long getTimestamp() {
            return this.timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public List<String> getInstanceUuids() {
            return this.instanceUuids;
        }

        public void setInstanceUuids(List<String> instanceUuids) {
            this.instanceUuids = instanceUuids;
        }
    }

    /**
     * Returns the creation time of the latest replicated snapshot of a VM for the given replication.
     */
    protected Date getLastReplicateSnapshotDate(String uuid, long replId) {
        // Lookup is by both instance UUID and replication id, so each outgoing replication of the
        // same VM gets its own date; null means nothing has been replicated yet.
        return snapshotInventory_.getLatestReplicatedSnapshotCreationTime(uuid, replId);
    }

    protected SnapshotAttributes getLastReplicatedSnapshot(String uuid)
            throws PelvemexThriftException, TException {
        return this.snapshotInventory_.getLatestCreatedReplSnapshot(uuid);
    }

    /**
     * Returns an instance of the ReplService.
     *
     * @return The replication service interface.
     */
    protected Replication.Iface getReplService() {
        return ServiceFactory.getReplicationService();
    }

    /**
     * Returns null when the inventory has no snapshot for this UUID, otherwise that snapshot's
     * creation date.
     */
    protected Date getLastSnapshotDate(String uuid) {
        Snapshot lastSs = snapshotInventory_.getLatestSnapshot(uuid);
        if (lastSs == null) {
            return null;
        }
        return lastSs.getCreateDate();
    }

    protected Collection<ReplVmConfiguration> getReplConfig(String uuid) {
        // Configs whose source is this VM; getLagMessage treats a null and an empty result the
        // same way.
        return replManager_.findOutgoingReplVmConfigurations(uuid);
    }

    /**
     * Decides whether to alert and records the alert in one step. Example: vmId "a", errorCode 0
     * and a null link give key "a_0_". A first call finds no entry, treats the last alert time as
     * 0, returns true and stores now. Any later call within 10080 minutes returns false and leaves
     * the stored time unchanged, so the window counts from the last alert and not from the last
     * check.
     */
    protected boolean okToAlertReplicationLag(String vmId, int errorCode, String replLinkId) {
        long thresholdMs = REPL_LAG_ALERT_THRESHOLD_MINUTE * 60L * 1000L;
        long currentTime = System.currentTimeMillis();
        long lastReplicationLagAlertTimeMillis = 0;

        // A null link becomes "", so the key ends with an underscore and keeps the same shape as a
        // key with a link.
        if (replLinkId == null) {
            // Use "" instead of null in the key.
            replLinkId = "";
        }
        String key = vmId + "_" + errorCode + "_" + replLinkId;
        // With no entry the last time stays 0, which lies before any realistic now minus
        // threshold, so the first check for a key always alerts.
        Long lastReplicationLagAlert = uuidTolastReplicationLagAlertTimeMillisMap_.get(key);
        if (lastReplicationLagAlert != null) {
            lastReplicationLagAlertTimeMillis = lastReplicationLagAlert;
        }

        // if the lastReplicationLagAlertTimeMillis is before the threshold time than alert
        if (lastReplicationLagAlertTimeMillis < (currentTime - thresholdMs)) {
            // remember the alert time to prevent re-alerting the same VM within the current interval
            uuidTolastReplicationLagAlertTimeMillisMap_.put(key, new Long(currentTime));
            return true;
        }
        return false;
    }

    /**
     * Alerting a VM alerts an Vm for a specific error code, so we can't call remove right away.
     * We need to find all the error codes that match this vm and delete them all.
     *
     */
    protected void clearAlertReplicationLagThrottle(String uuid /* vm id */) {
        // Keys are collected first and removed afterwards, because removing from the key set
        // inside the for-each loop would throw ConcurrentModificationException.
        List<String> deleteList = new ArrayList<String>();
        for (String key : uuidTolastReplicationLagAlertTimeMillisMap_.keySet()) {
            // Keys start with the vm id followed by "_", so a prefix match drops the entries for
            // every error code and repl link of this VM at once.
            if (key.startsWith(uuid)) {
                deleteList.add(key);
            }
        }
        for (String deleteKey : deleteList) {
            uuidTolastReplicationLagAlertTimeMillisMap_.remove(deleteKey);
        }
    }

    protected boolean vmReplicationPaused(ReplVmConfiguration replConfig) {
        // Checks the state of this VM's own replication config; the repl link's state is checked
        // separately by systemReplicationPaused.
        return replConfig.getState().equals(ReplicationState.PAUSED);
    }

    protected boolean systemReplicationPaused(ReplVmConfiguration replConfig, String vmName) {
        // Check whether the repl link of this config is paused.
        String id = replConfig.getReplLink();
        ReplLink link = replManager_.findReplLink(id);
        // An unknown link id is logged as an error and counted as not paused, so the caller falls
        // through to the error-specific messages.
        if (link == null) {
            logger.error("ReplicationLagManager cannot find id for vm " + vmName);
            return false;
        }

        return link.getState().equals(ReplicationState.PAUSED);
    }

    /**
     * Example: fsCreationTimeInMs 1,000 gives new Date(1000); a value of 0 or less falls back to
     * the config's own create time.
     */
    protected Date getReplConfigCreateTime(ReplVmConfiguration replConfig) {
        // Prefer the filesystem creation time when it is set.
        return (replConfig.getFsCreationTimeInMs() > 0) ?
                new Date(replConfig.getFsCreationTimeInMs()) : replConfig.getCreateTime();
    }

    /**
     * Builds the alertable lag messages for one VM. The VM is looked up again by UUID, then each
     * replication config is turned into a message and a health result. Healthy configs are skipped
     * unless they carry one of two specific errors, and each remaining message is checked against
     * the throttle. Returns null when nothing is newly alertable; otherwise returns the new alerts
     * followed by the throttled ones.
     */
    protected List<ReplicationLagMessage> getLagMessage(VirtualMachine vm) {
        String instanceUuid = vm.uuid();
        // The UUID is read before vm is replaced, so a VM that the multiplexor no longer knows
        // still has a key for clearing its throttle entries.
        vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
        if (vm == null || vm.syntheticType().displayAsSynthetic()) {
            // for Synthetic VMs, always considers them not lagging
            LogThrottler.logWeekly(Log.Message.REPL_SKIP_LAG_THRESHOLD_SYNTHETIC_VM,
                    (vm == null) ? "" : vm.name(), instanceUuid);
            // Clearing the throttle means that if this VM lags again later, it alerts at once
            // instead of waiting out an old window.
            clearAlertReplicationLagThrottle(instanceUuid);
            return null;
        }

        // Try to find a replication config. If not found no need to check further.
        Collection<ReplVmConfiguration> replConfigs = getReplConfig(instanceUuid);
        if (CollectionUtils.isEmpty(replConfigs)) {
            clearAlertReplicationLagThrottle(instanceUuid);
            return null;
        }

        List<ReplicationLagMessage> lagMessageList = Lists.newArrayList();
        List<ReplicationLagMessage> notOkToAlertList = Lists.newArrayList();

        Iterator<ReplVmConfiguration> iterator = replConfigs.iterator();
        while (iterator.hasNext()) {
            ReplVmConfiguration replConfig = iterator.next();
            if (replConfig == null) {
                continue;
            }

            // A config without repl links gets an hourly-throttled warning keyed by its id and is
            // left out of lag checking.
            if (ArrayUtils.isEmpty(replConfig.getReplLinks())) {
                LogThrottler.logHourly(REPL_CONFIG_INVALID_LOG_KEY + "_" + replConfig.getId(),
                        Log.Message.REPL_INVALID_VM_CONFIG,
                        replConfig.getVmName() + ", " + replConfig.getVcenterInstanceUuid(),
                        "replLinks is empty: " + replConfig.toJson());
                continue;
            }

            // Passed to both builders so the message date and the health result rely on the same
            // snapshot time.
            Date lastReplicatedSnapshotDate = getLastReplicateSnapshotDate(instanceUuid, replConfig.getReplId());
            ReplicationLagMessage lagMessage = getReplLagOrReplErrorMessage(replConfig, lastReplicatedSnapshotDate);
            ReplicationLagInfo lagHealth = getReplLagHealth(replConfig, lastReplicatedSnapshotDate);

            // Large-file-size-not-supported and destination-not-found errors are reported even when the lag is healthy.
            boolean foundInterestedReplError = false;
            // These two error codes are reported whatever the lag, because the health check below
            // lets them through even when the lag is healthy.
            if ((lagMessage.errorCode == ReplErrorCode.ReplErrDestLargeFileSizeNotSupported.getValue())
                    || (lagMessage.errorCode == ReplErrorCode.ReplErrReplDestinationNotFound.getValue())) {
                foundInterestedReplError = true;
            }

            // Unhealthy configs continue on to the throttle check; healthy ones continue only with
            // one of the two errors above.
            if (lagHealth.isHealthy() && !foundInterestedReplError) {
                // If VM's replication lag is within the lag threshold, we should skip the alert
                continue;
            }

            if (lagMessage == null) {
                // if lagMessage is null then skip this config
                continue;
            }

            // Check if the replication is already alerted
            if (!okToAlertReplicationLag(instanceUuid, replConfig.getErrorCode(), replConfig.getReplLink())) {
                // Already alerted for this vm, error and repl link within the alert interval.
                notOkToAlertList.add(lagMessage);
                continue;
            }

            // we have a non-healthy replication
            lagMessageList.add(lagMessage);
        }

        // With no new alert the method returns null. The throttle is cleared only if no config was
        // held back by it either, so an active window survives while the VM still lags.
        if (CollectionUtils.isEmpty(lagMessageList)) {
            if (CollectionUtils.isEmpty(notOkToAlertList)) {
                clearAlertReplicationLagThrottle(instanceUuid);
            }
            return null;
        }

        // Throttled messages are returned only alongside at least one new alert, and always after
        // the new ones.
        lagMessageList.addAll(notOkToAlertList);
        return lagMessageList;
    }

    /**
     * Formats and logs one alert, then a second line with the repl ids.
     * REPL_LAG_THRESHOLD_BREACHED is the only template that takes moreLessStr, and NO_SNAPSHOTS is
     * logged without it. Any exception is caught and logged with the message identifier, so one
     * bad alert does not stop the caller's loop.
     */
    protected void log(Log.Message message, String vmName, int countMinusFirst, String date, String moreLessStr,
            String threshold, String error, int errorCode, String replId) {
        try {
            if (message == Log.Message.REPL_LAG_THRESHOLD_BREACHED) {
                LogThrottler.logHourly(message, vmName, countMinusFirst, date, moreLessStr, threshold, error, errorCode);
            } else if (message == Log.Message.REPL_LAG_THRESHOLD_BREACHED_NO_SNAPSHOTS) {
                LogThrottler.logHourly(message, vmName, countMinusFirst, date, threshold, error, errorCode);
            } else {
                String debugMessage = message.getFormattedMessage(vmName, countMinusFirst, date, threshold, error,
                        errorCode);
                // Other templates are formatted first; when LogThrottler.canLog rejects that text,
                // it goes only to the debug logger.
                if (LogThrottler.canLog(debugMessage, false)) {
                    LogThrottler.logHourly(message, vmName, countMinusFirst, date, threshold, error, errorCode);
                } else {
                    logger.debug(debugMessage);
                }
            }
            String multipleVms = "VM " + vmName;
            // Example: vmName "a" and countMinusFirst 2 give "VM a and 2 others"; 0 leaves just
            // "VM a".
            if (countMinusFirst > 0) {
                multipleVms += " and " + countMinusFirst + " others";
            }
            Log.log(Log.Message.REPL_LAG_THRESHOLD_REPL_ID_INFO, multipleVms, replId);
        } catch (Exception ex) {
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC, message.getIdentifier(), Log.backtrace(ex));
        }
    }

    /** Prioritized list of messages. */
    protected Log.Message PRIORITIZED_MESSAGES[] = new Log.Message[] {
            Log.Message.REPL_LAG_THRESHOLD_BREACHED,
            Log.Message.REPL_LAG_THRESHOLD_BREACHED_NO_SNAPSHOTS,
            Log.Message.REPL_LAG_THRESHOLD_BREACHED_PAUSED_VMS,
            Log.Message.REPL_LAG_THRESHOLD_BREACHED_PAUSED_SYSTEM,
            Log.Message.REPL_LAG_THRESHOLD_BREACHED_WAITING_PREVIOUS_REPLICATION,
            Log.Message.REPL_LAG_THRESHOLD_BREACHED_DEST_LRG_FILE_NOT_SUPPORTED,
            Log.Message.REPL_LAG_ERROR_MESSAGE_ERROR_ALERT,
    };

    /**
     * A lower index means higher priority; example: REPL_LAG_THRESHOLD_BREACHED_NO_SNAPSHOTS gives
     * 1. A message not in the list is logged and ranked last with Integer.MAX_VALUE.
     */
    protected int messagePriority(Log.Message message) {
        for (int i = 0; i < PRIORITIZED_MESSAGES.length; ++i) {
            if (PRIORITIZED_MESSAGES[i].equals(message)) {
                return i;
            }
        }
        Log.log(Log.Message.REPL_LAG_THRESHOLD_UNEXPECTED_MESSAGE, message);

        // Have it later in the list:
        return Integer.MAX_VALUE;
    }

    /**
     * Inverse of messagePriority. Any index outside the array, including the Integer.MAX_VALUE
     * given for unknown messages, is logged and mapped to
     * REPL_LAG_THRESHOLD_BREACHED_MULTIPLE_VMS.
     */
    protected Log.Message getMessageByPriority(int messagePriority) {
        if (0 <= messagePriority && messagePriority < PRIORITIZED_MESSAGES.length) {
            return PRIORITIZED_MESSAGES[messagePriority];
        }
        Log.log(Log.Message.REPL_LAG_THRESHOLD_UNEXPECTED_MESSAGE_PRIORITY, messagePriority);

        return Log.Message.REPL_LAG_THRESHOLD_BREACHED_MULTIPLE_VMS;
    }

    /**
     * Below the lagging VMs alert limit each message is logged on its own; at or above it the
     * whole list becomes one combined alert. The size check applies to the list given, which in
     * handleLagThresholdBreaches is one error-code group.
     */
    protected void logReplLagOrReplErrorMessages(List<ReplicationLagMessage> lagMessages) {
        String moreLessStr = "more";
        if (lagMessages.size() < Constants.getLaggingVmsAlertLimit()) {
            for (ReplicationLagMessage m : lagMessages) {
                String thresholdBreachTimeAndUnit = "";
                // Hours are used whenever they are positive; example: 0 hours and 30 minutes gives
                // "30 minutes".
                if (m.lagThresholdHours > 0L) {
                    thresholdBreachTimeAndUnit = m.lagThresholdHours + " hours";
                } else {
                    thresholdBreachTimeAndUnit = m.lagThresholdMinutes + " minutes";
                }

                // underThresholdWithReplError switches the wording to "less"; otherwise the alert
                // says "more".
                moreLessStr = m.underThresholdWithReplError ? "less" : "more";

                // The destination is appended to the VM name, and the repl id is turned into a
                // string for the follow-up log line.
                log(m.message, m.vmName + " on Vmstore " + m.destination, m.otherVMsCount, m.date.toString(),
                        moreLessStr, thresholdBreachTimeAndUnit, m.errorDescription, m.errorCode, "" + m.replId);
            }
            return;
        }
        // Display one alert with many vm's message
        int minLagThresholdHours = Integer.MAX_VALUE;
        // The combined alert shows a threshold range in hours, names the VM with the most recent
        // date, takes its error from the last message in the list, and uses the template with the
        // lowest priority index. The repl ids are joined with "; ".
        int maxLagThresholdHours = Integer.MIN_VALUE;
        String errorDescription = "";
        int errorCode = 0;
        Date youngestReplicaDate = null;
        String youngestLagger = null;
        int minPriority = Integer.MAX_VALUE;
        String replIds = "";
        for (ReplicationLagMessage lagMessage : lagMessages) {
            minLagThresholdHours = Math.min(minLagThresholdHours, lagMessage.lagThresholdHours);
            maxLagThresholdHours = Math.max(maxLagThresholdHours, lagMessage.lagThresholdHours);
            // A later date replaces an earlier one, so the alert names the VM whose date is most
            // recent, with that date.
            if (youngestReplicaDate == null || youngestReplicaDate.getTime() < lagMessage.date.getTime()) {
                youngestReplicaDate = lagMessage.date;
                youngestLagger = lagMessage.vmName;
            }
            // The last message in the list wins; within a group from handleLagThresholdBreaches
            // all messages share the same error code.
            errorDescription = lagMessage.errorDescription;
            errorCode = lagMessage.errorCode;
            minPriority = Math.min(minPriority, messagePriority(lagMessage.message));
            replIds += lagMessage.replId + "; ";
        }
        // Example: hours 2 and 6 give "2-6 hours"; if every message has 4 hours the result is "4
        // hours".
        String range = "" + minLagThresholdHours;
        if (minLagThresholdHours < maxLagThresholdHours) {
            range += "-" + maxLagThresholdHours;
        }
        range += " hours";
        moreLessStr = "more";
        // Every message other than the named one is counted as "others"; example: 5 messages give
        // 4.
        log(getMessageByPriority(minPriority), youngestLagger, lagMessages.size() - 1, youngestReplicaDate.toString(),
                moreLessStr, range, errorDescription, errorCode, replIds);
    }

    /**
     * Logs replication lag and replication error alerts for the given VMs.
     *
     * Below the lagging VMs alert limit, alerts are logged per VM; otherwise they are
     * aggregated by error code.
     *
     * @param virtualMachines VMs to check
     */
    public void handleLagThresholdBreaches(Collection<VirtualMachine> virtualMachines) {
        // The same loop fills both groupings, but only one of them is logged, depending on the VM
        // count below.
        Map<Integer, List<ReplicationLagMessage>> errorCodeToLagMessages = new HashMap<>();
        Map<String, List<ReplicationLagMessage>> vmIdToLagMessages = new HashMap<>();

        Iterator<VirtualMachine> itr = virtualMachines.iterator();
        while (itr.hasNext()) {
            VirtualMachine vm = itr.next();
            List<ReplicationLagMessage> lagMessageList = getLagMessage(vm);
            if (CollectionUtils.isEmpty(lagMessageList)) {
                // vm should not be lagging
                continue;
            }

            Iterator<ReplicationLagMessage> iterator = lagMessageList.iterator();
            while (iterator.hasNext()) {
                ReplicationLagMessage lagMessage = iterator.next();
                // Messages whose threshold is under an hour (0 hours and more than 0 minutes, e.g.
                // 45 minutes) are removed. The removal goes through the iterator of the list that
                // is also stored per VM, so both groupings see the filtered result. A message with
                // 0 hours and 0 minutes is kept.
                if ((lagMessage.lagThresholdHours <= 0L) && (lagMessage.lagThresholdMinutes > 0L)) {
                    // Only alert for hours. Skip this lagging vm.
                    iterator.remove();
                    continue;
                }

                List<ReplicationLagMessage> lagMessages = errorCodeToLagMessages.get(lagMessage.errorCode);
                if (lagMessages == null) {
                    lagMessages = new ArrayList<>();
                    errorCodeToLagMessages.put(lagMessage.errorCode, lagMessages);
                }
                lagMessages.add(lagMessage);
            }

            // The map key is getPelvemexUuid, not the instance UUID. The stored list may be empty
            // after filtering, in which case mergeVmLagMessages returns null and the VM is
            // skipped.
            vmIdToLagMessages.put(vm.getPelvemexUuid(), lagMessageList);
        }

        // The limit is compared with the number of lagging VMs, not messages. Example: with a
        // limit of 10, nine VMs are logged per VM even if they have twenty messages between them.
        if (vmIdToLagMessages.size() < Constants.getLaggingVmsAlertLimit()) {
            logMessagesForVM(vmIdToLagMessages);
        } else {
            // Aggregate lagging VMs by error code to reduce alerts sent.
            for (Map.Entry<Integer, List<ReplicationLagMessage>> entry : errorCodeToLagMessages.entrySet()) {
                List<ReplicationLagMessage> lagMessages = entry.getValue();
                logReplLagOrReplErrorMessages(lagMessages);
            }
        }
    }

    /**
     * Merges each VM's messages into one alert; VMs whose list ended up empty give null and are
     * left out.
     */
    protected void logMessagesForVM(Map<String, List<ReplicationLagMessage>> vmIdToLagMessages) {
        if (MapUtils.isNotEmpty(vmIdToLagMessages)) {
            List<ReplicationLagMessageMultiple> lagMessages = Lists.newArrayList();

            for (String vmId : vmIdToLagMessages.keySet()) {
                ReplicationLagMessageMultiple lagMessage = mergeVmLagMessages(vmId, vmIdToLagMessages.get(vmId));

                if (lagMessage != null) {
                    lagMessages.add(lagMessage);
                }
            }

            logMessagesMultiple(lagMessages);
        }
    }

    /**
     * The threshold text and the more or less wording follow the same rules as in
     * logReplLagOrReplErrorMessages, applied to the merged header fields.
     */
    protected void logMessagesMultiple(List<ReplicationLagMessageMultiple> lagMessagesMultiple) {
        for (ReplicationLagMessageMultiple m : lagMessagesMultiple) {
            String thresholdBreachTimeAndUnit = "";
            if (m.lagThresholdHours > 0L) {
                thresholdBreachTimeAndUnit = m.lagThresholdHours + " hours";
            } else {
                thresholdBreachTimeAndUnit = m.lagThresholdMinutes + " minutes";
            }

            String moreLessStr = m.underThresholdWithReplError ? "less" : "more";

            logMultiple(moreLessStr, thresholdBreachTimeAndUnit, m);
        }
    }

    /**
     * Logs one VM's merged alert. If there is one message, or one distinct error code, a single
     * specific line is logged. Otherwise every error is folded into one
     * REPL_LAG_THRESHOLD_BREACHED_MULTIPLE line.
     */
    protected void logMultiple(String moreLessStr, String threshold, ReplicationLagMessageMultiple lagMessageMultiple) {
        String vmName = lagMessageMultiple.vmName;
        int countMinusFirst = lagMessageMultiple.otherVMsCount;
        String date = lagMessageMultiple.date.toString();

        Collection<ReplicationLagErrorInfo> errorInfos = lagMessageMultiple.errorMap.values();
        Iterator<ReplicationLagErrorInfo> iterator = errorInfos.iterator();

        // Several configs with the same error code also take this branch, and their destinations
        // and repl ids are joined with ", ".
        if (lagMessageMultiple.totalErrors == 1 || errorInfos.size() == 1) {
            // only one error exists, log specific description
            if (iterator.hasNext()) {
                ReplicationLagErrorInfo info = iterator.next();
                String replIds = StringUtils.join(info.replIds, ", ");
                String destinations = StringUtils.join(info.destinations, ", ");

                Log.Message message = getMessageByPriority(info.minPriority);

                log(message, lagMessageMultiple.vmName + " on VMstore " + destinations, countMinusFirst, date,
                        moreLessStr, threshold, info.errorDescription, info.errorCode, "" + replIds);
            }

            return;
        }

        try {

            // multiple errors occurred, log all descriptions
            Set<Long> allReplIds = Sets.newHashSet();
            Set<String> allDestinations = Sets.newHashSet();

            String failMessage = "Last known errors: ";
            // Error codes whose priorities map to the same template are merged into the first info
            // seen, so only that info's description and code appear in the text.
            Map<Log.Message, ReplicationLagErrorInfo> messageToErrorInfoMap = new HashMap<Log.Message, ReplicationLagErrorInfo>();

            for (ReplicationLagErrorInfo info : lagMessageMultiple.errorMap.values()) {
                Log.Message message = getMessageByPriority(info.minPriority);

                // Merge errors that map to the same message
                ReplicationLagErrorInfo lagErrorInfo = messageToErrorInfoMap.get(message);
                if (lagErrorInfo == null) {
                    messageToErrorInfoMap.put(message, info);
                } else {
                    // This appends to the first info's own destination list in place, changing the
                    // entry that errorMap still holds.
                    lagErrorInfo.destinations.addAll(info.destinations);
                }

                allReplIds.addAll(info.replIds);
                allDestinations.addAll(info.destinations);
            }

            List<String> failedMsgList = new ArrayList<String>();

            for (Log.Message msg : messageToErrorInfoMap.keySet()) {

                ReplicationLagErrorInfo info = messageToErrorInfoMap.get(msg);
                String formattedMessage = "";

                // Identifiers are compared so that REPL_LAG_THRESHOLD_BREACHED gets the extra
                // moreLessStr argument its template takes, as in log().
                if (msg.getIdentifier().equals(Log.Message.REPL_LAG_THRESHOLD_BREACHED.getIdentifier())) {
                    formattedMessage = msg.getFormattedMessage(vmName, countMinusFirst, date, moreLessStr, threshold,
                            info.errorDescription, info.errorCode);
                } else {
                    formattedMessage = msg.getFormattedMessage(vmName, countMinusFirst, date, threshold,
                            info.errorDescription, info.errorCode);
                }

                // Blank destinations are dropped so the prefix never shows empty entries; with
                // none left, no prefix is added.
                List<String> nonBlankDestinations = new ArrayList<String>();
                if (CollectionUtils.isNotEmpty(info.destinations)) {
                    for (String dest : info.destinations) {
                        if (StringUtils.isNotBlank(dest)) {
                            nonBlankDestinations.add(dest);
                        }
                    }
                }

                String destinations = nonBlankDestinations.size() > 0
                        ? "(" + StringUtils.join(nonBlankDestinations, ", ") + ") "
                        : "";

                // Example: destinations d1 and d2 give "(d1, d2) " plus the text; after trimming,
                // a period is added unless the text already ends with one.
                formattedMessage = destinations + formattedMessage;

                formattedMessage = formattedMessage.trim();
                if (!formattedMessage.endsWith(".")) {
                    formattedMessage = formattedMessage + ".";
                }

                failedMsgList.add(formattedMessage);
            }

            // The parts are joined with " - ", after the "Last known errors: " lead-in.
            failMessage += StringUtils.join(failedMsgList, " - ");

            // allDestinations is a HashSet, so destinations appear once each, in no fixed order,
            // and blank values are not filtered out here.
            Log.log(Log.Message.REPL_LAG_THRESHOLD_BREACHED_MULTIPLE, vmName,
                    StringUtils.join(allDestinations, ", "), date, moreLessStr, threshold,
                    failMessage);

            Log.log(Log.Message.REPL_LAG_THRESHOLD_REPL_ID_INFO, "VM " + vmName,
                    StringUtils.join(allReplIds, ", "));

        } catch (Exception ex) {
            // A failure here is logged under the MULTIPLE template, so the caller's loop keeps
            // going with the next VM.
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC, Log.Message.REPL_LAG_THRESHOLD_BREACHED_MULTIPLE,
                    Log.backtrace(ex));
        }
    }

    /**
     * Copies only the shared header fields. Error details, destination and replId stay behind, and
     * errorMap is left for the caller to set. A null input gives null.
     */
    protected ReplicationLagMessageMultiple adaptLagMessageMultiple(ReplicationLagMessage lagMessage) {
        if (lagMessage == null) {
            return null;
        }

        ReplicationLagMessageMultiple lagMessageMultiple = new ReplicationLagMessageMultiple();

        lagMessageMultiple.date = lagMessage.date;
        lagMessageMultiple.creationDate = lagMessage.creationDate;
        lagMessageMultiple.lagThresholdHours = lagMessage.lagThresholdHours;
        lagMessageMultiple.lagThresholdMinutes = lagMessage.lagThresholdMinutes;
        lagMessageMultiple.message = lagMessage.message;
        lagMessageMultiple.otherVMsCount = lagMessage.otherVMsCount;
        lagMessageMultiple.underThresholdWithReplError = lagMessage.underThresholdWithReplError;
        lagMessageMultiple.vmName = lagMessage.vmName;

        return lagMessageMultiple;
    }

    /**
     * Starts both parallel lists with this message's single destination and repl id; the caller
     * sets minPriority.
     */
    protected ReplicationLagErrorInfo createLagErrorInfo(ReplicationLagMessage lagMessage) {
        ReplicationLagErrorInfo errorInfo = new ReplicationLagErrorInfo();
        errorInfo.errorCode = lagMessage.errorCode;
        errorInfo.errorDescription = lagMessage.errorDescription;

        errorInfo.destinations = Lists.newArrayList();
        errorInfo.destinations.add(lagMessage.destination);

        errorInfo.replIds = Lists.newArrayList();
        errorInfo.replIds.add(lagMessage.replId);

        return errorInfo;
    }

    /**
     * Takes the header fields from the first message and groups all messages by error code.
     * Example: codes 5, 5 and 0 give totalErrors 3 and errorMap {5: two destinations and two repl
     * ids, 0: one of each}, with each group's minPriority being the lowest of its messages'
     * priorities.
     */
    protected ReplicationLagMessageMultiple mergeVmLagMessages(String vmId, List<ReplicationLagMessage> lagMessages) {
        if (CollectionUtils.isEmpty(lagMessages)) {
            return null;
        }

        ReplicationLagMessage firstLagMessage = lagMessages.get(0);
        ReplicationLagMessageMultiple lagMessageMultiple = adaptLagMessageMultiple(firstLagMessage);
        lagMessageMultiple.errorMap = Maps.newHashMap();

        // A one-message list gives the same result the loop would, with totalErrors fixed at 1.
        if (lagMessages.size() == 1) {
            lagMessageMultiple.totalErrors = 1;
            ReplicationLagErrorInfo errorInfo = createLagErrorInfo(firstLagMessage);
            errorInfo.minPriority = messagePriority(firstLagMessage.message);
            lagMessageMultiple.errorMap.put(firstLagMessage.errorCode, errorInfo);
        } else {
            lagMessageMultiple.totalErrors = lagMessages.size();

            for (ReplicationLagMessage lagMessage : lagMessages) {
                ReplicationLagErrorInfo errorInfo = lagMessageMultiple.errorMap.get(lagMessage.errorCode);
                if (errorInfo == null) {
                    errorInfo = createLagErrorInfo(lagMessage);
                    errorInfo.minPriority = messagePriority(lagMessage.message);
                    lagMessageMultiple.errorMap.put(lagMessage.errorCode, errorInfo);
                } else {
                    errorInfo.minPriority = Math.min(errorInfo.minPriority, messagePriority(lagMessage.message));

                    List<String> destinations = errorInfo.destinations;
                    destinations.add(lagMessage.destination);

                    List<Long> replIds = errorInfo.replIds;
                    replIds.add(lagMessage.replId);
                }
            }
        }

        return lagMessageMultiple;
    }

    /**
     * Checks the replication lag of the enabled RPO VMs and reports lag or replication error alerts.
     *
     * @param replIds replication ids of the collection run; nothing is done when empty
     */
    public void processHighFrequencyLagThresholdAlerts(Set<Long> replIds) {
        // Only the emptiness of replIds is checked; the ids themselves are not used further.
        if (CollectionUtils.isEmpty(replIds)) {
            // Skip processing lag threshold for the collection run, there are no HFS VMs.
            return;
        }

        // Identify active HFS VMs whose replica lag needs to be checked.
        List<String> pelvemexUuids = RPOSnapshotManagerImpl.getInstance().getEnabledRPOVmPelvemexUuids();
        // UUIDs of VMs currently enabled for RPO snapshots, taken from the RPO snapshot manager
        // singleton.
        if (CollectionUtils.isEmpty(pelvemexUuids)) {
            return;
        }

        // Latest filesystem-side outgoing configs, keyed by pelvemex UUID so they can be matched
        // with the RPO list above.
        Multimap<String, ReplVmConfiguration> realTimeReplConfigMapByPelvemexUuid = ReplManager.getInstance()
                .fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();
        if (realTimeReplConfigMapByPelvemexUuid == null || realTimeReplConfigMapByPelvemexUuid.isEmpty()) {
            return;
        }

        for (String pelvemexUuid : pelvemexUuids) {
            // We can't check repl lag on VMs never enabled for replication.
            Collection<ReplVmConfiguration> replConfigs = realTimeReplConfigMapByPelvemexUuid.get(pelvemexUuid);
            if (CollectionUtils.isEmpty(replConfigs)) {
                continue;
            }

            for (ReplVmConfiguration replConfig : replConfigs) {
                // Only configs where this system is the replication source are checked.
                if (replConfig == null || !replConfig.isSource()) {
                    continue;
                }

                // The instance UUID identifies the VM in both the cached config lookup and the
                // alert membership sets.
                String instanceUuid = replConfig.getVcenterInstanceUuid();

                // Overrides the lag threshold in real-time replConfig
                Collection<ReplVmConfiguration> cachedOutgoingReplConfigs = getReplConfig(instanceUuid);
                // The threshold comes from the cached config with the same repl link, overwriting
                // the value on the fetched config object itself. If none matches, the fetched
                // value stays.
                if (CollectionUtils.isNotEmpty(cachedOutgoingReplConfigs)) {
                    for (ReplVmConfiguration cachedReplConfig : cachedOutgoingReplConfigs) {
                        if (cachedReplConfig.getReplLink().equals(replConfig.getReplLink())) {
                            // Use the lag threshold of the cached replication config with the same repl link.
                            replConfig.setLagThresholdMinutes(cachedReplConfig.getLagThresholdMinutes());
                            break;
                        }
                    }
                }

                // A null or non-positive time becomes a null date, which health and message
                // building treat as no replicated snapshot (creation lag and the NO_SNAPSHOTS
                // template).
                Long lastSyncTime = replConfig.getFsLastReplicatonSnapshotCreationTimeInMs();
                Date lastReplSnapshotDate = (lastSyncTime != null && lastSyncTime > 0) ? new Date(lastSyncTime) : null;
                ReplicationLagInfo lagHealth = getReplLagHealth(replConfig, lastReplSnapshotDate);
                String replLinkId = replConfig.getReplLink();

                ReplicationLagMessage replLagMessage = getReplLagOrReplErrorMessage(replConfig, lastReplSnapshotDate);
                if (replLagMessage == null) {
                    logger.debug("Failed to create a VM breach repl lag message");
                    continue;
                }
                // Example: link "L1" gives "L1:" plus the template identifier, so VMs on the same
                // link with the same template share one alert entry.
                String vmLagAlertType = buildLagAlertTypeKey(replLinkId, replLagMessage);

                // Unlike getLagMessage, any nonzero error code keeps a VM in the alert even when
                // its lag is healthy.
                if (lagHealth.isHealthy() && replLagMessage.errorCode == 0) {
                    // VM is healthy without replication error, so remove it from the alert map.
                    clearHighFrequencyLagAlert(instanceUuid);
                } else {
                    updateReplLagAlertMaps(instanceUuid, replLagMessage, vmLagAlertType, replConfig.getVmName());
                }
            }
        }

        // Log messages for all VMs identified as lagging before returning
        reportHighFrequencyReplLagOrReplErrorMessages();
    }

    /**
     * Removes the VM from each alert entry that contains it, but only when the entry is older than
     * the throttle window, so a young alert keeps it. Entries left with no VMs are dropped through
     * iter.remove, which is allowed during iteration.
     */
    protected void clearHighFrequencyLagAlert(String instanceUuid) {
        if (!hfsLagAlertTypeToLagMessageMap.isEmpty()) {
            Iterator<String> iter = hfsLagAlertTypeToLagMessageMap.keySet().iterator();
            while (iter.hasNext()) {
                String alertType = iter.next();
                ReplicationLagMessage lagMessage = hfsLagAlertTypeToLagMessageMap.get(alertType);
                if (lagMessage != null && lagMessage.instanceUuidsMatchingLag.contains(instanceUuid) &&
                        okToRemoveVmFromHfsAlert(alertType, lagMessage)) {
                    lagMessage.instanceUuidsMatchingLag.remove(instanceUuid);
                    lagMessage.otherVMsCount--;
                    if (lagMessage.instanceUuidsMatchingLag.isEmpty()) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Example: with a 60-minute window, an alert created 30 minutes ago returns false and one
     * created 61 minutes ago returns true.
     */
    private boolean okToRemoveVmFromHfsAlert(String alertType, ReplicationLagMessage lagMsg) {
        double throttleThreshold = getHfsReplLagAlertThrottleThresholdInMillis();

        // Only clear the alert when it was created longer ago than the alerting threshold.
        if (System.currentTimeMillis() - lagMsg.creationDate.getTime() > throttleThreshold) {
            return true; // VM replication lag alert can be removed
        }
        return false;
    }

    /**
     * Combines the repl link and the template identifier; the VM is not part of the key, so
     * entries are shared across VMs.
     */
    private String buildLagAlertTypeKey(String replLinkId, ReplicationLagMessage lagMessage) {
        return replLinkId + ":" + lagMessage.message.getIdentifier();
    }

    /**
     * A new key stores this message as the entry and marks it for reporting. For an existing key
     * only the VM is added and the count raised, so the entry keeps the first VM's name, date and
     * error. A VM already in the set is not counted twice.
     */
    private void updateReplLagAlertMaps(String instanceUuid, ReplicationLagMessage replLagMessage, String lagAlertType,
            String vmName) {
        // The map is static, so re-creating it here affects every instance.
        if (hfsLagAlertTypeToLagMessageMap == null) {
            logger.debug("Creating lag alert type to lag message map before adding possible lag alerts for VM '"
                    + instanceUuid + "'.");
            hfsLagAlertTypeToLagMessageMap = new HashMap<String, ReplicationLagMessage>();
        }

        ReplicationLagMessage lagMsgInMap = hfsLagAlertTypeToLagMessageMap.get(lagAlertType);
        if (lagMsgInMap == null) {
            // Alert type is not tracked in the map yet, so start with this message and mark it to be reported.
            replLagMessage.okToAlert = true;
            replLagMessage.instanceUuidsMatchingLag.add(instanceUuid);
            hfsLagAlertTypeToLagMessageMap.put(lagAlertType, replLagMessage);
        } else {
            // Add another VM to be aggregated within the same possible lag alert.
            if (!lagMsgInMap.instanceUuidsMatchingLag.contains(instanceUuid)) {
                lagMsgInMap.instanceUuidsMatchingLag.add(instanceUuid);
                lagMsgInMap.otherVMsCount++;
            }
        }
    }

    /**
     * Logs each flagged entry once and then clears its flag, so later runs stay silent until the
     * entry is removed and created again. The assert only runs with assertions enabled; the
     * explicit null check covers the other case.
     */
    private void reportHighFrequencyReplLagOrReplErrorMessages() {
        assert (hfsLagAlertTypeToLagMessageMap != null) : "Lag alert type to last alert time is null, this should always be valid coming from SnapshotHighFrequencyService.";
        if (hfsLagAlertTypeToLagMessageMap == null) {
            logger.debug("Replication lag manager cannot report high frequency lag alerts, "
                    + "VM to lag alert information has not been provided.");
            return;
        }

        if (!hfsLagAlertTypeToLagMessageMap.isEmpty()) {
            for (String lagAlertType : hfsLagAlertTypeToLagMessageMap.keySet()) {
                ReplicationLagMessage lagAlertMsg = hfsLagAlertTypeToLagMessageMap.get(lagAlertType);
                if (lagAlertMsg != null && lagAlertMsg.okToAlert) {
                    // pass a single message because the threshold may differ per vm so we can't combine them
                    logReplLagOrReplErrorMessages(Arrays.asList(lagAlertMsg));
                    lagAlertMsg.okToAlert = false; // now we reported lag alert, need to reset flag
                }
            }
        }
    }

    /**
     * Returning the replication lag health of current VM<br>
     *
     * This methods will convert the last replication snapshot time to lag time, mark the health
     * state as true if is by comparing lag time to lag threshold<br>
     *
     * This method is used by both legacy replication and high frequency replication logic
     *
     * @param replConfig ReplVmConfiguration
     * @param lastReplicatedSnapshotDate last replicated snapshot date
     * @return ReplicationLagInfo object
     */
    private ReplicationLagInfo getReplLagHealth(ReplVmConfiguration replConfig, Date lastReplicatedSnapshotDate) {
        // Computes the lag and decides health against the config's threshold. A config counts as
        // healthy if the lag from its last snapshot, or the time since its creation, is under the
        // threshold.
        ReplicationLagInfo lagInfo = new ReplicationLagInfo();

        long lagThresholdMillis = replConfig.getLagThresholdMillis();
        lagInfo.setLastReplSnapshotTime(lastReplicatedSnapshotDate != null ? lastReplicatedSnapshotDate.getTime() : -1);
        lagInfo.setHasLastReplSnapshot(lagInfo.getLastReplSnapshotTime() != -1);

        long currentTime = System.currentTimeMillis();
        // One minute of grace is added to the creation time before any age is measured from it.
        long replConfigCreateTime = getReplConfigCreateTime(replConfig).getTime() + 60000L;
        // A creation time (plus grace) in the future gives a creation lag of 0 instead of a
        // negative value.
        long creationLag = (currentTime > replConfigCreateTime) ? currentTime - replConfigCreateTime : 0L;
        long lagThresholdTimestamp = currentTime - replConfig.getLagThresholdMillis();

        // Without a replicated snapshot, the lag is measured from config creation. Example:
        // threshold 60 min, config created 10 h ago, last snapshot 2 h ago gives lag 120 min and
        // creation lag about 599 min, so it is unhealthy.
        long lag = !lagInfo.isHasLastReplSnapshot() ? creationLag : currentTime - lagInfo.getLastReplSnapshotTime();

        // compare lag with lag threshold, mark healthy state for the VM if lag < threshold,
        // mark healthy state as well if replication config creation time is within threshold
        if ((lag < lagThresholdMillis) || (creationLag < lagThresholdMillis)) {
            // Example: a config created 30 min ago with no snapshot has a creation lag of 29 min,
            // which is under 60, so it is healthy.
            lagInfo.setHealthy(true);
        }

        // If the repl config was just created, it should continue to be healthy.
        if (replConfigCreateTime > lagThresholdTimestamp) {
            // Healthy whenever the creation time plus grace lies inside the last threshold period,
            // including creation times in the future.
            lagInfo.setHealthy(true);
        }

        lagInfo.setLag(lag);
        return lagInfo;
    }

    /**
     * Builds the default message: REPL_LAG_THRESHOLD_BREACHED, error code 0, an empty description,
     * and the given snapshot date, which may be null. The destination text comes from the
     * ReplManager singleton.
     */
    private ReplicationLagMessage getVmReplLagBreachMessage(ReplVmConfiguration replConfig,
            Date lastReplicatedSnapshotDate) {
        if (replConfig == null) {
            logger.debug("Unable to create a VM breach repl lag message due to a null repl config");
            return null;
        }

        String vmName = replConfig.getVmName();
        ReplicationLagMessage lagMessage = new ReplicationLagMessage();
        // Marks when this message was built, which starts the window okToRemoveVmFromHfsAlert
        // checks.
        lagMessage.creationDate = new Date();
        lagMessage.errorDescription = "";
        lagMessage.okToAlert = false;
        lagMessage.instanceUuidsMatchingLag = Sets.newHashSet();
        lagMessage.errorCode = 0;
        lagMessage.vmName = vmName;
        lagMessage.lagThresholdHours = replConfig.getLagThresholdHours();
        lagMessage.lagThresholdMinutes = replConfig.getLagThresholdMinutes();
        lagMessage.replId = replConfig.getReplId();
        lagMessage.destination = ReplManager.getInstance().getDestinationDisplay(replConfig);

        lagMessage.date = lastReplicatedSnapshotDate;
        lagMessage.message = Log.Message.REPL_LAG_THRESHOLD_BREACHED;
        return lagMessage;
    }

    /**
     * Get replication lag or replication error message
     *
     * @param replConfig ReplVmConfiguration
     * @param lastReplicatedSnapshotDate last replicated snapshot date, null if there is none
     * @return The lag message; when there is no replicated snapshot its date is the repl config
     * creation time. If the repl config has an error, the error is included. Returns null for a
     * null repl config.
     */
    private ReplicationLagMessage getReplLagOrReplErrorMessage(ReplVmConfiguration replConfig,
            Date lastReplicatedSnapshotDate) {
        // Returns null only for a null config. A missing snapshot date is replaced by the config
        // creation time.
        if (replConfig == null) {
            logger.debug("Unable to create a repl lag message due to a null repl config");
            return null;
        }

        String vmName = replConfig.getVmName();
        ReplicationLagMessage lagMessage = getVmReplLagBreachMessage(replConfig, lastReplicatedSnapshotDate);
        if (lastReplicatedSnapshotDate == null) {
            // no last replicated snapshot
            lagMessage.date = getReplConfigCreateTime(replConfig);
            lagMessage.message = Log.Message.REPL_LAG_THRESHOLD_BREACHED_NO_SNAPSHOTS;
        }

        // Later assignments override earlier ones: an error replaces NO_SNAPSHOTS with the error
        // template, and the pause and specific-error checks below replace both. The description
        // and code are kept either way.
        if (replConfig.getErrorCode() != 0) {
            lagMessage.errorDescription = replConfig.getErrorDetailedDescription();
            lagMessage.errorCode = replConfig.getErrorCode();

            // A trailing period is added so that joined error texts read as sentences.
            if (!lagMessage.errorDescription.endsWith(".")) {
                lagMessage.errorDescription += ".";
            }
            lagMessage.message = Log.Message.REPL_LAG_ERROR_MESSAGE_ERROR_ALERT;
        }

        // Paused replication and specific errors get their own messages.
        if (vmReplicationPaused(replConfig)) {
            // VM-level pause wins over link pause and error codes, and when it applies
            // systemReplicationPaused is not called. Example: ReplErrDestinationBusy on an
            // unpaused VM and link gives WAITING_PREVIOUS_REPLICATION.
            lagMessage.message = Log.Message.REPL_LAG_THRESHOLD_BREACHED_PAUSED_VMS;
        } else if (systemReplicationPaused(replConfig, vmName)) {
            lagMessage.message = Log.Message.REPL_LAG_THRESHOLD_BREACHED_PAUSED_SYSTEM;
        } else if (replConfig.getErrorCode() == ReplErrorCode.ReplErrDestinationBusy.getValue()) {
            lagMessage.message = Log.Message.REPL_LAG_THRESHOLD_BREACHED_WAITING_PREVIOUS_REPLICATION;
        } else if (replConfig.getErrorCode() == ReplErrorCode.ReplErrDestLargeFileSizeNotSupported.getValue()) {
            lagMessage.message = Log.Message.REPL_LAG_THRESHOLD_BREACHED_DEST_LRG_FILE_NOT_SUPPORTED;
        }
        return lagMessage;
    }

    /**
     * Returns the multiplexor singleton; getLagMessage uses it for the fresh VM lookup, and a
     * subclass can override it.
     */
    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }
}
