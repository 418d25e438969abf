/*
 * Declares service group operations. These cover creating, reading, updating and deleting groups,
 * and managing policy, QoS, quota, rules, static members and priorities. Sync replication control
 * and tests are also covered, along with trend pages and download URLs. Operations on one group
 * are keyed by its uuid string, and batch sync replication changes take a request object.
 * Exceptions vary per method, from IOException alone up to sets that include
 * UnsupportedModelException and MissingLicenseException.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.CollectionChangeRequest;
import com.pelvemex.api.rest.v310.dto.MissingLicenseException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UnsupportedModelException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.PolicyConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupOperationStatus;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupRules;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.SvgDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.SvgStatsDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplMakePrimaryRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplPauseResumeRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.svg.model.ServiceGroupException;

import java.io.IOException;
import java.util.List;

/**
 * Many methods here declare IOException alongside the Pelvemex exceptions, so callers of create,
 * get, update and delete must handle it too.
 */
public interface ServiceGroupBroker {
    /**
     * Returns the new group's id as a String, while updates take the whole ServiceGroup.
     */
    String createServiceGroup(ServiceGroup group)
            throws ValidationException, PelvemexException, UnsupportedModelException, MissingLicenseException, IOException;

    /**
     * Declares only IOException, as does getSnapshotSchedules.
     */
    Page getServiceGroups(ServiceGroupPageFilterSpec filter) throws IOException;

    List<VirtualMachineSnapshotSchedule> getSnapshotSchedules(String svgUuid) throws IOException;

    ServiceGroup getServiceGroup(String svgUuid) throws ResourceNotFoundException, PelvemexException, IOException;

    /**
     * Declares no checked exception at all, unlike getServiceGroup.
     */
    Page getServiceGroupMembers(String svgUuid, PageFilterSpec filter);

    /**
     * The target group is identified from inside the configToSet object, since there is no
     * separate uuid argument.
     */
    void updateServiceGroup(ServiceGroup configToSet)
            throws ValidationException, PelvemexException, UnsupportedModelException, MissingLicenseException, IOException;

    /**
     * Two overloads exist. The one-argument form leaves reuseClusterIp and isForced to the
     * implementation. Both return a ServiceGroup.
     */
    ServiceGroup deleteServiceGroup(String svgUuid, boolean reuseClusterIp, boolean isForced)
            throws PelvemexException, ResourceNotFoundException, IOException;

    /**
     * Both delete forms return the ServiceGroup, so a caller can inspect it after removal.
     */
    ServiceGroup deleteServiceGroup(String svgUuid) throws PelvemexException, ResourceNotFoundException, IOException;

    /**
     * The policy, rules, QoS and operation status methods declare only PelvemexException and
     * ResourceNotFoundException.
     */
    void updatePolicyConfig(String svgUuid, PolicyConfig policyConfig) throws PelvemexException, ResourceNotFoundException;

    PolicyConfig getPolicyConfig(String svgUuid) throws PelvemexException, ResourceNotFoundException;

    void updateRules(String svgUuid, ServiceGroupRules serviceGroupRules)
            throws PelvemexException, ResourceNotFoundException;

    /**
     * Takes a CollectionChangeRequest, as updateStaticMembers does.
     */
    void updateGroupsPrioritiesHigher(String svgUuid,
                                      CollectionChangeRequest collectionChangeRequest)
            throws PelvemexException, ResourceNotFoundException;

    /**
     * The parameter is named serviceGroupId here, although it plays the same key role as svgUuid
     * elsewhere.
     */
    void updateStaticMembers(String serviceGroupId, CollectionChangeRequest changeRequest)
            throws PelvemexException, ResourceNotFoundException;

    /**
     * Takes no arguments and declares no exceptions, so the answer does not depend on any one
     * group.
     */
    boolean acceptsSrmConfig();

    /**
     * Returns the URL for the download of svg files list.
     */
    String createSvgListDownloadableUrl(SvgDownloadableReportFilter filter) throws PelvemexException;

    /**
     * Returns the URL for the stats download of a service group.
     */
    String createStatsDownloadableUrl(String svgUuid, SvgStatsDownloadableReportFilter filter)
            throws PelvemexException;

    /**
     * applyPolicy and applyQoS each pair with a status getter that returns
     * ServiceGroupOperationStatus.
     */
    void applyPolicy(String svgUuid) throws PelvemexException, ResourceNotFoundException;

