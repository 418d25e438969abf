/*
 * Declares the storage contract for service groups and their replication statistics. It covers
 * lookup by uuid or name with an optional record-type filter, creating, updating and deleting
 * groups with an optional soft delete, and saving, loading and deleting ReplGroupStats. It also
 * covers setting sync-replication config state and purging soft-deleted groups before a cutoff
 * date. What reset clears depends on the implementation.
 */
package com.pelvemex.svg.persist;

import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface ServiceGroupPersistence {

    /**
     * Filter passed to the lookup overloads to choose active records, deleted records, or both;
     * the overloads without it leave that choice to the implementation.
     */
    public static enum IncludeRecordType {
        ACTIVE_ONLY, DELETED_ONLY, BOTH
    }

    void reset();

    Collection<ServiceGroup> getServiceGroups();
    Collection<ServiceGroup> getServiceGroups(IncludeRecordType includeType);
    Collection<ServiceGroup> refreshAndGetServiceGroups();
    Collection<ServiceGroup> refreshAndGetServiceGroups(IncludeRecordType includeType);
    ServiceGroup getServiceGroup(String uuid);
    ServiceGroup getServiceGroup(String uuid, IncludeRecordType includeType);
    ServiceGroup getServiceGroupByName(String name);
    ServiceGroup getServiceGroupByName(String name, IncludeRecordType includeType);

    /**
     * Every method that writes (create, update, delete, save, set, purge) declares
     * ServiceGroupException, while the lookups declare no checked exception.
     */
    String createServiceGroup(ServiceGroup sg) throws ServiceGroupException;
    void updateServiceGroup(String uuid, String name, String description, String destSubdir, int alertLagThreshold, String replLinkId,
            boolean hfsEnabled) throws ServiceGroupException;
    void updateGenericServiceGroup(GenericServiceGroup group) throws ServiceGroupException;
    void updateFailoverGroup(FailoverGroup group) throws ServiceGroupException;

    ServiceGroup deleteServiceGroup(String uuid) throws ServiceGroupException;
    /**
     * The softDelete flag chooses between soft deletion and full removal;
     * purgeSoftDeletedServiceGroups takes a cutoff Date for clearing soft-deleted groups later.
     */
    ServiceGroup deleteServiceGroup(String uuid, boolean softDelete) throws ServiceGroupException;

    String getLatestReplStatsIdForGroup(String uuid);
    ReplGroupStats saveReplGroupStats(ReplGroupStats stats) throws ServiceGroupException;
    ReplGroupStats deleteReplGroupStats(String statsId) throws ServiceGroupException;
    List<ReplGroupStats> getReplGroupStatsByGroup(String groupId);
    ReplGroupStats getReplGroupStats(String statsId);
    ReplGroupStats getCompletedReplGroupStats(String statsId);
    Collection<ReplGroupStats> getReplGroupStats();

    void setSyncReplConfigState(String id, SyncReplConfigState configState) throws ServiceGroupException;

    Collection<String> purgeSoftDeletedServiceGroups(Date purgeServiceGroupsCutoffDate) throws ServiceGroupException;
}
