package com.pelvemex.oms.job;

import com.pelvemex.job.runtime.Workflow;

/**
 * Base of the storage object tasks: outcome and retry bookkeeping, and access to the data map of
 * the running workflow.
 */
public abstract class TaskImpl implements Task {
    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_RETRY_LIMIT = com.pelvemex.job.runtime.Task.DEFAULT_TRY_LIMIT;

    protected WorkflowContext context;
    protected TaskOutcome outcome = TaskOutcome.UNKNOWN;
    protected int retryCount = 0;
    protected int retryLimit = DEFAULT_RETRY_LIMIT;
    protected long retryDelay = Workflow.IPC_RETRY_DELAY_MS;

    @Override
    public TaskOutcome getOutcome() {
        return outcome;
    }

    @Override
    public void setOutcome(TaskOutcome outcome) {
        this.outcome = outcome;
    }

    @Override
    public void setWorkflowContext(WorkflowContext context) {
        this.context = context;
    }

    public WorkflowContext getWorkflowContext() {
        return context;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    @Override
    public long getRetryDelay() {
        return retryDelay;
    }

    /**
     * The value stored under key in the workflow's data map, or null.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getData(int key) {
        return (T) context.getDataMap().get(key);
    }

    protected void setData(int key, Object value) {
        context.getDataMap().put(key, value);
    }

    protected void removeData(int key) {
        context.getDataMap().remove(key);
    }

    /**
     * Keeps a value for a later step or for revert(); the data map is persisted with the workflow.
     */
    protected void saveToDataMap(int key, Object value) {
        setData(key, value);
    }
}