    ServiceGroupOperationStatus getServiceGroupOperationStatus(String svgUuid)
            throws PelvemexException, ResourceNotFoundException;

    void updateQoSConfig(String svgUuid, VirtualMachineQoSConfig qosConfig)
            throws PelvemexException, ResourceNotFoundException;

    VirtualMachineQoSConfig getQoSConfig(String svgUuid) throws PelvemexException, ResourceNotFoundException;

    void applyQoS(String svgUuid) throws PelvemexException, ResourceNotFoundException;

    ServiceGroupOperationStatus getServiceGroupQoSOperationStatus(String svgUuid)
            throws PelvemexException, ResourceNotFoundException;

    /**
     * This is the only method here that declares ServiceGroupException, which comes from the svg
     * model package.
     */
    void makeSyncReplPrimary(String svgUuid, SyncReplMakePrimaryRequest makePrimaryRequest)
            throws ValidationException, PelvemexException, UnsupportedModelException, MissingLicenseException,
            ServiceGroupException;

    /**
     * The pause and resume calls work on a single group, while the Selected variants below take a
     * request object.
     */
    void pauseSyncReplConfig(String serviceGroupId)
            throws PelvemexException, UnsupportedModelException, MissingLicenseException;

    void resumeSyncReplConfig(String serviceGroupId)
            throws PelvemexException, UnsupportedModelException, MissingLicenseException;

    /**
     * Returns a list of PelvemexError, while the single-group pause returns void;
     * resumeSelectedSyncReplConfig mirrors this.
     */
    List<PelvemexError> pauseSelectedSyncReplConfig(SyncReplPauseResumeRequest pauseRequest)
            throws PelvemexException, UnsupportedModelException, MissingLicenseException;

    List<PelvemexError> resumeSelectedSyncReplConfig(SyncReplPauseResumeRequest resumeRequest)
            throws PelvemexException, UnsupportedModelException, MissingLicenseException;

    /**
     * The sync replication test, both quorum server tests and the sync replication control calls
     * all declare UnsupportedModelException and MissingLicenseException.
     */
    SyncReplTestResult testSyncReplConfig(ServiceGroup serviceGroup)
            throws PelvemexException, UnsupportedModelException, MissingLicenseException;

    /**
     * Returns a SyncReplTestResult, the same type as testSyncReplConfig.
     */
    SyncReplTestResult testQuorumServer(QuorumServerInfo quorumServerInfo)
            throws PelvemexException, UnsupportedModelException, MissingLicenseException;

    /**
     * Same as testQuorumServer, but with a vmStoreUuid added as the first argument.
     */
    SyncReplTestResult testQuorumServerOnTgc(String vmStoreUuid, QuorumServerInfo quorumServerInfo)
            throws PelvemexException, UnsupportedModelException, MissingLicenseException;

    /**
     * Keyed by the source group id.
     */
    Page getSyncReplTrendData(String srcSvgId, PageFilterSpec pageFilterSpec)
            throws ResourceNotFoundException, PelvemexException;

    /**
     * Also declares Page.PaginationException, unlike getSyncReplTrendData.
     */
    Page getLatestSyncReplTrendData(String srcSvgId, PageFilterSpec pageFilterSpec)
            throws ResourceNotFoundException, Page.PaginationException, PelvemexException;

    /**
     * The quota policy methods declare ResourceNotFoundException and PelvemexException, but not
     * IOException.
     */
    QuotaPolicy getQuotaPolicy(String svgUuid) throws ResourceNotFoundException, PelvemexException;

    void createQuotaPolicy(String svgUuid, QuotaPolicy quotaPolicy)
            throws ResourceNotFoundException, PelvemexException;

    void updateQuotaPolicy(String svgUuid, QuotaPolicy quotaPolicy)
            throws ResourceNotFoundException, PelvemexException;

    /**
     * Returns the QuotaPolicy on delete, while create and update return void.
     */
    QuotaPolicy deleteQuotaPolicy(String svgUuid)
            throws ResourceNotFoundException, PelvemexException;

    /**
     * The key parameter is named uuid here, not svgUuid.
     */
    Page getQuotaTrendData(String uuid, PageFilterSpec pageFilterSpec)
            throws ResourceNotFoundException, PelvemexException;
}
