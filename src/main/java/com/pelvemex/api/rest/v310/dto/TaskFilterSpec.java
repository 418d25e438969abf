package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.TgcOnly;

import java.util.List;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Query Parameter Specification for a Task
 *
 * @see Task
 *
 */
@XmlRootElement
public class TaskFilterSpec extends PageFilterSpec {

    @ApiQueryParam(description = "Target resource Pelvemex Uuid")
    private String targetId;

    @ApiQueryParam(description = "Either of (VM, VDISK, SNAPSHOT, JOB, ALERTS, DATASTORE_STAT, VM_STAT, VDISK_STAT, SERVICE_GROUP, GENERIC_INTERFACE)")
    private EntityTargetType jobTarget;

    /**
     * Bound through setJobState because the field name differs from the query-facing setter name.
     */
    @ApiQueryParam(customSetterMethod = "setJobState", description = ("Either of (QUEUED, RUNNING, " +
            "SUCCESS, FAILED, " +
            "CANCELLED, " +
            "CANCEL_PENDING, " +
            "ACKNOWLEDGED)"))
    private Task.TaskState state;

    @ApiQueryParam(description = ("Either of (SNAPSHOT, CLONE, REMOTE_COPY, " +
            "FAILOVER_TEST, FAILOVER, " +
            "VM_SNAPSHOT_SYNC," +
            "RECREATE_REPL_CONFIG," +
            "SYNC_VM," +
            "RELOCATE_VMSNAPSHOT_STORAGE_OBJECT" +
            "CLONE_STORAGE_OBJECT" +
            "CREATE_STORAGE_OBJECT" +
            "UPDATE_STORAGE_OBJECT" +
            "DELETE_STORAGE_OBJECT" +
            "REVERT_STORAGE_OBJECT)"))
    private Task.TaskType jobType;

    /**
     * The setter caps the value at 30.
     */
    @ApiQueryParam(description = "Job wait time in seconds")
    private int timeoutInSeconds;

    /**
     * Bound through setJobId. The value is trimmed, and blank becomes null.
     */
    @ApiQueryParam(customSetterMethod = "setJobId", description = "Task resource Pelvemex UUID")
    private String id;

    @ApiQueryParam(description = "Task resource Pelvemex UUID starts with")
    private String startsWithId;

    //Used to filter task list
    @ApiQueryParam(multiValued = true, description = "List of TGC's VMstore IDs used to filter task list")
    @TgcOnly
    private List<String> vmstorePelvemexIds;

    @ApiQueryParam(description = "Uuid of task running on VMstore")
    @TgcOnly
    private String vmstoreTaskId;

    @ApiQueryParam(description = "Filter to return only native tasks running on the appliance")
    @TgcOnly
    private Boolean nativeTaskOnly;

    public String getVmstoreTaskId() {
        return vmstoreTaskId;
    }

    public void setVmstoreTaskId(String vmstoreTaskId) {
        this.vmstoreTaskId = vmstoreTaskId;
    }

    public List<String> getVmstorePelvemexIds() {
        return this.vmstorePelvemexIds;
    }

    /**
     * Sets the list of Pelvemex VMStore Ids.
     *
     * @param vmstorePelvemexIds
     *            input string to represent a list of VMstore name ids
     */
    public void setVmstorePelvemexIds(String vmstorePelvemexIds) {
        // Only the first non-blank value is kept. Once the list exists, later calls are ignored,
        // and a blank input leaves it null.
        if (this.vmstorePelvemexIds == null && StringUtils.isNotBlank(vmstorePelvemexIds)) {
            this.vmstorePelvemexIds = buildMultiValuedList(vmstorePelvemexIds);
        }
    }

    public TaskFilterSpec() {
    }

    /**
     * Returns the Pelvemex Uuid of the target resource.
     *
     * @return the targetId
     */
    public String getTargetId() {
        return targetId;
    }

    /**
     * @param targetId
     *            the Uuid of the target entity to set. if the input is null, the input will be ignored.
     */
    public void setTargetId(String targetId) {
        if (targetId != null) {
            // A null input leaves the current value alone. A blank input becomes the empty string
            // rather than null, which toQueryString then skips.
            this.targetId = StringUtils.isBlank(targetId) ? StringUtils.EMPTY : targetId.trim();
        }
    }

    /**
     * Returns the task's target entity type.
     *
     * @return the jobTarget
     */
    public EntityTargetType getJobTarget() {
        return jobTarget;
    }

    /**
     * @param jobTarget
     *            the jobTarget to set
     */
    public void setJobTarget(EntityTargetType jobTarget) {
        this.jobTarget = jobTarget;
    }

    /**
     * Sets the job target if none is set yet or if it was given as a query parameter.
     *
     * @param infoJobTarget
     */
    public void setJobTarget(String infoJobTarget) {
        // A blank input falls back to QUERY_TARGET_DEFAULT, so this setter never leaves jobTarget
        // null.
        final EntityTargetType valueToSet = StringUtils.isBlank(infoJobTarget) ? QUERY_TARGET_DEFAULT
                : EntityTargetType.getType(infoJobTarget);

        // An existing value is replaced only when the query named jobTarget, so a target set
        // earlier survives when the parameter is absent. qParams must already be set whenever
        // jobTarget is non-null.
        if (jobTarget == null || qParams.containsKey("jobTarget")) {
            jobTarget = valueToSet;
        }
    }

