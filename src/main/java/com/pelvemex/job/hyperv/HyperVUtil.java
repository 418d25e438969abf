package com.pelvemex.job.hyperv;

import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVVirtualDisk;
import com.pelvemex.vm.hyperv.HyperVVirtualMachine;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.VM;
import com.pelvemex.vm.hyperv.wmiwrapper.VMDisk;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/*
 * Miscellaneous helper functions for Hyper-V workflows
 */
public class HyperVUtil {

    // Directory name to place the symlinks that get refreshed and checked as
    // part of the force sync files.
    public static String hyperVSyncDir = ".pelvemex/hyperVSyncDir";

    // Suffixes to mark files on smb share as VM-Consistent file names
    public static String vmConsistentSnapshotXmlSuffix = "_VM_Consistent_Snapshot.xml";
    public static String vmConsistentSnapshotVmcxSuffix = "_VM_Consistent_Snapshot.vmcx";

    private static Logger logger = Logger.getLogger("workflow");

    /**
     * This returns null both when the VM is unknown and when it is not a Hyper-V VM.
     */
    public static HyperVVirtualMachine refreshVm(String vmId) {

        VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);

        if (vm instanceof HyperVVirtualMachine) {
            return (HyperVVirtualMachine) vm;
        }
        return null;
    }

    /*
     * Helper function to make sure destination directory exists. Creates each
     * missing parent directory of the path; the last path component is not
     * created.
     */
    public static void checkAndCreateDirs(String path) throws PelvemexThriftException,
            TException {
        String pathComponents[] = path.split("/");
        // This assert is checked only when assertions are enabled with -ea.
        assert pathComponents[0].equals(".pelvemex-smb");

        String pathComponent = pathComponents[0];

        // This starts after the ".pelvemex-smb" root and stops before the last component. For
        // example, ".pelvemex-smb/a/b/f.xml" checks ".pelvemex-smb/a" and then ".pelvemex-smb/a/b".
        // Existing directories are left alone, and any lookup error other than ERROR_NOENT throws.
        for (int i = 1; i < pathComponents.length - 1; ++i) {
            pathComponent = pathComponent + "/" + pathComponents[i];
            FileOperationsAttrResult result = WorkflowHelper.getFileOperationService()
                    .getattrCaseInsensitive(pathComponent);
            if (result.errorCode != FileOperationsErrorCode.NO_ERROR) {
                if (result.errorCode == FileOperationsErrorCode.ERROR_NOENT) {
                    FileOperationsCreateResult mkdirResult = WorkflowHelper.getFileOperationService()
                            .mkdir(pathComponent);
                    if (mkdirResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                        throw new TException("Create directory failed with result "
                                + mkdirResult.toString());
                    }
                } else {
                    throw new TException(" Checking destination directory for restore failed with result "
                            + result.toString());
                }
            }
        }
    }

    /*
     * Check if the xml file name is a pelvemex marked VM consistent name and
     * replace with the appropriate extension
     */
    public static String checkAndReplaceVmConsistentSuffix(String xmlFileName) {
        if (xmlFileName.endsWith(vmConsistentSnapshotXmlSuffix)) {
            return xmlFileName.replaceAll(vmConsistentSnapshotXmlSuffix, ".xml");
        }

        if (xmlFileName.endsWith(vmConsistentSnapshotVmcxSuffix)) {
            return xmlFileName.replaceAll(vmConsistentSnapshotVmcxSuffix, ".vmcx");
        }

        return xmlFileName;
    }

    /*
     * Function to compare the base file name of a path to the VM unique
     * identifier. The base file name is stripped of vm_consistent suffix to
     * finally do a case insensitive compare.
     */
    public static boolean compareBaseFileNametoVmUuid(String vmInstanceUuid, String fileName) {
        // For example, "dir/ABC_VM_Consistent_Snapshot.xml" becomes "ABC.xml", then "ABC", and is
        // compared as "abc".
        return FilenameUtils.getBaseName(checkAndReplaceVmConsistentSuffix(FilenameUtils.getName(fileName))).toLowerCase()
                .equals(vmInstanceUuid.toLowerCase());
    }

    /*
     * Function to retrieve the basefilename from a given UncPath.
     */
    public static String getBaseFileNameFromUncPath(String uncPath) {
        assert uncPath != null;

        // The regex "\\\\" matches one literal backslash. For example, "\\srv\share\vm.vhdx" gives
        // "vm.vhdx". String.split drops trailing empty strings, so a trailing backslash returns
        // the component before it.
        String uncPathParts[] = uncPath.split("\\\\");
        assert uncPathParts.length > 0;

        return uncPathParts[uncPathParts.length - 1];
    }

    /**
     * Attributes needed for sorting and validating snapshots while doing a VM
     * Consistent restore on Hyper-V VM
     */
    public static class VirtualMachineAndSnapshotName {
        VirtualMachine vm;
        String snapshotName;
        /**
         * Only valueOfVm sets this, so toString() returns null for objects built by the list
         * constructor.
         */
        String toString;
        // higher, the better
        int valueOfVm = 0;

        List<String> vmIds;
        List<String> snapshotNames;

        public VirtualMachineAndSnapshotName(VirtualMachine vm, String snapshotName,
                Set<String> hypervisors) {
            this.vm = vm;
            this.snapshotName = snapshotName;

            this.valueOfVm = valueOfVm(hypervisors);
        }

        /*
         * Calculates an integer representation of the current VM based on
         * weightage factors like runtime hypervisor, type of config file
         * (xml/vmcx) and the current power state.
         */
        protected int valueOfVm(Set<String> hypervisors) {
            // 0 for poweredOff VMs, 1 for poweredOn VMs
            int power = "poweredOff".equals(vm.powerState()) ? 0 : 1;

            // position of the VM's host among the connected hypervisors
            int hostOrder = 0;
            // This counts from 1, so a hostOrder of 0 means the VM's host is not among the given
            // hypervisors. The order follows the set's iteration order.
            int index = 0;
            for (String hypervisor : hypervisors) {
                index++;
                if (vm.hostname().equalsIgnoreCase(hypervisor)) {
                    hostOrder = index;
                    break;
                }
            }

            int configType = 1;
            // xml gets priority
            if (HyperVVirtualMachineFile.isXmlFile(vm.getConfigurationFile().path())) {
                configType = 1;
            } else {
                configType = 0;
            }

            // Power goes at bit 28, host order at bits 18 to 27, and config type at bit 14. For
            // example, a powered-on VM on the second hypervisor with an xml config scores (1<<28)
            // + (2<<18) + (1<<14) = 268435456 + 524288 + 16384 = 268976128.
            int BITS_FOR_POWER = 4;
            int BITS_FOR_HOST = 10;
            int BITS_FOR_CONFIG = 4;

            // Create an integer number value based on the weightage.
            // Factor weightage as:
            // Power state >> Hypervisor order >> Config file type
            int ret = (power << (32 - BITS_FOR_POWER)) + (hostOrder << (32 - BITS_FOR_POWER - BITS_FOR_HOST)) +
                    (configType << (32 - BITS_FOR_POWER - BITS_FOR_HOST - BITS_FOR_CONFIG));

            toString = vm.name() + ":" + vm.powerState() + "|" +
                    vm.hostname() + "|" + configType + ":" + ret;

            return ret;
        }

        /**
         * This form only carries the sorted parallel output lists; vm and snapshotName stay null.
         */
        public VirtualMachineAndSnapshotName(List<String> vmIds, List<String> snapshotNames) {
            this.vmIds = vmIds;
            this.snapshotNames = snapshotNames;
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    /**
     * Sorts the VMs and their snapshot names in ascending order of their
     * value, which weights the power state over the hypervisor order over the
     * config file type (xml before vmcx).
     *
     * Returns null if any of the VMs can no longer be found.
     */
    public static VirtualMachineAndSnapshotName sortVmIds(List<String> vmIds,
            List<String> snapshotNames) {
        // vmIds and snapshotNames are parallel lists, so snapshotNames needs at least as many
        // entries as vmIds.
        List<VirtualMachine> vms = new java.util.ArrayList<VirtualMachine>();

        /*
         * Get current information from the hypervisor cache
         */
        for (String vmId : vmIds) {
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor()
                    .virtualMachineByUuid(vmId);

            if (vm == null) {
                // if a vm was not found, log a message and return
                logger.warn("Failed to sort vmIds: Unable to retrieve VM from the hypervisor cache, likely the VM is deleted.");
                // A single missing VM fails the whole sort, and no partial ordering is returned.
                return null;
            }
            vms.add(vm);
        }

        // get the set of hypervisors currently connected to
        Set<String> hypervisors = ((HypervisorMultiplexor) WorkflowHelper
                .getHypervisorMultiplexor()).getHypervisors().keySet();

        // now attach snapshot names to each vm
        List<VirtualMachineAndSnapshotName> list = new ArrayList<VirtualMachineAndSnapshotName>();
        for (int i = 0; i < vms.size(); i++) {
            list.add(new VirtualMachineAndSnapshotName(vms.get(i), snapshotNames.get(i),
                    hypervisors));
        }

        Collections.sort(list, new Comparator<VirtualMachineAndSnapshotName>() {
            @Override
            public int compare(VirtualMachineAndSnapshotName vm1,
                    VirtualMachineAndSnapshotName vm2) {
                // While there are at most 1023 hypervisors, every value is non-negative and below
                // 2^30, so this subtraction cannot overflow. Ascending order puts powered-off VMs
                // first. Collections.sort is stable, so tied VMs keep their input order.
                return vm1.valueOfVm - vm2.valueOfVm;
            }
        });

        List<String> vmIdsOutput = new ArrayList<String>();
        List<String> snapshotNamesOutput = new ArrayList<String>();
        for (VirtualMachineAndSnapshotName vm : list) {
            vmIdsOutput.add(vm.vm.uuid());
            snapshotNamesOutput.add(vm.snapshotName);
        }
        return new VirtualMachineAndSnapshotName(vmIdsOutput, snapshotNamesOutput);
    }

    public static void deleteSnapshot(List<SnapshotCreationInfo> snapshots) {
        List<SnapshotGlobalIdWrapper> list = new ArrayList<SnapshotGlobalIdWrapper>();
        // A null list and null entries are skipped, so an index in res matches the filtered list,
        // not the snapshots argument.
        if (snapshots != null) {
            for (SnapshotCreationInfo snapshot : snapshots) {
                if (snapshot != null) {
                    list.add(new SnapshotGlobalIdWrapper(snapshot.getSnapshotGlobalId()));
                }
            }
        }
        try {
            List<SnapshotErrorCode> res = SnapshotManager.getInstance().deleteSnapshot(
                    list, true);
            if (res != null) {
                for (int i = 0; i < res.size(); i++) {
                    SnapshotErrorCode errorCode = res.get(i);
                    if (errorCode != SnapshotErrorCode.NO_ERROR) {
                        logger.error("Failed to delete bad VM-consistent snapshot: " + list.get(i)
                                + " with error: " + errorCode);
                    }
                }
            }
        } catch (Throwable ex) {
            logger.error("Failed to delete bad VM-consistent snapshots: " + snapshots
                    + " with error: " + ex);
        }
    }

    /**
     *
     * @param vmIds
     * @param vmErrors
     * @return map of errorMessage to list of vmid.
     */
    public static Map<String, List<String>> createErrorMap(List<String> vmIds,
            List<String> vmErrors) {
        // map error message to vmIds
        Map<String, List<String>> errorMap = new HashMap<String, List<String>>();
        // vmIds and vmErrors are parallel lists. A null error means that VM succeeded and it is
        // left out. VM ids keep their input order within each error.
        for (int i = 0; i < vmIds.size(); ++i) {
            if (vmErrors.get(i) == null) {
                continue;
            }

            if (errorMap.get(vmErrors.get(i)) == null) {
                errorMap.put(vmErrors.get(i), new ArrayList<String>());
            }
            List<String> failedVms = errorMap.get(vmErrors.get(i));
            failedVms.add(vmIds.get(i));
        }
        return errorMap;
    }

    public static String getHypervisorNameFromVmId(String vmId) {
        // This returns an empty string when no manager owns the VM; callers test for blank.
        String hypervisor = "";
        VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getRealManagerForVM(vmId);
        if (vmm != null) {
            hypervisor = vmm.managerName();
        }
        return hypervisor;
    }

    public static String consolidateLogMessages(Map<String, List<String>> errorMap,
            Log.Message message, String title, boolean isScheduled) {
        StringBuilder results = new StringBuilder();
        results.append(title);
        for (Map.Entry<String, List<String>> entry : errorMap.entrySet()) {
            Set<String> hypervisors = new HashSet<String>();
            for (String vmId : entry.getValue()) {
                String hypervisor = getHypervisorNameFromVmId(vmId);
                if (StringUtils.isBlank(hypervisor)) {
                    // All VMs with an unknown host collapse into this one label.
                    hypervisor = "Hyper-V host";
                }
                hypervisors.add(hypervisor);
            }

            String hypervisorStr = null;
            // A single hypervisor is printed bare. Several are printed in Set form, as in "[h1,
            // h2]".
            if (hypervisors.size() == 1) {
                hypervisorStr = hypervisors.toArray(new String[0])[0];
            } else {
                hypervisorStr = hypervisors.toString();
            }

            // Errors hitting more than three VMs are reported as a count instead of a name list.
            if (entry.getValue().size() > 3) {
                // share early messages
                if (isScheduled
                        && !"Vm is powered off. ".equals(entry.getKey())) {
                    LogThrottler.logDaily(message, entry.getValue().size() + " vms",
                            hypervisorStr, entry.getKey());
                }

                results.append(entry.getValue().size() + " vms on " + hypervisorStr + ": "
                        + entry.getKey());
            } else {
                // share early messages
                if (isScheduled
                        && !"Vm is powered off. ".equals(entry.getKey())) {
                    LogThrottler.logDaily(message,
                            SnapshotUtils.vmNamesFromIds(entry.getValue()), hypervisorStr,
                            entry.getKey());
                }

                results.append(SnapshotUtils.vmNamesFromIds(entry.getValue()) + " on "
                        + hypervisorStr + ": " + entry.getKey());
            }
        }
        return results.toString();
    }

    // Clean up the clone directories of the VMs that failed to set parent.
    public static void cleanUpFailedJobs(HyperVCloneWorkflow wf, ArrayList<String> clonePaths,
            List<Tuple> failedToSetParent) throws Exception {
        for (Tuple failedJob : failedToSetParent) {
            for (String clonePath : clonePaths) {
                // A clone matches a failed job when its base name equals the VM name, ignoring
                // case.
                String cloneName = FilenameUtils.getBaseName(clonePath);
                if (cloneName.equalsIgnoreCase(failedJob.vmName)) {
                    try {
                        // The "/pelvemex/" prefix is removed so the path is relative for the file
                        // operation service.
                        clonePath = clonePath.replaceFirst("/pelvemex/", "");
                        FileOperationsAttrResult readResult = WorkflowHelper.getFileOperationService()
                                .getattrCaseInsensitive(clonePath);

                        if (readResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                            FileOperationsResult deleteResult = wf.getFileOperationService()
                                    .recursiveDelete(clonePath);

                            if (deleteResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                                String msg = "Failed cleaning up directory : " + clonePath;
                                logger.debug(msg + " result: " + deleteResult.getErrorCode());
                                throw new Exception(msg);
                            }
                        } else if (readResult.errorCode == FileOperationsErrorCode.ERROR_NOENT) {
                            // Directory was already deleted.
                        } else {
                            String msg = "Failed cleaning up directory : " + clonePath;
                            logger.debug(msg + " result: " + readResult.getErrorCode());
                            throw new Exception(msg);
                        }
                    } catch (PelvemexThriftException e) {
                        // The original exception type is lost; only its message is kept.
                        throw new Exception(e.getMessage());
                    } catch (TException e) {
                        throw new Exception(e.getMessage());
                    }
                }
            }
        }
    }

    public static String concatenateVdiskPaths(List<String> vdisks) throws VirtualMachineOperationException {
        StringBuilder sb = new StringBuilder();
        for (String vdisk : vdisks) {
            // One blank entry aborts the whole list, even if other entries are valid.
            if (StringUtils.isBlank(vdisk)) {
                logger.debug("Path for disk to be added/removed from VM is null/blank");
                throw new VirtualMachineOperationException("Path for disk to remove from VM is null/blank. Please retry after refresh.");
            }
            // Recovery checkpoint files are excluded even though other snapshot disk files are
            // accepted. Entries that are not disks are skipped with a warning, so the result can
            // be an empty string.
            if (HyperVVirtualMachineFile.isDiskFile(vdisk) ||
                    (HyperVVirtualMachineFile.isSnapshotDiskFile(vdisk) &&
                            !HyperVVirtualMachineFile.isRecoveryCheckpointFile(vdisk))) {
                if (sb.length() != 0) { // Start adding delimiter after adding the first path
                    // For example, ["a.vhdx", "b.avhdx"] joins to "a.vhdx|b.avhdx".
                    sb.append("|");
                }
                sb.append(vdisk);
            }
            else {
                logger.warn("add/remove disk: " + vdisk + " is not a disk. Ignored.");
            }
        }
        return sb.toString();
    }

    // Records the VMs sharing an RSVD file and marks the disks as shared once
    // more than one VM uses it.
    public static void setSharingForRSVDDisk(String vmId, VMDisk disk,
            WMIWrapper wmiWrapper) {
        VM currentVM = wmiWrapper.vmUUIDtoVMs.get(vmId);
        // Entries are keyed by "/pelvemex/" plus the disk path, so lookups elsewhere must use the
        // same prefix. The first VM for a disk is recorded but not marked shared.
        ConcurrentHashMap<String, VM> rsvdVMs = HyperVVirtualMachineManager.rsvdDiskToVM
                .get("/pelvemex/" + disk.path());
        if (rsvdVMs == null) {
            rsvdVMs = new ConcurrentHashMap<String, VM>();
            rsvdVMs.put(vmId, currentVM);
            HyperVVirtualMachineManager.rsvdDiskToVM.put(
                    "/pelvemex/" + disk.path(), rsvdVMs);
        } else {
            if (rsvdVMs.containsKey(vmId)) {
                logger.debug("Encountered the RSVD vm twice. Instance Id : " + vmId);
            } else {
                // A size of one means only the first VM is recorded, so the iterator below yields
                // that VM. Only this second arrival marks the first VM's disk as shared after the
                // fact; a third or later VM marks only its own disk.
                if (rsvdVMs.size() == 1) { // Second VM having same RSVD file

                    // Get the VM that was saved first.
                    VM oldVM = rsvdVMs.get(rsvdVMs.keySet().iterator().next());
                    if (oldVM != null) {
                        // Get corresponding VirtualMachine Java object.
                        VirtualMachine virtualMachine = HypervisorMultiplexor
                                .getInstance().virtualMachineByUuid(oldVM.uuid);
                        if (virtualMachine instanceof HyperVVirtualMachine) {
                            HyperVVirtualMachine hvm = (HyperVVirtualMachine) virtualMachine;

                            // Find old disk and set parent owner flag.
                            for (VirtualDisk diskTemp : hvm.disks()) {
                                // Every disk of a HyperVVirtualMachine is expected to be a
                                // HyperVVirtualDisk; this cast throws otherwise.
                                HyperVVirtualDisk hDisk = (HyperVVirtualDisk) diskTemp;
                                if (hDisk.displayPath().equals(disk.displayPath())) {
                                    diskTemp
                                            .setOwnerOfBaseExtents(true);
                                    break;
                                }
                            }
                        }
                        else {
                            logger.debug("Virtual Machine is null or not an instance of HyperVVirtualMachine. Instance Id : " + oldVM.uuid);
                        }
                        // Find old disk and mark it shared.
                        for (VMDisk diskTemp : oldVM.getDisksByHypervWmiIds().values()) {
                            if (diskTemp.displayPath().equals(disk.displayPath())) {
                                diskTemp.isShared(true);
                                break;
                            }
                        }
                    }
                    else {
                        logger.debug("Initially saved RSVD vm is now null");
                    }
                }
            }
            // The disk is marked shared only when another VM also uses it; when the same vmId is
            // seen twice, its entry is replaced.
            if (!rsvdVMs.containsKey(vmId) || rsvdVMs.size() > 1) {
                disk.isShared(true);
            }
            rsvdVMs.put(vmId, currentVM);
        }
    }

    /*
     * Single VM refresh is on by default; for scheduled crash-consistent
     * snapshots it needs to be enabled separately.
     */
    public static boolean canPerformSingleVmRefresh(HyperVSnapshotListWorkflow workflow) {
        if (Constants.getAsBoolean("pelvemex.hyperv.perform.single.vm.refresh", true)) {
            // With the default settings, single VM refresh is refused only for scheduled
            // crash-consistent snapshot lists.
            if (!Constants.getAsBoolean("pelvemex.hyperv.single.vm.refresh.schedule.cc.snapshot.enable", false) &&
                    workflow.isScheduled() &&
                    workflow.getConsistency() == SnapshotConsistency.CRASH_CONSISTENT) {
                return false;
            }
            return true;
        }
        return false;
    }

}
