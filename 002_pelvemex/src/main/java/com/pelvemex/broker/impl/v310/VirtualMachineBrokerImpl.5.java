package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSyncSpec;
import com.pelvemex.api.rest.v310.resource.VirtualMachineCloneUtil;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.RemoteCopyManager;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.util.Log;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * REST v310 broker for virtual machine clone, sync, restore and remote copy. Each public method
 * starts a workflow, fills a Task from its job progress, and turns failures into API exceptions.
 */
public class VirtualMachineBrokerImpl implements VirtualMachineBroker {

    protected static Logger logger = Logger.getLogger("api");

    @VisibleForTesting
    protected Task createCloneInternal(VirtualMachineCloneSpec vmCloneSpec) throws PelvemexException {
        Task task = new Task();
        // The UUID can only be retained on a restore. A spec without restoreInfo is always an
        // ordinary clone with preservePelvemexUuid false.
        boolean preservePelvemexUuid = vmCloneSpec.getRestoreInfo() != null ?  vmCloneSpec.getRestoreInfo().isRetainPelvemexUuid() : false;
        boolean isRestore = false;
        if (vmCloneSpec.getRestoreInfo() != null) {
            isRestore = true;
        }
        SnapshotGlobalIdWrapper snapshotId = validateSnapshotIdForClone(vmCloneSpec.getSnapshotId(), preservePelvemexUuid, isRestore);

        String customizationScript = null;
        if (vmCloneSpec.getVmware() != null) {
            // The VMware script wins whenever a VMware section is present, even if its script is
            // blank; the generic cloneSpec is then ignored. A blank VMware script becomes null and
            // a non-blank one is trimmed, but the generic spec is passed as given.
            customizationScript = !StringUtils.isBlank(vmCloneSpec.getVmware().getCustomizationScript()) ? vmCloneSpec.getVmware().getCustomizationScript().trim() : null;
        } else if (vmCloneSpec.getGeneric() != null &&
                   !StringUtils.isBlank(vmCloneSpec.getGeneric().getCloneSpec())) {
            customizationScript = vmCloneSpec.getGeneric().getCloneSpec();
        }

        CloneDestParam destParam = adaptToCloneDestParam(vmCloneSpec);
        // A missing snapshot, or one whose creator snapshot id is -1, means "clone the live VM".
        // Only a resolved snapshot takes the snapshot path.
        boolean isCloneFromVm = (snapshotId == null || snapshotId.getCreatorSnapshotId() == -1L);
        try {
            String workflowId = null;
            if (isCloneFromVm) {
                workflowId = cloneFromVM(vmCloneSpec, customizationScript, destParam, getTargetVmName(vmCloneSpec));
                getJobProgress(workflowId, task, EntityTargetType.VM, Collections.singletonList(vmCloneSpec.getVmId()));
            } else {
                // Clones from a snapshot are added to inventory and given unique names. restore()
                // passes false for both.
                workflowId = cloneFromSnapshot(vmCloneSpec.getCount(), snapshotId, customizationScript, destParam, getTargetVmName(vmCloneSpec), true, preservePelvemexUuid, true);
                getJobProgress(workflowId, task, EntityTargetType.SNAPSHOT, Collections.singletonList(snapshotId.toString()));
            }
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            String cloneFrom = isCloneFromVm ? "VM" : "snapshot";
            logger.debug("Clone from " + cloneFrom + " unsupported:" + Log.backtrace(e));
            throw e;
        } catch (ResourceNotFoundException e) {
            logger.debug("Resource: " + e.getResource() + ", id: " + e.getResourceId());
            String cloneFrom = isCloneFromVm ? "VM" : "snapshot";
            logger.debug("Clone from " + cloneFrom + " failed: Resource is not found" + Log.backtrace(e));
            throw e;
        } catch (Throwable th) {
            String cloneFrom = isCloneFromVm ? "VM" : "snapshot";
            logger.debug("Clone from " + cloneFrom + " failed:" + Log.backtrace(th));
            throw new PelvemexException(
                    Log.log(Log.Message.UI_CLONE_CREATE_FAILED,
                            new Object[] { th.getMessage() == null ? th.toString() : th.getMessage() }));
        }
        return task;
    }

