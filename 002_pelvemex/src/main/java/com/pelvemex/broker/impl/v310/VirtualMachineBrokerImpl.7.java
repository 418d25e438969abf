package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.FilterScope;
import com.pelvemex.api.rest.v310.dto.FilterSpec;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PolicyErrorStatFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;
import com.pelvemex.api.sorting.comparator.InvalidParameterValueException;
import com.pelvemex.collector.Collector;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * REST broker for virtual machine operations. Each public operation maps a Pelvemex UUID to a
 * hypervisor instance UUID before doing any work. A failed mapping or lookup is reported as
 * ResourceNotFoundException for the Pelvemex UUID.
 */
public class VirtualMachineBrokerImpl
    implements VirtualMachineBroker
{

    protected static Logger logger = Logger.getLogger("api");

    /** Get the customization spec names available for the VM */
    @Override
    public List<String> getSysPrepFiles(String pelvemexUuid) throws PelvemexException
    {
        logger.debug("getting customization spec for uuid:" + pelvemexUuid);

        // Two lookups are needed: Pelvemex UUID to instance UUID, then instance UUID to the
        // hypervisor manager. Either miss gives not-found for the Pelvemex UUID.
        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(),
                                                pelvemexUuid);
        }

        // Takes a manager rather than a VM, so the names come from the hypervisor that owns this
        // VM.
        VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getManagerForVM(vmId);
        if (vmm == null) {
            logger.warn(Log.Message.UI_VM_NOT_FOUND.getFormattedMessage(vmId));
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(),
                                                pelvemexUuid);
        }

        List<String> res = vmm.getCustomizationSpecNames();

        return res;
    }

    @Override
    public FilterScope getFilterScope()
    {
        return null;
    }

    @Override
    public Page getPolicyErrorStat(PolicyErrorStatFilterSpec policyErrorStatFilterSpec)
        throws Page.PaginationException
    {
        return null;
    }

    /**
     * Only sortedBy is checked, against the fields of VirtualMachine. The error lists every query
     * parameter supported by VirtualMachineFilterSpec.
     */
    public static void validateParamsFields(VirtualMachineFilterSpec params) throws Page.PaginationException
    {
        try {
            ComparatorReflectUtil.validateFieldName(VirtualMachine.getEmptyResourceObject(), params.getSortedBy());
        }
        catch (InvalidParameterValueException e) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                                          String.format("'%s'. Valid values for VirtualMachine are: '%s'",
                                                        e.getLocalizedMessage(),
                                                        FilterSpec.QueryParamDictionary.getInstance()
                                                                        .getAllSupportedQueryParams(VirtualMachineFilterSpec.class)
                                                                        .toString()));
        }
    }

    @Override
    public Integer computeRPOValue(List<VirtualMachineSnapshotSchedule> snapshotSchedules) throws PelvemexException
    {
        return null;
    }

    @Override
    public void pinVMInFlash(String pelvemexUuid) throws PelvemexException
    {
        // Pinning is rejected on all-flash models before the UUID is resolved, so unknown UUIDs
        // get the same error there.
        if (com.pelvemex.util.Util.isAllFlash()) {
            throw Resource.createWebAppExceptionFromErrorCode(ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL);
        }

        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);

        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (sourceVM == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        // Capability and replication checks run before any credentials or request objects are
        // built, so a rejected VM causes no file-system call.
        com.pelvemex.util.Util.validateOperationPermittedOnVm(sourceVM,
                                                            VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
        validSyncReplOperation(sourceVM);

        RestApiCredentials credentialsProvider = new RestApiCredentials(ApiSessionContext.getApiSessionContext().getApiSessionUser(),
                                                                        "");
        PelvemexSystemManagedObjects pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(credentialsProvider);
        InParamSo inParam = new InParamSo();
        inParam.id = vmId;
        inParam.objType = com.pelvemex.util.Util.VIRTUAL_MACHINE;

        // The disk UUIDs come from the manager tied to this session's credentials and are passed
        // along with the VM id.
        Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(pelvemexSystemManagedObjects.getVirtualMachineManager(),
                                                                         vmId);
        try {
            pelvemexSystemManagedObjects.pinInFlashCommon(inParam, vdUuids);
        }
        catch (PelvemexSystem.OperationFailedException e) {
            // The cause is logged with a backtrace, then rethrown as PelvemexException naming the
            // object type and VM id.
            logger.error("Error in Pin VM: " + Log.backtrace(e));
            throw new PelvemexException(Log.log(Log.Message.UI_UNABLE_TO_PIN_PERSISTENCE_EXCEPTION,
                                              new Object[] { inParam.objType, inParam.id, e.toString() }));
        }
    }

    @Override
    public void unpinVMInFlash(String pelvemexUuid) throws PelvemexException
    {
        // Same order as pinning: model check, UUID mapping, VM lookup, capability and replication
        // checks, then the call.
        if (com.pelvemex.util.Util.isAllFlash()) {
            throw Resource.createWebAppExceptionFromErrorCode(ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL);
        }

        String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);

        if (vmId == null) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, new Object[] { pelvemexUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (sourceVM == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        // Checked against UNPIN, not PIN, so the two operations can be permitted separately.
        com.pelvemex.util.Util.validateOperationPermittedOnVm(sourceVM,
                                                            VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
        validSyncReplOperation(sourceVM);

        RestApiCredentials credentialsProvider = new RestApiCredentials(ApiSessionContext.getApiSessionContext().getApiSessionUser(),
                                                                        "");
        PelvemexSystemManagedObjects pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(credentialsProvider);
        InParamSo inParam = new InParamSo();
        inParam.id = vmId;
        inParam.objType = com.pelvemex.util.Util.VIRTUAL_MACHINE;

        Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(pelvemexSystemManagedObjects.getVirtualMachineManager(),
                                                                         vmId);
        try {
            pelvemexSystemManagedObjects.unpinInFlashCommon(inParam, vdUuids);
        }
        catch (PelvemexSystem.OperationFailedException e) {
            logger.error("Error in unpin VM: " + Log.backtrace(e));
            throw new PelvemexException(Log.log(Log.Message.UI_UNABLE_TO_UNPIN_PERSISTENCE_EXCEPTION,
                                              new Object[] { inParam.objType, inParam.id, e.toString() }));
        }
    }

    /**
     * A VM the lookup cannot find is reported as not found. A found VM is then checked for
     * deletion.
     */
    private void assertNotDeleted(String vmUuid)
        throws ResourceNotFoundException
    {
        VirtualMachine vm = getVm(vmUuid);
        if (vm == null) {
            Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[] { VirtualMachine.class.getSimpleName(), vmUuid });
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmUuid);
        }
        assertNotDeleted(vm);
    }

    private void assertNotDeleted(VirtualMachine vm)
        throws ResourceNotFoundException
    {
        // A VM flagged as deleted is reported as not found, the same as one that does not exist.
        if (vm.getIsDeleted()) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vm.getUuid().getUuid());
        }
    }

    public void validateVmsAllowServiceGroupPolicyChange(List<String> pelvemexUuids,
                                                         VirtualMachineCapability.VirtualMachineCapabilityType type, boolean isCreate)
        throws PelvemexException
    {
        // A null or empty list is rejected before any lookup.
        if (CollectionUtils.isEmpty(pelvemexUuids)) {
            throw new PelvemexException("Invalid pelvemexUuid, valication of vms fails");
        }
        Set<String> pelvemexUuidsManagedByServiceGroup = new HashSet<>();
        Set<String> serviceGroupNamesManagingVms = new HashSet<>();

        Collection<ServiceGroup> serviceGroups = ServiceGroupManagerImpl.getInstance().getServiceGroups();
        // A null result from the manager is treated as no service groups.
        if (serviceGroups == null) {
            serviceGroups = new ArrayList<>();
        }
        for (String pelvemexUuid : pelvemexUuids) {
            String instanceUuid = getUuidAssociation().getInstanceUuid(pelvemexUuid);
            // A UUID with no instance UUID mapping is skipped silently rather than rejected.
            if (StringUtils.isNotBlank(instanceUuid)) {
                com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
                if (isCreate) {
                    com.pelvemex.util.Util.validateOperationPermittedOnVm(sourceVM,
                                                                        type);
                }
                // VMs in a submount-based service group are rejected for every role except
                // PELVEMEX_INTERNAL. That role skips the replication checks below for this VM.
                if (isVmBelongToSubmountBasedServiceGroup(serviceGroups, sourceVM)) {
                    // Checked only when assertions are enabled.
                    assert (StringUtils.isNotBlank(getSessionRole())) : "ApiSessionContext is null";
                    if (UserRole.Type.PELVEMEX_INTERNAL.name().equalsIgnoreCase(getSessionRole())) {
                        continue;
                    }
                    else {
                        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(type
                                                                    + " configuration change is not supported for the VM '"
                                                                    + sourceVM.name()
                                                                    + "', which belongs to a submount-based service group (e.g. Synchronous Replication)."
                                                                    + " Please use Pelvemex Global Center to change configurations.");
                    }
                }

                // Incoming replication is checked before outgoing. The first config with a
                // failover group records the VM and moves to the next UUID.
                ReplVmConfiguration incomingReplConfig = getReplManager().findIncomingReplVmConfiguration(instanceUuid);
                if (incomingReplConfig != null && StringUtils.isNotBlank(incomingReplConfig.getFailoverGroupId())) {
                    // This set collects VM names, not UUIDs. Those names appear in the final error
                    // message.
                    pelvemexUuidsManagedByServiceGroup.add(incomingReplConfig.getVmName());
                    serviceGroupNamesManagingVms.add(incomingReplConfig.getFailoverGroupName());
                    continue;
                }
                ReplVmConfiguration outgoingReplConfig = getReplManager().findOutgoingReplVmConfiguration(instanceUuid);
                if (outgoingReplConfig != null && StringUtils.isNotBlank(outgoingReplConfig.getFailoverGroupId())) {
                    pelvemexUuidsManagedByServiceGroup.add(outgoingReplConfig.getVmName());
                    serviceGroupNamesManagingVms.add(outgoingReplConfig.getFailoverGroupName());
                    continue;
                }
                Collection<com.pelvemex.vm.VirtualMachine> sourceVms = getHypervisorMultiplexor().allVirtualMachinesByUuid(instanceUuid);
                // Every VM sharing this instance UUID must allow REPLICATION. The continue
                // statements only move to the next VM with the same instance UUID.
                for (com.pelvemex.vm.VirtualMachine vm : sourceVms) {
                    Log.log(Log.Message.VM_INSTANCEUUID_TINTRIUUID_MAP, new Object[] { instanceUuid, vm.getPelvemexUuid() });
                    com.pelvemex.util.Util.validateOperationPermittedOnVm(vm,
                                                                        com.pelvemex.vm.VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
                    ServiceGroup svg = getRecoveryManager().getFailoverGroupOwnerForVm(vm);
                    if (svg != null) {
                        pelvemexUuidsManagedByServiceGroup.add(vm.name());
                        serviceGroupNamesManagingVms.add(svg.getName());
                        continue;
                    }
                    else if (vm.supportMode() == SupportMode.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM) {
                        pelvemexUuidsManagedByServiceGroup.add(vm.name());
                        // Placeholder VMs are reported under this fixed label in place of a
                        // service group name.
                        serviceGroupNamesManagingVms.add("SRM placeholder virtual machine");
                        continue;
                    }
                    logger.debug("vm " + vm.name() + " with pelvemexUUid " + vm.getPelvemexUuid()
                                 + "and instanceUuid " + instanceUuid + " does not belong to any service group");
                }
                // Lists every Pelvemex UUID sharing this instance UUID, for debugging. This happens
                // even when there is only one.
                if (sourceVms != null && sourceVms.size() != 0) {
                    StringBuilder sb = new StringBuilder("VMs with duplicated instanceUuid \"");
                    sb.append(instanceUuid).append("\": [");
                    for (com.pelvemex.vm.VirtualMachine vm : sourceVms) {
                        sb.append(vm.getPelvemexUuid()).append(',');
                    }
                    // Always true here because the list is non-empty, so the trailing comma
                    // becomes the closing bracket.
                    if (sb.charAt(sb.length() - 1) == ',') {
                        sb.setCharAt(sb.length() - 1, ']');
                        logger.debug(sb.toString());
                    }
                }
            }
        }
        // Raised only after every UUID has been scanned, so one error names all affected VMs and
        // service groups.
        if (!pelvemexUuidsManagedByServiceGroup.isEmpty()) {
            throw new PelvemexException(Log.log(Log.Message.ATTEMPTED_POLICY_UPDATE_ON_MULTI_SVG_VMS_ERROR,
                                              new Object[] { type.name(), StringUtils.join(pelvemexUuidsManagedByServiceGroup,
                                                                                           ", "), StringUtils.join(serviceGroupNamesManagingVms,
                                                                                                                   ", ") }));
        }

    }

    /**
     * Public and overridable so the role check above can be driven without a live session.
     */
    @VisibleForTesting
    public String getSessionRole()
    {
        return ApiSessionContext.getApiSessionContext().getApiSessionRole();
    }

    @Override
    public void makeVmsThin(List<String> vmUuids) throws PelvemexException
    {
        // The file-system check comes first, so a stopped file system is reported even on models
        // that lack inline compression.
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running.");
        }
        else if (!filesystemSupportsInlineCompression()) {
            logger.error("makeVmsThin not supported for old VMStore models.");
            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Operation thinProvision is only supported for T800 series or newer models of VMStore.");
        }

        // Whether the filesystem's thin provision API is called or not.
        boolean earlyFlush = false;
        // Used to track and report which VMs had errors
        StringBuilder errorString = new StringBuilder();
        String lastVmName = null;
        Map<String, String> filteredVmIds = Maps.newHashMap();
        try {
            for (String pelvemexUuid : vmUuids) {
                // Fail fast VMs that are blacklisted for any confined operations. Cautious approach!
                try {
                    // VMs rejected here with UnsupportedOperationException are skipped silently
                    // and do not appear in the error report. Other exceptions abort the batch.
                    com.pelvemex.util.Util.validateHasVmByPelvemexUuid(pelvemexUuid, true, false);
                }
                catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
                    logger.debug("makeVmsThin: " + e.getMessage());
                    continue; // Skip adding this vm to error-string.
                }

                String vmId = getUuidAssociation().getInstanceUuid(pelvemexUuid);
                // Assertions only run when enabled in the JVM. Otherwise a blank vmId continues
                // into the lookups below.
                assert (StringUtils.isNotBlank(vmId)) : "Instance Uuid for pelvemex Uuid '"
                                                        + pelvemexUuid
                                                        + "' should not be null after successfull validation of VM availability.";

                // Find VM in VMStore
                VirtualMachine vmDto = getVm(pelvemexUuid);
                if (vmDto == null) {
                    Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[] { VirtualMachine.class.getSimpleName(), vmId });
                    throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmId);
                }
                com.pelvemex.vm.VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
                assert (vm != null) : "VM should not be null for pelvemex Uuid '" + pelvemexUuid
                                      + "' after successfull validation of VM availability.";
                validSyncReplOperation(vm);

                com.pelvemex.util.Util.validateOperationPermittedOnVm(vm,
                                                                    VirtualMachineCapability.VirtualMachineCapabilityType.THIN);

                // Incoming replica VMs abort the whole batch rather than being skipped. VMs
                // already processed keep their changes.
                if (vm.syntheticType() == VirtualMachineType.REPLICA_INCOMING) {
                    logger.error("makeVmsThin not supported for replica synthetic VMs with no snapshots");
                    throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Operation thinProvision is not supported for replica synthetic VMs with no snaoshots");
                }

                // Only VMs provisioned THICK are converted to thin.
                if ((vmDto.getProvisionedType()) != VirtualMachine.ProvisionedType.THICK) {
                    logger.debug("Skipping makeVmsThin operation on VM (" + vm.name()
                                 + ", " + pelvemexUuid + "), since its provisionedType is "
                                 + vmDto.getProvisionedType());
                    continue;
                }

                Collection<VirtualDisk> disks = vm.disks();
                assert (CollectionUtils.isNotEmpty(disks)) : "VM disks should not be empty for pelvemex Uuid '"
                                                             + pelvemexUuid
                                                             + "' after successfull validation of VM availability.";
                for (VirtualDisk disk : disks) {
                    // Disks in missing-disk or recovery-placeholder mode are skipped without
                    // error, since their files may not exist in the file system.
                    if (SupportMode.SUPPORT_MODE_MISSING_DISKS == disk.supportMode()
                        || SupportMode.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM == disk.supportMode()) {
                        logger.debug("Skipping operation thinProvision for disk "
                                     + disk.displayPath() + " of VM (" + vm.name() + ", "
                                     + pelvemexUuid
                                     + "), since it could be missing in the file system, though vcenter reports it.");
                        continue;
                    }
                    Collection<VirtualMachineFile> datafiles = disk.dataFiles();
                    if (CollectionUtils.isEmpty(datafiles)) {
                        logger.debug("thinProvision: no datafiles found for disk ("
                                     + disk.label() + ", " + disk.uuid() + ") and VM (" + vm.name()
                                     + ", " + pelvemexUuid + ")");
                        continue;
                    }
                    for (VirtualMachineFile file : datafiles) {
                        String filePath = file.path();
                        // Only files with the PERFORMANCE flag are reserved. A VM whose files all
                        // lack the flag makes no change and gets no error.
                        if (!file.flags().flag(VirtualMachineFileFlags.FLAG_PERFORMANCE)) {
                            logger.debug("Skipping file (" + file.path() + " for VM ("
                                         + vm.name() + ", " + pelvemexUuid
                                         + "), since its PERFORMANCE flag is not set.");
                            continue;
                        }
                        try {
                            boolean result = ServiceFactory.getFileMetadataService().spaceReserve(filePath, false);
                            if (result) {
                                logger.debug("Apply the thin provisioning operation on file "
                                             + filePath + ", fileId = " + file.fileId()
                                             + " for vdisk " + disk.displayPath() + " and VM "
                                             + vm.name() + " ( " + vm.uuid() + " )");
                                // Set per successful file. A single success anywhere in the batch
                                // is enough to trigger earlyFlush in the finally block.
                                earlyFlush = true;

                                // Keyed by Pelvemex UUID, so several successful files of one VM
                                // leave a single entry.
                                filteredVmIds.put(pelvemexUuid, vmId);
                            }
                            else {
                                // A false result is turned into an exception so it is recorded by
                                // the catch below, just like an IPC failure. The loop then moves
                                // on to the next file instead of aborting.
                                throw new PelvemexException("Failed to execute thin provision operation for file : "
                                                          + filePath + " for vdisk "
                                                          + disk.displayPath() + " and VM " + vm.name());
                            }
                        }
                        catch (Exception ex) {
                            logger.debug("The thin provisioning operation on file "
                                         + filePath + " for vdisk " + disk.displayPath()
                                         + " and VM " + vm.name() + " failed. Reason: "
                                         + Log.backtrace(ex));
                            // This is to keep the error message clean
                            // Separate VMs with ' ), '
                            // Separate files with ','
                            // All files of one VM are in braces
                            if (lastVmName != null && lastVmName.equals(vm.name())) {
                                // Files are grouped by VM name across consecutive failures.
                                // Failures on f1 and f2 of VM a, then f3 of VM b, give "VM: a
                                // files: ( f1, f2 ), VM: b files: ( f3".
                                errorString.append(", " + filePath);
                            }
                            else {
                                if (lastVmName != null) {
                                    errorString.append(" ), ");
                                }
                                errorString.append("VM: ").append(vm.name());
                                errorString.append(" files: ( ").append(filePath);
                            }
                            lastVmName = vm.name();
                        }
                    }
                }
            }
        }
        finally {
            // This block runs even when validation in the loop throws, so files already made thin
            // are still flushed and waited on. earlyFlush is true only if at least one
            // spaceReserve call succeeded.
            if (earlyFlush) {
                try {
                    ServiceFactory.getFileMetadataService().earlyFlush();
                }
                catch (Exception ex) {
                    logger.error("Operation earlyFlush: Error while communicating with file system using SystemConfiguration service. Reason: "
                                 + Log.backtrace(ex));
                    errorString.append("Internal error while performing an operation in fily system.");
                }
            }

            // Waits only for VMs with at least one successfully reserved file. VMs that were
            // skipped or failed completely are not waited on.
            if (!filteredVmIds.isEmpty()) {
                getWarehouseManagerService().waitForThinProvisionedType(filteredVmIds,
                                                                        getPerformanceService());
            }

            // Throwing here replaces any exception already leaving the try block. The collected
            // per-file errors win over the original failure.
            if (!StringUtils.isBlank(errorString.toString())) {
                // The builder ends with an open file list such as "VM: a files: ( f1, f2 ), VM: b
                // files: ( f3". This append closes it to "... ( f3 ) ".
                errorString.append(" ) "); // Close the last VM's file list.
                Log.log(Log.Message.OPERATION_MAKE_VMS_THIN_FAILED,
                        new Object[] { errorString.toString() });
                throw new PelvemexException(Log.Message.OPERATION_MAKE_VMS_THIN_FAILED.
                                          getFormattedMessage(errorString.toString()));
            }
        }
    }

    /**
     * Each of these hooks wraps one static or service call so a subclass can replace it.
     */
    protected boolean isFileSystemRunning()
    {
        boolean fsRunning = com.pelvemex.util.Util.isRealstoreAcceptingFiles();
        return fsRunning;
    }

    protected boolean filesystemSupportsInlineCompression()
    {
        return com.pelvemex.util.Util.filesystemSupportsInlineCompression();
    }

    protected Performance.Iface getPerformanceService()
    {
        return ServiceFactory.getPerformanceService();
    }

    protected Collector getCollector()
    {
        return Collector.getCollector();
    }

    /**
     * Returns false only when the appliance setting is on and the VM has mislocated files. In
     * every other case, including when the setting is off, it returns true.
     */
    public boolean isAllowSnapshotIncompleteVm(com.pelvemex.vm.VirtualMachine vm)
    {
        if (ApplianceManagerImpl.getInstance().getAllowSnapshotIncompleteVm() &&
            CollectionUtils.isNotEmpty(vm.mislocatedFiles()))
        {
            return false;
        }
        return true;
    }

}
