/*
 * Declares the datastore operations that the REST layer calls. These cover datastores and their
 * replication links and settings, SMB file shares and their ACLs, hypervisor manager configs,
 * snapshot repository partitions, system properties, and stats and trend data. Through
 * NFSAccessControlInterface it also inherits a get and set pair for NFS access. Most methods are
 * keyed by a datastore uuid string, but some take a vmstore or system uuid, a manager name or no
 * key at all. Most declare PelvemexException, a few declare only ResourceNotFoundException, and
 * the interface itself fixes no shared state or call order.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.HypervisorManagerConfig;
import com.pelvemex.api.rest.v310.dto.NameIdPair;
import com.pelvemex.api.rest.v310.dto.OperationFailedException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.SmbConfig;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Datastore;
import com.pelvemex.api.rest.v310.dto.domain.SystemProperty;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreModelLimits;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreQoSInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreStatDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.FileShare;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.Ace;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.Acl;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.DatastoreSmbSettings;
import com.pelvemex.api.rest.v310.dto.domain.beans.histogram.DatastoreHistogram;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.SmbTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplVMstoreInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VAAIDatastoreReplInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotAdoptionSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineHostResource;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarningException;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The suppression is only an inspection hint about empty methods and does not change what
 * implementations do.
 */
@SuppressWarnings("EmptyMethod")
public interface DatastoreBroker extends NFSAccessControlInterface {
    /**
     * This is the only lookup here keyed by a Uuid object rather than a String.
     */
    Datastore getDatastore(Uuid uuid) throws PelvemexException;

    /**
     * Returns a plain List even though it takes a PageFilterSpec, while the trend methods return a
     * Page.
     */
    List<Datastore> getDatastores(PageFilterSpec filterSpec) throws PelvemexException;

    /**
     * Declares no checked exception, so any failure that reaches a caller must be unchecked. The
     * map can carry several values per parameter name.
     */
    List<Datastore> searchDatastores(MultivaluedMap<String, String> searchParams);

    /**
     * Keyed by a vmstore uuid rather than a datastore uuid, as is getDefaultDatastoreModelLimits.
     */
    Datastore getDefaultDatastore(String vmstoreUuid) throws PelvemexException;

    /**
     * The hypervisor type arrives as a String, so parsing it and rejecting bad values is left to
     * the implementation.
     */
    List<HypervisorDatastore> getHypervisorDatastores(String datastoreUuid, String hypervisorTypeStr, String vmId) throws PelvemexException;

    /**
     * Takes the whole Datastore along with a Set of field name strings. updateReplLink,
     * updateReplicationProperties and updateFileShare follow the same object-plus-field-set
     * pattern.
     */
    void updateDatastore(String datastoreUuid, Datastore datastore, Set<String> fields) throws PelvemexException;

    /**
     * Returns a DatastoreReplicationPath object rather than an id, while deleteReplLink later
     * takes only the id string.
     */
    DatastoreReplicationPath createReplLink(Datastore datastore, DatastoreReplicationPath datastoreReplicationPath) throws PelvemexException;

    void updateReplLink(Datastore datastore, DatastoreReplicationPath datastoreReplicationPath, Set<String> fields) throws PelvemexException;

    /**
     * The link is named by its id string here, while create and update take the whole path
     * object.
     */
    void deleteReplLink(Datastore datastore, String replLinkId) throws PelvemexException;

    /**
     * This method and deleteAllCloudReplication take no arguments, so neither call names a
     * datastore.
     */
    void deleteAllReplication() throws PelvemexException;

    void deleteAllCloudReplication() throws PelvemexException;

    /**
     * Returns nothing, so a failed link test can only surface as a thrown PelvemexException.
     */
    void testReplLink(String datastoreUuid, TestReplicationPath testReplicationPath, boolean errorIfDiskEncryptionNotEnabled) throws PelvemexException;

    /**
     * Takes the destination address, auth key, source address and port as separate values, not a
     * TestReplicationPath as testReplLink does.
     */
    String testReplLinkDiskEncryption(String destAddress, String authKey, String sourceIpAddress, int destPort) throws PelvemexException;

    /**
     * Like the replication link methods, this takes the Datastore object rather than its uuid.
     */
    void updateReplicationProperties(Datastore datastore, DatastoreReplicationInfo replInfo, Set<String> fields) throws PelvemexException;

