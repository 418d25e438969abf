/*
 * Does no work of its own: execImpl only sets the outcome to FINISHED_OK, so this workflow step
 * always reports success.
 */
package com.pelvemex.job.rhev;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;

@XStreamAlias("RhevGetConfigs")
public class RhevGetConfigs extends Task {

    @Override
    protected void execImpl(Workflow context) throws Exception {
        outcome = TaskOutcome.FINISHED_OK;
    }
}
