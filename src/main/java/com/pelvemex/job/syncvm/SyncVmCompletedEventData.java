/*
 * Mutable holder for the outcome of a finished sync job: the VM instance uuids it touched, whether
 * the snapshot was crash consistent, whether the workflow succeeded, and whether it was a file
 * restore.
 */
package com.pelvemex.job.syncvm;

import java.util.List;

/**
 * Captures the data pertaining to a completed Sync VM job.
 */
public class SyncVmCompletedEventData {

    /**
     * Stores the caller's list as given, with no copy, so later changes to that list show up here.
     */
    private List<String> vmInstanceUuids;

    private boolean isSnapshotCrashConsistent;

    private boolean isWorkflowOk;

    private boolean isFileRestoreOp;

    /**
     * Sets all four fields at once; the setters below can change each one later.
     */
    public SyncVmCompletedEventData(List<String> vmIntanceUuids, boolean isSnapshotCrashConsistent,
                                    boolean isWorkflowOk, boolean isFileRestoreOp) {
        this.vmInstanceUuids = vmIntanceUuids;
        this.isSnapshotCrashConsistent = isSnapshotCrashConsistent;
        this.isWorkflowOk = isWorkflowOk;
        this.isFileRestoreOp = isFileRestoreOp;
    }

    public List<String> getVmInstanceUuids() {
        return vmInstanceUuids;
    }

    public void setVmInstanceUuids(List<String> vmInstanceUuids) {
        this.vmInstanceUuids = vmInstanceUuids;
    }

    public boolean isSnapshotCrashConsistent() {
        return isSnapshotCrashConsistent;
    }

    public void setSnapshotCrashConsistent(boolean isSnapshotCrashConsistent) {
        this.isSnapshotCrashConsistent = isSnapshotCrashConsistent;
    }

    public boolean isWorkflowOk() {
        return isWorkflowOk;
    }

    public void setWorkflowOk(boolean isWorkflowOk) {
        this.isWorkflowOk = isWorkflowOk;
    }

    public boolean isFileRestoreOp() { return isFileRestoreOp; }

    public void setFileRestoreOp(boolean isFileRestoreOp) { this.isFileRestoreOp = isFileRestoreOp; }
}
