/*
 * Writes each RHEV VM's current OVF configuration to its own file through the workflow's file
 * operation service, as one task of a snapshot workflow. execImpl walks the workflow's VM id list
 * and refreshes each VM through its hypervisor manager. It stores that VM's OVF text in the
 * transient ovfString field, then calls writeOVFFile, which reads that field, so ovfString must be
 * set before each write. The write goes to a ".ovf.tmp" file that is then renamed to the final
 * ".ovf" name; the directory chain is created on demand, and the temporary file is deleted
 * afterwards. VMs collected as failed are removed from the list returned by getVmIds, while the
 * task itself still finishes OK.
 */
package com.pelvemex.job.rhev;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.rhev.RhevVirtualMachine;
import com.pelvemex.vm.shim.ShimVirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

@XStreamAlias("RhevCreateConfigFile")
public class RhevCreateConfigFile extends Task {
    private static Logger logger = Logger.getLogger("workflow");
    /**
     * Per-VM OVF text handed from execImpl to writeOVFFile; it is overwritten on each loop pass,
     * and being transient it is skipped when XStream serializes the task.
     */
    private transient String ovfString;
    /**
     * Reassigned for every VM, because each VM id may resolve to a different manager.
     */
    private transient VirtualMachineManager manager;

    @Override
    protected void execImpl(Workflow context) throws Exception {
        // Throws ClassCastException if the task runs in any other workflow type.
        RhevBaseSnapshotWorkflow workflow = (RhevBaseSnapshotWorkflow) context;

        context.updateTaskStatus(this, "Create OVF task starts");

        List<String> vmIds = workflow.getVmIds();

        assert vmIds != null : "RhevCreateConfigFile::execImpl::vmIds is null";

        // Still guards when assertions are disabled, turning a null list into a task exception.
        if (vmIds == null) {
            throw new Exception("vmIds is null");
        }

        if (vmIds.size() > 1) {
            logger.debug("More than one vm; size = " + vmIds.size());
        }

        // Failures are gathered here and removed only after the loop, because removing from vmIds
        // while iterating it would throw ConcurrentModificationException.
        List<String> failedVmIds = Lists.newArrayList();
        for (String vmId : vmIds) {
            manager = this.getHypervisorMultiplexor().getManagerForVM(vmId);

            assert manager != null : "RhevCreateConfigFile::execImpl::manager is null for vmId = "
                    + vmId;

            assert manager.getHypervisorType() == HypervisorType.RHEV : "RhevCreateConfigFile::execImpl::Not a RHEV type manager;"
                    + " it is " + manager.getHypervisorType();

            // A VM with no manager is skipped without being added to failedVmIds, so it stays in
            // the workflow's list.
            if (manager == null) {
                logger.error("Virtual Machine Manager is null for " + vmId);
                continue;
            }

            // A null result is treated as an unreachable manager and sends the VM to the failed
            // list below.
            VirtualMachine vm = manager.refreshVm(vmId);
            RhevVirtualMachine rhevVm = null;

            if (vm != null) {
                if (vm instanceof RhevVirtualMachine) {
                    rhevVm = (RhevVirtualMachine) vm;

                    this.ovfString = rhevVm.getConfigurationAsOvf();
                } else if (vm instanceof ShimVirtualMachine) {
                    // Shim VMs have no OVF; resetting to null also clears the previous VM's text,
                    // so the blank check below fires instead of writing stale data.
                    this.ovfString = null;
                } else {
                    assert false : "Invalid VM type in RhevCreateConfigFile: "
                            + vm.getClass().getSimpleName();
                }

                String pelvemexId = vm.getPelvemexUuid();
                String vmName = vm.name();

                // isBlank is true for null, empty and whitespace-only text.
                if (StringUtils.isBlank(this.ovfString)) {
                    String errMsg = "Empty VM configuration metadata. Could not create the "
                            + "configuration for vm " + vmId;
                    logger.error(errMsg);

                    // No configuration available; check whether an OVF file already exists.
                    String ovfFilePath = getOvfFilePath(pelvemexId);
                    boolean ovfFileExists = false;
                    try {
                        // getattr is used only as an existence probe; any exception leaves
                        // ovfFileExists false.
                        FileOperationsAttrResult attrResult = WorkflowHelper
                                .getFileOperationService().getattr(ovfFilePath);
                        if (attrResult != null
                                && attrResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                            ovfFileExists = true;
                        }
                    } catch (Exception e) {
                        logger.debug("Failed to locate " + ovfFilePath + " in filesystem, reason: "
                                + Log.backtrace(e));
                    }
                    // Only a missing file marks the VM failed; an existing OVF from an earlier run
                    // lets the VM stay in the list even though no new file is written.
                    if (!ovfFileExists) {
                        LogThrottler.logWeekly(
                                Log.Message.WF_RHEV_SNAPSHOT_INVALID_CONFIG_WITH_NON_EXISTENT_OVF,
                                vmName, vm.getManagerName());
                        failedVmIds.add(vmId);
                    } else {
                        LogThrottler.logWeekly(
                                Log.Message.WF_RHEV_SNAPSHOT_INVALID_CONFIG_WITH_EXISTING_OVF,
                                vmName, vm.getManagerName());
                    }
                    // Skips the write, since there is nothing to write.
                    continue;
                }

                logger.debug(this.ovfString);

                // writeOVFFile reads this.ovfString, which was set above for this VM.
                if (!writeOVFFile(pelvemexId)) {
                    failedVmIds.add(vmId);
                }

            } else {
                failedVmIds.add(vmId);
                logger.error("Unable to connect to RhevM " + manager.managerName()
                        + " to get the latest configuration for VM " + vmId);
            }
        }
        if (CollectionUtils.isNotEmpty(failedVmIds)) {
            // This needs the uuid -> vmName mapping before deleting the failed VM.
            String failedVmNames = workflow.vmNamesFromIds(failedVmIds);
            LogThrottler.logDaily(Log.Message.WF_REHV_SNAP_GET_CONFIG_FAILED, failedVmNames);

            // Remove failed VMs from the workflow's VM ID list.
            for (String failedVmId : failedVmIds) {
                // List.remove(Object) drops the first matching id, so a duplicated id would need
                // one removal per failure entry.
                vmIds.remove(failedVmId);
            }
        }

        // The task reports success even when VMs failed; failures show only as a shorter VM list
        // and the logged messages.
        this.outcome = TaskOutcome.FINISHED_OK;
        context.updateTaskStatus(this, "Create configuration files task completed.");
    }

