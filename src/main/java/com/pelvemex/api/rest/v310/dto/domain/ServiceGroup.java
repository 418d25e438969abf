package com.pelvemex.api.rest.v310.dto.domain;

import com.google.gson.Gson;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.validation.constraints.Length;
import com.pelvemex.api.rest.v310.dto.domain.beans.StatusMessage;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ProtectionPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupMember;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupRules;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.srm.SrmConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;
import com.pelvemex.svg.model.ServiceGroupCreatorType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * The ServiceGroup information that is returned by a query to the Pelvemex server.
 *
 */
@XmlRootElement
public class ServiceGroup extends ManagedEntity implements ComparatorFactory {

    /**
     * The name of the ServiceGroup.
     */
    @Length(min = 1, max = 256)
    @NotNull
    private String name;

    /**
     * Optional descriptive text.
     */
    @Length(max = 256)
    private String description;

    /**
     * Indicates if this ServiceGroup was created by User or System (internal)
     */
    private String creatorType = ServiceGroupCreatorType.USER_CREATED.name();

    /**
     * The DR configuration (if configured) for the ServiceGroup.
     */
    private VirtualMachineReplicationConfig replConfig = null;

    /**
     * The snapshot schedule info (if configured) for the ServiceGroup.
     */
    private List<VirtualMachineSnapshotSchedule> snapshotSchedules = null;

    /**
     * The ProtectionPolicy
     */
    private ProtectionPolicy protectionPolicy;

    /**
     * The ServiceGroup level sync repl policy.
     */
    private SyncReplPolicy syncReplPolicy = null;

    /**
     * The srm configuration (if configured) for the ServiceGroup.
     */
    private SrmConfig srmConfig = null;

    /**
     * Quota policy (if applied) for the ServiceGroup and its members.
     */
    private QuotaPolicy quotaPolicy = null;

    /**
     * Deprecated but still written through getMembers. It starts as an empty list, so callers see
     * an empty list rather than null unless setMembers(null) is called. memberCount and
     * staticMemberCount are set separately and are not derived from this list.
     */
    @Deprecated
    private List<ServiceGroupMember> members = new ArrayList<ServiceGroupMember>();

    /**
     * Replication lag status of the ServiceGroup.
     */
    private long replicationLagStatus;

    /**
     * Any last replication errors.
     */
    private PelvemexError lastReplError;

    /**
     * ServiceGroup label-based binding rules
     */
    private ServiceGroupRules rules;

    /**
     * List of higher priority ServiceGroups
     */
    private List<String> groupsPrioritiesHigher;

    /**
     * Last Config Changed time stamp
     */
    private DateTime lastConfigChangedTime;

    /**
     * ServiceGroup Qos Config
     */
    private VirtualMachineQoSConfig qosConfig;

    /**
     * Last Qos Config Changed time stamp
     */
    private DateTime lastQoSConfigChangedTime;

    /**
     * Last ServiceGroup Name Change time stamp
     */
    private DateTime lastNameDescriptionChangedTime;

    /**
     * Count of total members in the ServiceGroup
     */
    private int memberCount;

    /**
     * Count of static members in the ServiceGroup
     */
    private int staticMemberCount;

    /**
     * Holds the warnings.
     */
    private List<StatusMessage> statusMessages;

    /**
     * Defaults to false and is written through getIsDeleted as the attribute "isDeleted".
     */
    private boolean isDeleted;

    private DateTime createTime;

    /**
     * Stays null until set, and then no capabilities element is written.
     */
    private List<ServiceGroupCapability> capabilities;

    /**
     * Get the name of the ServiceGroup.
     */
    @XmlAttribute
    public String getName() {
        return name;
    }

    /**
     * Set the name of the ServiceGroup.
     */
    public void setName(String name) {
        // The field is NotNull with a length of 1 to 256, but this setter does not check it; the
        // constraints apply only where the bean is validated.
        this.name = name;
    }

    /**
     * Get the optional description.
     */
    @XmlAttribute
    public String getDescription() {
        return description;
    }

    /**
     * Set the optional description.
     */
    public void setDescription(String description) {
        // The 256-character limit is enforced only by validation, not by this setter.
        this.description = description;
    }

    @XmlAttribute
    public String getCreatorType() {
        return creatorType;
    }

