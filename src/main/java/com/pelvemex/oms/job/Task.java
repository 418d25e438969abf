package com.pelvemex.oms.job;

import java.io.Serializable;
import java.util.List;

/**
 * One step of a StdWorkflow. The workflow hands itself in as the context before each execute()
 * and routes on the outcome that execute() leaves; revert() undoes an executed step.
 */
public interface Task extends Serializable {

    String getName();

    void execute();

    void revert() throws Exception;

    List<TaskError> getErrors();

    TaskOutcome getOutcome();

    void setOutcome(TaskOutcome outcome);

    void setWorkflowContext(WorkflowContext context);

    int getRetryCount();

    long getRetryDelay();
}