    private String getOvfFilePath(String pelvemexUuid) {
        // With a '/' separator, pelvemexUuid "abc" gives ".pelvemex/rhev/ovf/abc.ovf". The path is
        // relative, with no leading separator.
        return ".pelvemex/rhev/ovf" + File.separator + pelvemexUuid + ".ovf";
    }

    HypervisorMultiplexorManager getHypervisorMultiplexor() {
        return WorkflowHelper.getHypervisorMultiplexor();
    }

    /**
     * A null array counts as failure, and so does any non-null element; an empty array or one like
     * {null, null} gives FINISHED_OK.
     */
    TaskOutcome processResult(Throwable[] errors) {
        if (errors == null) {
            return TaskOutcome.FINISHED_FAILED;
        }
        for (int i = 0; i < errors.length; i++) {
            if (errors[i] != null) {
                return TaskOutcome.FINISHED_FAILED;
            }
        }
        return TaskOutcome.FINISHED_OK;
    }

    /**
     * Creates each prefix in turn, e.g. ".pelvemex", then ".pelvemex/rhev", then ".pelvemex/rhev/ovf".
     * ERROR_EXIST is accepted at every level, so repeated calls succeed.
     */
    boolean createOVFDirectory() {
        try {
            // split takes a regular expression; with a '/' separator this gives three elements,
            // ".pelvemex", "rhev" and "ovf".
            String[] pathElements = ".pelvemex/rhev/ovf".split(File.separator);
            String pathSoFar = "";
            for (String pathElement : pathElements) {
                if (!StringUtils.isEmpty(pathSoFar)) {
                    pathSoFar = pathSoFar + File.separator;
                }
                pathSoFar = pathSoFar + pathElement;
                FileOperationsCreateResult opResult = WorkflowHelper.getFileOperationService()
                        .mkdir(pathSoFar);
                // Any other error code stops at that level and returns false without trying the
                // deeper directories.
                if (opResult.getErrorCode() != FileOperationsErrorCode.NO_ERROR
                        && opResult.getErrorCode() != FileOperationsErrorCode.ERROR_EXIST) {
                    return false;
                }
            }
            return true;
        } catch (PelvemexThriftException ex) {
            logger.debug("Failed to create: .pelvemex/rhev/ovf"
                    + ". Reason: " + ex.getMessage());
        } catch (TException ex) {
            logger.debug("Failed to create: .pelvemex/rhev/ovf"
                    + ". Reason: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns true both when the file is newly created and when it already exists (ERROR_EXIST),
     * so a leftover temporary file is reused rather than reported as a failure.
     */
    public boolean createOVFFile(String ovfFilePath) {
        try {
            FileOperationsCreateResult opResult = WorkflowHelper.getFileOperationService().create(
                    ovfFilePath);
            if (opResult.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                logger.debug("Successfully created: " + ovfFilePath);
                return true;
            } else {
                logger.debug("Failed to create: " + ovfFilePath + ". Reason: "
                        + opResult.getErrorCode());
                return opResult.getErrorCode() == FileOperationsErrorCode.ERROR_EXIST;
            }
        } catch (PelvemexThriftException ex) {
            logger.debug("Failed to create: " + ovfFilePath + ". Reason: " + ex.getMessage());
        } catch (TException ex) {
            logger.debug("Failed to create: " + ovfFilePath + ". Reason: " + ex.getMessage());
        }
        return false;
    }

    public boolean writeOVFFile(String pelvemexId) {
        // The temporary file sits beside the final one, e.g. pelvemexId "abc" gives
        // ".pelvemex/rhev/ovf/abc.ovf.tmp" with a '/' separator.
        String ovfTmpFilePath = ".pelvemex/rhev/ovf" + File.separator + pelvemexId + ".ovf.tmp";
        try {
            List<Byte> ovfBytes = new ArrayList<Byte>();
            String ovfFilePath = getOvfFilePath(pelvemexId);

            // The first attempt assumes the directory exists; on failure the directory chain is
            // created and the create is retried exactly once.
            boolean fileCreated = createOVFFile(ovfTmpFilePath);
            if (!fileCreated) {
                if (!createOVFDirectory()) {
                    return false;
                }
                fileCreated = createOVFFile(ovfTmpFilePath);
            }

            if (!fileCreated) {
                return false;
            }

            // The service write takes a List of Byte, so the converted bytes are boxed one by one.
            for (Byte b : SnapshotUtils.stringToByteArray(this.ovfString)) {
                ovfBytes.add(b);
            }

            // Writing to the temporary path first means that a failed write never touches the
            // final .ovf path, because the rename below runs only after NO_ERROR.
            FileOperationsResult opResult = WorkflowHelper.getFileOperationService().write(
                    ovfTmpFilePath, ovfBytes);

            if (opResult.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                logger.debug("Renaming Rhev OVF file from '" + ovfTmpFilePath + "' to '"
                        + ovfFilePath + "'.");
                FileOperationsRenameResult renameResult = WorkflowHelper.getFileOperationService()
                        .rename(ovfTmpFilePath, ovfFilePath);
                // A null rename result is treated the same as an error code, returning false.
                if (renameResult != null
                        && renameResult.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                    logger.debug("Completed renaming Rhev OVF file from '" + ovfTmpFilePath
                            + "' to '" + ovfFilePath + "'.");
                    return true;
                }

                logger.debug("Failed to rename Rhev OVF file from '" + ovfTmpFilePath + "' to '"
                        + ovfFilePath + "'. Reason: "
                        + (renameResult != null ? renameResult.getErrorCode() : null));
                return false;
            } else {
                logger.debug("Failed to write to : " + ovfTmpFilePath + ". Reason: "
                        + opResult.getErrorCode());
                return false;
            }
        } catch (PelvemexThriftException ex) {
            logger.debug("Failed to create: .pelvemex/rhev/ovf"
                    + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL,
                    ".pelvemex/rhev/ovf", ex.getMessage());

        } catch (TException ex) {
            logger.debug("Failed to create: .pelvemex/rhev/ovf"
                    + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL,
                    ".pelvemex/rhev/ovf", ex.getMessage());
        } finally {
            // The finally block runs after every return, including success; after a successful
            // rename the temporary path is gone, so ERROR_NOENT is expected and ignored.
            try {
                // Always remove the temporary OVF file.
                FileOperationsResult opResult = WorkflowHelper.getFileOperationService()
                        .recursiveDelete(ovfTmpFilePath);
                // So long as it's gone; but if we have any other error, show it
                if (FileOperationsErrorCode.NO_ERROR != opResult.getErrorCode()
                        && FileOperationsErrorCode.ERROR_NOENT != opResult.getErrorCode()) {
                    logger.error("Failed to delete ovf tmp file: " + ovfTmpFilePath
                            + " for VmId '" + pelvemexId + "', errorCode: "
                            + opResult.getErrorCode());
                }
            } catch (Throwable t) {
                logger.error("Failed to delete ovf tmp file: " + ovfTmpFilePath + " for VmId '"
                        + pelvemexId + "', reason: " + Log.backtrace(t));
            }
        }
        // Reached only when one of the service exceptions above was caught.
        return false;
    }
}
