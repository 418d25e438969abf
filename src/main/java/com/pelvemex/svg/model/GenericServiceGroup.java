/*
 * Models a service group as plain identity and timestamp fields plus two delegates: a membership
 * manager that answers every member call and a capability manager that holds the per-type
 * settings. The snapshot, replication, SRM, SyncRepl, QoS and quota accessors are typed views onto
 * that capability map: getters unwrap the stored capability's inner config and cast it, and
 * setters wrap a config in its capability class and store it under its type. The constructors and
 * both manager setters replace a null manager with an empty static member list or an empty
 * insertion-ordered capability map, so the delegating methods need no null check.
 */
package com.pelvemex.svg.model;

import com.google.gson.Gson;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.svg.manager.capability.DefaultCapabilityManager;
import com.pelvemex.svg.manager.capability.ServiceGroupCapabilityManager;
import com.pelvemex.svg.manager.rules.ServiceGroupMembershipManager;
import com.pelvemex.svg.manager.rules.ServiceGroupRules;
import com.pelvemex.svg.manager.rules.StaticServiceGroupMembershipManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaCapabilityConfig;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.repl.ReplCapabilityConfig;
import com.pelvemex.svg.model.capability.repl.ReplicationCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotScheduleConfig;
import com.pelvemex.svg.model.capability.srm.SrmFailoverConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.model.rules.SubmountBasedRule;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A service group whose members come from its membership manager (a fixed list or a rule) and
 * whose settings are capabilities kept by its capability manager. A missing manager stands for a
 * fixed member list or an empty capability set.
 */
public class GenericServiceGroup implements ServiceGroup {
    protected static Logger logger = Logger.getLogger("svg");

    private String id;
    private String name;
    private String description;
    protected String tag;
    private Date updateTime;
    private Date createTime;
    private ServiceGroupCreatorType creatorType;
    private ServiceGroupMembershipManager membershipManager;
    private ServiceGroupCapabilityManager capabilityManager;
    private boolean deleted;
    /**
     * Set only through the constructors; the two shorter ones pass 0.
     */
    private long lastNameDescriptionChangeTimestamp;

    public GenericServiceGroup(String id, String name, String description, String tag, Date updateTime,
            ServiceGroupCreatorType creatorType) {
        // Passes null managers, which the full constructor turns into the defaults.
        this(id, name, description, tag, updateTime, creatorType, null, null);
    }

    public GenericServiceGroup(String id, String name, String description, String tag, Date updateTime,
            ServiceGroupCreatorType creatorType, ServiceGroupMembershipManager membershipManager,
            ServiceGroupCapabilityManager capabilityManager) {
        // New groups start as not deleted, with a zero name and description timestamp.
        this(id, name, description, tag, updateTime, creatorType, membershipManager, capabilityManager, false, 0L);
    }

