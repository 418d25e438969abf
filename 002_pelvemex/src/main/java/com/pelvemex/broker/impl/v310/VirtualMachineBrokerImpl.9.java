package com.pelvemex.broker.impl.v310;
import com.google.common.collect.Lists;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBackupScheduleInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.TestRelocateVmsInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineRelocateSpec;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VirtualMachineBrokerImpl implements VirtualMachineBroker {

    /**
     * Rejects cloud replication destinations for synthetic VMs and for VMs from
     * hypervisors other than VMware and Hyper-V.
     */
    public void validateVmHypervisorTypeSupportsCloudReplication(String vmId,
                                                                 List<VirtualMachineReplicationConfig> newReplConfigs) throws ResourceNotFoundException, MultiErrorPelvemexException {
        com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);

        // An unknown vmId fails before any config is examined.
        if (vm == null) {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmId);
        }
        List<PelvemexError> errors = Lists.newArrayList();
        com.pelvemex.vm.HypervisorType hypervisorType = vm.getHypervisorType();
        // && binds tighter than ||, so this reads (neither VMware nor Hyper-V) OR (neither LIVE
        // nor SHARED_LIVE). A VM that passes both halves skips the loop and never raises an error.
        if (!com.pelvemex.vm.HypervisorType.VMWARE.equals(hypervisorType)
                && !com.pelvemex.vm.HypervisorType.HYPERV.equals(hypervisorType)
                || !VirtualMachineType.LIVE.equals(vm.syntheticType())
                && !VirtualMachineType.SHARED_LIVE.equals(vm.syntheticType())) {

            for (VirtualMachineReplicationConfig config : newReplConfigs) {

                // Each config's destination type is looked up by its path id. Only CLOUD
                // destinations are checked, and each offending config gets its own error targeted
                // at that id.
                String replLinkId = config.getPath().getId();
                ReplicationType replType = ReplManager.getInstance().getDestinationReplicationType(replLinkId);
                if (replType == ReplicationType.CLOUD) {
                    PelvemexError error;
                    // The synthetic check is made first, so a synthetic VM on an unsupported
                    // hypervisor gets the synthetic message, not the hypervisor one.
                    if (!VirtualMachineType.LIVE.equals(vm.syntheticType())
                            && !VirtualMachineType.SHARED_LIVE.equals(vm.syntheticType())) {
                        error = PelvemexError.getError(
                                ErrorCodes.UNSUPPORTED_OPERATION,
                                "Cannot set replication configuration to cloud replication destination for Synthetic VM. ");
                    } else {
                        error = PelvemexError.getError(
                                ErrorCodes.UNSUPPORTED_OPERATION,
                                "Cannot set replication configuration to cloud replication destination for VM from "
                                        + hypervisorType + " hypervisor. ");
                    }
                    error.setTargetId(replLinkId);

                    errors.add(error);
                }

            }
        }

        // Errors from every config are gathered and thrown together, so the caller sees all
        // rejected destinations in one exception.
        if (CollectionUtils.isNotEmpty(errors)) {
            MultiErrorPelvemexException mte = new MultiErrorPelvemexException("Invalid input newReplConfigs. Multiple errors.");
            mte.setErrors(errors);
            throw mte;
        }
    }

    public void validateScheduleInfoCount(List<VirtualMachineReplicationConfig> newReplConfigs) throws MultiErrorPelvemexException {
        List<PelvemexError> errors = Lists.newArrayList();

        for (VirtualMachineReplicationConfig config : newReplConfigs) {

            String replLinkId = config.getPath().getId();
            ReplicationType replType = ReplManager.getInstance().getDestinationReplicationType(replLinkId);

            if (replType == ReplicationType.CLOUD) {
                List<VirtualMachineBackupScheduleInfo> vmScheduleInfoList = config.getBackupScheduleInfo();
                // Cloud destinations allow exactly one schedule. A list of 2 is rejected here, and
                // a null or empty list is rejected below.
                int numOfBackupScheduleSupported = 1;

                PelvemexError error = null;

                if (CollectionUtils.isNotEmpty(vmScheduleInfoList)) {      // If vmScheduleInfoList is not empty
                    int scheduleSize = vmScheduleInfoList.size();

                    if (scheduleSize > numOfBackupScheduleSupported) {
                        error = PelvemexError.getError(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                                "maximum number of schedule supported on Replication Configuration are " + numOfBackupScheduleSupported);
                    }
                } else {    // If vmScheduleInfoList is null/empty
                    error = PelvemexError.getError(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                            "cannot configure Replication to cloud destination without a backup schedule. ");
                }

                if (error != null) {
                    error.setTargetId(replLinkId);
                    errors.add(error);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(errors)) {
            MultiErrorPelvemexException mte = new MultiErrorPelvemexException("Invalid input newReplConfigs. Multiple errors.");
            mte.setErrors(errors);
            throw mte;
        }
    }

    void validateScheduleInfo(String vmId, List<VirtualMachineReplicationConfig> newReplConfigs) throws MultiErrorPelvemexException, PelvemexException {
        List<PelvemexError> errors = Lists.newArrayList();

        //validate schedule names if the replication configuration is CLOUD
        for (VirtualMachineReplicationConfig config : newReplConfigs) {
            PelvemexError error;
            error = null;

            String replLinkId = config.getPath().getId();
            ReplicationType replType = ReplManager.getInstance().getDestinationReplicationType(replLinkId);
            if (replType == ReplicationType.CLOUD) {
                List<VirtualMachineBackupScheduleInfo> vmScheduleInfoList = config.getBackupScheduleInfo();
                // A null result means the config's schedules are valid or absent.
                error = validateBackupSchedule(vmId, vmScheduleInfoList);

                if (error != null) {
                    error.setTargetId(replLinkId);
                    errors.add(error);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(errors)) {
            MultiErrorPelvemexException mte = new MultiErrorPelvemexException("Invalid input newReplConfigs. Multiple errors.");
            mte.setErrors(errors);
            throw mte;
        }
    }

    public PelvemexError validateBackupSchedule(String vmId, List<VirtualMachineBackupScheduleInfo> vmScheduleInfoList)
            throws PelvemexException {
        // Null or empty lists pass here without querying SnapshotManager;
        // validateScheduleInfoCount is what rejects a cloud config with no schedule.
        if (vmScheduleInfoList == null || vmScheduleInfoList.isEmpty()) {
            return null;
        }
        Map<String, List<SnapshotJob>> snapshotJobsMap = new HashMap<String, List<SnapshotJob>>();
        try {
            snapshotJobsMap = SnapshotManager.getInstance().getAllJobsAsMap();
        } catch (Exception e) {
            // Any failure fetching jobs is rethrown as a PelvemexException, so callers handle one
            // exception type.
            throw new PelvemexException("Failed to retrieve snapshot schedules on VM. " + Util.getMessage(e));
        }

        List<SnapshotJob> snapshotJobsList = snapshotJobsMap.get(vmId);
        List<String> snapshotNameList = Lists.newArrayList();
        // A VM with no entry in the jobs map throws rather than returning an error, even when
        // schedule names were given.
        if (snapshotJobsList == null) {
            String exceptionMsg = Log.log(Log.Message.REPL_SYNTHETIC_SNAPSHOT_JOBS_ERROR);
            throw new PelvemexException(exceptionMsg);
        }

        for (SnapshotJob snapshotJob : snapshotJobsList) {
            // Jobs whose schedule is the NonSchedule.INSTANCE singleton are left out, so an
            // unscheduled job's id never validates a schedule name.
            if (snapshotJob.getSchedule() != NonSchedule.INSTANCE) {
                snapshotNameList.add(snapshotJob.getId());
            }
        }

        // Returns on the first bad schedule, so the caller sees at most one error per config.
        for (VirtualMachineBackupScheduleInfo backupVmSchedule : vmScheduleInfoList) {
            String backupVmScheduleName = backupVmSchedule.getScheduleName();
            if (StringUtils.isEmpty(backupVmScheduleName)) {
                return PelvemexError.getError(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                        "schedule name is null/empty for the replication configuration");
            }
            // Schedule names are matched against job ids that carry a "_" + vmId suffix. For vmId
            // "abc", "daily" becomes "daily_abc", while "daily_abc" is left as is.
            if (!backupVmSchedule.getScheduleName().endsWith("_" + vmId)) {
                backupVmScheduleName = backupVmScheduleName.concat("_" + vmId);
            }

            if (!snapshotNameList.contains(backupVmScheduleName)) {
                return PelvemexError.getError(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                        "Invalid input newReplConfigs. Schedule " + backupVmScheduleName + " not defined for the VM");
            }
        }
        return null;
    }

    @Override
    public List<TestRelocateVmsInfo> testRelocateVms(List<VirtualMachineRelocateSpec> specs) throws PelvemexException {
        // Always throws; relocation testing is never performed by this broker.
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Not Supported on VMstore.");
    }
}
