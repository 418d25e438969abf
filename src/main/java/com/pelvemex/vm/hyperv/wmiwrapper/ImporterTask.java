/*
 * Holds the tracked state of one import job, identified by its instanceID, with progress,
 * completion time, error text and a cancelled flag set by callers. setState(int, String)
 * translates numeric job states into TaskState. Equality and hashing depend on instanceID alone,
 * so two objects for the same job compare equal whatever their progress.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class ImporterTask
{
    private final static Logger logger = Logger.getLogger("hyperv");

    /**
     * Each constant carries the numeric job state it stands for. Declaration order is not numeric
     * order, so ordinal() cannot stand in for jobState.
     */
    public enum TaskState
    {
        error(3),
        queued(0),
        running(1),
        success(2),
        acknowledged(6),
        cancelled(4),
        /**
         * setState(int, String) never produces missing, since -1 is not among the codes it tests;
         * it can only be set through setState(TaskState).
         */
        missing(-1);

        private final int jobState;

        private TaskState(int jobState)
        {
            this.jobState = jobState;
        }
    }

    private String instanceID;
    private TaskState state;
    private float progress;
    private String completeDateTime;
    private String error;
    private boolean isCancelled;

    public ImporterTask(String instanceID)
    {
        this.instanceID = instanceID;
    }

    public float getProgress()
    {
        return progress;
    }

    public void setProgress(float progress)
    {
        this.progress = progress;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public String getInstanceID()
    {
        return instanceID;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only instanceID feeds the hash, matching equals. Changing it through setInstanceID while
        // the task sits in a hashed collection would leave it in the wrong bucket.
        result = prime * result + ((instanceID == null) ? 0 : instanceID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImporterTask other = (ImporterTask)obj;
        if (instanceID == null) {
            if (other.instanceID != null) {
                return false;
            }
        } else if (!instanceID.equals(other.instanceID)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Gson writes the instance fields, with state as its constant name; the static logger is
        // skipped because Gson ignores static fields by default.
        return new Gson().toJson(this);
    }

    public TaskState getState()
    {
        return state;
    }

    public void setState(int jobState, String jobStatus)
    {
        if (TaskState.queued.jobState == jobState) {
            setState(TaskState.queued);
        } else if (TaskState.running.jobState == jobState) {
            setState(TaskState.running);
        } else if (TaskState.success.jobState == jobState) {
            setState(TaskState.success);
        } else if (TaskState.error.jobState == jobState) {
            setState(TaskState.error);
        } else if (TaskState.cancelled.jobState == jobState) {
            setState(TaskState.cancelled);
        } else if (TaskState.acknowledged.jobState == jobState) {
            // We keep the ending state for bookkeeping
            setState(TaskState.acknowledged);
        } else {
            // The assert fires only when assertions are enabled. Otherwise an unknown code such as
            // 5 is logged and mapped to error.
            assert false : "populateImporterTaskFromWMI: unknown state: " + jobState + ":" + jobStatus;
            logger.error("populateImporterTaskFromWMI: unknown state: " + jobState + ":" + jobStatus);
            setState(TaskState.error);
        }
    }

    public void setState(TaskState state)
    {
        this.state = state;
    }

    public String getCompleteDateTime()
    {
        return completeDateTime;
    }

    public void setCompleteDateTime(String completeDateTime)
    {
        this.completeDateTime = completeDateTime;
    }

    public void setInstanceID(String instanceID)
    {
        this.instanceID = instanceID;
    }

    public boolean isCancelled()
    {
        return isCancelled;
    }

    public void setCancelled(boolean isCancelled)
    {
        this.isCancelled = isCancelled;
    }
}