    @Override
    public Task syncVm(VirtualMachineSyncSpec spec) throws PelvemexException {
        try {
            // A sync never retains UUIDs and is not treated as a restore.
            SnapshotGlobalIdWrapper snapshotId = validateSnapshotIdForClone(spec.getSnapshotPelvemexUuid(), false, false);
            SnapshotFormat format = validateAndGetSnapshotFormat(snapshotId);
            // This PelvemexException is caught by the Throwable handler below and re-reported with
            // the sync-failed message.
            if (format == null) {
                throw new PelvemexException("Failed to retrive snapshot format for snapshot ID: " + spec.getSnapshotPelvemexUuid());
            }
            SyncVmParam param = new SyncVmParam(spec, snapshotId, format);
            Task task = new Task();
            Workflow w = getSnapshotManager().syncVm(ApiSessionContext.getApiSessionContext().getApiSessionUser(), param);
            getJobProgress(w.getId(), task, EntityTargetType.VM, spec.getTargetVmPelvemexUuids(), JobType.SYNC_VM);
            return task;
        } catch (ResourceNotFoundException ex) {
            logger.debug("Sync to VM failed " + Log.backtrace(ex));
            throw new PelvemexException(Log.log(Log.Message.UI_SYNC_VM_FAILED, new Object[] {"Resource not found exception for " + ex.getResource()}));

        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException uo) {
            throw uo;
        } catch (Throwable th) {
            logger.debug("Sync to VM failed " + Log.backtrace(th));
            throw new PelvemexException(
                    Log.log(Log.Message.UI_SYNC_VM_FAILED,
                            new Object[] { th.getMessage() }));
        }
    }

