/*
 * Declares the operations on virtual machines, which mostly name a VM by a uuid string.
 * Page-returning listing, trend, histogram and policy-error queries sit beside single-VM lookups.
 * Configuration calls cover replication, snapshot schedules, migration, QoS, high-frequency
 * snapshots, flash pinning and affinity, and several updates take a Set of field names with the
 * new values. Sync, restore, clone, remote copy and relocation return Task handles. The two bulk
 * methods declare no checked exception and return a list of PelvemexError or a map of lists.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.FilterScope;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PolicyErrorStatFilterSpec;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v310.dto.domain.beans.HighFrequencySnapshotConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.histogram.VirtualMachineHistogram;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.TestRelocateVmsInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineAffinityRule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineRelocateSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSyncSpec;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarningException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface VirtualMachineBroker {
    /**
     * Declares Page.PaginationException, while the no-argument getFilterScope overload returns a
     * plain FilterScope and declares nothing.
     */
    VmFilterScope getFilterScope(VirtualMachineFilterSpec filterSpec) throws Page.PaginationException;

    /**
     * The long overload names one replication config id; the boolean overload takes no id, only a
     * flag that limits the deletion to the incoming configuration.
     */
    void deleteReplConfig(String vmUuid, long replConfigId) throws PelvemexException;

    void deleteReplConfig(String vmUuid, boolean incomingOnly) throws PelvemexException;

    /**
     * Takes the config first and the VM uuid second, the reverse of deleteReplConfig and
     * replaceReplicationConfigs.
     */
    VirtualMachineReplicationConfig createReplConfig(VirtualMachineReplicationConfig replicationConfig, String vmuuid) throws PelvemexException;

    /**
     * Unlike the two trend queries, this listing declares PelvemexException rather than
     * Page.PaginationException.
     */
    Page getVms(VirtualMachineFilterSpec filterSpec) throws PelvemexException;

    /**
     * Both trend queries name one VM by uuid and declare ResourceNotFoundException as well as
     * Page.PaginationException.
     */
    Page getTrendData(String uuid, VirtualMachineFilterSpec filterSpec) throws ResourceNotFoundException, Page.PaginationException;

    Page getLatestTrendData(String uuid, VirtualMachineFilterSpec filterSpec) throws ResourceNotFoundException, Page.PaginationException;

    /**
     * Declares only ResourceNotFoundException, so any other failure can only escape as an
     * unchecked exception.
     */
    VirtualMachine getVm(String uuid) throws ResourceNotFoundException;

    List<VirtualMachine> getParentVmsNotReplicated(String uuid);

    /**
     * No uuid parameter is taken, so the target VM is known only through the passed object.
     */
    void updateVm(VirtualMachine virtualMachine, Set<String> fieldNames) throws PelvemexException;

    /**
     * The VM is given as an object, not a uuid, next to the config and its field names.
     */
    void updateReplConfig(VirtualMachine virtualMachine, VirtualMachineReplicationConfig replConfig, Set<String> fieldNames) throws PelvemexException;

    /**
     * Update VM Replication Configurations
     * @param uuidList VM UUIDs
     * @param replConfigList replication configurations
     * @return replicationConfigErrorList
     */
    List<PelvemexError> bulkReplaceReplicationConfigs(List<String> uuidList, List<VirtualMachineReplicationConfig> replConfigList);

    /**
     * Declares PelvemexWarningException besides PelvemexException, so callers must handle both.
     */
    void updateSnapshotSchedule(VirtualMachine virtualMachine, VirtualMachineSnapshotSchedule schedule, Set<String> fieldNames) throws PelvemexException, PelvemexWarningException;

    /**
     * Returns the schedule, whereas updating and deleting a schedule return nothing.
     */
    VirtualMachineSnapshotSchedule createSnapshotSchedule(VirtualMachine vm, VirtualMachineSnapshotSchedule schedule) throws PelvemexException;

    /**
     * The schedule is named by a string, not passed as an object.
     */
    void deleteSnapshotSchedule(VirtualMachine vm, String scheduleName) throws PelvemexException;

    /**
     * The result map holds lists of unspecified element type, so readers must check or cast
     * entries; no checked exception is declared.
     */
    Map<String, List<?> > bulkUpdateSnapshotSchedule(List<String> listUuidVm, List<VirtualMachineSnapshotSchedule> listSchedule);

    /**
     * Declares IOException besides PelvemexException.
     */
    void updateSnapshotScheduleToDefault(List<String> vmtUuids) throws PelvemexException, IOException;

    /**
     * Takes only uuids, so the caller supplies no default configuration.
     */
    void resetReplicationConfigToDefault(List<String> vmUuidList) throws PelvemexException;

    /**
     * Replaces a whole list for one VM; bulkReplaceReplicationConfigs spans many VMs and declares
     * no exception.
     */
    void replaceReplicationConfigs(String vmUuid, List<VirtualMachineReplicationConfig> replConfigList) throws PelvemexException;

    String createVmListDownloadableUrl(VirtualMachineDownloadableReportFilter filter) throws PelvemexException;

    /**
     * Both URL builders return a String, and this one is scoped to one VM id.
     */
    String createStatsDownloadableUrl(String vmId, VirtualMachineStatDownloadableReportFilter filter) throws PelvemexException;

    /**
     * Sync, restore, remote copy and clone return a Task handle rather than a finished result.
     */
    Task syncVm(VirtualMachineSyncSpec syncSpec) throws PelvemexException;

    /**
     * Restore, createRemoteCopy and createClone all take the same VirtualMachineCloneSpec type.
     */
    Task restore(VirtualMachineCloneSpec cloneSpec) throws PelvemexException;

    Task createRemoteCopy(VirtualMachineCloneSpec cloneSpec) throws PelvemexException;

    void updateHighFrequencySnapshotConfig(String vmUuid, HighFrequencySnapshotConfig hfsConfig, Set<String> fieldNames)
        throws PelvemexException;

    /**
     * Declares ValidationException besides PelvemexException.
     */
    void updateQoSConfig(String vmUuid, VirtualMachineQoSConfig qosConfig, Set<String> fieldNames)
        throws PelvemexException, ValidationException;

    List<String> getSysPrepFiles(String vmUuid) throws PelvemexException;

    FilterScope getFilterScope();

    /**
     * Returns a boxed Integer computed from the schedules alone; no VM uuid is passed.
     */
    Integer computeRPOValue(List<VirtualMachineSnapshotSchedule> vmSnapshotSchedules) throws PelvemexException;

    /**
     * Pinning here is per VM id; VirtualDiskBroker offers the per-disk form.
     */
    void pinVMInFlash(String vmId) throws PelvemexException;

    void unpinVMInFlash(String vmId) throws PelvemexException;

    /**
     * Returns nothing for a list of VM ids, so a failure shows only as PelvemexException.
     */
    void makeVmsThin(List<String> vmIds) throws PelvemexException;

    Page getPolicyErrorStat(PolicyErrorStatFilterSpec filterSpec) throws Page.PaginationException;

    void deleteSyncDisks(List<String> vmuuids) throws PelvemexException;

    void clearSyncDiskConfig(List<String> vmUuids) throws PelvemexException;

    /**
     * This overload names the VM by uuid and returns one Task.
     */
    Task relocate(String vmUuid, VirtualMachineRelocateSpec relocateSpec) throws PelvemexException;

    /**
     * This overload takes only specs and returns a List of Task whose size the signature does not
     * fix.
     */
    List<Task> relocate(List<VirtualMachineRelocateSpec> relocateSpec) throws PelvemexException;

    /**
     * Takes the same spec list type as relocate but returns TestRelocateVmsInfo entries instead of
     * Tasks.
     */
    List<TestRelocateVmsInfo> testRelocateVms(List<VirtualMachineRelocateSpec> relocateSpecs) throws PelvemexException;

    Page getHistograms(PageFilterSpec filterSpec)throws PelvemexException ;

    /**
     * Declares only ResourceNotFoundException, while getHistograms declares PelvemexException.
     */
    VirtualMachineHistogram getHistogram(String vmUuid)throws ResourceNotFoundException ;

    void createMigrationConfig(String uuid, VirtualMachineMigrationConfig migrationConfig) throws PelvemexException;

    void deleteMigrationConfig(String uuid) throws PelvemexException;

    /**
     * Unlike deleteMigrationConfig, this variant also names a config id as a long.
     */
    void deleteMigrationConfigIncoming(String vmUuid, long migrationConfigId) throws PelvemexException;

    void updateAffinityRule(String vmUuid, VirtualMachineAffinityRule vmAffinityRule) throws PelvemexException;

    /**
     * Returns a boxed Integer.
     */
    Integer getNumberOfReplicationConfigurations(String vmUuid) throws PelvemexException;

    Task createClone(VirtualMachineCloneSpec cloneSpec) throws PelvemexException;
}
