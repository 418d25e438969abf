package com.pelvemex.oms.job;

/**
 * A step run once after a workflow has succeeded.
 */
public interface WorkflowPostExecution {

    String getDescription();

    void postExecute();
}
