package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * A recommendation to re-balance load by moving one or more VMs between VMstores, to improve space utilization, IOPS, and/or flash tier hit rate.
 */

@XmlRootElement()
public class Recommendation extends PelvemexObject implements Comparable<Recommendation> {

    /**
     * The id is this class's only identity: equals and hashCode read no other field. Two instances
     * with the same id are equal whatever their state, times or lists hold, and two instances with
     * null ids are equal.
     */
    private String id;
    private String groupId;
    private String vmstorePoolId; // UUID of the VMstore pool to which this recommendation pertains.
    private RecommendationState state;
    private RecommendationStateReason stateReason;
    private List<RecommendationAnalysis> issues; // VMstore metrics / issues that triggered this recommendation.
    private List<RecommendationOutcome> expectedOutcomes; // The extent to which relative IOPS, flash hit rate, and space utilization will improve as a result of implementing this recommendation.
    private List<RecommendationActionGroup> actionGroups; // The set of ordered actions to invoke (to move one or more VMs from the current VMstore to another VMstore). Invoking these actions will result in the expected outcomes.
    private RecommendationExecutionState executionState; // Current state of the action.
    private RecommendationFeedback feedback; // Free-form user comments and optional selection of reason(s) for canceling the recommendation.
    private List<String> vmAffinityNotNowPelvemexUuids; // Optional list of UUIDs of VMs to exclude from consideration.
    private boolean keepCurrent; // True if user reviewed this recommendation and wants it to remain 'available'.
    private DateTime creationTime;
    private DateTime completionTime;
    private DateTime acceptedTime;
    private DateTime acknowledgedTime;
    private DateTime expirationTime; // Date/time at which this recommendation will no longer be relevant/valid.
    private DateTime lastUpdatedTime; // Time that the user, etc. updated settings, such as feedback, ignored VM affinity, etc.

    /**
     * Gson reads the fields directly, not the getters, so any field added here shows up in this
     * output even without a getter. A new Gson is built on every call.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


    @XmlEnum(String.class)
    public enum RecommendationIssueType {

        /** Filesystem or LUN is nearing configured space utilization threshold. */
        SPACE(1),

        /** VMstore is nearing configured IOPS utilization threshold. */
        IOPS(2),

        /** VMstore is nearing configured flash tier hit rate threshold; i.e. too much latency is being caused by electro-mechanical disk (HDD) activity. */
        FLASH(3),

        /** VMstore is out of compliance with replication policy. */
        PROTECTION(4);

        /**
         * The numbers are fixed by hand, so reordering or inserting constants leaves them
         * unchanged; ordinal() would start at 0 and shift.
         */
        private final int value;

        RecommendationIssueType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    @XmlEnum(String.class)
    public enum RecommendationState {

        /** Ready for user to accept. */
        AVAILABLE(1),

        AVAILABLE_ACKED(2),

        /** User accepted. Action requested/pending. */
        ACCEPTED(3),

        /** User canceled the request, and is not inclined to re-balance. */
        CANCELLED(4),

        /** No longer valid. Expired/canceled actions. */
        INVALIDATED(5),

        /** User did nothing. Did not want to proceed. */
        EXPIRED(6),

        /** User trying to force new analysis. */
        REFRESH(7),

        /** Previously available (unacked) recommendation is no longer needed because the condition that triggered it has been resolved. */
        NO_RECOMMENDATION_NEEDED(8),

        /** No recommendation was available for this VMstore pool. */
        NO_RECOMMENDATION_AVAILABLE(9);


        /**
         * Codes 1 to 9 are unique within this enum only. JAXB ignores them and writes the name.
         */
        private int code;

        private RecommendationState(int c) {
            this.code = c;
        }

        public int getCode() {
            return code;
        }
    }


    @XmlEnum(String.class)
    public enum RecommendationStateReason {

        /**
         * INVALID_* constants take codes 1 to 5 and UNAVAILABLE_* constants take 6 to 11. The
         * codes are unique across both groups, so a new reason needs the next free number, not a
         * reuse.
         */
        INVALID_VMS_CHANGED(1),
        INVALID_POOL_MEMBER_DELETED(2),
        INVALID_VMS_DONT_MIGRATE_NOW(3),
        INVALID_SOME_MOUNT_DIRECTORIES_WERE_DELETED(4),
        INVALID_TARGET_VMSTORE_TOO_FULL(5),

        UNAVAILABLE_UNDER_CONSTRUCTION(6),
        UNAVAILABLE_NO_SUITABLE_VMS_TO_MOVE(7),
        UNAVAILABLE_POOL_RESOURCES_EXHAUSTED(8),
        UNAVAILABLE_NO_VALID_RECOMMENDATIONS(9),
        UNAVAILABLE_TOO_MANY_VMS_DONT_MIGRATE_NOW(10),
        UNAVAILABLE_INSUFFICIENT_LICENSES(11);


        private int code;

