/*
 * Defines what a service group exposes: id, name and description, a creator kind, create and
 * update times, a deleted flag, a member collection with batch add and remove, and optional
 * capability configs for snapshot schedule, replication, Srm failover, sync repl and quota. Some
 * parts, such as the quota and sync repl configs, the creator kind and the update time, have
 * getters only here.
 */
package com.pelvemex.svg.model;

import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.repl.ReplCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotScheduleConfig;
import com.pelvemex.svg.model.capability.srm.SrmFailoverConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;

import java.util.Collection;
import java.util.Date;

public interface ServiceGroup {
    /**
     * Property keys with their own string names: getName returns the key, while the built-in
     * name() returns the constant, so REPLICATION_LINK_ID gives "replLinkId" from getName but
     * "REPLICATION_LINK_ID" from name().
     */
    public enum StandardProperty {

        SNAPSHOT_SCHEDULE_ID("snapshotScheduleId"), REPLICATION_LINK_ID("replLinkId"), SOURCE_DIR("sourceDir"), DESTINATION_DIR(
                "destinationDir");

        private String name;

        private StandardProperty(String propertyName) {
            name = propertyName;
        }

        public String getName() {
            return name;
        }

    }

    public void setId(String id);

    public String getId();

    public void setName(String name);

    public String getName();

    public void setDescription(String description);

    public String getDescription();

    public ServiceGroupCreatorType getCreatorType();

    public SnapshotScheduleConfig getSnapshotSchedule();

    public void setSnapshotSchedule(SnapshotScheduleConfig snapshotSchedule);

    public ReplCapabilityConfig getReplConfig();

    public void setReplConfig(ReplCapabilityConfig replCapabilityConfig);

    public SrmFailoverConfig getSrmConfig();

    public void setSrmConfig(SrmFailoverConfig srmConfig);

    /**
     * Membership is handled in batches: add and remove each take a collection and return a
     * collection, and containsMember checks a single member.
     */
    public Collection<ServiceGroupMember> getAllMembers();

    public Collection<ServiceGroupMember> addMembers(Collection<ServiceGroupMember> members);

    public Collection<ServiceGroupMember> removeMembers(Collection<ServiceGroupMember> members);

    public Collection<ServiceGroupMember> removeAllMembers();

    public boolean containsMember(ServiceGroupMember member);

    public Date getUpdateTime();

    public SyncReplConfig getSyncReplConfig();

    public void setDeleted(boolean deleted);

    public boolean isDeleted();

    public Date getCreateTime();

    public void setCreateTime(Date createTime);

    public boolean isFailoverGroup();

    public QuotaConfig getQuotaConfig();
}
