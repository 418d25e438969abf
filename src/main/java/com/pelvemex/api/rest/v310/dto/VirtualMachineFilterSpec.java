/*
 * Collects the virtual machine filters of a REST query: string, list and IncludeFlagType flag
 * parameters are stored through setters, read back through getters and written out again as a
 * query string. parseParams stores the request's query map in qParams, then runs the inherited
 * validation and population steps in that order. Many setters consult qParams so that a parameter
 * named in the request can replace a value stored earlier, so qParams must be assigned before any
 * such setter sees a field that already holds a value. Most fields carry a @Filter that ties them
 * to a VmAttribute path and a comparison kind. toQueryString appends each set filter to the
 * parent's string, so the same filters can be sent again.
 */
package com.pelvemex.api.rest.v310.dto;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.Filter;
import com.pelvemex.api.rest.annotations.Filter.Attribute;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.Page.PaginationException;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec.IncludeFlagType;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;

import java.util.List;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Filter parameters for virtual machine queries.
 */
@XmlRootElement
public class VirtualMachineFilterSpec extends VirtualEntityFilterSpec {

    public VirtualMachineFilterSpec() {
        super(VmAttribute.class);
    }

    /**
     * When no deleted value was stored, returns the type that getType gives for "false", so a
     * caller that never set the flag sees the same value as an explicit deleted=false.
     * toQueryString reads the field directly, so this default is never written out.
     */
    public IncludeFlagType getDeleted() {
        if (deleted == null) {
            return IncludeFlagType.getType("false");
        }
        return deleted;
    }

    /**
     * Falls back to the type for "true" when nothing was stored, the opposite default from
     * getDeleted; a stored value, valid or NOT_FOUND, is returned as is.
     */
    public IncludeFlagType getLive() {
        if (live == null) {
            return IncludeFlagType.getType("true");
        }
        return live;
    }

    /**
     * Unlike getDeleted and getLive, this getter and the other flag getters return null when
     * nothing was stored, so callers must handle null.
     */
    public IncludeFlagType getQosConfigured() {
        return qosConfigured;
    }

    public String getCloneFrom() {
        return cloneFrom;
    }

    public String getHost() {
        return host;
    }

    public String getHypervisorPath() {
        return hypervisorPath;
    }

    public String getReplDestination() {
        return replDestination;
    }

    public String getReplSource() {
        return replSource;
    }

    public String getVcenterName() {
        return vcenterName;
    }

    public String getHypervisorManagerDisplayName() {
        return hypervisorManagerDisplayName;
    }

    public String getLatestSliceUuid() {
        return latestSliceUuid;
    }

    public String getSubdir() {
        return subdir;
    }

    public String getStorageContainer() {
        return storageContainer;
    }

    public String getStorageContainerId() {
        return storageContainerId;
    }

    public String getServiceGroupName() {
        return serviceGroupName;
    }

    public String getServiceGroupId() {
        return serviceGroupId;
    }

    /**
     * Holds the list built from the snapshotSchedules parameter; it stays null until the setter
     * stores one.
     */
    public List<String> getSnapshotScheduleType() {
        return snapshotScheduleType;
    }

    public List<String> getReplState() {
        return replState;
    }

    public List<String> getProvisionedType() {
        return provisionedType;
    }

    public IncludeFlagType getPowered() {
        return powered;
    }

    public IncludeFlagType getHighFrequencySnapshotEnabled() {
        return highFrequencySnapshotEnabled;
    }

    public IncludeFlagType getTemplate() {
        return template;
    }

    public IncludeFlagType getHasSnapshots() {
        return hasSnapshots;
    }

    public IncludeFlagType getUseDefaultSchedule() {
        return useDefaultSchedule;
    }

    public IncludeFlagType getSyncReplPrimary() {
        return syncReplPrimary;
    }

    public IncludeFlagType getSyncReplEnabled() {
        return syncReplEnabled;
    }

    public List<String> getHypervisorType() {
        return hypervisorType;
    }

    public String getChangeMBPerDay() {
        return changeMBPerDay;
    }

    public String getMinNormalizedIops() {
        return minNormalizedIops;
    }

    public String getMaxNormalizedIops() {
        return maxNormalizedIops;
    }

    public String getLastSnapshotDate() {
        return lastSnapshotDate;
    }

    public String getLastReplicatedSnapshotDate() {
        return lastReplicatedSnapshotDate;
    }

    public String getTimeRemainingSeconds() {
        return timeRemainingSeconds;
    }

    public String getBytesRemainingMB() {
        return bytesRemainingMB;
    }

    public String getThroughputLogicalMBps() {
        return throughputLogicalMBps;
    }

    public String getThroughputPhysicalMBps() {
        return throughputPhysicalMBps;
    }

    public String getCpuPercent() {
        return cpuPercent;
    }

    public String getCpuReadyPercent() {
        return cpuReadyPercent;
    }

    public String getCpuSwapWaitPercent() {
        return cpuSwapWaitPercent;
    }

    public String getMigrationDestination() {
        return migrationDestination;
    }

    public String getMigrationBytesRemainingMB() {
        return migrationBytesRemainingMB;
    }

    public String getMigrationThroughputLogicalMBps() {
        return migrationThroughputLogicalMBps;
    }

    public String getMigrationThroughputPhysicalMBps() {
        return migrationThroughputPhysicalMBps;
    }

    public List<String> getReplLinkIds() {
        return replLinkIds;
    }

    /**
     * Stays null unless setHosts was given a non-blank value, because that setter never stores an
     * empty result.
     */
    public List<String> getHosts() {
        return hosts;
    }

