/*
 * Builds workflow objects for relocate and snapshot operations, choosing the subclass from the
 * virtual machine's hypervisor type. Relocation first checks its arguments and caps the number of
 * queued or running relocate jobs, throwing VirtualMachineOperationException when a check fails,
 * while snapshot creation returns null when the VM or its hypervisor does not qualify.
 */
package com.pelvemex.job;

import com.pelvemex.job.generic.GenericSnapshotListWorkflow;
import com.pelvemex.job.hyperv.HyperVSnapshotListWorkflow;
import com.pelvemex.job.relocate.HyperVRelocateVmOffloadWorkflow;
import com.pelvemex.job.relocate.RelocateVmOffloadWorkflow;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.rhev.RhevSnapshotListWorkflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.SnapshotListWorkflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.Constants;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WorkflowFactory {

    public static RelocateVmWorkflow createRelocateVmWorkflow(VirtualMachine vm, String destination,
            boolean offload, int expireInSeconds) throws VirtualMachineOperationException {
        assert (vm != null) : " virtual machine is null";
        if (vm == null) {
            throw new VirtualMachineOperationException("vm atttribute is invalid.");
        }

        if (StringUtils.isBlank(destination)) {
            throw new VirtualMachineOperationException("destination atttribute is invalid.");
        }

        List<JobType> jobTypes = new ArrayList<JobType>();
        jobTypes.add(JobType.RELOCATE_VM);
        List<JobState> jobStates = new ArrayList<JobState>();
        jobStates.add(JobState.QUEUED);
        jobStates.add(JobState.RUNNING);
        // Defaults to 10 when the property is unset; e.g. with 10 relocate jobs queued or running
        // a new request is refused, with 9 it passes.
        int maxJobAllowed = Constants.getAsInt("pelvemex.job.relocatevm.max", 10);
        int activeJobCount = WorkflowHelper.getJobService().getJobCount(jobTypes, jobStates);
        if (activeJobCount >= maxJobAllowed) {
            StringBuilder buf = new StringBuilder();
            buf.append("Maximum number (");
            buf.append(maxJobAllowed);
            buf.append(") of RelocateVM operation already submitted. Please try again later.");
            throw new VirtualMachineOperationException(buf.toString());
        }

        RelocateVmWorkflow wf = null;
        // Offload variants exist only for VMware and Hyper-V; an offload request on any other
        // hypervisor gets the plain RelocateVmWorkflow, as does every request without offload.
        if (offload && vm.getHypervisorType() == HypervisorType.VMWARE) {
            wf = new RelocateVmOffloadWorkflow(vm, destination, expireInSeconds);
        } else if (offload && vm.getHypervisorType() == HypervisorType.HYPERV) {
            wf = new HyperVRelocateVmOffloadWorkflow(vm, destination, expireInSeconds);
        } else {
            wf = new RelocateVmWorkflow(vm, destination, expireInSeconds);
        }
        return wf;
    }

    /**
     * Get BaseSnapshotWorkflow by hypervisor type.
     *
     * @param vm
     * @param consistency Snapshot consistency type.
     * @param retentionMinutes Retention minutes.
     * @param replicaRetentionMinutes Replica retention in minutes.
     * @return the snapshot workflow, or null if the VM does not support snapshots
     */
    public static BaseSnapshotWorkflow getSnapshotListWorkflowByHypersiorType(
            VirtualMachine vm,
            boolean scheduled,
            String userName,
            SnapshotConsistency consistency,
            String snapshotName,
            long retentionMinutes,
            long replicaRetentionMinutes,
            String scheduleName) {
        assert (vm != null) : " virtual machine is null";
        // Checked before the hypervisor switch, so a VM without snapshot capability gets null
        // whatever its hypervisor.
        if (!vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)) {
            return null;
        }
        switch(vm.getHypervisorType()) {
            case VMWARE:
                return new SnapshotListWorkflow(scheduled, userName, consistency, vm.uuid(), snapshotName,
                        retentionMinutes, replicaRetentionMinutes, scheduleName);
            case RHEV:
                // RHEV VMs also need support mode YES; a null or any other mode gives null.
                if (vm.supportMode() != null && vm.supportMode().equals(SupportMode.SUPPORT_MODE_YES)) {
                    return new RhevSnapshotListWorkflow(scheduled, userName, consistency, vm.uuid(), snapshotName,
                            retentionMinutes, replicaRetentionMinutes);
                } else {
                    return null;
                }
            case HYPERV:
                // Only the VMware and Hyper-V workflows receive scheduleName; the RHEV and generic
                // ones are built without it.
                return new HyperVSnapshotListWorkflow(scheduled, userName, consistency, vm.uuid(), snapshotName,
                        retentionMinutes, replicaRetentionMinutes, scheduleName);
            case GENERIC:
                return new GenericSnapshotListWorkflow(scheduled, userName, consistency, vm.uuid(), snapshotName,
                        retentionMinutes, replicaRetentionMinutes);
            // Hypervisor types without a case here get null, as an unsupported VM does.
            default:
                return null;
        }
    }
}
