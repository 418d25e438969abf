/*
 * Tells whether a workflow is a snapshot-list workflow taking crash-consistent snapshots; null or
 * any other workflow type gives false.
 */
package com.pelvemex.job;

import com.pelvemex.job.hyperv.HyperVSnapshotListWorkflow;
import com.pelvemex.job.rhev.RhevSnapshotListWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.SnapshotListWorkflow;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;

public class SnapshotListWorkflowHelper {
    
    public static boolean isCrashConsistentSnapshotWorkFlow(Workflow wf) {
        if (wf == null) {
            return false;
        }

        SnapshotConsistency consistency = null;
        // Only these three workflow classes are read; each is cast to BaseSnapshotWorkflow to get
        // its consistency.
        if ((wf instanceof SnapshotListWorkflow) || (wf instanceof RhevSnapshotListWorkflow) || (wf instanceof HyperVSnapshotListWorkflow)) {
            consistency = ((BaseSnapshotWorkflow) wf).getConsistency();
        }

        // A null consistency also gives false.
        if ((null != consistency) && (SnapshotConsistency.CRASH_CONSISTENT == consistency)) {
            return true;
        }

        return false;
    }

}
