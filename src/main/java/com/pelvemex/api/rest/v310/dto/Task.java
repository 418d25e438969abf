/*
 * A task record sent as XML: what it acts on, what kind of work it is, its state and progress,
 * free-form name/value properties, and which vmstore reported it. TaskState and TaskType each map
 * a text value to a constant through getType, and each accepts either the constant name or a
 * stored lower-case form. Most fields are exposed as XML attributes through the annotated getters.
 * isJobDone derives from the state alone whether the task has finished.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
public class Task extends ManagedEntity {
    /**
     * As an XML attribute, JAXB writes this list as one whitespace-separated value.
     */
    private List<String> targetIds;
    private EntityTargetType targetType;
    /**
     * Primitive float, so it reads 0 until it is set.
     */
    private float progressPercent;
    private TaskType type;
    /**
     * Boxed, so it can stay null, and JAXB then leaves the attribute out.
     */
    private Long progressSecondsRemaining;
    private TaskState state;
    private List<TaskProperty> properties;
    /**
     * Its getter is named getIsCancelable, so the XML property is named isCancelable.
     */
    private boolean isCancelable;
    private String progressDescription;
    private boolean progressError;
    private String vmstorePelvemexId;
    private String vmstoreNameOrIp;
    private String vmstoreTaskId;
    private Date createDate;

    @XmlEnum(String.class)
    public enum TaskState {
        QUEUED("queued"),
        RUNNING("running"),
        SUCCESS("success"),
        FAILED("failed"),
        CANCELLED("cancelled"),
        CANCEL_PENDING("cancel pending"),
        ACKNOWLEDGED("acknowledged");

        /**
         * The lower-case text form, for example "cancel pending", that getType accepts as well as
         * the constant name.
         */
        private String typeName;
        public static final String allValues = "QUEUED, RUNNING, SUCCESS, FAILED, CANCELLED, CANCEL_PENDING, ACKNOWLEDGED";


        private TaskState(String typeName) {
            this.typeName = typeName;
        }

        /**
         * The constant name is compared without regard to case, while typeName must match exactly.
         * "Cancel_Pending" and "cancel pending" both give CANCEL_PENDING. A name with no match
         * throws IllegalArgumentException, and a null name throws NullPointerException from
         * toLowerCase.
         */
        public static TaskState getType(String name) {
            TaskState[] types = TaskState.values();
            for (TaskState type : types) {
                if (name.toLowerCase().equals(type.name().toLowerCase()) || name.equals(type.typeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Entity job state '" + name + "' does not match existing type values.");
        }
    }

    @XmlEnum(String.class)
    public enum TaskType {
        SNAPSHOT("snapshot"),
        CLONE("clone"),
        REMOTE_COPY("remote_copy"),
        FAILOVER_TEST("failover_test"),
        FAILOVER("failover"),
        /**
         * Still returned by getType, so stored or received values with this type can still be
         * read.
         */
        @Deprecated
        VM_SNAPSHOT_SYNC("vm_snapshot_sync"),
        RECREATE_REPL_CONFIG("recreate_repl_config"),
        SYNC_VM("sync_vm"),
        RELOCATE_VM("relocate_vm"),
        SNAPSHOT_STORAGE_OBJECT("snapshot_storage_object"),
        CLONE_STORAGE_OBJECT("clone_storage_object"),
        CREATE_STORAGE_OBJECT("create_storage_object"),
        UPDATE_STORAGE_OBJECT("update_storage_object"),
        DELETE_STORAGE_OBJECT("delete_storage_object"),
        REVERT_STORAGE_OBJECT("revert_storage_object"),
        BIND_STORAGE_OBJECT("bind_storage_object"),
        UNBIND_STORAGE_OBJECT("unbind_storage_object"),
        CLOUD_RESTORE("cloud_restore"),
        CLOUD_REPO_ADOPTION("cloud_repo_adoption");

        private String typeName;
        public static final String allValues = "SNAPSHOT, CLONE, REMOTE_COPY, FAILOVER_TEST, FAILOVER, VM_SNAPSHOT_SYNC," +
                "RECREATE_REPL_CONFIG,SYNC_VM,RELOCATE_VM" +
                "SNAPSHOT_STORAGE_OBJECT" +
                "CLONE_STORAGE_OBJECT" +
                "CREATE_STORAGE_OBJECT" +
                "UPDATE_STORAGE_OBJECT" +
                "DELETE_STORAGE_OBJECT" +
                "REVERT_STORAGE_OBJECT";

        private TaskType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Unlike TaskState.getType, both comparisons are case-sensitive. "SNAPSHOT" and "snapshot"
         * work, but "Snapshot" throws IllegalArgumentException. A null name throws
         * NullPointerException.
         */
        public static TaskType getType(String name) {
            TaskType[] types = TaskType.values();
            for (TaskType type : types) {
                if (name.equals(type.name()) || name.equals(type.typeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Entity job type '" + name + "' does not match existing type values.");
        }
    }

    @XmlType
    public static class TaskProperty extends PelvemexObject {
        private String name;
        private String value;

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

    @XmlAttribute
    public List<String> getTargetIds() {
        return targetIds;
    }

    public void setTargetIds(List<String> targetIds) {
        this.targetIds = targetIds;
    }

    @XmlAttribute
    public EntityTargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(EntityTargetType targetType) {
        this.targetType = targetType;
    }

    @XmlAttribute
    public float getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(float progressPercent) {
        this.progressPercent = progressPercent;
    }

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

    @XmlAttribute
    public Long getProgressSecondsRemaining() {
        return progressSecondsRemaining;
    }

    public void setProgressSecondsRemaining(Long progressSecondsRemaining) {
        this.progressSecondsRemaining = progressSecondsRemaining;
    }

    @XmlAttribute
    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    /**
     * Unlike the scalar fields, the properties are written as child elements named "properties".
     */
    @XmlElement(name = "properties")
    public List<TaskProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<TaskProperty> properties) {
        this.properties = properties;
    }

    @XmlAttribute
    public boolean getIsCancelable() {
        return isCancelable;
    }

    public void setIsCancelable(boolean isCancelable) {
        this.isCancelable = isCancelable;
    }

    @XmlAttribute
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @XmlAttribute
    public String getProgressDescription() {
        return progressDescription;
    }

    public void setProgressDescription(String progressDescription) {
        this.progressDescription = progressDescription;
    }

    @TgcOnly
    @XmlAttribute
    public String getVmstorePelvemexId() {
        return vmstorePelvemexId;
    }

    public void setVmstorePelvemexId(String vmstorePelvemexId) {
        this.vmstorePelvemexId = vmstorePelvemexId;
    }

    @TgcOnly
    @XmlAttribute
    public String getVmstoreNameOrIp() {
        return vmstoreNameOrIp;
    }

    public void setVmstoreNameOrIp(String vmstoreNameOrIp) {
        this.vmstoreNameOrIp = vmstoreNameOrIp;
    }

    @TgcOnly
    @XmlAttribute
    public String getVmstoreTaskId() {
        return vmstoreTaskId;
    }

    public void setVmstoreTaskId(String vmstoreTaskId) {
        this.vmstoreTaskId = vmstoreTaskId;
    }

    /**
     * True only for the three end states CANCELLED, FAILED and SUCCESS. It is false for QUEUED,
     * RUNNING, CANCEL_PENDING and ACKNOWLEDGED, and also when no state is set.
     */
    public boolean isJobDone() {
        return state == TaskState.CANCELLED || state == TaskState.FAILED || state == TaskState.SUCCESS;
    }
}
