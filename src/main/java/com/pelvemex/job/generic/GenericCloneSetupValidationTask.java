/*
 * Checks and prepares a GenericCloneWorkflow before a clone runs. For a snapshot source it checks
 * the snapshot id and its attributes and requires crash consistency, then fills numbered data-map
 * entries from the attributes. For a VM source it checks the VM id and configured consistency,
 * then fills its own entries. Both paths then require a destination and a base name in the data
 * map. Each failed check passes an IllegalArgumentException or UnsupportedOperationException to
 * handleFailure, and the outcome is set to FINISHED_OK only after all checks return.
 */
package com.pelvemex.job.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

@XStreamAlias("GenericCloneSetupValidationTask")
public class GenericCloneSetupValidationTask extends Task {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger("workflow");

    @Override
    protected void execImpl(Workflow context) throws Exception {
        // The context must be a GenericCloneWorkflow; any other workflow type raises
        // ClassCastException here.
        GenericCloneWorkflow wf = (GenericCloneWorkflow) context;
        if (wf.isCloneFromSnapshot()) {
            validateSetupCloneFromSnapshot(wf);
        } else {
            validateSetupCloneFromVm(wf);
        }
        // Destination checks run after either source branch, so both clone kinds need the same
        // destination entries.
        validateCloneParams(wf);
        this.outcome = TaskOutcome.FINISHED_OK;
    }

    protected void validateSetupCloneFromSnapshot(GenericCloneWorkflow wf) throws Exception {
        // validate things around snapshot.
        SnapshotGlobalIdWrapper snapshotId = (wf.getCloneFromSnapshotId());
        if (snapshotId == null) {
            String message = "snapshot ID is null";
            logger.debug(message);
            Exception e = new IllegalArgumentException(message);
            this.handleFailure(wf, e);
        }

        // Writes the same id back to the workflow unchanged.
        wf.setCloneFromSnapshotId(snapshotId);
        SnapshotAttributes attr = wf.getSnapshotAttributes(snapshotId);
        if (attr == null) {
            String message = "snapshot '" + snapshotId + "' is not found.";
            logger.debug(message);
            Exception e = new IllegalArgumentException(message);
            this.handleFailure(wf, e);
        }
        // App-consistent snapshots are not supported.
        if (attr.isVmwareSnapshotTaken()) {
            String message = "App-Consistent snapshot is not supported";
            logger.debug(message);
            Exception e = new IllegalArgumentException(message);
            this.handleFailure(wf, e);
        }

        // set consistency from snapshot attribute
        wf.setConsistencyFromSnapshot(attr);
        // The consistency checked here is the one just derived from the snapshot attributes, so it
        // must follow setConsistencyFromSnapshot.
        if (SnapshotConsistency.CRASH_CONSISTENT != wf.getConsistency()) {
            logger.debug(wf.getConsistency() + " is not supported.");
            Exception e = new IllegalArgumentException("GenericCloneWorkflow only support Crash-Consistent snapshot");
            this.handleFailure(wf, e);
        }

        String sTag = attr.getSnapshotTag();
        logger.debug("tag: " + sTag);

        // set params.
        wf.getDataMap().put(221, Boolean.TRUE);
        // The source VM's instance UUID is appended to the workflow's target VM list.
        String sourceVmInstanceUuid = attr.getVcenterInstanceUUID();
        wf.getTargetVmIds().add(sourceVmInstanceUuid);

        // Later writes replace earlier ones, so key 219 ends as Boolean.FALSE and key 221 as
        // Boolean.TRUE.
        wf.getDataMap().put(105, snapshotId);
        wf.getDataMap().put(219, new Boolean(false));

        wf.getDataMap().put(221, Boolean.TRUE);
        wf.getDataMap().put(230, Boolean.FALSE);

        wf.getDataMap().put(219, Boolean.FALSE);

        List<String> fileNames = attr.getFilePaths();
        // The snapshot's file paths are stored at index 0.
        wf.setFileNames(0, fileNames);
    }

    /**
     * Unlike the snapshot path, this uses the consistency already set on the workflow and does not
     * derive it.
     */
    protected void validateSetupCloneFromVm(GenericCloneWorkflow wf) throws Exception {
        if (wf.getCloneFromVmId() == null || wf.getCloneFromVmId().isEmpty()) {
            String message = "VM ID is invalid";
            logger.debug(message);
            Exception e = new IllegalArgumentException(message);
            this.handleFailure(wf, e);
        }

        if (SnapshotConsistency.CRASH_CONSISTENT != wf.getConsistency()) {
            String message = wf.getConsistency() + " is not supported.";
            logger.debug(message);
            // Only crash-consistent cloning is supported.
            Exception e = new UnsupportedOperationException(message);
            this.handleFailure(wf, e);
        }

        wf.getDataMap().put(221, Boolean.FALSE);
        wf.getDataMap().put(106, new Boolean(false));
        wf.getDataMap().put(107, "pelvemex_system");

        // The VM id is stored on its own under key 101 and as a one-element list under key 1.
        wf.getDataMap().put(101, wf.getCloneFromVmId());
        wf.getDataMap().put(219, Boolean.FALSE);

        List<String> addedIds = new ArrayList<String>();
        addedIds.add(wf.getCloneFromVmId());
        wf.getDataMap().put(1, addedIds);
    }

    protected void validateCloneParams(GenericCloneWorkflow wf) throws Exception {
        // Keys 235 and 207 are read but never written by this task, so they must already be in the
        // data map.
        CloneDestParam dest = (CloneDestParam) wf.getDataMap().get(235);
        if (dest == null) {
            String message = "Missing clone destination parameters";
            logger.debug(message);
            Exception e = new UnsupportedOperationException(message);
            this.handleFailure(wf, e);
        }
        String baseName = (String) wf.getDataMap().get(207);
        // Spring's StringUtils.isEmpty treats both null and an empty string as missing.
        if (StringUtils.isEmpty(baseName)) {
            String message = "Missing base name";
            logger.debug(message);
            Exception e = new UnsupportedOperationException(message);
            this.handleFailure(wf, e);
        }
    }
}