    public GenericServiceGroup(String id, String name, String description, String tag, Date updateTime,
            ServiceGroupCreatorType creatorType, ServiceGroupMembershipManager membershipManager,
            ServiceGroupCapabilityManager capabilityManager, boolean deleted,
            long lastNameDescriptionChangeTimestamp) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.tag = tag;
        this.updateTime = updateTime;
        this.creatorType = creatorType;
        // Goes through the setter so a null manager becomes the default; createTime is not set
        // here and stays null until setCreateTime.
        setMembershipManager(membershipManager);
        setCapabilityManager(capabilityManager);
        this.deleted = deleted;
        this.lastNameDescriptionChangeTimestamp = lastNameDescriptionChangeTimestamp;
    }

    public ServiceGroupMembershipManager getMembershipManager() {
        return membershipManager;
    }

    public void setMembershipManager(ServiceGroupMembershipManager membershipManager) {
        this.membershipManager = membershipManager != null ? membershipManager
                : new StaticServiceGroupMembershipManager();
    }

    public ServiceGroupCapabilityManager getCapabilityManager() {
        return capabilityManager;
    }

    public void setCapabilityManager(ServiceGroupCapabilityManager capabilityManager) {
        // A LinkedHashMap keeps capability types in the order they were first added, which is the
        // order getAllCapabilities reports.
        this.capabilityManager = capabilityManager != null ? capabilityManager
                : new DefaultCapabilityManager(new LinkedHashMap<ServiceGroupCapabilityType, ServiceGroupCapabilityConfig>());
    }

    public ServiceGroupRules getServiceGroupRules() {
        // Null for a static manager; for a submount-based one, its rule object.
        return membershipManager.getServiceGroupRules();
    }

    /**
     * The submount of a submount based rule, or null for any other rule.
     */
    public String getSubmount() {
        ServiceGroupRules rules = getServiceGroupRules();
        // Static groups get null from getServiceGroupRules, and instanceof is false for null, so
        // they give null here without a separate check.
        return rules instanceof SubmountBasedRule ? ((SubmountBasedRule) rules).getSubmount() : null;
    }

    /**
     * The submount, for a group that has a SyncRepl config; null otherwise.
     */
    public String getSyncReplSubmount() {
        // Null either when there is no SyncRepl config or when the rule is not submount based.
        return getSyncReplConfig() != null ? getSubmount() : null;
    }

    public ServiceGroupCapabilityConfig getCapability(ServiceGroupCapabilityType type) {
        // Each capability call below goes straight to the capability manager; with the default
        // one, the results are those of its map.
        return capabilityManager.getCapability(type);
    }

    public void addCapability(ServiceGroupCapabilityType type, ServiceGroupCapabilityConfig config) {
        capabilityManager.addCapability(type, config);
    }

    public ServiceGroupCapabilityConfig removeCapability(ServiceGroupCapabilityType type) {
        return capabilityManager.removeCapability(type);
    }

    public List<ServiceGroupCapabilityType> getAllCapabilities() {
        return capabilityManager.getAllCapabilities();
    }

    public boolean isSupported(ServiceGroupCapabilityType type) {
        // A type counts as supported when any capability object is stored under it, even one whose
        // inner config is null.
        return getCapability(type) != null;
    }

    private Object getCapabilityConfig(ServiceGroupCapabilityType type) {
        ServiceGroupCapabilityConfig capability = getCapability(type);
        // Unwraps the stored capability; the typed getters cast the result, so a capability of
        // another class under the type would raise ClassCastException.
        return capability == null ? null : capability.getConfig();
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public ServiceGroupCreatorType getCreatorType() {
        return creatorType;
    }

    @Override
    public SnapshotScheduleConfig getSnapshotSchedule() {
        return (SnapshotScheduleConfig) getCapabilityConfig(ServiceGroupCapabilityType.SNAPSHOT);
    }

    @Override
    public void setSnapshotSchedule(SnapshotScheduleConfig snapshotSchedule) {
        // Null clears the snapshot capability; anything else replaces it with a fresh wrapper, so
        // nothing of the earlier wrapper object is kept.
        if (snapshotSchedule == null) {
            removeCapability(ServiceGroupCapabilityType.SNAPSHOT);
        } else {
            addCapability(ServiceGroupCapabilityType.SNAPSHOT, new SnapshotCapabilityConfig(snapshotSchedule));
        }
    }

    @Override
    public ReplCapabilityConfig getReplConfig() {
        return (ReplCapabilityConfig) getCapabilityConfig(ServiceGroupCapabilityType.REPLICATION);
    }

    @Override
    public void setReplConfig(ReplCapabilityConfig replCapabilityConfig) {
        // Same rule as the snapshot setter: null removes, anything else replaces.
        if (replCapabilityConfig == null) {
            removeCapability(ServiceGroupCapabilityType.REPLICATION);
        } else {
            addCapability(ServiceGroupCapabilityType.REPLICATION,
                    new ReplicationCapabilityConfig(replCapabilityConfig));
        }
    }

    @Override
    public SrmFailoverConfig getSrmConfig() {
        return (SrmFailoverConfig) getCapabilityConfig(ServiceGroupCapabilityType.SRM);
    }

    /**
     * Replaces the config inside an existing SRM capability; a group without one is left as it is.
     */
    @Override
    public void setSrmConfig(SrmFailoverConfig srmConfig) {
        ServiceGroupCapabilityConfig capability = getCapability(ServiceGroupCapabilityType.SRM);
        if (capability != null) {
            // Changes the stored capability object in place, so nothing has to be put back into
            // the capability manager.
            capability.setConfig(srmConfig);
        }
    }

    @Override
    public SyncReplConfig getSyncReplConfig() {
        return (SyncReplConfig) getCapabilityConfig(ServiceGroupCapabilityType.SYNC_REPL);
    }

    public void setSyncReplConfig(SyncReplConfig syncReplConfig) {
        // Always stores a new wrapper, dropping the earlier SyncRepl capability object with any
        // state it held; removal goes through removeSyncReplConfig.
        addCapability(ServiceGroupCapabilityType.SYNC_REPL, new SyncReplCapabilityConfig(syncReplConfig));
    }

    public void removeSyncReplConfig() {
        removeCapability(ServiceGroupCapabilityType.SYNC_REPL);
    }

    /**
     * Whether this VMstore is the SyncRepl primary: the last state the file system reported, or,
     * before any was reported, whether it was created as the primary. False without SyncRepl.
     */
    public boolean isSyncReplPrimary() {
        // The cast assumes that whatever is stored under SYNC_REPL is a SyncReplCapabilityConfig,
        // as setSyncReplConfig stores.
        SyncReplCapabilityConfig capability =
                (SyncReplCapabilityConfig) getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        if (capability == null) {
            return false;
        }
        SyncReplConfigState state = capability.getState();
        // A reported state wins over the creation flag: a group created as primary whose state
        // later says not primary returns false.
        return state != null ? state.getIsPrimary() : ((SyncReplConfig) capability.getConfig()).isPrimary();
    }

    public VirtualMachineQoSConfig getQoSConfig() {
        // There is no QoS setter here; a QoS capability comes only through addCapability or a
        // capability manager passed in.
        return (VirtualMachineQoSConfig) getCapabilityConfig(ServiceGroupCapabilityType.QOS);
    }

    @Override
    public QuotaConfig getQuotaConfig() {
        return (QuotaConfig) getCapabilityConfig(ServiceGroupCapabilityType.QUOTA);
    }

    public void setQuotaConfig(QuotaConfig quotaConfig) {
        // As with SyncRepl, setting always replaces the wrapper, and removal is a separate call.
        addCapability(ServiceGroupCapabilityType.QUOTA, new QuotaCapabilityConfig(quotaConfig));
    }

    public void removeQuotaConfig() {
        removeCapability(ServiceGroupCapabilityType.QUOTA);
    }

    @Override
    public Collection<ServiceGroupMember> getAllMembers() {
        // For a static group this is the live kept list; for a submount-based group, a fresh list
        // built from the VM inventory.
        return membershipManager.getAllMembers();
    }

    @Override
    public Collection<ServiceGroupMember> addMembers(Collection<ServiceGroupMember> members) {
        // Submount-based managers return empty results here and change nothing.
        return membershipManager.addMembers(members);
    }

    @Override
    public Collection<ServiceGroupMember> removeMembers(Collection<ServiceGroupMember> members) {
        return membershipManager.removeMembers(members);
    }

    @Override
    public Collection<ServiceGroupMember> removeAllMembers() {
        return membershipManager.removeAllMembers();
    }

    @Override
    public boolean containsMember(ServiceGroupMember member) {
        return membershipManager.containsMember(member);
    }

    @Override
    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    @Override
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getLastNameDescriptionChangeTimestamp() {
        return lastNameDescriptionChangeTimestamp;
    }

    @Override
    public boolean isFailoverGroup() {
        // This class always reports false.
        return false;
    }

    @Override
    public String toString() {
        // Gson serializes the instance fields by reflection, both managers included; the static
        // logger is left out, since Gson skips static fields by default.
        return new Gson().toJson(this);
    }
}
