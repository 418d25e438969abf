/*
 * Decides whether another workflow may run alongside this one. A workflow cloning from a snapshot
 * is always allowed; any other workflow is refused when it targets a VM that this workflow also
 * targets.
 */
package com.pelvemex.job.snapshot;

import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.BaseWorkflow;
import com.pelvemex.job.runtime.Workflow;

import java.util.List;

public abstract class RestrictedWorkflow extends BaseWorkflow {

    @Override
    public boolean canParallelize(Workflow wf) {
        if (wf.isCloneFromSnapshot()) { // Clones can parallelize with from snapshot workflows.
            return true;
        }
        // The check goes VM id by VM id, so a single shared VM is enough to refuse.
        List<String> otherTargetVmIds = wf.getTargetVmIds();
        for (String vmId : otherTargetVmIds) {
            if (targetVmIds.contains(vmId)) {
                String reason = "another active wf running";
                // Every branch returns false; the job type only changes the reason text in the
                // debug log.
                switch (getJobType()) {
                case SYNC_VM:
                    reason += " (got SyncVM)";
                    logger.debug("canParallelize: false " + reason + ", wf id: " +
                            wf.getId() + ", active wf id: " + getId());
                    return false;

                case RELOCATE_VM:
                    reason += " (got RelocateVM)";
                    logger.debug("canParallelize: false " + reason + ", wf id: " +
                            wf.getId() + ", active wf id: " + getId());
                    return false;

                default:
                    logger.debug("canParallelize: false " + reason + ", wf id: " +
                            wf.getId() + ", active wf id: " + getId());
                    return false;
                }
            }
        }

        logger.debug("canParallelize: true (all other cases), wf id: " +
                wf.getId() + ", active wf id: " + getId());
        return true;
    }

    public JobService getJobService() {
        return JobService.getInstance();
    }
}
