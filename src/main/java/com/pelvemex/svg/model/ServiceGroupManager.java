/*
 * Declares the operations on service groups: listing them by deleted state and capability,
 * creating, updating, deleting and purging them, member lookups, replication stats records, sync
 * repl control and state, performance stats and quota config. The interface also holds one static
 * ReentrantLock; as an interface field it is public, static and final, so all implementations and
 * callers share the same instance, though no method here takes it. Failures come back as thrown
 * exceptions, and the sync repl control methods also return a SyncReplError.
 */
package com.pelvemex.svg.model;

import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.ipc.generated.QuotaStats;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.syncrepl.SyncReplFSException;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.util.PelvemexException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.thrift.TException;

public interface ServiceGroupManager {
    /**
     * Reentrant, so a thread holding it may lock again but must unlock once per lock call before
     * another thread can take it.
     */
    static final ReentrantLock lock = new ReentrantLock();

    public enum IncludeRecordType {
        ACTIVE_ONLY, DELETED_ONLY, BOTH
    };

    public Collection<ServiceGroup> getServiceGroups();

    public Collection<ServiceGroup> getServiceGroups(IncludeRecordType includeRecordType);

    public Collection<ServiceGroup> getServiceGroups(Set<ServiceGroupCapabilityType> capabilityTypes, IncludeRecordType includeRecordType);

    public Collection<FailoverGroup> getFailoverGroups();

    public FailoverGroup getFailoverGroup(String failoverGroupId);

    public ServiceGroup getServiceGroup(String id);

    /**
     * ServiceGroupException extends PelvemexException, so a caller catching both must catch
     * ServiceGroupException first, or the later catch is unreachable and will not compile.
     */
    public String createServiceGroup(ServiceGroup svg)
            throws ServiceGroupException, PelvemexException, TException, SyncReplFSException;

    /**
     * This and the next method return GenericServiceGroup rather than ServiceGroup.
     */
    public Collection<GenericServiceGroup> getSyncReplServiceGroups();

    public Collection<GenericServiceGroup> getServiceGroupByCapability(ServiceGroupCapabilityType capabilityType);

    /**
     * Four String parameters sit in a row, so swapping id, name, description or dest subdir
     * still compiles. The alert lag threshold is in minutes.
     */
    public void updateServiceGroup(String id, String name, String description, String destSubdir, int alertLagThreshold,
            String replLinkId, boolean hfsEnabled) throws ServiceGroupException;

    /**
     * Takes the whole object, whereas updateServiceGroup takes its fields one by one.
     */
    public void updateGenericServiceGroup(GenericServiceGroup svg)
            throws ServiceGroupException, PelvemexException, TException, SyncReplFSException, InterruptedException;

    public void updateFailoverGroup(FailoverGroup failoverGroup) throws ServiceGroupException;

    /**
     * Both delete forms return a ServiceGroup and may throw InterruptedException; this form adds
     * the reuseClusterIpAddress and forceDelete flags.
     */
    public ServiceGroup deleteServiceGroup(
            String id, boolean reuseClusterIpAddress, boolean forceDelete)
                    throws PelvemexException, InterruptedException;

    public ServiceGroup deleteServiceGroup(String id) throws PelvemexException, InterruptedException;

    public void deleteServiceGroupSnapshotSchedules(String id) throws ServiceGroupException;

    public Collection<ServiceGroupMember> getServiceGroupMembers(String id);

    /**
     * Finds a group from one of its members' Pelvemex uuid; the next method finds one from an
     * instance uuid.
     */
    public ServiceGroup lookupServiceGroup(String memberPelvemexUuid);

    public ServiceGroup lookupServiceGroupByInstanceUuid(String instanceUuid);

    /**
     * Returns a stats id string of the kind that getReplGroupStats, getCompletedReplGroupStats and
     * deleteReplGroupStats take.
     */
    public String getLatestReplStatsIdForGroup(String serviceGroupId);

    public ReplGroupStats saveReplGroupStats(ReplGroupStats replGroupStats) throws ServiceGroupException;

    public ReplGroupStats deleteReplGroupStats(String statsId) throws ServiceGroupException;

    public List<ReplGroupStats> getReplGroupStatsByGroup(String groupId);

    public ReplGroupStats getReplGroupStats(String statsId);

    public ReplGroupStats getCompletedReplGroupStats(String statsId);

    public Collection<ReplGroupStats> getReplGroupStats();

    /**
     * These return a SyncReplError as well as declaring exceptions; the all-groups forms below
     * return a list of them and declare only ServiceGroupException.
     */
    public SyncReplError makePrimary(String id, String newPrimaryIp) throws TException, InterruptedException, ServiceGroupException;

    public SyncReplError pauseSyncRepl(String id) throws ServiceGroupException, TException, InterruptedException;

    public SyncReplError resumeSyncRepl(String id) throws ServiceGroupException, TException, InterruptedException;

    public List<SyncReplError> pauseAllSyncRepl() throws ServiceGroupException;

    public List<SyncReplError> resumeAllSyncRepl() throws ServiceGroupException;

    public SyncReplConfigState getSyncReplConfigState(String svgId);

    public Map<String, SyncReplStatusDowntimeRecord> getSyncReplStateDowntime();

    public Map<String, SyncReplGetStateInfo> getSyncReplGetStateInfoFromFs() throws TException;

    /**
     * The time range is given as Dates; offset and limit, which page through the points, are plain ints.
     */
    public Map<String, List<PerfStatsNormalizedSvgDataPoint>> getServiceGroupStats(List<String> ids, Date fromTime, Date toTime,
            int offset, int limit) throws ServiceGroupException;

    public Map<String, PerfStatsNormalizedSvgDataPoint> getLatestServiceGroupStats(List<String> ids) throws ServiceGroupException;

    public void refresh();

    public SyncReplError testSyncReplConfig(ServiceGroup svg) throws TException, ServiceGroupException;

    public void purgeSoftDeletedServiceGroups() throws ServiceGroupException;

    /**
     * Takes a set, so one call can cover several capability types.
     */
    public void cleanUpConfigurations(Set<ServiceGroupCapabilityType> type) throws PelvemexException, InterruptedException;

    /*
    * Quota management.
    */
    public void createQuotaConfig(String id, QuotaConfig quotaConfig)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityAlreadyExistsException, PelvemexException, InterruptedException, TException, PelvemexThriftException;

    /**
     * Create declares ServiceGroupCapabilityAlreadyExistsException, while this and delete declare
     * ServiceGroupCapabilityNotFoundException; all three declare ServiceGroupNotFoundException.
     * Each of these extends PelvemexException, also declared, so its catch must come before one
     * for PelvemexException.
     */
    public void updateQuotaConfig(String id, QuotaConfig quotaConfig)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityNotFoundException, PelvemexException, InterruptedException, TException, PelvemexThriftException;

    public QuotaConfig deleteQuotaConfig(String id)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityNotFoundException, PelvemexException, InterruptedException, TException, PelvemexThriftException;

    public Map<String, QuotaStats> getQuotaStatsFromFs() throws PelvemexThriftException, TException;

    public SyncReplError testQuorumServer(QuorumServer quorumServer) throws TException, ServiceGroupException;
}
