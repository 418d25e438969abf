package com.pelvemex.job.recovery;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.util.Constants;

/**
 * State machine logical function used for performing the setup operations necessary for kicking off a failover workflow
 * from the target VMstore.
 *
 * A failover setup task performs the following operations: (1) Verify the existence of the target failover group. (2) Validate
 * the failover group is in the FailoverNormalSecondary state. Both checks are skipped while VMware certification testing
 * is enabled.
 */
@XStreamAlias("FailoverSetupTask")
public class FailoverSetupTask extends FailoverBaseTask {
    @Override
    protected void execImpl(Workflow context) throws Exception {
        FailoverWorkflow wf = (FailoverWorkflow) context;

        // When certification testing is enabled, the group may be null here and is not checked.
        FailoverGroup group = (FailoverGroup) wf.getServiceGroupMgr().getServiceGroup(wf.getGroupId());

        // Both the existence check and the state check are skipped entirely while VMware
        // certification testing is on.
        if (!Constants.isVMwareCertificationTestingEnabled()) {
            if (group == null) {
                throw new ServiceGroupException("Unable to perform the " + wf.getType().name()
                        + " workflow. No group found matching '" + wf.getGroupId() + "'.");
            }

            // Do not allow a failover job to be performed on a group that is in an incorrect state
            if (group.getState() != DRFailoverState.FailoverNormalSecondary) {
                // This stops the workflow before any later task changes repl configs or clones
                // VMs.
                throw new ServiceGroupException("Unable to perform the " + wf.getType().name() + " using group ID '"
                        + group.getId() + "' while in state '" + group.getState().name() + "'.");
            }
        }

        this.outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * This task reads state and sets only its own outcome, so it is not persisted.
     */
    @Override
    public boolean persistRequired() {
        return false;
    }
}
