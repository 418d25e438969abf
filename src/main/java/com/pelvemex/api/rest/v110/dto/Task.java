package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Task of the background job submitted to the REST API Server.
 * <table border="1px solid black;" cellspacing="0">
 * <tr border="1px solid black;" bgcolor="lightblue">
 * <th>Name</th><th>Type</th><th>Description</th></tr>
 * <tr><td>targetIds</td><td>String[]</td>
 * <td>target entity identifiers of the job</td></tr>
 * <tr><td>targetType</td><td>EntityTargetType</td>
 * <td>type of the target</td></tr>
 * <tr><td>type</td><td>TaskType</td>
 * <td>type of the job (SNAPSHOT, CLONE, REMOTE_COPY)</td></tr>
 * <tr><td>state</td><td>TaskState</td>
 * <td>state of the job (e.g. SUCCESS, FAILED, RUNNING)</td></tr>
 * <tr><td>progressPercent</td><td>float</td>
 * <td>percentage completion of the job</td>
 * </tr>
 * <tr><td>progressSecondsRemaining</td><td>long</td>
 * <td>seconds remaining for the job to finish
 * </td></tr>
 * <tr><td>isCancelable</td><td>boolean</td>
 * <td>can the job be cancelled</td></tr>
 * </table>
 */
@XmlRootElement
public class Task extends ManagedEntity {

    /*
     * Any new enums added to job types should not break the downward
     * compatibility. Any addition of enums should be done with caution.
     */

    @XmlEnum(String.class)
    public enum TaskType {
        SNAPSHOT("snapshot"),
        CLONE("clone"),
        REMOTE_COPY("remote_copy");

        private String typeName;

        private TaskType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Either the constant name or its type name matches, case-sensitively. "REMOTE_COPY" and
         * "remote_copy" both match, "Remote_Copy" does not. A null name throws
         * NullPointerException, and an unknown name throws IllegalArgumentException.
         */
        public static TaskType getType(String name) {
            for (TaskType type : values()) {
                if (name.equals(type.name()) || name.equals(type.typeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Entity job type '" + name + "' does not match existing type values.");
        }
    }

    /*
     * Any new enums added to job states should not break the downward
     * compatibility. Any addition of enums should be done with caution.
     */

    @XmlEnum(String.class)
    public enum TaskState {

        QUEUED("queued"),
        RUNNING("running"),
        SUCCESS("success"),
        FAILED("failed"),
        CANCELLED("cancelled"),
        /**
         * This is the only type name with a space. It matches either "cancel pending" exactly or
         * "CANCEL_PENDING" in any case.
         */
        CANCEL_PENDING("cancel pending"),
        ACKNOWLEDGED("acknowledged");

        private String typeName;

        private TaskState(String typeName) {
            this.typeName = typeName;
        }

        public static TaskState getType(String name) {
            for (TaskState type : values()) {
                // The constant name is compared ignoring case, and the type name must match
                // exactly. "Cancel_Pending" matches CANCEL_PENDING, "Cancel Pending" matches
                // nothing and throws, and a null name throws NullPointerException.
                if (name.toLowerCase().equals(type.name().toLowerCase()) || name.equals(type.typeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Entity job state '" + name + "' does not match existing type values.");
        }
    }

    /**
     * Name/value pair written as two attributes of each property element. JAXB needs the public
     * no-arg constructor to create instances while unmarshalling.
     */
    @XmlType
    static public class TaskProperty extends PelvemexObject {
        private String name;
        private String value;

        public TaskProperty() {
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @XmlAttribute
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    private List<String> targetIds;
    private EntityTargetType targetType;
    private float progressPercent;
    private TaskType type;
    private long progressSecondsRemaining;
    private TaskState state;
    private List<TaskProperty> properties;
    private boolean isCancelable;
    private String progressDescription;
    /**
     * Set on its own: nothing here ties it to the FAILED state.
     */
    private boolean progressError;

    private Date createDate;

    /**
     * @return the target entities for which the job is for.
     */
    @XmlAttribute
    public List<String> getTargetIds() {
        // As an XML attribute, the list is written as one whitespace-separated value, so an id
        // that contains whitespace would read back as several ids.
        return targetIds;
    }

    public void setTargetIds(List<String> targetUuids) {
        this.targetIds = targetUuids;
    }

    /**
     * @return target type of the job
     */
    @XmlAttribute
    public EntityTargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(EntityTargetType targetType) {
        this.targetType = targetType;
    }

    /**
     * @return progress of the job in percent
     */
    @XmlAttribute
    public float getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(float progressPercent) {
        this.progressPercent = progressPercent;
    }

    /**
     * @return job type
     */
    @XmlAttribute
    public TaskType getType() {
        return type;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    @XmlAttribute
    public boolean isProgressError() {
        return progressError;
    }

    public void setProgressError(boolean progressError) {
        this.progressError = progressError;
    }

    /**
     * @return time left for the job to finish
     */
    @XmlAttribute
    public long getProgressSecondsRemaining() {
        return progressSecondsRemaining;
    }

    public void setProgressSecondsRemaining(long progressSecondsRemaining) {
        this.progressSecondsRemaining = progressSecondsRemaining;
    }

    @XmlAttribute
    public TaskState getState() {
        return state;
    }

    /**
     * @param state
     *            : state of a job
     */
    public void setState(TaskState state) {
        this.state = state;
    }

    /**
     * @return properties of the job
     */
    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    public List<TaskProperty> getProperties() {
        // Written as one properties element that wraps a property element for each entry.
        return properties;
    }

    public void setProperties(List<TaskProperty> properties) {
        this.properties = properties;
    }

    /**
     * @return is the job is cancellable
     */
    @XmlAttribute
    public boolean getIsCancelable() {
        return isCancelable;
    }

    public void setIsCancelable(boolean isCancelable) {
        this.isCancelable = isCancelable;
    }

    /**
     * @return the date when the job is created
     */
    @XmlAttribute
    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Set the date when the job is created.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * @return A string describing the job progress
     */
    @XmlAttribute
    public String getProgressDescription() {
        return progressDescription;
    }

    /**
     * @param progressDescription
     *            a string describing the job progress
     */
    public void setProgressDescription(String progressDescription) {
        this.progressDescription = progressDescription;
    }

    /**
     * @return true if the job is CANCELLED, FAILED or SUCCESS
     */
    public boolean isJobDone() {
        // QUEUED, RUNNING, CANCEL_PENDING and ACKNOWLEDGED all count as not done, and a null state
        // gives false.
        return state == TaskState.CANCELLED || state == TaskState.FAILED || state == TaskState.SUCCESS;
    }
}
