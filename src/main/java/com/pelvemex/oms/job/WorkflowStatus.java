/*
 * A read-only report of one workflow at the time it was built. The id, state, progress, tag and
 * job type are final and come from the constructor. The current task name, retry count, errors and
 * results are filled in afterwards through setters. Until a setter runs, they stay at null or 0,
 * so readers must allow for a null error list or result map.
 */
package com.pelvemex.oms.job;

import java.util.List;
import java.util.Map;

/**
 * The state of a submitted storage object workflow as the StorageObjectManager reports it.
 */
public class WorkflowStatus {

    private final String id;
    private final JobState jobState;
    /**
     * No range is enforced here; the value is stored as given.
     */
    private final float progressPercent;
    private final String tag;
    private final JobType jobType;
    private String currentTaskName;
    private int currentRetryCount;
    private List<TaskError> errors;
    /**
     * Integer-keyed, the same shape as the result map that WorkflowContext offers tasks.
     */
    private Map<Integer, Object> results;

    public WorkflowStatus(String id, JobState jobState, float progressPercent, String tag, JobType jobType) {
        this.id = id;
        this.jobState = jobState;
        this.progressPercent = progressPercent;
        this.tag = tag;
        this.jobType = jobType;
    }

    public String getId() {
        return id;
    }

    public JobState getJobState() {
        return jobState;
    }

    public float getProgressPercent() {
        return progressPercent;
    }

    public String getTag() {
        return tag;
    }

    public JobType getJobType() {
        return jobType;
    }

    public String getCurrentTaskName() {
        return currentTaskName;
    }

    public void setCurrentTaskName(String currentTaskName) {
        this.currentTaskName = currentTaskName;
    }

    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    public void setCurrentRetryCount(int currentRetryCount) {
        this.currentRetryCount = currentRetryCount;
    }

    public List<TaskError> getErrors() {
        return errors;
    }

    public void setErrors(List<TaskError> errors) {
        this.errors = errors;
    }

    public Map<Integer, Object> getResults() {
        return results;
    }

    public void setResults(Map<Integer, Object> results) {
        this.results = results;
    }

    @Override
    public String toString() {
        // Leaves out currentRetryCount and results; an unset error list prints as "errors=null".
        return "id=" + id + ",jobType=" + jobType + ",jobState=" + jobState + ",progress=" + progressPercent
                + ",tag=" + tag + ",task=" + currentTaskName + ",errors=" + errors;
    }
}