    public List<String> getVcenterNames() {
        return vcenterNames;
    }

    public List<String> getReplLinkIDs() {
        return replLinkIds;
    }

    public List<String> getDatastores() {
        return datastores;
    }

    public List<String> getProtections() {
        return protections;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getPolicyErrorCodes() {
        return policyErrorCodes;
    }

    public IncludeFlagType getReplicationHasIssue() {
        return replicationHasIssue;
    }

    public List<String> getServiceGroupIds() {
        return serviceGroupIds;
    }

    public List<String> getHypervisorPathPrefixes() {
        return hypervisorPathPrefixes;
    }

    public List<String> getAffinityRuleTypes() {
        return affinityRuleTypes;
    }

    /**
     * Single-valued string filters like this one are compared as STRING values against the
     * VmAttribute path named in ref; null means the filter is absent.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "snapshot.cloneFromSnapshot", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Cloned from a snapshot")
    private String cloneFrom;

    /**
     * A null argument is ignored instead of clearing the field, so a value stored earlier survives
     * a later call with no value. Other input is trimmed, e.g. "  snap-1 " is stored as "snap-1",
     * and a whitespace-only input becomes "" and is then skipped by toQueryString.
     */
    public void setCloneFrom(String cloneFrom) {
        if (cloneFrom != null) {
            this.cloneFrom = cloneFrom.trim();
        }
    }

    /**
     * Matched against vmware.host; setHost trims the value, and toQueryString passes it through
     * encodeQueryValue before appending it.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.host", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Virtual machine host name")
    private String host;

    public void setHost(String host) {
        if (host != null) {
            this.host = host.trim();
        }
    }

    /**
     * Holds one path value, separate from the list kept in hypervisorPathPrefixes.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.hypervisorPath", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Hypervisor path for a VM")
    private String hypervisorPath;

    public void setHypervisorPath(String hypervisorPath) {
        if (hypervisorPath != null) {
            this.hypervisorPath = hypervisorPath.trim();
        }
    }

    /**
     * Destination and source are two independent STRING filters under the replication path; each
     * setter ignores null and trims the value.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "replication.replDestination", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "VM replication destination")
    private String replDestination;

    public void setReplDestination(String replDestination) {
        if (replDestination != null) {
            this.replDestination = replDestination.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "replication.replSource", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "VM replication source")
    private String replSource;

    public void setReplSource(String replSource) {
        if (replSource != null) {
            this.replSource = replSource.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.vcenterName", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "vCenter server name")
    private String vcenterName;

    public void setVcenterName(String vcenterName) {
        if (vcenterName != null) {
            this.vcenterName = vcenterName.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.hypervisorManagerDisplayName", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Hypervisor manager display name")
    private String hypervisorManagerDisplayName;

    public void setHypervisorManagerDisplayName(String hypervisorManagerDisplayName) {
        if (hypervisorManagerDisplayName != null) {
            this.hypervisorManagerDisplayName = hypervisorManagerDisplayName.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.uuid.uuid", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Pelvemex UUID of latest slice of the result")
    @VMstoreOnly
    private String latestSliceUuid;

    public void setLatestSliceUuid(String latestSliceUuid) {
        if (latestSliceUuid != null) {
            this.latestSliceUuid = latestSliceUuid.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.subdir", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Directory path of the VM relative to the submount")
    private String subdir;

    public void setSubdir(String subdir) {
        if (subdir != null) {
            this.subdir = subdir.trim();
        }
    }

    /**
     * One container name is matched against the plural storageContainers path, which per the
     * description may list several containers for a VM.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.storageContainers", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Storage container name where this VM (or part of this VM) is located.")
    private String storageContainer;

    public void setStorageContainer(String storageContainer) {
        if (storageContainer != null) {
            this.storageContainer = storageContainer.trim();
        }
    }

    /**
     * Same single-string form as storageContainer, but matched against the container IDs from the
     * hypervisor manager.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.storageContainerIds", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Storage container IDs from hypervisor manager where this VM (or part of this VM) is located.")
    private String storageContainerId;

    public void setStorageContainerId(String storageContainerId) {
        if (storageContainerId != null) {
            this.storageContainerId = storageContainerId.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "serviceGroup.name", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Service group name that the VM is a member of.")
    private String serviceGroupName;

    /**
     * Null is ignored as in the other setters; any other value is stored exactly as passed, spaces
     * included.
     */
    public void setServiceGroupName(String serviceGroupName) {
        if (serviceGroupName != null) {
            this.serviceGroupName = serviceGroupName;
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "serviceGroup.groupId", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "Service group ID that the VM is a member of.")
    @VMstoreOnly
    private String serviceGroupId;

    public void setServiceGroupId(String serviceGroupId) {
        if (serviceGroupId != null) {
            this.serviceGroupId = serviceGroupId;
        }
    }

    /**
     * Maps to the destination address inside the outgoing migration configuration.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "migration.migrationConfigurationOutgoing.destinationAddress", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.STRING))
    @ApiQueryParam(description = "VM migration destination")
    private String migrationDestination;

    public void setMigrationDestination(String migrationDestination) {
        if (migrationDestination != null) {
            this.migrationDestination = migrationDestination.trim();
        }
    }

    /**
     * Uses the ENUM_SNAPSHOT_SCHEDULES comparison kind, not the plain ENUM used by replState and
     * provisionedType; the values themselves stay as strings here.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "snapshot.schedulesInternal", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.ENUM_SNAPSHOT_SCHEDULES))
    @ApiQueryParam(multiValued = true, description = "One or more snapshot schedule types. (HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY, CUSTOM)")
    private List<String> snapshotScheduleType;

    /**
     * The first call always stores a list. Later calls replace it only when the request's query
     * map holds the key snapshotSchedules, which is also the key toQueryString writes, not the
     * field name. Once the field holds a value, qParams must be non-null because containsKey is
     * called on it; before the first store the || short-circuits and qParams is not read.
     */
    public void setSnapshotScheduleType(String snapshotSchedules) {
        if (snapshotScheduleType == null || qParams.containsKey("snapshotSchedules")) {
            snapshotScheduleType = buildMultiValuedList(snapshotSchedules);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "replication.replicationState", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.ENUM))
    @ApiQueryParam(multiValued = true, description = "One or more replication states. (NOT_CONFIGURED, PAUSED, RUNNING)")
    private List<String> replState;

    /**
     * Same replace rule, under the key replState. The inherited buildMultiValuedList turns the raw
     * parameter into the list, and toQueryString joins it back with commas, e.g. a list PAUSED,
     * RUNNING goes out as replState=PAUSED,RUNNING.
     */
    public void setReplState(String replState) {
        if (this.replState == null || qParams.containsKey("replState")) {
            this.replState = buildMultiValuedList(replState);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "provisionedType", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.ENUM))
    @ApiQueryParam(multiValued = true, description = "One or more disk provision types. (THICK, THIN, PENDING)")
    @VMstoreOnly
    private List<String> provisionedType;

    /**
     * Same replace rule, with provisionedType as the key that forces a replacement.
     */
    public void setProvisionedType(String provisionedType) {
        if (this.provisionedType == null || qParams.containsKey("provisionedType")) {
            this.provisionedType = buildMultiValuedList(provisionedType);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.hypervisorType", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.ENUM))
    @ApiQueryParam(multiValued = true, description = "One or more hypervisor types to filter on.")
    private List<String> hypervisorType;

    /**
     * Same replace rule; toQueryString tests this list with CollectionUtils.isNotEmpty, which
     * treats null and an empty list alike.
     */
    public void setHypervisorType(String hypervisorType) {
        if (this.hypervisorType == null || qParams.containsKey("hypervisorType")) {
            this.hypervisorType = buildMultiValuedList(hypervisorType);
        }
    }

    /**
     * Holds the value parsed by IncludeFlagType.getType; the request may name it deleted or its
     * alias isDeleted, and the setter accepts either key.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "isDeleted", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "Delete state", alternateQueryAlias = "isDeleted")
    private IncludeFlagType deleted;

    /**
     * Parses the input before deciding, then stores the result when the field is empty or either
     * spelling is present in qParams. The check that follows reads the stored field, not
     * valueToSet, so when no store happens it judges the value already held.
     */
    public void setDeleted(String isDeleted) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(isDeleted);
        if (deleted == null || qParams.containsKey("isDeleted") || qParams.containsKey("deleted")) {
            deleted = valueToSet;
        }

        // Rejects the request with INVALID_QUERY_PARAMETER_VALUE and echoes the raw input when
        // input was given and the stored field is NOT_FOUND. A null input never throws, whatever
        // getType returned for it.
        if (isDeleted != null && deleted == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value deleted/isDeleted: " + isDeleted);
        }
    }

    /**
     * Has the alias isLive; when unset, getLive reports the type for "true".
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "isLive", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "Live state", alternateQueryAlias = "isLive")
    private IncludeFlagType live;

    /**
     * Same parse, store and check steps as setDeleted, with keys isLive and live; a stored value
     * also replaces the "true" fallback that getLive would otherwise report.
     */
    public void setLive(String isLive) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(isLive);
        if (live == null || qParams.containsKey("isLive") || qParams.containsKey("live")) {
            live = valueToSet;
        }

        if (isLive != null && live == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value live/isLive: " + isLive);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "qosConfig.isConfigured", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "QoS configuration", alternateQueryAlias = "isQosConfigured")
    private IncludeFlagType qosConfigured;

    /**
     * Same steps as setDeleted, with isQosConfigured and qosConfigured as the keys that force a
     * replacement.
     */
    public void setQosConfigured(String isQosConfigured) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(isQosConfigured);
        if (qosConfigured == null || qParams.containsKey("isQosConfigured") || qParams.containsKey("qosConfigured")) {
            qosConfigured = valueToSet;
        }

        if (isQosConfigured != null && qosConfigured == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value qosConfigured/isQosConfigured: " + isQosConfigured);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.isPowered", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "Virtual machine power state.", alternateQueryAlias = "isPowered")
    private IncludeFlagType powered;

    /**
     * Same steps, with keys isPowered and powered; a rejected value raises PaginationException
     * naming both spellings in the message.
     */
    public void setPowered(String isPowered) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(isPowered);
        if (powered == null || qParams.containsKey("isPowered") || qParams.containsKey("powered")) {
            powered = valueToSet;
        }

        if (isPowered != null && powered == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value powered/isPowered: " + isPowered);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "snapshot.highFrequencySnapshotConfig.isEnabled", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "High frequency snapshot state", alternateQueryAlias = "isHighFrequencySnapshotEnabled")
    private IncludeFlagType highFrequencySnapshotEnabled;

    /**
     * Same steps; the input parameter is named isSnapshotHighFrequencyEnabled, while the keys
     * checked in qParams are isHighFrequencySnapshotEnabled and highFrequencySnapshotEnabled.
     */
    public void setHighFrequencySnapshotEnabled(String isSnapshotHighFrequencyEnabled) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(isSnapshotHighFrequencyEnabled);
        if (highFrequencySnapshotEnabled == null || qParams.containsKey("isHighFrequencySnapshotEnabled")
                || qParams.containsKey("highFrequencySnapshotEnabled")) {
            highFrequencySnapshotEnabled = valueToSet;
        }

        if (isSnapshotHighFrequencyEnabled != null
                && highFrequencySnapshotEnabled == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value highFrequencySnapshotEnabled/isHighFrequencySnapshotEnabled: "
                            + isSnapshotHighFrequencyEnabled);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.isTemplate", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "Template state", alternateQueryAlias = "isTemplate")
    private IncludeFlagType template;

    /**
     * Same steps, with keys isTemplate and template.
     */
    public void setTemplate(String isTemplate) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(isTemplate);
        if (template == null || qParams.containsKey("isTemplate") || qParams.containsKey("template")) {
            template = valueToSet;
        }

        if (isTemplate != null && template == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value template/isTemplate: " + isTemplate);
        }
    }

    /**
     * Has no alternateQueryAlias, so its setter and toQueryString use only the key hasSnapshots.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "vmware.hasSnapshots", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "Hypervisor snapshots existence")
    private IncludeFlagType hasSnapshots;

    /**
     * Only the key hasSnapshots can force a replacement. The parameter shadows the field, so
     * this.hasSnapshots is the stored value and the bare name is the raw input.
     */
    public void setHasSnapshots(String hasSnapshots) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(hasSnapshots);
        if (this.hasSnapshots == null || qParams.containsKey("hasSnapshots")) {
            this.hasSnapshots = valueToSet;
        }

        if (hasSnapshots != null && this.hasSnapshots == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value hasSnapshots: " + hasSnapshots);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "snapshot.useDefaultSystemSchedule", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "Indicates default snapshot schedule usage")
    private IncludeFlagType useDefaultSchedule;

    /**
     * Same single-key rule with useDefaultSchedule; the parameter shadows the field in the same
     * way, hence this. on every read of the stored flag.
     */
    public void setUseDefaultSchedule(String useDefaultSchedule) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(useDefaultSchedule);
        if (this.useDefaultSchedule == null || qParams.containsKey("useDefaultSchedule")) {
            this.useDefaultSchedule = valueToSet;
        }

        if (useDefaultSchedule != null && this.useDefaultSchedule == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value useDefaultSchedule: " + useDefaultSchedule);
        }
    }

    /**
     * Per its description, a value of Both returns primary and secondary VMs; the text still goes
     * through IncludeFlagType.getType like the other flags.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "serviceGroup.syncReplStateInfo.isPrimary", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "Use filter as Both for fetching Primary and Secondary SyncRepl VM.", alternateQueryAlias = "isSyncReplPrimary")
    @VMstoreOnly
    private IncludeFlagType syncReplPrimary;

    /**
     * Only the alias isSyncReplPrimary in qParams forces a replacement, and toQueryString writes
     * the flag under that same alias.
     */
    public void setSyncReplPrimary(String syncReplPrimary) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(syncReplPrimary);
        if (this.syncReplPrimary == null || qParams.containsKey("isSyncReplPrimary")) {
            this.syncReplPrimary = valueToSet;
        }

        if (syncReplPrimary != null && this.syncReplPrimary == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value syncReplPrimary: " + syncReplPrimary);
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "serviceGroup.syncReplEnabled", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN))
    @ApiQueryParam(description = "Use filter as Both for fetching SyncRepl and Non-SyncRepl VM.", alternateQueryAlias = "isSyncReplEnabled")
    @VMstoreOnly
    private IncludeFlagType syncReplEnabled;

    /**
     * Same rule with the single key isSyncReplEnabled, which is also the key toQueryString writes.
     */
    public void setSyncReplEnabled(String syncReplEnabled) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(syncReplEnabled);
        if (this.syncReplEnabled == null || qParams.containsKey("isSyncReplEnabled")) {
            this.syncReplEnabled = valueToSet;
        }

        if (syncReplEnabled != null && this.syncReplEnabled == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value syncReplEnabled: " + syncReplEnabled);
        }
    }

    /**
     * Numeric filters are held as raw trimmed text in the MIN:MAX form given in the description,
     * e.g. "100:500"; nothing in this class parses or checks the range.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.changeMBPerDay", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on snapshot change rate(MB/Day) specified as range - MIN:MAX")
    private String changeMBPerDay;

    public void setChangeMBPerDay(String changeMBPerDay) {
        if (changeMBPerDay != null) {
            this.changeMBPerDay = changeMBPerDay.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "qosConfig.minNormalizedIops", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on min normalizd allocated iops specified as range - MIN:MAX")
    private String minNormalizedIops;

    public void setMinNormalizedIops(String minNormalizedIops) {
        if (minNormalizedIops != null) {
            this.minNormalizedIops = minNormalizedIops.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "qosConfig.maxNormalizedIops", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on max normalizd allocated iops specified as range - MIN:MAX")
    private String maxNormalizedIops;

    public void setMaxNormalizedIops(String maxNormalizedIops) {
        if (maxNormalizedIops != null) {
            this.maxNormalizedIops = maxNormalizedIops.trim();
        }
    }

    /**
     * Range bounds here are millisecond values, e.g. "1000:5000" keeps snapshots created between
     * those two instants.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "snapshot.latest.createTime", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on latest created snapshot date(in milliseconds) specified as range - MIN:MAX")
    private String lastSnapshotDate;

    public void setLastSnapshotDate(String lastSnapshotDate) {
        if (lastSnapshotDate != null) {
            this.lastSnapshotDate = lastSnapshotDate.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "snapshot.latestReplicated.createTime", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on latest replicated snapshot date(in milliseconds) specified as range - MIN:MAX")
    private String lastReplicatedSnapshotDate;

    public void setLastReplicatedSnapshotDate(String lastReplicatedSnapshotDate) {
        if (lastReplicatedSnapshotDate != null) {
            this.lastReplicatedSnapshotDate = lastReplicatedSnapshotDate.trim();
        }
    }

    /**
     * The bounds of this range are seconds of remaining replication time, e.g. "0:600" for up to
     * ten minutes.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.replication.timeRemainingSeconds", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on remaining time(in seconds) to complete the replication specified as range - MIN:MAX")
    private String timeRemainingSeconds;

    public void setTimeRemainingSeconds(String timeRemainingSeconds) {
        if (timeRemainingSeconds != null) {
            this.timeRemainingSeconds = timeRemainingSeconds.trim();
        }
    }

    /**
     * The bounds are megabytes of logical data still to replicate, read from the latest slice.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.replication.bytesRemainingMB", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on logical amount of data(MB) yet to be replicated for a VM specified as range - MIN:MAX")
    @VMstoreOnly
    private String bytesRemainingMB;

    public void setBytesRemainingMB(String bytesRemainingMB) {
        if (bytesRemainingMB != null) {
            this.bytesRemainingMB = bytesRemainingMB.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.replication.throughputLogicalMBps", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on outgoing logical replication throughput(MBps) specified as range - MIN:MAX")
    private String throughputLogicalMBps;

    public void setThroughputLogicalMBps(String throughputLogicalMBps) {
        if (throughputLogicalMBps != null) {
            this.throughputLogicalMBps = throughputLogicalMBps.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.replication.throughputPhysicalMBps", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on outgoing physical replication throughput(MBps) specified as range - MIN:MAX")
    private String throughputPhysicalMBps;

    public void setThroughputPhysicalMBps(String throughputPhysicalMBps) {
        if (throughputPhysicalMBps != null) {
            this.throughputPhysicalMBps = throughputPhysicalMBps.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.cpuPercent", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on '%' CPU usage specified as range - MIN:MAX")
    private String cpuPercent;

    public void setCpuPercent(String cpuPercent) {
        if (cpuPercent != null) {
            this.cpuPercent = cpuPercent.trim();
        }
    }

    /**
     * The field name differs from the leaf of its path, stat.latestSlice.readyPercent.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.readyPercent", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on '%' CPU time specified as range - MIN:MAX")
    @VMstoreOnly
    private String cpuReadyPercent;

    public void setCpuReadyPercent(String cpuReadyPercent) {
        if (cpuReadyPercent != null) {
            this.cpuReadyPercent = cpuReadyPercent.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.swapWaitPercent", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on '%' CPU time spent waiting for swap-in specified as range - MIN:MAX")
    @VMstoreOnly
    private String cpuSwapWaitPercent;

    /**
     * The parameter is named swapWaitPercent, while the field and path use cpuSwapWaitPercent and
     * swapWaitPercent respectively.
     */
    public void setCpuSwapWaitPercent(String swapWaitPercent) {
        if (swapWaitPercent != null) {
            cpuSwapWaitPercent = swapWaitPercent.trim();
        }
    }

    /**
     * Maps to migrationOutgoingDataRemainingMB under the latest slice's migration statistics.
     */
    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.migration.migrationOutgoingDataRemainingMB", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on logical amount of data(MB) yet to be replicated for a VM specified as range - MIN:MAX")
    @VMstoreOnly
    private String migrationBytesRemainingMB;

    public void setMigrationBytesRemainingMB(String migrationBytesRemainingMB) {
        if (migrationBytesRemainingMB != null) {
            this.migrationBytesRemainingMB = migrationBytesRemainingMB.trim();
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.migration.migrationThroughputOutgoingLogicalMBps", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on outgoing logical migration throughput(MBps) specified as range - MIN:MAX")
    private String migrationThroughputLogicalMBps;

    public void setMigrationThroughputLogicalMBps(String migrationThroughputLogicalMBps) {
        if (migrationThroughputLogicalMBps != null) {
            this.migrationThroughputLogicalMBps = migrationThroughputLogicalMBps;
        }
    }

    @Filter(mappedToAttributes = @Attribute(
            ref = "stat.latestSlice.migration.migrationThroughputOutgoingPhysicalMBps", wrappingFilter = VmAttribute.class,
            filterByFieldType = FilterBy.FilterByFieldType.NUMERIC))
    @ApiQueryParam(description = "Numeric filter on outgoing physical migration throughput(MBps) specified as range - MIN:MAX")
    private String migrationThroughputPhysicalMBps;

    public void setMigrationThroughputPhysicalMBps(String migrationThroughputPhysicalMBps) {
        if (migrationThroughputPhysicalMBps != null) {
            this.migrationThroughputPhysicalMBps = migrationThroughputPhysicalMBps;
        }
    }

    @ApiQueryParam(multiValued = true, description = "The hosts of the requested VMs")
    @TgcOnly
    private List<String> hosts;

    /**
     * Write-once: only the first non-blank input is stored, and later calls are ignored even when
     * the key is in qParams, which this setter never reads. Null or blank input leaves the field
     * null, so toQueryString omits hosts.
     */
    public void setHosts(String hosts) {
        if (this.hosts == null && StringUtils.isNotBlank(hosts)) {
            this.hosts = buildMultiValuedList(hosts);
        }
    }

    @ApiQueryParam(multiValued = true, description = "The vCenters of the requested VMs")
    @TgcOnly
    private List<String> vcenterNames;

    /**
     * Same write-once rule; a blank first call does not block a later non-blank one, because the
     * field is still null.
     */
    public void setVcenterNames(String vcenterNames) {
        if (this.vcenterNames == null && StringUtils.isNotBlank(vcenterNames)) {
            this.vcenterNames = buildMultiValuedList(vcenterNames);
        }
    }

    @ApiQueryParam(multiValued = true, description = "The replication link IDs of the requested VMs")
    @TgcOnly
    private List<String> replLinkIds;

    /**
     * Same write-once rule for replication link IDs; both getReplLinkIds and getReplLinkIDs return
     * this list.
     */
    public void setReplLinkIds(String replLinkIds) {
        if (this.replLinkIds == null && StringUtils.isNotBlank(replLinkIds)) {
            this.replLinkIds = buildMultiValuedList(replLinkIds);
        }
    }

    @ApiQueryParam(multiValued = true, description = "The datastores of the requested VMs")
    @TgcOnly
    private List<String> datastores;

    public void setDatastores(String datastores) {
        if (this.datastores == null && StringUtils.isNotBlank(datastores)) {
            this.datastores = buildMultiValuedList(datastores);
        }
    }

    @ApiQueryParam(multiValued = true, description = "The protection strategies of the requested VMs, which can be "
            + "one or more of (NONE, SCHEDULE, NOT_CONFIGURED, REPLICATED, REPLICATED_INCOMING, NOTREPLICATED, "
            + "NOTREPLICATED_INCOMING, CUSTOM, DEFAULT, ANY)")
    @TgcOnly
    private List<String> protections;

    /**
     * Same write-once rule; the accepted strategies listed in the description are not checked
     * here, so any non-blank text is split and kept.
     */
    public void setProtections(String protections) {
        if (this.protections == null && StringUtils.isNotBlank(protections)) {
            this.protections = buildMultiValuedList(protections);
        }
    }

    @ApiQueryParam(multiValued = true, description = "The types of the requested VMs, which can be "
            + "one or more of (SYNTHETIC, LIVE, HISTORICAL)")
    @TgcOnly
    private List<String> types;

    /**
     * Same write-once rule; the listed types are not checked, so any non-blank text is stored.
     */
    public void setTypes(String types) {
        if (this.types == null && StringUtils.isNotBlank(types)) {
            this.types = buildMultiValuedList(types);
        }
    }

    @ApiQueryParam(multiValued = true, description = "List of PolicyError codes, same as that returned in api: GET /vm/policyErrorStat")
    @TgcOnly
    private List<String> policyErrorCodes;

    public void setPolicyErrorCodes(String policyErrorCodes) {
        if (this.policyErrorCodes == null && StringUtils.isNotBlank(policyErrorCodes)) {
            this.policyErrorCodes = buildMultiValuedList(policyErrorCodes);
        }
    }

    @ApiQueryParam(description = "Whether its replication link has any issue (lagging or error state) of requested VMs.")
    @TgcOnly
    private IncludeFlagType replicationHasIssue;

    /**
     * Stored only on the first call, with no qParams override. Because validation uses isNotBlank,
     * null, empty or whitespace-only input never throws even if NOT_FOUND was stored; other input
     * throws when the stored field is NOT_FOUND.
     */
    public void setReplicationHasIssue(String replicationHasIssue) throws PaginationException {
        IncludeFlagType valueToSet = IncludeFlagType.getType(replicationHasIssue);
        if (this.replicationHasIssue == null) {
            this.replicationHasIssue = valueToSet;
        }

        if (StringUtils.isNotBlank(replicationHasIssue)
                && this.replicationHasIssue == IncludeFlagType.NOT_FOUND) {
            throw new PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value replicationHasIssue: " + replicationHasIssue);
        }
    }

    @ApiQueryParam(multiValued = true, description = "The Pelvemex UUIDs of the Service Groups which the requested VMs belong to")
    @TgcOnly
    private List<String> serviceGroupIds;

    public void setServiceGroupIds(String serviceGroupIds) {
        if (this.serviceGroupIds == null && StringUtils.isNotBlank(serviceGroupIds)) {
            this.serviceGroupIds = buildMultiValuedList(serviceGroupIds);
        }
    }

    @ApiQueryParam(multiValued = true, description = "The Prefix match of the hypervisorPath for the requested VMs")
    @TgcOnly
    private List<String> hypervisorPathPrefixes;

    public void setHypervisorPathPrefixes(String hypervisorPathPrefixes) {
        if (this.hypervisorPathPrefixes == null && StringUtils.isNotBlank(hypervisorPathPrefixes)) {
            this.hypervisorPathPrefixes = buildMultiValuedList(hypervisorPathPrefixes);
        }
    }

    @ApiQueryParam(description = "Indicates if VirtualMachineComposition objects to be populated")
    @TgcOnly
    private IncludeFlagType includeComposition;

    public IncludeFlagType getIncludeComposition() {
        return includeComposition;
    }

    /**
     * Always overwrites and never validates: whatever getType returns, NOT_FOUND included, is
     * stored. toQueryString then skips a NOT_FOUND value unless includeComposition appears in
     * qParams.
     */
    public void setIncludeComposition(String includeComposition) {
        this.includeComposition = IncludeFlagType.getType(includeComposition);
    }

    @ApiQueryParam(multiValued = true, description = "The affinityRuleTypes of the VMs, can be one or more of "
            + "(NONE, NEVER, EXCLUDE_DATASTORES)")
    @TgcOnly
    private List<String> affinityRuleTypes;

    public void setAffinityRuleTypes(String affinityRuleTypes) {
        if (this.affinityRuleTypes == null && StringUtils.isNotBlank(affinityRuleTypes)) {
            this.affinityRuleTypes = buildMultiValuedList(affinityRuleTypes);
        }
    }

    /**
     * The query map is stored first because setters consult qParams whenever their field already
     * holds a value. validateParams and populateParams are inherited and run in that order, so a
     * PaginationException from validation ends the call before population.
     */
    @Override
    public void parseParams(UriInfo uriInfo) throws PaginationException {
        setqParams(uriInfo.getQueryParameters());
        validateParams();
        populateParams();
    }

    public String toQueryString(boolean val) {
        return toQueryString();
    }

    /**
     * Starts from the parent's string and appends one "&key=value" pair for each filter that is
     * set. Fields are read directly, so the defaults supplied by getDeleted and getLive are never
     * written out.
     */
    @Override
    public String toQueryString() {
        StringBuilder sb = new StringBuilder(super.toQueryString());
        // A missing query map is replaced by an empty one and kept on the object, so the
        // containsKey and getFirst calls below never see null, and setters called later see an
        // empty map.
        if (qParams == null) {
            qParams = new MultivaluedMapImpl();
        }
        // Empty strings are skipped like null ones; since most string setters trim, a
        // whitespace-only input reaches this point as "" and is dropped.
        if (cloneFrom != null && !cloneFrom.isEmpty()) {
            sb.append("&cloneFrom=").append(encodeQueryValue(cloneFrom));
        }
        if (host != null && !host.isEmpty()) {
            sb.append("&host=").append(encodeQueryValue(host));
        }
        if (hypervisorPath != null && !hypervisorPath.isEmpty()) {
            sb.append("&hypervisorPath=").append(encodeQueryValue(hypervisorPath));
        }
        if (replDestination != null && !replDestination.isEmpty()) {
            sb.append("&replDestination=").append(replDestination);
        }
        if (replSource != null && !replSource.isEmpty()) {
            sb.append("&replSource=").append(replSource);
        }
        if (vcenterName != null && !vcenterName.isEmpty()) {
            sb.append("&vcenterName=").append(encodeQueryValue(vcenterName));
        }
        if (hypervisorManagerDisplayName != null && !hypervisorManagerDisplayName.isEmpty()) {
            sb.append("&hypervisorManagerDisplayName=").append(encodeQueryValue(hypervisorManagerDisplayName));
        }
        if (latestSliceUuid != null && !latestSliceUuid.isEmpty()) {
            sb.append("&latestSliceUuid=").append(latestSliceUuid);
        }
        if (subdir != null && !subdir.isEmpty()) {
            sb.append("&subdir=").append(encodeQueryValue(subdir));
        }
        // Each list is written as one comma-joined value; the schedule list goes out under
        // snapshotSchedules, the key its setter watches.
        if (snapshotScheduleType != null && snapshotScheduleType.size() > 0) {
            sb.append("&snapshotSchedules=").append(StringUtils.join(snapshotScheduleType, ","));
        }
        if (replState != null && replState.size() > 0) {
            sb.append("&replState=").append(StringUtils.join(replState, ","));
        }
        if (provisionedType != null && provisionedType.size() > 0) {
            sb.append("&provisionedType=").append(StringUtils.join(provisionedType, ","));
        }
        if (serviceGroupName != null && !serviceGroupName.isEmpty()) {
            sb.append("&serviceGroupName=").append(encodeQueryValue(serviceGroupName));
        }
        if (serviceGroupId != null && !serviceGroupId.isEmpty()) {
            sb.append("&serviceGroupId=").append(serviceGroupId);
        }
        if (storageContainer != null && !storageContainer.isEmpty()) {
            sb.append("&storageContainer=").append(encodeQueryValue(storageContainer));
        }
        if (storageContainerId != null && !storageContainerId.isEmpty()) {
            sb.append("&storageContainerId=").append(storageContainerId);
        }
        if (migrationDestination != null && !migrationDestination.isEmpty()) {
            sb.append("&migrationDestination=").append(migrationDestination);
        }
        // isNotEmpty here is equivalent to the null-and-size checks used for the other lists.
        if (CollectionUtils.isNotEmpty(hypervisorType)) {
            sb.append("&hypervisorType=").append(StringUtils.join(hypervisorType, ","));
        }
        // A flag is written when its alias was in the request or when its field holds a value
        // other than NOT_FOUND. The value is the enum name when the field is set; only a null
        // field falls back to the raw first isDeleted value. Presence is tested only for
        // isDeleted, and the output key is deleted either way.
        if (qParams.containsKey("isDeleted") || (deleted != null && deleted != IncludeFlagType.NOT_FOUND)) {
            sb.append("&deleted=").append(deleted != null ? deleted.name() : qParams.getFirst("isDeleted"));
        }
        // Same rule for live: a request carrying isLive is written back under the key live.
        if (qParams.containsKey("isLive") || (live != null && live != IncludeFlagType.NOT_FOUND)) {
            sb.append("&live=").append(live != null ? live.name() : qParams.getFirst("isLive"));
        }
        // Same rule; the output key is qosConfigured and the fallback value comes from
        // isQosConfigured.
        if (qParams.containsKey("isQosConfigured")
                || (qosConfigured != null && qosConfigured != IncludeFlagType.NOT_FOUND)) {
            sb.append("&qosConfigured=").append(qosConfigured != null ? qosConfigured.name() :
                                                                             qParams.getFirst("isQosConfigured"));
        }
        if (qParams.containsKey("isPowered") || (powered != null && powered != IncludeFlagType.NOT_FOUND)) {
            sb.append("&powered=").append(powered != null ? powered.name() : qParams.getFirst("isPowered"));
        }
        // Same rule; the fallback value is the raw first isHighFrequencySnapshotEnabled entry from
        // the request.
        if (qParams.containsKey("isHighFrequencySnapshotEnabled")
                || (highFrequencySnapshotEnabled != null && highFrequencySnapshotEnabled != IncludeFlagType.NOT_FOUND)) {
            sb.append("&highFrequencySnapshotEnabled=")
                    .append(highFrequencySnapshotEnabled != null ? highFrequencySnapshotEnabled.name()
                            : qParams.getFirst("isHighFrequencySnapshotEnabled"));
        }
        if (qParams.containsKey("isTemplate") || (template != null && template != IncludeFlagType.NOT_FOUND)) {
            sb.append("&template=").append(template != null ? template.name() : qParams.getFirst("isTemplate"));
        }
        // hasSnapshots has no alias, so the presence check, the fallback lookup and the output key
        // all use the same name.
        if (qParams.containsKey("hasSnapshots")
                || (hasSnapshots != null && hasSnapshots != IncludeFlagType.NOT_FOUND)) {
            sb.append("&hasSnapshots=")
                    .append(hasSnapshots != null ? hasSnapshots.name() : qParams.getFirst("hasSnapshots"));
        }
        // Same single-name rule as hasSnapshots, with useDefaultSchedule.
        if (qParams.containsKey("useDefaultSchedule")
                || (useDefaultSchedule != null && useDefaultSchedule != IncludeFlagType.NOT_FOUND)) {
            sb.append("&useDefaultSchedule=")
                    .append(useDefaultSchedule != null ? useDefaultSchedule.name() :
                            qParams.getFirst("useDefaultSchedule"));
        }
        // The two sync-replication flags keep their is-prefixed alias as the output key, matching
        // the only key their setters accept.
        if (qParams.containsKey("isSyncReplPrimary")
                || (syncReplPrimary != null && syncReplPrimary != IncludeFlagType.NOT_FOUND)) {
            sb.append("&isSyncReplPrimary=")
                    .append(syncReplPrimary != null ? syncReplPrimary.name() :
                            qParams.getFirst("isSyncReplPrimary"));
        }
        if (qParams.containsKey("isSyncReplEnabled")
                || (syncReplEnabled != null && syncReplEnabled != IncludeFlagType.NOT_FOUND)) {
            sb.append("&isSyncReplEnabled=")
                    .append(syncReplEnabled != null ? syncReplEnabled.name() :
                            qParams.getFirst("isSyncReplEnabled"));
        }
        // A list that is present but empty is skipped like a null one; since the write-once
        // setters never store a list from blank input, these lists are either null or built from
        // real input.
        if (hosts != null && hosts.size() > 0) {
            sb.append("&hosts=").append(StringUtils.join(hosts, ","));
        }
        if (vcenterNames != null && vcenterNames.size() > 0) {
            sb.append("&vcenterNames=").append(StringUtils.join(vcenterNames, ","));
        }
        if (replLinkIds != null && replLinkIds.size() > 0) {
            sb.append("&replLinkIds=").append(StringUtils.join(replLinkIds, ","));
        }
        if (datastores != null && datastores.size() > 0) {
            sb.append("&datastores=").append(StringUtils.join(datastores, ","));
        }
        if (protections != null && protections.size() > 0) {
            sb.append("&protections=").append(StringUtils.join(protections, ","));
        }
        if (types != null && types.size() > 0) {
            sb.append("&types=").append(StringUtils.join(types, ","));
        }
        if (policyErrorCodes != null && policyErrorCodes.size() > 0) {
            sb.append("&policyErrorCodes=").append(StringUtils.join(policyErrorCodes, ","));
        }
        if (qParams.containsKey("replicationHasIssue")
                || (replicationHasIssue != null && replicationHasIssue != IncludeFlagType.NOT_FOUND)) {
            sb.append("&replicationHasIssue=").append(replicationHasIssue);
        }
        if (serviceGroupIds != null && serviceGroupIds.size() > 0) {
            sb.append("&serviceGroupIds=").append(StringUtils.join(serviceGroupIds, ","));
        }
        if (hypervisorPathPrefixes != null && hypervisorPathPrefixes.size() > 0) {
            sb.append("&hypervisorPathPrefixes=").append(StringUtils.join(hypervisorPathPrefixes, ","));
        }
        if (affinityRuleTypes != null && affinityRuleTypes.size() > 0) {
            sb.append("&affinityRuleTypes=").append(StringUtils.join(affinityRuleTypes, ","));
        }
        // Written under the same presence-or-valid rule as the flags above, so an unrecognized
        // includeComposition value is omitted unless the request named the key.
        if (qParams.containsKey("includeComposition")
                || (includeComposition != null && includeComposition != IncludeFlagType.NOT_FOUND)) {
            sb.append("&includeComposition=").append(includeComposition);
        }
        return sb.toString();
    }
}