    public void setCreatorType(String creatorType) {
        // creatorType is a plain String defaulting to the name of USER_CREATED. This setter
        // accepts any string, including ones that are not ServiceGroupCreatorType names.
        this.creatorType = creatorType;
    }

    /**
     * The DR configuration (if configured) for all the member of the ServiceGroup.
     *
     * @return replicationConfig
     */
    @XmlElement
    public VirtualMachineReplicationConfig getReplConfig() {
        return replConfig;
    }

    /**
     * Set the DR configuration for the ServiceGroup.
     *
     */
    public void setReplConfig(VirtualMachineReplicationConfig replConfig) {
        this.replConfig = replConfig;
    }

    /**
     * The snapshot schedule info (if configured) for the ServiceGroup.
     *
     * @return snapshotSchedules
     */
    @XmlElement(name = "snapshotSchedules")
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedules() {
        // JAXB writes one snapshotSchedules element per list entry; a null or empty list writes
        // none.
        return snapshotSchedules;
    }

    /**
     * Set the snapshotSchedules configuration for the ServiceGroup.
     */
    public void setSnapshotSchedules(List<VirtualMachineSnapshotSchedule> snapshotSchedules) {
        this.snapshotSchedules = snapshotSchedules;
    }

    /**
     * The sync repl configuration (if configured) for the ServiceGroup.
     */
    @XmlElement
    public SyncReplPolicy getSyncReplPolicy() {
        return syncReplPolicy;
    }

    /**
     * Set the SyncReplPolicy configuration for the ServiceGroup.
     */
    public void setSyncReplPolicy(SyncReplPolicy syncReplPolicy) {
        this.syncReplPolicy = syncReplPolicy;
    }

    /**
     * The srm configuration (if configured) for the ServiceGroup.
     *
     * @return srmConfig
     */
    @XmlElement
    public SrmConfig getSrmConfig() {
        return srmConfig;
    }

    /**
     * Set the SrmConfig configuration for the ServiceGroup.
     */
    public void setSrmConfig(SrmConfig srmConfig) {
        this.srmConfig = srmConfig;
    }

    /**
     * Quota policy (if applied) for the ServiceGroup and its members.
     *
     */
    @XmlElement
    public QuotaPolicy getQuotaPolicy() {
        return quotaPolicy;
    }

    /**
     * Set the Quota policy (if applied) for the ServiceGroup and its members.
     */
    public void setQuotaPolicy(QuotaPolicy quotaPolicy) {
        this.quotaPolicy = quotaPolicy;
    }

    /**
     * Get the members of the ServiceGroup.
     *
     * @return Members of the ServiceGroup.
     */
    @Deprecated
    @XmlElement(name = "members")
    @VMstoreOnly
    public List<ServiceGroupMember> getMembers() {
        return members;
    }

    /**
     * Set the members of the ServiceGroup.
     *
     * @param members The desired ServiceGroup members.
     */
    public void setMembers(List<ServiceGroupMember> members) {
        // Stores the given reference, so setting null makes getMembers return null.
        this.members = members;
    }

    /**
     * Get the replication lag status
     */
    @XmlAttribute
    public long getReplicationLagStatus() {
        // Holds 0 until set.
        return replicationLagStatus;
    }

    public void setReplicationLagStatus(long replicationLagStatus) {
        this.replicationLagStatus = replicationLagStatus;
    }

    /**
     * Get the last replication error, if any
     */
    @XmlElement
    public PelvemexError getLastReplError() {
        return lastReplError;
    }

    public void setLastReplError(PelvemexError lastReplError) {
        this.lastReplError = lastReplError;
    }

    /**
     * A null or empty column name returns null, meaning no comparator. Otherwise the column and
     * order are passed to BaseComparator without being checked here.
     */
    @Override
    public Comparator<?> getComparator(String sortColumnName, String order) {
        if (StringUtils.isEmpty(sortColumnName)) {
            return null;
        } else {
            return new BaseComparator(sortColumnName, order);
        }
    }

    /**
     * Get ServiceGroup binding rules
     */
    @XmlElement
    public ServiceGroupRules getRules() {
        return rules;
    }

    /**
     * Set ServiceGroup binding rules
     */
    public void setRules(ServiceGroupRules rules) {
        this.rules = rules;
    }

