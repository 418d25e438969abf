package com.pelvemex.api.rest.v110.dto;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

/**
 * The TaskFilterSpec is a domain object which provides filter properties for a
 * request to get all jobs.
 *
 * <ul>
 * <li><b>targetId</b>: entity identifier of the job target</li>
 * <li><b>targetType</b>: type of the target entity</li>
 * <li><b>state</b>: state of the jobs to retrieve (e.g. RUNNING)</li>
 * <li><b>jobType</b>: type of the jobs to retrieve (e.g. SNAPSHOT)</li>
 * <li><b>timeoutInSeconds</b>: seconds to block and wait for jobs to change to
 * the filtered state, at most 30</li>
 * <li><b>id</b>: job identifier</li>
 * </ul>
 *
 */
@XmlType
public class TaskFilterSpec extends FilterSpec {

    private String targetId;
    private EntityTargetType targetType;
    private Task.TaskState state;
    private Task.TaskType type;
    private int timeoutSeconds;
    private String id;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public EntityTargetType getJobTarget() {
        return targetType;
    }

    public void setJobTarget(EntityTargetType jobTarget) {
        this.targetType = jobTarget;
    }

    public Task.TaskState getJobState() {
        return state;
    }

    public void setJobState(Task.TaskState jobState) {
        this.state = jobState;
    }

    public Task.TaskType getJobType() {
        return type;
    }

    public void setJobType(Task.TaskType jobType) {
        this.type = jobType;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getJobId() {
        return id;
    }

    public void setJobId(final String jobId) {
        this.id = jobId;
    }

    @Override
    public void parseParams(UriInfo uriInfo) throws Page.PaginationException {
        MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
        // retrieve targetId of the job to filter
        String infoTargetId = qParams.getFirst("targetId");
        targetId = !StringUtils.isBlank(infoTargetId) ? infoTargetId : StringUtils.EMPTY;

        // retrieve targetType of the job to filter
        String infoJobTarget = qParams.getFirst("targetType");
        // A blank value falls back to QUERY_TARGET_DEFAULT rather than null, so toQueryString
        // writes targetType whenever that default is non-null.
        targetType = !StringUtils.isBlank(infoJobTarget) ? EntityTargetType.getType(infoJobTarget)
                : QUERY_TARGET_DEFAULT;

        // retrieve state criteria
        String infoJobState = qParams.getFirst("state");
        state = !StringUtils.isBlank(infoJobState) ? Task.TaskState.getType(infoJobState) : null;

        // retrieve the type criteria
        String infoJobType = qParams.getFirst("jobType");
        type = !StringUtils.isBlank(infoJobType) ? Task.TaskType.getType(infoJobType) : null;

        // timeoutInSeconds is the time to block and wait for the job state to
        // change.
        final String infoTimeoutInSec = qParams.getFirst("timeoutInSeconds");
        // Blank input and "nan" in any case give 0. Other values are capped at 30 from above only:
        // "45" gives 30, "10" gives 10 and "-5" stays -5.
        timeoutSeconds = ((StringUtils.isBlank(infoTimeoutInSec)) || infoTimeoutInSec.equalsIgnoreCase("nan"))
                ? 0
                : Math.min(30, Integer.parseInt(infoTimeoutInSec));

        // job identfier
        final String infoJobId = qParams.getFirst("id");
        // A blank id becomes null, whereas a blank targetId becomes an empty string.
        id = (StringUtils.isBlank(infoJobId)) ? null : infoJobId;
    }

    @Override
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        if (targetId != null && !targetId.isEmpty()) {
            sb.append("&targetId=").append(targetId);
        }
        if (targetType != null) {
            sb.append("&targetType=").append(targetType.name());
        }
        if (state != null) {
            // name() gives, for example, CANCEL_PENDING, which TaskState.getType accepts.
            sb.append("&state=").append(state.name());
        }
        if (type != null) {
            sb.append("&jobType=").append(type.name());
        }
        if (id != null) {
            sb.append("&id=").append(id);
        }
        // Always appended, even when it is 0, so the result is never empty.
        sb.append("&timeoutInSeconds=").append(timeoutSeconds);
        return sb.toString();
    }
}