    /**
     * @return the jobState
     */
    public Task.TaskState getState() {
        return state;
    }

    /**
     * @param jobState
     *            the jobState to set
     */
    public void setJobState(Task.TaskState jobState) {
        this.state = jobState;
    }

    /**
     * Process the Task filter spec's state
     *
     * @param infoJobState
     */
    public void setJobState(String infoJobState) {
        // A blank input yields null, which clears the filter if the query named state.
        final Task.TaskState valueToSet = StringUtils.isBlank(infoJobState) ? null : Task.TaskState
                .getType(infoJobState);

        if (state == null || qParams.containsKey("state")) {
            state = valueToSet;
        }
    }

    /**
     * @return the jobType
     */
    public Task.TaskType getJobType() {
        return jobType;
    }

    /**
     * @param jobType
     *            the jobType to set
     */
    public void setJobType(Task.TaskType jobType) {
        this.jobType = jobType;
    }

    /**
     * Sets the job type if none is set yet or if it was given as a query parameter.
     *
     * @param infoJobType
     */
    public void setJobType(String infoJobType) {
        final Task.TaskType valueToSet = StringUtils.isBlank(infoJobType) ? null : Task.TaskType
                .getType(infoJobType);

        if (jobType == null || qParams.containsKey("jobType")) {
            jobType = valueToSet;
        }
    }

    /**
     *
     * @return the max job wait time in seconds
     */
    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    /**
     * @param infoTimeoutInSec
     *            job timeout in seconds
     */
    public void setTimeoutInSeconds(String infoTimeoutInSec) {

        // A blank or "nan" input (any case) gives 0. Otherwise the value is capped at 30: "45"
        // gives 30, "10" stays 10. Negative numbers pass through, and non-numeric text throws
        // NumberFormatException.
        final int valueToSet = StringUtils.isBlank(infoTimeoutInSec)
                || infoTimeoutInSec.equalsIgnoreCase("nan") ? 0 : Math.min(30,
                        Integer.parseInt(infoTimeoutInSec));

        // Zero or a negative value counts as unset here, so it is replaced even when the query
        // lacks timeoutInSeconds.
        if (timeoutInSeconds <= 0 || qParams.containsKey("timeoutInSeconds")) {
            timeoutInSeconds = valueToSet;
        }
    }

    /**
     * @return the Task Pelvemex UUID
     */
    public String getId() {
        return id;
    }

    /**
     * Sets Task Pelvemex UUID value.
     *
     * @param infoJobId
     */
    public void setJobId(String infoJobId) {
        if (infoJobId != null) {
            // Unlike targetId, a blank id becomes null. A null input is ignored.
            this.id = StringUtils.isBlank(infoJobId) ? null : infoJobId
                    .trim();
        }
    }

    /**
     * @return the startsWithId
     */
    public String getStartsWithId() {
        return startsWithId;
    }

    /**
     * @param prefix
     */
    public void setStartsWithId(String prefix) {
        if (prefix != null) {
            this.startsWithId = StringUtils.isBlank(prefix) ? null : prefix.trim();
        }
    }

    public Boolean getNativeTaskOnly() {
        return nativeTaskOnly;
    }

    public void setNativeTaskOnly(String nativeTaskOnly) {
        // An empty or null input gives false. Boolean.parseBoolean is true only for "true",
        // ignoring case.
        boolean valueToSet = nativeTaskOnly != null && nativeTaskOnly.length() > 0 ? Boolean.parseBoolean(nativeTaskOnly) : false;

        // The value is stored only when the query named nativeTaskOnly, so the field stays null
        // otherwise. This setter, unlike the others, tolerates a null qParams.
        if (qParams != null && qParams.containsKey("nativeTaskOnly")) {
            this.nativeTaskOnly = valueToSet;
        }
    }

    /**
     * The String setters read qParams, so it is stored before the parameters are populated and
     * their values validated.
     */
    @Override
    public void parseParams(final UriInfo uriInfo) throws Page.PaginationException {
        setqParams(uriInfo.getQueryParameters());
        validateParams();
        populateParams();
        validateParamValues();
    }

    @Override
    public String toQueryString() {
        final StringBuilder sb = new StringBuilder(super.toQueryString());

        if (targetId != null && !targetId.isEmpty()) {
            sb.append("&targetId=").append(targetId);
        }

        if (jobTarget != null) {
            sb.append("&jobTarget=").append(jobTarget.name());
        }

        if (state != null) {
            sb.append("&state=").append(state.name());
        }

        if (jobType != null) {
            sb.append("&jobType=").append(jobType.name());
        }

        if (id != null) {
            sb.append("&id=").append(id);
        }

        if (startsWithId != null) {
            sb.append("&startsWithId=").append(startsWithId);
        }

        // Always emitted, even when 0, unlike the optional filters above.
        sb.append("&timeoutInSeconds=").append(timeoutInSeconds);

        return sb.toString();
    }
}