    /**
     * Get priority ServiceGroups
     */
    @XmlElement(name = "groupsPrioritiesHigher")
    public List<String> getGroupsPrioritiesHigher() {
        return groupsPrioritiesHigher;
    }

    /**
     * Set priority ServiceGroups
     */
    public void setGroupsPrioritiesHigher(List<String> groupsPrioritiesHigher) {
        this.groupsPrioritiesHigher = groupsPrioritiesHigher;
    }

    /**
     * Get ServiceGroup last Config Changed time stamp
     */
    @XmlAttribute
    public DateTime getLastConfigChangedTime() {
        return lastConfigChangedTime;
    }

    /**
     * Set ServiceGroup last Config Changed time stamp
     */
    public void setLastConfigChangedTime(DateTime lastConfigChangedTime) {
        this.lastConfigChangedTime = lastConfigChangedTime;
    }

    /**
     * Get the qosConfig
     */
    @XmlElement
    public VirtualMachineQoSConfig getQosConfig() {
        return qosConfig;
    }

    /**
     * Set the qosConfig
     */
    public void setQosConfig(VirtualMachineQoSConfig qosConfig) {
        this.qosConfig = qosConfig;
    }

    /**
     * Get ServiceGroup last Qos Config Changed time stamp
     */
    @XmlAttribute
    public DateTime getLastQoSConfigChangedTime() {
        return lastQoSConfigChangedTime;
    }

    /**
     * Set ServiceGroup last Qos Config Changed time stamp
     */
    public void setLastQoSConfigChangedTime(DateTime lastQoSConfigChangedTime) {
        this.lastQoSConfigChangedTime = lastQoSConfigChangedTime;
    }

    /**
     * Get the number of total members in the ServiceGroup.
     */
    @XmlAttribute
    public int getMemberCount() {
        // Set independently of the members list, so the two can disagree.
        return memberCount;
    }

    /**
     * Set the number of total members in the ServiceGroup.
     */
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * Get the number of static members in the ServiceGroup.
     */
    @XmlAttribute
    public int getStaticMemberCount() {
        return staticMemberCount;
    }

    /**
     * Set the number of static members in the ServiceGroup.
     */
    public void setStaticMemberCount(int staticMemberCount) {
        this.staticMemberCount = staticMemberCount;
    }

    @XmlAttribute
    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Get the ProtectionPolicy
     */
    @XmlElement
    public ProtectionPolicy getProtectionPolicy() {
        return protectionPolicy;
    }

    /**
     * Set the ProtectionPolicy
     */
    public void setProtectionPolicy(final ProtectionPolicy pProtectionPolicy) {
        protectionPolicy = pProtectionPolicy;
    }

    /**
     * Gson reads fields, not the annotated getters, so the JSON keys are field names and the
     * XmlElement names have no effect. A default Gson also leaves out null fields. A new Gson is
     * built on every call.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Status Messages
     *
     * @return List of StatusMessages
     */
    @TgcOnly
    @XmlElement(name = "statusMessages")
    public List<StatusMessage> getStatusMessages() {
        return statusMessages;
    }

    /**
     * Set the Status Messages
     *
     * @param statusMessages List of StatusMessages to set
     */
    public void setStatusMessages(final List<StatusMessage> statusMessages) {
        this.statusMessages = statusMessages;
    }

    @XmlAttribute
    public DateTime getLastNameDescriptionChangedTime() {
        return lastNameDescriptionChangedTime;
    }

    public void setLastNameDescriptionChangedTime(DateTime lastNameDescriptionChangedTime) {
        this.lastNameDescriptionChangedTime = lastNameDescriptionChangedTime;
    }

    @XmlAttribute
    public DateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(final DateTime creationTime) {
        // The parameter is named creationTime, but it sets the createTime field.
        createTime = creationTime;
    }

    @TgcOnly
    @XmlElement
    public List<ServiceGroupCapability> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<ServiceGroupCapability> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * With XmlEnum(String.class) the constants are written by name, so renaming one changes the
     * value clients receive.
     */
    @XmlEnum(String.class)
    public enum ServiceGroupCapability {
        CLOUD_REPL,
        QUOTAS,
        SYNC_REPL,
        SNAPSHOT_SCHEDULE,
        ASYNC_REPLICATION,
        QOS,
        ;
    }
}
