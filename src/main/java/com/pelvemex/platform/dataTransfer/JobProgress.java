/*
 * Holds the progress record of one workflow job: its type and state, status text, percent done,
 * errors, results, retry count, replication statistics and timing. The id inherited from Updatable
 * is kept equal to the workflow id. The copy constructor, which clone also uses, gives the copy
 * its own lists, maps and statistics object, while the elements inside them stay shared. The
 * record converts to and from JSON through one shared Gson builder. isCompleted reports whether
 * the job state is SUCCESS, FAILED or CANCELLED.
 */
package com.pelvemex.platform.dataTransfer;

import com.google.gson.GsonBuilder;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.db.JobProgressDBRepository;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskError;
import com.pelvemex.persist.Updatable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@XStreamAlias("JobProgress")
public class JobProgress extends Updatable implements Serializable {
    @Override
    public synchronized JobProgress clone() {
        // Delegates to the copy constructor, so the clone gets new containers rather than sharing
        // this record's lists and maps.
        return new JobProgress(this);
    }

    private static final long serialVersionUID = 1L;

    /**
     * Wall-clock milliseconds set by updateTimestamp; separate from the updateTime inherited from
     * Updatable, which only the copy constructor assigns here.
     */
    private long lastUpdatedTime;
    private String workflowId;
    /**
     * Starts from the repository default and changes afterwards only through setTimeToLiveInMs or
     * a copy.
     */
    private long timeToLiveInMs; // in milliseconds
    private List<String> targetVmIds;
    private String status;
    private Map<String, String> modifiedFiles;
    private JobType jobType;
    private JobState jobState;
    private String taskName;
    private boolean progressError;
    private RemoteCopyJobReplStats replStats;
    private boolean acknowledged;
    private String serviceGroupId;
    private float progressPercent;
    private Date createDate;
    private Map<Integer, Object> resultMap;
    private List<TaskError> errors;
    private int retryCount;
    private String tag;

    /**
     * Being static, it is written by neither Gson nor Java serialization; complex map key
     * serialization makes Gson write a map whose keys serialize to JSON objects or arrays as an
     * array of key/value pairs.
     */
    private transient static GsonBuilder gsonBuilder = new GsonBuilder().enableComplexMapKeySerialization();

    /**
     * Sets workflowId and the inherited id to the same value and stamps lastUpdatedTime and
     * createDate with the current time. Constructing needs the JobProgressDBRepository singleton,
     * since the time-to-live default is read from it.
     */
    public JobProgress(String workflowId) {
        this.workflowId = workflowId;
        id = workflowId;
        updateTimestamp();
        createDate = Calendar.getInstance().getTime();
        retryCount = 0;
        timeToLiveInMs = JobProgressDBRepository.getInstance().getDefaultTTL(jobType);
    }

    /**
     * Leaves workflowId and id unset; setWorkflowId later fills both together.
     */
    public JobProgress() {
        updateTimestamp();
        createDate = Calendar.getInstance().getTime();
        retryCount = 0;
        timeToLiveInMs = JobProgressDBRepository.getInstance().getDefaultTTL(jobType);
    }

    /**
     * Copies every field of value, including the inherited id, deleted flag and update time. Lists
     * and maps are rebuilt as new containers holding the same elements, and replStats is rebuilt
     * through its own copy constructor, so changing the copy's collections leaves value untouched.
     * Null collections stay null, and value itself must not be null.
     */
    public JobProgress(JobProgress value) {
        id = value.getId();
        deleted = value.getDeleted();
        updateTime = value.getUpdateTime();
        createDate = value.getCreateDate();

        lastUpdatedTime = value.getLastUpdatedTime();
        timeToLiveInMs = value.getTimeToLiveInMs();
        workflowId = value.getWorkflowId();
        if (value.getTargetVmIds() != null) {
            targetVmIds = new ArrayList<String>();
            targetVmIds.addAll(value.getTargetVmIds());
        }
        status = value.getStatus();
        if (value.getModifiedFiles() != null) {
            modifiedFiles = new HashMap<String, String>();
            modifiedFiles.putAll(value.getModifiedFiles());
        }
        jobType = value.getJobType();
        jobState = value.getJobState();

        taskName = value.getTaskName();
        progressError = value.isProgressError();
        acknowledged = value.isAcknowledged();
        serviceGroupId = value.getServiceGroupId();
        progressPercent = value.getProgressPercent();

        if (value.getStats() != null) {
            replStats = new RemoteCopyJobReplStats(value.getStats());
        }

        if (value.getErrors() != null) {
            errors = new ArrayList<TaskError>();
            errors.addAll(value.getErrors());
        }

        if (value.getResultMap() != null) {
            resultMap = new HashMap<Integer, Object>();
            resultMap.putAll(value.getResultMap());
        }

        retryCount = value.retryCount;
        tag = value.tag;
    }

    /**
     * Called by both non-copy constructors; nothing else here changes lastUpdatedTime.
     */
    public void updateTimestamp() {
        lastUpdatedTime = System.currentTimeMillis();
    }

    public String getWorkflowId() {
        return workflowId;
    }

    /**
     * Keeps the inherited id in step with workflowId; assigning the field alone would leave id
     * stale.
     */
    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
        setId(workflowId);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTimeToLiveInMs() {
        return timeToLiveInMs;
    }

    public void setTimeToLiveInMs(long t) {
        this.timeToLiveInMs = t;
    }

    public Map<String, String> getModifiedFiles() {
        return modifiedFiles;
    }

    /**
     * Stores the caller's map itself, so later changes by the caller show up in this record; the
     * other collection setters behave the same way.
     */
    public void setModifiedFiles(Map<String, String> files) {
        modifiedFiles = files;
    }

    public void setJobType(JobType type) {
        jobType = type;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobState(JobState state) {
        jobState = state;
    }

    public JobState getJobState() {
        return jobState;
    }

    public boolean isProgressError() {
        return progressError;
    }

    public void setProgressError(boolean progressError) {
        this.progressError = progressError;
    }

    public void setReplStats(RemoteCopyJobReplStats stats) {
        this.replStats = stats;
    }

    public RemoteCopyJobReplStats getStats() {
        return this.replStats;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String name) {
        taskName = name;
    }

    public void setTargetVmIds(List<String> ids) {
        targetVmIds = ids;
    }

    public List<String> getTargetVmIds() {
        return targetVmIds;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getServiceGroupId() {
        return serviceGroupId;
    }

    public void setServiceGroupId(String serviceGroupId) {
        this.serviceGroupId = serviceGroupId;
    }

    public Map<Integer, Object> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Integer, Object> map) {
        resultMap = map;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    public List<TaskError> getErrors() {
        return errors;
    }

    public void setErrors(List<TaskError> errors) {
        this.errors = errors;
    }

    /**
     * Ignores this instance and returns a new object. Gson builds it with the no-argument
     * constructor, so createDate and the TTL default are set first, the repository singleton is
     * called, and then fields present in the JSON replace them.
     */
    JobProgress fromJson(String json) {
        return gsonBuilder.create().fromJson(json, JobProgress.class);
    }

    /**
     * Writes every non-static, non-transient field, inherited ones included, with replStats nested
     * as a JSON object.
     */
    String toJson() {
        return gsonBuilder.create().toJson(this);
    }

    public float getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(float progressPercent) {
        this.progressPercent = progressPercent;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isCompleted(){
        // A null jobState counts as not completed; RUNNING or any other state also gives false.
        return jobState == JobState.SUCCESS || jobState == JobState.FAILED || jobState == JobState.CANCELLED;
    }
}
