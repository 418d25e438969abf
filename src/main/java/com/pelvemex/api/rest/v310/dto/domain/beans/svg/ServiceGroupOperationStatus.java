/*
 * Holds the outcome of one bulk operation over the members of a service group, bound to XML by
 * JAXB: start and end times, the member count, failure and success counts, and which single
 * operation type was tracked. The nested OperationType enum turns free text into a constant
 * leniently, returning null instead of throwing, so callers must handle null. Setters run in any
 * order, and nothing checks that the counts agree or that the end time follows the start.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.svg;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

@XmlRootElement
public class ServiceGroupOperationStatus extends PelvemexObject {
    private DateTime timeStart;
    private DateTime timeEnd;
    private long totalMemberCount;
    private long totalOperationFailed;
    private long totalOperationSuccess;
    private OperationType operationType;

    /**
     * Constants are written to XML by their names, such as POLICY_OVERWRITE.
     */
    @XmlEnum(String.class)
    public static enum OperationType {
        POLICY_OVERWRITE(), POLICY_ENFORCEMENT();

        /**
         * Helper method to map a string to an OperationType without raising an exception.
         *
         * @param value String representation of OperationType
         * @return valid OperationType or null if value argument cannot be mapped to a valid OperationType.
         */
        public static OperationType toOPerationType(String value) {
            // Null, empty and whitespace-only text such as "  " returns null here, so
            // equalsIgnoreCase below is never called on null.
            if (StringUtils.isBlank(value)) {
                return null;
            }

            // The enum does not override toString, so it gives the constant name, and case is
            // ignored: "policy_overwrite" maps to POLICY_OVERWRITE.
            if (value.equalsIgnoreCase(POLICY_OVERWRITE.toString())) {
                return POLICY_OVERWRITE;
            } else if (value.equalsIgnoreCase(POLICY_ENFORCEMENT.toString())) {
                return POLICY_ENFORCEMENT;
            }

            // Any other text, such as "POLICY", also gives null rather than the
            // IllegalArgumentException that valueOf would raise.
            return null;
        }
    }

    @XmlAttribute
    public DateTime getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(DateTime timeStart) {
        this.timeStart = timeStart;
    }

    @XmlAttribute
    public DateTime getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(DateTime timeEnd) {
        this.timeEnd = timeEnd;
    }

    @XmlAttribute
    public long getTotalMemberCount() {
        return totalMemberCount;
    }

    /**
     * This boxed overload unboxes into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setTotalMemberCount(Long totalMemberCount) {
        this.totalMemberCount = totalMemberCount;
    }

    public void setTotalMemberCount(long totalMemberCount) {
        this.totalMemberCount = totalMemberCount;
    }

    @XmlAttribute
    public long getTotalOperationFailed() {
        return totalOperationFailed;
    }

    public void setTotalOperationFailed(long totalOperationFailed) {
        this.totalOperationFailed = totalOperationFailed;
    }

    @XmlAttribute
    public long getTotalOperationSuccess() {
        return totalOperationSuccess;
    }

    public void setTotalOperationSuccess(long totalOperationSuccess) {
        this.totalOperationSuccess = totalOperationSuccess;
    }

    /**
     * Only ONE type of operation is tracked.
     *
     * @return null if undetermined for any reason
     */
    @XmlAttribute
    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }
}