    @Override
    public Task restore(VirtualMachineCloneSpec spec) throws PelvemexException {
        Task task = new Task();
        try {
            boolean preservePelvemexUuid =  spec.getRestoreInfo() != null ?  spec.getRestoreInfo().isRetainPelvemexUuid() : false;
            SnapshotGlobalIdWrapper snapshotId = validateSnapshotIdForClone(spec.getSnapshotId(), preservePelvemexUuid, true);
            SnapshotAttributes attrs = getSnapshotInventory().getSnapshotAttributes(snapshotId);

            // Cinder-generated snapshots are refused. The exception is caught below and rethrown
            // as a new UnsupportedOperationException wrapping this one.
            if (attrs != null && attrs.snapshotKind == SnapshotKind.CINDER_GENERATED_SNAPSHOT) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("OpenStack VMs do not support this operation");
            }

            // The directory name is checked only when the snapshot format is known, a VMware
            // section is present and the name is non-blank. Otherwise it goes to cloneFromSnapshot
            // unchecked.
            if (attrs != null && attrs.getSnapshotFormatInfo() != null) {
                if (spec.getVmware() != null && spec.getRestoreInfo() != null &&
                    StringUtils.isNotBlank(spec.getRestoreInfo().getDirectoryName())) {
                    /** validate directoryName for path traversal **/
                    String dirName = spec.getRestoreInfo().getDirectoryName();
                    if (attrs.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.VMWARE_SNAPSHOT
                            || attrs.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.RHEV_SNAPSHOT) {
                        // VMware and RHEV names use '/' as the separator. Rejected examples:
                        // "a\b", "./x", "../x", "a/./b", "a/../b", and trailing forms such as
                        // "a/.." that only the segment check catches.
                        if (dirName.contains("\\") || dirName.startsWith("./") || dirName.startsWith("../") || dirName.contains("/./") || dirName.contains("/../")
                                || hasRelativeSegment(dirName, '/')) {
                            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Illegal characters in directoryName");
                        }

                    } else if (attrs.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.HYPERV_SNAPSHOT
                            && (dirName.contains("\\\\") || dirName.contains("/") || hasRelativeSegment(dirName, '\\'))) {
                        throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Illegal characters in directoryName");
                    }
                }
            }

            // This check runs after the directory validation, which was skipped when attrs is
            // null. A creator id of -1 means no real snapshot was resolved, and restore needs one.
            if (attrs == null || snapshotId.getCreatorSnapshotId() == -1L) {
                logger.debug("Restore operation failed, unable to locate snapshot by snapshotId: " + spec.getSnapshotId());
                // Only records the not-found message; the exception thrown next is what reaches
                // the caller.
                Log.log(Log.Message.RESOURCE_NOT_FOUND, new Object[] { Snapshot.class.getSimpleName(), spec.getSnapshotId() });
                throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), spec.getSnapshotId());
            }
            // The restore directory name becomes the target VM name. There is no customization
            // script or destination parameter, and the clone is neither added to inventory nor
            // renamed to be unique.
            String workflowId = cloneFromSnapshot(spec.getCount(), snapshotId, null, null, spec.getRestoreInfo().getDirectoryName(), false, preservePelvemexUuid, false);
            getJobProgress(workflowId, task, EntityTargetType.SNAPSHOT, Collections.singletonList(snapshotId.toString()));
        } catch (Throwable th) {
            logger.debug("Restore: Clone from snapshot failed:" + Log.backtrace(th));
            // An empty or null cause message is replaced so the clone-failed text never has a
            // blank reason.
            String exceptionMsg = StringUtils.isNotEmpty(th.getMessage()) ? th.getMessage() :
                    "Unknown error while performing clone operation. Please check the Alerts for more information." ;
            String formattedMsg = Log.log(Log.Message.UI_CLONE_CREATE_FAILED, new Object[] { exceptionMsg });

            // The formatted message is built and logged for every failure, but it is used only for
            // causes not mapped below. Job TaskExceptions become the API TaskException, and
            // not-found errors keep their type.
            if (th instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException (th);
            } else if (th instanceof TaskException) {
                throw new com.pelvemex.api.rest.v310.dto.TaskException (th);
            } else if (th instanceof ResourceNotFoundException) {
                throw (ResourceNotFoundException) th;
            } else {
                throw new PelvemexException(formattedMsg);
            }
        }
        return task;
    }


    @Override
    public Task createRemoteCopy(VirtualMachineCloneSpec remoteCopyConfig) throws PelvemexException {

        boolean isPartial = false;
        try {
            // Failures here are reduced to their message and thrown before the main try, so they
            // skip the replication-destination message used below.
            isPartial = getSnapshotInventory().isPartialSnapshot(remoteCopyConfig.getSnapshotId());
        } catch (Exception ex) {
            throw new PelvemexException(ex.getMessage());
        }

        // Thrown outside the main try, so it reaches the caller unwrapped.
        if (!VirtualMachineCloneUtil.checkAllowSnapshotIncompleteVm(VirtualMachineCloneUtil.CLONE_TYPE.REMOTE_COPY, isPartial)) {
            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("Partial snapshot is not supported by this API. Please use \"restore\" API.");
        }

        Task task = new Task();

        try {
            String existingJobValidateError = null;
            // Placeholder only. If lookup fails, existingJobValidateError is set and the method
            // throws before createRemoteCopyJob, so this value is never used to start a job.
            SnapshotGlobalIdWrapper snapshotId = new SnapshotGlobalIdWrapper("", -1L);

            try {
                logger.debug("REMOTE_COPY: Building a snapshot pelvemex UUID from the snapshotId '" + remoteCopyConfig.getSnapshotId() + "'.");
                SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(remoteCopyConfig.getSnapshotId());

                logger.debug("REMOTE_COPY: Getting the GlobalSnapshotId from the SnapshotPelvemexUuid '" + snapPelvemexUuid.toString() + "'.");
                snapshotId = getSnapshotInventory().getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);

                logger.debug("REMOTE_COPY: Fetching the SnapshotAttributes using the snapshotId '" + snapshotId.toString() + "'.");
                SnapshotAttributes attrs = getSnapshotInventory().getSnapshotAttributes(snapshotId);

                if (attrs == null) {
                    existingJobValidateError = "REMOTE_COPY: Unable to obtain the snapshot information while creating a remote clone for the selected snapshot.";
                } else {
                    if (attrs.snapshotKind == SnapshotKind.CINDER_GENERATED_SNAPSHOT) {
                        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("OpenStack VMs do not support this operation");
                    }

                    // Errors while searching for existing jobs are logged and ignored, so a failed
                    // search does not block the copy. Only UnsupportedOperationException escapes.
                    try {
                        // Look for an unfinished remote copy job of the source VM; only one may run at a time.
                        logger.debug("REMOTE_COPY: Found snapshot attributes: " + attrs.toString());

                        String vmInstanceUuid = attrs.getVcenterInstanceUUID();
                        // The VM may be absent from the hypervisor view; messages then show the
                        // instance UUID instead of a name.
                        com.pelvemex.vm.VirtualMachine sourceVM = getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
                        String vmName = null;
                        if (sourceVM != null) {
                            vmName = sourceVM.name();
                        } else {
                            vmName = vmInstanceUuid;
                        }

                        if (VirtualMachineUtil.isSyncReplSupported(sourceVM)) {
                            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("This VM '" + vmName + "' is in Synchronous " +
                                "Replication configuration so it doesn't support remote copy operation.");
                        }

                        TaskFilterSpec requestParams = new TaskFilterSpec();
                        requestParams.setTarget(EntityTargetType.JOB);
                        requestParams.setJobType(Task.TaskType.REMOTE_COPY);
                        requestParams.setTargetId(vmInstanceUuid);

                        logger.debug("REMOTE_COPY: Searching for existing remote copy jobs using task filter spec: " + requestParams.toString());
                        // One unfinished REMOTE_COPY job for the same VM instance UUID blocks a
                        // new one. Finished jobs are ignored.
                        Page page = (new TaskBrokerImpl().getJobs(requestParams));
                        if (page != null && page.getItems() != null) {
                            logger.debug("REMOTE_COPY: Completed remote copy jobs lookup, items returned: " + page.getItems().size());
                            List <? extends PelvemexObject> foundItems = page.getItems();
                            if (foundItems != null) {
                                logger.debug("REMOTE_COPY: Found '" + foundItems.size() + "' existing remote copy jobs.");
                                for (PelvemexObject jobEntity : foundItems) {
                                    // Items are assumed to be Task objects. The scan stops at the
                                    // first job not done.
                                    if (!((Task) jobEntity).isJobDone()) {
                                        existingJobValidateError = "Cannot start a new remote clone request until the current job for VM '" + vmName + "' is finished.";
                                        break;
                                    }
                                }
                            }
                        } else {
                            String pageIssue = page == null ? "Page object is null" : "Page items is null";
                            logger.debug("REMOTE_COPY: Failed to return exsiting remote copy job results, reason: " + pageIssue);
                        }
                    } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException uoe) {
                        logger.debug(uoe);
                        throw uoe;
                    } catch (Exception e) {
                        logger.error("REMOTE_COPY: Error looking for existing remote copy jobs, reason: " + e.toString());
                    }
                }
            } catch (Exception e) {
                if (e instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                    throw e;
                }
                existingJobValidateError = "Unable to obtain the snapshot information while creating a remote clone for the selected snapshot. Error: " + e.toString();
            }

            // This PelvemexException is caught by the Throwable handler below and replaced by the
            // replication-destination message, with this exception kept as its cause.
            if (existingJobValidateError != null) {
                Log.log(Log.Message.WF_JOB_CREATE_FAILED, new Object[] { existingJobValidateError });
                throw new PelvemexException(existingJobValidateError);
            }

            // time to create the actual remote copy.
            String wfId = RemoteCopyManager.createRemoteCopyJob(snapshotId,
                    remoteCopyConfig.getRemoteCopyInfo().getReplicationPathId(),
                    remoteCopyConfig.getRemoteCopyInfo().getDirectoryName());

            // A null or empty workflow id is treated as a failed job creation.
            if (wfId == null || wfId.isEmpty()) {
                logger.debug("Unable to obtain a workflow Id when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
                throw new PelvemexException("Unable to obtain a workflow Id when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
            }

            JobProgress progress = getSnapshotManager().getJobService().getJobProgress(wfId);
            if (progress == null) {
                logger.debug("Unable to obtain job progress when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
                throw new PelvemexException("Unable to obtain job progres when creating a remote clone for snapshot: " + remoteCopyConfig.getSnapshotId());
            }

            com.pelvemex.job.v310.Adapter.adaptJobProgressToTask(task, progress, getSnapshotManager().getJobService(),
                    EntityTargetType.SNAPSHOT, Task.TaskType.REMOTE_COPY);

        } catch (Throwable th) {
            if (th instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException (th);
            }

            String replLinkDisplayName = ReplManager.getInstance().getDestinationDisplay(remoteCopyConfig.getRemoteCopyInfo().getReplicationPathId());
            String errorMessage = String.format(ErrorCodes.CREATE_REMOTE_COPY_CONFIG_FAILED.getRuntimeMessageTemplate(), replLinkDisplayName);
            throw new PelvemexException(errorMessage, th);
        }

        return task;
    }

    private String cloneFromVM(VirtualMachineCloneSpec vmCloneSpec,
            String customizationScript, CloneDestParam cloneDestParam, String targetVmName) throws Exception {
        com.pelvemex.util.Util.validateHasVmByPelvemexUuid(vmCloneSpec.getVmId(), true, false);

        // The clone spec carries the Pelvemex UUID; the hypervisor lookup needs the instance UUID
        // mapped from it.
        com.pelvemex.vm.VirtualMachine sourceVM =
                getHypervisorMultiplexor().virtualMachineByUuid(getUuidAssociation().getInstanceUuid(vmCloneSpec.getVmId()));

        // Templates can only be cloned crash-consistent.
        if (sourceVM.template() && vmCloneSpec.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT) {
            throw new PelvemexException ("Create clone failed. Cannot perform VM consistent clone on a template");
        }

        // A VM whose synthetic type disallows snapshots has no live data to clone.
        if (!(sourceVM.syntheticType().snapshotAllowed())) {
            throw new PelvemexException("Create clone failed. Cannot clone because" +
                    " there is no live data associated with VM '" + sourceVM.name() + "'");
        }

        if (!isAllowSnapshotIncompleteVm(sourceVM)) {
            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
                            "Cannot create clone from VM with missing file(s).");
        }

        // A Hyper-V VM is refused only when it has RSVD shared disks and also owns the base
        // extents. A VM meeting just some of these conditions can still be cloned.
        if (com.pelvemex.vm.HypervisorType.HYPERV == sourceVM.getHypervisorType() &&
            !CollectionUtils.isEmpty(sourceVM.getSharedModeOfDisks()) &&
            sourceVM.getSharedModeOfDisks().contains(SharedDiskMode.RSVD) &&
            sourceVM.isOwnerOfBaseExtents()) {
            throw new PelvemexException("Create clone failed. Cannot" +
                        " clone from a VM that has RSVD Disks.");
        }

        // Every consistency value other than VM_CONSISTENT maps to crash-consistent.
        SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;
        if (vmCloneSpec.getConsistency() == VirtualMachineSnapshotSchedule.SnapshotConsistency.VM_CONSISTENT) {
            consistency = SnapshotConsistency.VM_CONSISTENT;
        }

        if (!VirtualMachineUtil.isSnapshotConsistencySupported(sourceVM, consistency)) {
            com.pelvemex.api.rest.v310.dto.UnsupportedOperationException exception = 
                    new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(Log.log(Log.Message.UNSUPPORTED_VM_OPERATION,
                            new Object[] { sourceVM.getHypervisorType(), "Clone from " + consistency + " VM", sourceVM.uuid() }));
            logger.debug(exception);
            throw exception;
        }

        logger.debug(String.format("Request to clone from VM: %s, customization script %s, cloneDestParam %s", vmCloneSpec.toString(), customizationScript, cloneDestParam));

        // Checked after all local validation and before the clone workflow is created, so a
        // rejected request starts no workflow.
        validateSyncReplOperationForClones(sourceVM, cloneDestParam);
        String workflowId = getSnapshotManager().createClones(sourceVM.uuid(), targetVmName, vmCloneSpec.getCount(),
                consistency, customizationScript, cloneDestParam);
        return workflowId;
    }

    /**
     * StringUtils.split drops empty tokens and returns null for null input. So "a//b" gives [a,
     * b], null gives false, "a/../b" gives true, and "a..b" gives false, since only whole segments
     * count.
     */
    private static boolean hasRelativeSegment(String path, char separator) {
        String[] segments = StringUtils.split(path, separator);
        if (segments == null) {
            return false;
        }
        for (String segment : segments) {
            if (".".equals(segment) || "..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private String cloneFromSnapshot(int count, SnapshotGlobalIdWrapper snapshotId, String customizationScript, CloneDestParam cloneDestParam, String targetVmName, boolean addToInventory, boolean preservePelvemexUuid, boolean makeUnique) throws Exception {
        // Validated again here because restore() reaches this method without the clone path's
        // checks.
        com.pelvemex.util.Util.validateSnapshotGlobalIdWrapper(snapshotId);
        logger.debug(String.format("Request to clone from Snapshot: %s, customization script %s, cloneDestParam %s, count %d", snapshotId.toString(), customizationScript, cloneDestParam, count));

        String workflowId = getSnapshotManager().createClones(snapshotId, targetVmName, count, customizationScript, cloneDestParam, addToInventory, preservePelvemexUuid, makeUnique);
        return workflowId;
    }
}