    /**
     * All five keys are Strings, including the hypervisor type, and each must be filled in by the
     * caller to match the target datastore, VM and snapshot.
     */
    List<VirtualMachineHostResource> getCloneDestinations(
            String datastoreUuid, String storageContainerId, String vmId,
            String snapshotId, String hypervisorType) throws PelvemexException;

    /**
     * Returns a single DatastoreStat rather than the Page that the trend methods return.
     */
    DatastoreStat getDatastorePerfSlice(String datastoreUuid) throws PelvemexException;

    /**
     * Like getLatestTrendData, this declares only ResourceNotFoundException, which is narrower
     * than the PelvemexException most methods here declare.
     */
    Page getTrendData(String datastoreUuid, PageFilterSpec pageFilterSpec) throws ResourceNotFoundException;

    /**
     * Takes the same arguments and declares the same narrow exception as getTrendData.
     */
    Page getLatestTrendData(String datastoreUuid, PageFilterSpec pageFilterSpec) throws ResourceNotFoundException;

    /**
     * Declares only ResourceNotFoundException, so it has no checked path for other failures.
     */
    List<VirtualMachineSnapshotSchedule> getDistinctSchedules(String datastoreUuid) throws ResourceNotFoundException;

    /**
     * Keyed by a vCenter manager name, not by a datastore.
     */
    List<VirtualMachineCustomizationSpec> getCloneCustomizationSpecs(String vcenterMgrName) throws PelvemexException;

    /**
     * Declares PelvemexWarningException from the common package alongside PelvemexException, so
     * callers must handle both types.
     */
    void updateSystemSnapshotSchedule(String datastoreUuid, VirtualMachineSnapshotSchedule vmSnapshotSchedule) throws PelvemexException, PelvemexWarningException;

    /**
     * Declares only ResourceNotFoundException, unlike getSystemReplicationInfo beside it.
     */
    DatastoreQoSInfo getQoSInfo(String datastoreUuid) throws ResourceNotFoundException;

    DatastoreReplicationInfo getSystemReplicationInfo(String datastoreUuid) throws PelvemexException;

    /**
     * Keyed by a system uuid. Its write counterpart, updateReplConfig, uses the same key.
     */
    VirtualMachineReplicationConfig getDefaultReplConfig(String systemUuid) throws ResourceNotFoundException;

    void updateReplConfig(String systemUuid, VirtualMachineReplicationConfig virtualMachineReplicationConfig) throws PelvemexException;

    /**
     * Returns the URL for the stats download of a datastore
     */
    String createStatsDownloadableUrl(String datastoreUuid, DatastoreStatDownloadableReportFilter filter) throws PelvemexException;

    /**
     * Read half of a get and set pair on the same DatastoreSmbSettings type.
     */
    DatastoreSmbSettings getSMBSettings(String datastoreUuid) throws PelvemexException;

    void setSMBSettings(String datastoreUuid, DatastoreSmbSettings smbSettings) throws PelvemexException;

    /**
     * The file share methods are keyed by datastore uuid plus share name. Only the ACE methods add
     * a third key, the ACE uuid.
     */
    List<FileShare> getFileShares(String datastoreUuid)  throws PelvemexException;

    FileShare getFileShare(String datastoreUuid, String fileShareName)  throws PelvemexException;

    FileShare createFileShare(String datastoreUuid, FileShare fileShare)  throws PelvemexException;

    /**
     * Unlike the other field-set updates, the share is named twice: by fileShareName and inside
     * the FileShare object.
     */
    void updateFileShare(String datastoreUuid, String fileShareName, FileShare fileShare, Set<String> fields)  throws PelvemexException;

    void deleteFileShare(String datastoreUuid, String fileShareName)  throws PelvemexException;

    /**
     * ValidationException here is the dto class, declared in addition to PelvemexException.
     */
    void resetFileAcls(String datastoreUuid, String fileShareName, boolean preserveExistingAces) throws PelvemexException, ValidationException;

    /**
     * Returns the whole Acl, while the ACE methods work on one Ace at a time, looked up by uuid.
     */
    Acl getFileShareAcl(String datastoreUuid, String fileShareName)  throws PelvemexException;

    Ace getFileShareAce(String datastoreUuid, String fileShareName, String aceUuid)  throws PelvemexException;

    Ace createFileShareAce(String datastoreUuid, String fileShareName, Ace ace)  throws PelvemexException;

    void deleteFileShareAce(String datastoreUuid, String fileShareName, String aceUuid)  throws PelvemexException;

    /**
     * Takes a List, so several manager configs are added in one call. Delete and update work on
     * one config, keyed by its id.
     */
    void addHypervisorManagerConfig(String datastoreUuid, List<HypervisorManagerConfig> hypervisorManagerConfigs) throws PelvemexException;