        private RecommendationStateReason(int c) {
            this.code = c;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * This enum is separate from RecommendationState even though both have AVAILABLE with code 1.
     * A code means something only together with its enum type. RecommendationActionResult uses
     * this same enum for each move.
     */
    @XmlEnum(String.class)
    public enum RecommendationExecutionState {

        /** Ready for user to accept. */
        AVAILABLE(1),

        /** User accepted. Action requested/pending. */
        PENDING(2),

        /** VM(s) being moved from source to destination VMstore. */
        RUNNING(3),

        /** An error occurred while VM(s) were being moved. */
        RUNNING_ERROR(4),

        /** All VMs moved to destination VMstores. */
        COMPLETED_OK(5),

        /** All VMs could NOT move to destination VMstores due to errors. */
        COMPLETED_FAILED(6),

        /** Cancel request submitted. Waiting for current VM copy to finish.  */
        CANCELLED_PENDING(7),

        /**  All VMs could NOT move to destination VMstores due to error or user-elected cancel. */
        COMPLETED_CANCELLED(8);


        private int code;

        private RecommendationExecutionState(int c) {
            this.code = c;
        }

        public int getCode() {
            return code;
        }
    }


    @XmlAttribute
    public String getId() {
        return this.id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @XmlAttribute
    public String getVmstorePoolId() {
        return vmstorePoolId;
    }

    public void setVmstorePoolId(String vmstorePoolId) {
        this.vmstorePoolId = vmstorePoolId;
    }

    @XmlElement
    public List<RecommendationAnalysis> getIssues() {
        return issues;
    }

    public void setIssues(List<RecommendationAnalysis> issues) {
        this.issues = issues;
    }

    @XmlElement
    public List<RecommendationOutcome> getExpectedOutcomes() {
        return expectedOutcomes;
    }

    public void setExpectedOutcomes(List<RecommendationOutcome> expectedOutcomes) {
        this.expectedOutcomes = expectedOutcomes;
    }

    @XmlElement
    public List<RecommendationActionGroup> getActionGroups() {
        return actionGroups;
    }

    public void setActionGroups(List<RecommendationActionGroup> actions) {
        this.actionGroups = actions;
    }

    @XmlElement
    public RecommendationFeedback getFeedback() {
        return feedback;
    }

    public void setFeedback(RecommendationFeedback feedback) {
        this.feedback = feedback;
    }

    @XmlAttribute
    public DateTime getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(DateTime creationTime) {
        this.creationTime = creationTime;
    }

    @XmlAttribute
    public DateTime getCompletionTime() {
        return completionTime;
    }

    public void setCompletionTime(DateTime completionTime) {
        this.completionTime = completionTime;
    }

    @XmlAttribute
    public DateTime getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(DateTime activationTime) {
        this.acceptedTime = activationTime;
    }

    @XmlAttribute
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @Undocumented
    @XmlAttribute
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Sorted with most recent (latest) recommendation first.
     */
    @Override
    public int compareTo(Recommendation o) {
        // A null argument, or one with no creation time, is placed after this one.
        if (o == null || o.getCreationTime() == null) {
            return -1;
        } else if (this.getCreationTime() == null) {
            return 1;
        } else if (this.getCreationTime().getMillis() > o.getCreationTime().getMillis()) {
            return -1;
        } else if (this.getCreationTime().getMillis() < o.getCreationTime().getMillis()) {
            return 1;
        } else if (o.getLastUpdatedTime() == null) {
            return -1;
        } else if (this.getLastUpdatedTime() == null) {
            return 1;
        } else if (this.getLastUpdatedTime().getMillis() > o.getLastUpdatedTime().getMillis()) {
            return -1;
        } else if (this.getLastUpdatedTime().getMillis() < o.getLastUpdatedTime().getMillis()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * JAXB writes a List held as an attribute as one space-separated value, so each UUID here must
     * not contain spaces.
     */
    @XmlAttribute
    public List<String> getVmAffinityNotNowPelvemexUuids() {
        return vmAffinityNotNowPelvemexUuids;
    }

    public void setVmAffinityNotNowPelvemexUuids(List<String> vmAffinityNotNowPelvemexUuids) {
        this.vmAffinityNotNowPelvemexUuids = vmAffinityNotNowPelvemexUuids;
    }

    @XmlAttribute
    public Recommendation.RecommendationState getState() {
        return state;
    }

    public void setStateReason(RecommendationStateReason reason) {
        this.stateReason = reason;
    }

    @XmlAttribute
    public RecommendationStateReason getStateReason() {
        return stateReason;
    }

    public void setState(RecommendationState state) {
        this.state = state;
    }

    @XmlAttribute
    public Recommendation.RecommendationExecutionState getExecutionState() {
        return executionState;
    }

    public void setExecutionState(RecommendationExecutionState progressState) {
        this.executionState = progressState;
    }

    @XmlAttribute
    public DateTime getAcknowledgedTime() {
        return acknowledgedTime;
    }

    public void setAcknowledgedTime(DateTime ackedTime) {
        this.acknowledgedTime = ackedTime;
    }

    @XmlAttribute
    public DateTime getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(DateTime expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * keepCurrent is a primitive and starts false until it is set.
     */
    @XmlAttribute
    public boolean getKeepCurrent() {
        return keepCurrent;
    }

    public void setKeepCurrent(boolean keepCurrent) {
        this.keepCurrent = keepCurrent;
    }

    /**
     * Built only from id to match equals. Changing id while the object sits in a HashSet or
     * HashMap strands it under the old hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * The getClass() check means an instance of a subclass never equals a plain Recommendation,
     * even with the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Recommendation other = (Recommendation) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
