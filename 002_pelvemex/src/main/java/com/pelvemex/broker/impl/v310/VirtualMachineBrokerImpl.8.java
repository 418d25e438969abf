package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.ConnectionException;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineAffinityRule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineRelocateSpec;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.JobService;
import com.pelvemex.job.relocate.RelocateVmOffloadWorkflow;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.config.VmConfigException;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.WarehouseManagerService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.transport.TTransportException;

/**
 * REST broker for VM operations on a VMstore. Uuids passed in are pelvemex uuids and are mapped to
 * hypervisor instance uuids before use. Operations meant for other platforms always throw
 * UnsupportedOperationException.
 */
public class VirtualMachineBrokerImpl
    implements VirtualMachineBroker {

    protected static Logger logger = Logger.getLogger("api");

    @Override
    public void deleteSyncDisks(List<String> pelvemexUuids)
        throws PelvemexException {

        List<com.pelvemex.vm.VirtualMachine> vms = new ArrayList();
        for (String pelvemexUuid : pelvemexUuids) {
            com.pelvemex.util.Util.validateHasVmByPelvemexUuid(pelvemexUuid, true, false);
            String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
            com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
            assert (vm != null) : "vm is not found";
            vms.add(vm);
        }
        // VMs are all resolved in the loop above before any disk is deleted, so an unknown uuid
        // fails the request with nothing deleted. If a deletion fails partway, disks already
        // deleted on earlier VMs stay deleted and the refresh below is skipped.
        List<String> targetedVmIds = new ArrayList();
        for (com.pelvemex.vm.VirtualMachine vm : vms) {
            List<String> disks = new ArrayList();
            Map<String, VirtualDisk> diskMap = VmConfigManagerImpl.getInstance().getSyncVmFlrConfig(vm.uuid());
            for (VirtualDisk d : diskMap.values()) {
                disks.add(d.displayPath());
            }
            // VMs without sync FLR disks are skipped and are not refreshed.
            if (disks.isEmpty()) {
                logger.debug("no syncvm flr disk found for " + vm.name());
                continue;
            }
            try {
                vm.deleteDisks(disks);
                targetedVmIds.add(vm.uuid());
            } catch (VirtualMachineOperationException ex) {
                logger.debug(Log.backtrace(ex));
                throw new PelvemexException(ex.getMessage());
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
                throw new PelvemexException("internal error: " + toString());
            }
        }

        WarehouseManagerService.getInstance().refreshVm(targetedVmIds, false, true);
    }

    @Override
    public void clearSyncDiskConfig(List<String> pelvemexUuids) throws PelvemexException {
        List<String> vmIds = new ArrayList<>();
        // Unlike deleteSyncDisks, an unknown uuid is skipped with a log line instead of failing
        // the request.
        for (String pelvemexUuid : pelvemexUuids) {
            String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
            if (vmId != null) {
                vmIds.add(vmId);
            } else {
                logger.info("No VM found, skip pelvemexUuid: " + pelvemexUuid);
            }
        }

        List<String> targetedVmIds = new ArrayList();
        for (String vmId : vmIds) {
            List<String> disks = new ArrayList();
            Map<String, VirtualDisk> diskMap = VmConfigManagerImpl.getInstance().getSyncVmFlrConfig(vmId);
            for (VirtualDisk d : diskMap.values()) {
                disks.add(d.displayPath());
            }
            // The disk list only decides whether any config exists. This method never deletes
            // disks; it replaces the recorded list with an empty one.
            if (disks.isEmpty()) {
                logger.debug("no syncvm flr disk found for " + vmId);
                continue;
            }
            try {
                VmConfigManagerImpl.getInstance().updateSyncVmFlrConfig(vmId, new ArrayList<>(), true);
                targetedVmIds.add(vmId);
            } catch (VmConfigException ex) {
                logger.debug(Log.backtrace(ex));
                throw new PelvemexException(ex.getMessage());
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
                throw new PelvemexException("internal error: " + toString());
            }
        }

        WarehouseManagerService.getInstance().refreshVm(targetedVmIds, false, false);
    }

    @Override
    public List<Task> relocate(List<VirtualMachineRelocateSpec> specs)
        throws PelvemexException {
        // Bulk relocation always throws here; use the single-VM overload.
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Not Supported on VMstore.");
    }

    @Override
    @SuppressWarnings("checkstyle:avoidhiding")
    public Task relocate(String pelvemexUuid, VirtualMachineRelocateSpec spec)
        throws PelvemexException {
        final String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        if (StringUtils.isBlank(vmId)) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        final com.pelvemex.vm.VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (vm == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        try {
            String destination = null;
            boolean offload = false;
            // check type of spec
            if (com.pelvemex.vm.HypervisorType.VMWARE.equals(vm.getHypervisorType())) {
                destination = spec.getVmwareSpec().getDatastore();
                offload = spec.getVmwareSpec().getOffload();
            } else if (com.pelvemex.vm.HypervisorType.HYPERV.equals(vm.getHypervisorType())) {
                destination = spec.getHypervSpec().getUncPath();
                offload = spec.getHypervSpec().getOffload();
                // A VM with any RSVD shared disk is rejected before a workflow is built.
                if (CollectionUtils.isNotEmpty(vm.getSharedModeOfDisks())
                        && vm.getSharedModeOfDisks().contains(SharedDiskMode.RSVD)) {
                    String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED,
                            vm.name(),
                            vm.uuid(),
                            destination,
                            "Cannot relocate a vm that has Hyper-V shared disks.");
                    throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(errorDetail);
                }
            }

            // For a hypervisor other than VMware or Hyper-V, destination stays null, so the
            // request is rejected here.
            if (StringUtils.isBlank(destination)) {
                throw new IllegalArgumentException("datastore attribute is invalid for id: " + pelvemexUuid);
            }

            RelocateVmWorkflow wf = null;
            try {
                wf = vm.createRelocateVmWorkflow(destination, offload, spec.getExpireInSeconds());
                // The cast relies on createRelocateVmWorkflow returning an offload workflow
                // whenever offload is set. Replication IPs are applied only when a VMware spec is
                // present.
                if (offload && spec.getVmwareSpec() != null) {
                    ((RelocateVmOffloadWorkflow) wf).setDestReplIps(spec.getVmwareSpec().getDestReplIps());
                }
                logger.debug(wf);
            } catch (VirtualMachineManager.ConnectionError e) {
                String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, vm.name(), vm.uuid(), destination,
                        e.getMessage());
                throw new ConnectionException(errorDetail);
            }
            // A null workflow means this VM type has no relocation support. The message names the
            // synthetic type when there is one, otherwise the hypervisor type.
            if (wf == null) {
                String type = vm.syntheticType() != null ? vm.syntheticType().name() : vm.getHypervisorType().name();
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
                        "Operation is not supported for VM of type " + type + " and id: " + pelvemexUuid);
            }

            WorkflowResult res = JobService.getInstance().doWorkflow(wf, System.currentTimeMillis(), false, true);
            // Failure is detected through the last known exception of the current step, and only
            // when a result came back.
            if (res != null && wf.current() != null && wf.current().getLastKnownException() != null) {
                throw new VirtualMachineOperationException(wf.current().getLastKnownException().getMessage());
            }

            Task task = new Task();
            getJobProgress(wf.getId(), task, EntityTargetType.VM, Collections.singletonList(pelvemexUuid));

            return task;
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            if (e instanceof ConnectionException) {
                throw (ConnectionException) e;
            } else if (e instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                throw (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) e;
            } else if (e instanceof ResourceNotFoundException) {
                throw (ResourceNotFoundException) e;
            } else if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            } else {
                throw new PelvemexException(e);
            }
        }
    }

    @Override
    @SuppressWarnings({"all"})
    public void createMigrationConfig(String pelvemexUuid, VirtualMachineMigrationConfig config)
        throws PelvemexException {
        validateVmExistence(pelvemexUuid);
        validateMigrationConfig(config);

        String vmInstanceUuid = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmInstanceUuid == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        // A blank source IP is normalized to "" before it is passed to the destination test and
        // the link creation.
        if (StringUtils.isBlank(config.getSourceIP())) {
            config.setSourceIP("");
        }

        ReplManager rm = getReplManager();
        Map<String, ReplVmConfiguration> migrationConfigs =
            rm.findOutgoingMigrationVmConfigurationByInstanceUuid(vmInstanceUuid);
        // Only one outgoing migration config per VM. Duplicates are rejected before the
        // destination is contacted or a link is created.
        if (MapUtils.isNotEmpty(migrationConfigs)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.DUPLICATED_CONFIGURATION,
                "Snapshot migration has already been configured for this VM.");
        }

        CommonReplErrorCode errorCode = null;
        // The destination is tested before a link is created, so an unreachable or rejecting
        // destination leaves nothing behind.
        try {
            errorCode = rm.testReplDestination(config.getDestinationAddress(), config.getDestinationPassphrase(),
                config.getSourceIP(), config.getDestinationPort(), false);
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }

        if (!errorCode.isNoError()) {
            throw new PelvemexException(rm.getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
        }

        ReplLink migrationLink = null;
        try {
            migrationLink = rm.createMigrationLink("Migration " + config.getDestinationAddress(),
                config.getSourceIP(),
                config.getDestinationAddress(), config.getDestinationPort(), config.getDestinationPassphrase(),
                false, null, null, -1, -1);
        } catch (Exception e) {
            throwException("Create migration link failed.", e);
        }

        try {
            GetSnapshotFilter getSnapshotFilter = new GetSnapshotFilter();
            getSnapshotFilter.setVmPelvemexUuid(pelvemexUuid);
            // Only snapshots not marked deleted are collected.
            String isDeleted = "NO";
            getSnapshotFilter.setIsDeleted(Collections.singletonList(isDeleted));
            // also find by VM instance UUID
            getSnapshotFilter.setVmInstanceUuid(vmInstanceUuid);
            List<SnapshotAttributes> allSnapshots = getSnapshotInventory()
                .getSnapshotAttributesPreservePelvemexUuid(getSnapshotFilter);
            // A set, so many snapshots of one VM contribute one id.
            Set<String> vmPelvemexUuids = Sets.newHashSet();
            for (SnapshotAttributes snapshot : allSnapshots) {
                vmPelvemexUuids.add(snapshot.getVmId());
            }
            String activePelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmInstanceUuid);
            // The VM's current pelvemex uuid is added even when no snapshot carries it. It is
            // skipped when blank or equal to the instance uuid.
            if (StringUtils.isNotBlank(activePelvemexUuid) && !activePelvemexUuid.equals(vmInstanceUuid)) {
                vmPelvemexUuids.add(activePelvemexUuid);
            }
            rm.createVmMigrationConfig(vmInstanceUuid, vmPelvemexUuids, migrationLink.getId());
        } catch (Exception e) {
            try {
                // Compensating cleanup removes the link created above so a failed config leaves no
                // orphan link. A failed cleanup is only logged, so the caller still gets the
                // original error. migrationLink is never null here, because throwException always
                // throws.
                ReplLink deleted = rm.removeReplLink(migrationLink.getId());
                assert (deleted.isMigration()) : "The deleted replication link should be with migration smFlags.";
            } catch (Exception ex) {
                logger.error("Clean up migration link failed: " + Log.backtrace(ex));
            }
            throwException(null, e);
        }
    }

    /*
     * Checks if the output of e.getCause() is ThriftServerCommunicationException or TTransportException
     */
    private boolean isConnectionException(Exception e) {
        Throwable throwable = e.getCause();
        return (throwable != null) && (throwable instanceof ThriftServerCommunicationException
            || throwable instanceof TTransportException);
    }

    /**
     * With a message the text gains a suffix, e.g. "Create migration link failed. File system is
     * not accessible or busy."
     */
    private void throwConnectionException(String message, Exception e)
        throws PelvemexException {
        if (message != null) {
            throw new ConnectionException(message + " File system is not accessible or busy.", e);
        } else {
            throw new ConnectionException(e);
        }
    }

    /*
     * Connection failures are thrown as ConnectionException.
     * Otherwise, if message is not null, then throw PelvemexException(message, e)
     * If message is null, then throw PelvemexException(e)
     */
    private void throwException(String message, Exception e)
        throws PelvemexException {

        if (isConnectionException(e)) {
            throwConnectionException(message, e);
            // Never reached, because throwConnectionException always throws.
            return;
        }

        if (message != null) {
            throw new PelvemexException(message, e);
        } else {
            throw new PelvemexException(e);
        }
    }

    @Override
    @SuppressWarnings("all")
    public void deleteMigrationConfigIncoming(String pelvemexUuid, long migrationConfigId)
        throws PelvemexException {

        validateVmsAllowServiceGroupPolicyChange(Collections.singletonList(pelvemexUuid),
            VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION,
            false);

        ReplManager rm = getReplManager();
        String vmId = null;
        try {
            vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
            if (vmId == null) {
                Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
                throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
            }

            ReplVmConfiguration incomingConfig =
                rm.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.INCOMING,
                    migrationConfigId);
            // All three checks give the same message, so a missing config, a config of another VM
            // and a non-migration config look alike to the caller.
            if (incomingConfig == null) {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    Log.Message.USER_ACTION_DELETE_INVALID_MIGRATION_CONFIG_ID_ON_VM.getFormattedMessage(
                        migrationConfigId, pelvemexUuid));

            }

            if (!vmId.equals(incomingConfig.getVcenterInstanceUuid())) {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    Log.Message.USER_ACTION_DELETE_INVALID_MIGRATION_CONFIG_ID_ON_VM.getFormattedMessage(
                        migrationConfigId, pelvemexUuid));
            }

            if (!incomingConfig.isMigration()) {
                throw new ValidationException(
                    ValidationException.ValidationExceptionType.INVALID_DATA,
                    Log.Message.USER_ACTION_DELETE_INVALID_MIGRATION_CONFIG_ID_ON_VM.getFormattedMessage(
                        migrationConfigId, pelvemexUuid));
            }

            getReplManager().removeReplConfig(incomingConfig.getReplId(), true, false);
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
    }

    @Override
    @SuppressWarnings({"all"})
    public void deleteMigrationConfig(String pelvemexUuid) throws PelvemexException {

        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
        ReplManager rm = getReplManager();
        Map<String, ReplVmConfiguration> migrationConfigs =
            rm.findOutgoingMigrationVmConfigurationByInstanceUuid(vmId);
        // With no outgoing migration config the method does nothing and reports no error, so
        // repeated deletes succeed.
        if (MapUtils.isNotEmpty(migrationConfigs)) {
            // The link comes from the first entry only. This relies on all outgoing migration
            // configs of the VM sharing one link, since createMigrationConfig rejects a second
            // config and creates one link per call.
            String replLinkUuid = migrationConfigs.values().iterator().next().getReplLink();
            ReplLink link = rm.findMigrationLink(replLinkUuid);
            assert (link.isMigration()) : "The migration link to delete should be with migration smFlags.";

            try {
                for (ReplVmConfiguration migrationConfig : migrationConfigs.values()) {
                    assert (((migrationConfig.isMigration())))
                        : "The migration configuration to delete should be with migration smFlags.";
                    rm.removeReplConfig(migrationConfig.getReplId(), true, false);
                }
            } catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
                try {
                    rm.removeReplLink(replLinkUuid);
                } catch (com.pelvemex.api.rest.v110.dto.PelvemexException ex) {
                    logger.error("Delete migration link failed:" + Log.backtrace(ex));
                }
                throw new PelvemexException(e.getMessage());
            }

            // The link is removed only after all of its configs are gone.
            try {
                rm.removeReplLink(replLinkUuid);
            } catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
                throw new PelvemexException(e.getMessage());
            }
        }
    }

    private void validateMigrationConfig(VirtualMachineMigrationConfig config) throws ValidationException {
        if (config == null) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                "VirtualMachineMigrationConfig is null.");
        }

        // All missing properties are collected so one error lists them together, e.g.
        // "destinationAddress,destinationPort". The port is checked only for null, not for range.
        List<String> missingProperties = Lists.newArrayList();
        if (StringUtils.isBlank(config.getDestinationAddress())) {
            missingProperties.add("destinationAddress");
        }

        if (StringUtils.isBlank(config.getDestinationPassphrase())) {
            missingProperties.add("destinationPassphrase");
        }

        if (config.getDestinationPort() == null) {
            missingProperties.add("destinationPort");
        }

        if (CollectionUtils.isNotEmpty(missingProperties)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                String.format("Following properties (%s) in migration configuration are required.",
                    StringUtils.join(missingProperties, ",")));
        }
    }

    /**
     * Fails when the pelvemex uuid has no instance uuid association, then also resolves the VM
     * through getVm.
     */
    private void validateVmExistence(String pelvemexUuid) throws ResourceNotFoundException {
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        getVm(pelvemexUuid);
    }

    @Override
    public void updateAffinityRule(String pelvemexUuid, VirtualMachineAffinityRule rules)
        throws PelvemexException {
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Not supported on VMstore");
    }

    @Override
    public Integer getNumberOfReplicationConfigurations(String vmPelvemexUuid) throws PelvemexException {
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Not supported on VMstore");
    }

    @VisibleForTesting
    public boolean isVmBelongToSyncRepl(Collection<ServiceGroup> serviceGroups, com.pelvemex.vm.VirtualMachine vm) {
        return ServiceGroupHelper.isVmBelongToSyncRepl(serviceGroups, vm);
    }

    @VisibleForTesting
    public boolean isVmBelongToSubmountBasedServiceGroup(Collection<ServiceGroup> serviceGroups,
            com.pelvemex.vm.VirtualMachine vm) {
        // True when at least one service group matches the VM by submount.
        final Set<ServiceGroup> matchedServiceGroups = ServiceGroupHelper.getAllServiceGroupsBySubmount(serviceGroups,
                vm);
        return CollectionUtils.isNotEmpty(matchedServiceGroups);
    }

    @VisibleForTesting
    public void validSyncReplOperation(com.pelvemex.vm.VirtualMachine vm)
            throws com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        VirtualMachineUtil.validSyncReplOperation(vm);
    }

    @VisibleForTesting
    public void validateSyncReplOperationForClones(com.pelvemex.vm.VirtualMachine vm,
            CloneDestParam cloneDestParam) throws com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        VirtualMachineUtil.validateSyncReplOperationForClones(vm, cloneDestParam);
    }

}
