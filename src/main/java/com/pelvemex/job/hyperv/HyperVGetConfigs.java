package com.pelvemex.job.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;

/**
 * Placeholder task of the clone workflow; it only finishes successfully.
 */
@XStreamAlias("HyperVGetConfigs")
public class HyperVGetConfigs extends Task {


    /**
     * Does no work and always finishes with FINISHED_OK, so the workflow continues to the next
     * task.
     */
    @Override
    protected void execImpl(final Workflow context) throws Exception {
        outcome = TaskOutcome.FINISHED_OK;
    }
}
