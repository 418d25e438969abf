package com.pelvemex.intg.oms.job;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.oms.job.TaskError;
import com.pelvemex.oms.job.TaskImpl;
import com.pelvemex.oms.job.TaskOutcome;

import java.util.List;

/**
 * Stand-in for a task of the storage management (VASA) provider, a separate program not shipped
 * here. Only its persisted form is known (persist.XStreamClasses), so a workflow that still holds
 * it fails at this step.
 */
@XStreamAlias("UpdateSnapshotVvolMetadataTask")
public class UpdateSnapshotVvolMetadataTask extends TaskImpl {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void execute() {
        getWorkflowContext().getErrors().add(new TaskError(-1, getName() + " needs the VASA provider", null));
        outcome = TaskOutcome.FINISHED_FAILED;
    }

    @Override
    public void revert() {
    }

    @Override
    public List<TaskError> getErrors() {
        return null;
    }
}