    List<HypervisorManagerConfig> getHypervisorManagerConfig(String datastoreUuid) throws PelvemexException;

    void deleteHypervisorManagerConfig(String datastoreUuid, String managerConfigId) throws PelvemexException;

    /**
     * The allowed field names come as a List here, not the Set that the other update methods take.
     */
    void updateHypervisorManagerConfig(String datastoreUuid, String hypervisorManagerConfigUuid, HypervisorManagerConfig hypervisorManagerConfig, List<String> modifyOnlyFieldList) throws PelvemexException;

    /**
     * Takes the system uuid as the second argument, after the config.
     */
    List<SmbTestResult> testSmbConfig(SmbConfig smbConfig, String systemUuid) throws PelvemexException;

    /**
     * Returns a list of HypervisorManagerConfig objects rather than a result type.
     */
    List<HypervisorManagerConfig> testHypervisorManagerConfig(String datastoreUuid, List<HypervisorManagerConfig> hypervisorManagerConfigList) throws PelvemexException;

    List<HypervisorManagerConfig> hypervisorManagersFromAD(String systemUuid) throws PelvemexException;

    /**
     * This method and getAuthEntityNamesByIds are inverse lookups that both return NameIdPair
     * lists.
     */
    List<NameIdPair> getAuthEntityIdsByNames(List<String> nameList) throws PelvemexException;

    List<NameIdPair> getAuthEntityNamesByIds(List<String> idList) throws PelvemexException;

    DatastoreModelLimits getDefaultDatastoreModelLimits(String vmstoreUuid) throws PelvemexException;

    DatastoreHistogram getHistogram(String datastoreUuid) throws PelvemexException;

    /**
     * Set takes a whole VAAIDatastoreReplInfo, while the delete below takes a list of IP address
     * strings.
     */
    void setVaaiSrcDatastoreReplInfo(String datastoreUuid, VAAIDatastoreReplInfo datastoreReplInfo) throws PelvemexException;

    void deleteVaaiSrcDatastoreReplInfo(String datastoreUuid, List<String> ipAddresses) throws PelvemexException;

    List<SnapshotRepositoryPartition> getSnapshotRepositoryPartitions(String datastoreUuid) throws PelvemexException;

    List<CloudReplVMstoreInfo> getAllVmstoreInfosAtCloudDestination(String datastoreUuid, String cloudRepositoryId) throws PelvemexException;

    /**
     * Returns the same element type as getSnapshotRepositoryPartitions. The adopted and
     * non-adopted partitions are told apart by which method is called.
     */
    List<SnapshotRepositoryPartition> getAdoptedSnapshotRepositoryPartitions(String datastoreUuid) throws PelvemexException;

    /**
     * Needs both an uploader filesystem id and a repository id to name the partition info to
     * remove.
     */
    void deleteAdoptedSnapshotRepositoryPartitionInfo(String datastoreUuid, String uploaderFilesystemId, String repositoryId) throws PelvemexException;

    /**
     * Returns a Task rather than a finished result.
     */
    Task adoptSnapshotRepositoryPartition(String datastoreUuid, SnapshotAdoptionSpec snapshotAdoptionSpec) throws PelvemexException;

    /**
     * Like pauseCloudReplication, this takes no arguments, so no datastore is named.
     */
    void pauseAyncSyncReplication() throws PelvemexException;

    void pauseCloudReplication() throws PelvemexException;

    /**
     * The system property methods declare ResourceNotFoundException, and the single-property ones
     * also declare ValidationException, beside PelvemexException.
     */
    List<SystemProperty> getSystemProperties(String datastoreUuid) throws ResourceNotFoundException, PelvemexException;

    SystemProperty getSystemProperty(String datastoreUuid, String propertyName) throws ResourceNotFoundException, ValidationException, PelvemexException;
    /**
     * The isForce flag is passed through to the implementation, as it is for resetSystemProperty.
     */
    void setSystemProperty(String datastoreUuid, String propertyName, String value, boolean isForce) throws ResourceNotFoundException, ValidationException, PelvemexException;
    void resetSystemProperty(String datastoreUuid, String propertyName, boolean isForce) throws ResourceNotFoundException, ValidationException, PelvemexException;

    /**
     * Returns a String and declares OperationFailedException on top of the validation and general
     * exceptions.
     */
    String createDirectory(String datastoreUuid, String path) throws ValidationException, OperationFailedException, PelvemexException;
}
