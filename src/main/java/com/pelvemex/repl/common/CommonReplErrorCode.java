/*
 * Wraps a numeric replication error code together with the replication type whose generated enum
 * defines it, so ASYNC and CLOUD codes can travel through one type. The int alone is ambiguous,
 * because the two enums each assign their own numbers. Every predicate therefore branches on type
 * first and then compares against that type's constant. Equality and hashing both use type and
 * value together.
 */
package com.pelvemex.repl.common;

import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.repl.ReplicationType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CommonReplErrorCode {
    /**
     * Holds the ASYNC enum's no-error value only; isNoError compares per type, so a CLOUD code is
     * checked through that method rather than against this constant.
     */
    public static final int NO_ERROR = ReplErrorCode.ReplErrNoError.getValue();

    private ReplicationType type;
    private int value;

    public CommonReplErrorCode(ReplicationType type, int value) {
        super();
        setType(type);
        setValue(value);
    }

    /**
     * Tags the generated enum's numeric value with ASYNC; the overload below does the same for
     * CLOUD, so the type follows from which enum is passed.
     */
    public CommonReplErrorCode(ReplErrorCode errorCode) {
        super();
        setType(ReplicationType.ASYNC);
        setValue(errorCode.getValue());
    }

    public CommonReplErrorCode(CloudReplErrorCode errorCode) {
        super();
        setType(ReplicationType.CLOUD);
        setValue(errorCode.getValue());
    }

    public ReplicationType getType() {
        return type;
    }

    public void setType(ReplicationType type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Returns false when type is neither ASYNC nor CLOUD, including null, so an untagged code is
     * never reported as success.
     */
    public boolean isNoError() {
        if (type == ReplicationType.ASYNC) {
            return value == ReplErrorCode.ReplErrNoError.getValue();
        } else if (type == ReplicationType.CLOUD) {
            return value == CloudReplErrorCode.CloudReplErrNoError.getValue();
        } else {
            return false;
        }
    }

    public boolean isNoErrNotFound() {
        if (type == ReplicationType.ASYNC) {
            return value == ReplErrorCode.ReplErrNotFound.getValue();
        } else if (type == ReplicationType.CLOUD) {
            return value == CloudReplErrorCode.CloudReplErrNotFound.getValue();
        } else {
            return false;
        }
    }

    public boolean isErrVmNotFound() {
        if (type == ReplicationType.ASYNC) {
            return value == ReplErrorCode.ReplErrReplVmNotFound.getValue();
        } else if (type == ReplicationType.CLOUD) {
            return value == CloudReplErrorCode.CloudReplErrVmNotFound.getValue();
        } else {
            return false;
        }
    }

    public boolean isErrDestinationNotFound() {
        if (type == ReplicationType.ASYNC) {
            return value == ReplErrorCode.ReplErrReplDestinationNotFound.getValue();
        } else if (type == ReplicationType.CLOUD) {
            return value == CloudReplErrorCode.CloudReplErrDestinationNotFound.getValue();
        } else {
            return false;
        }
    }

    public boolean isErrVmAlreadyConfigured() {
        if (type == ReplicationType.ASYNC) {
            return value == ReplErrorCode.ReplErrAlreadyConfigured.getValue();
        } else if (type == ReplicationType.CLOUD) {
            return value == CloudReplErrorCode.CloudReplErrVmAlreadyConfigured.getValue();
        } else {
            return false;
        }
    }

    /**
     * Maps the number back to its constant name in the type's enum, and returns null when type is
     * neither ASYNC nor CLOUD.
     */
    public String findByValue() {
        if (type == ReplicationType.ASYNC) {
            return ReplErrorCode.findByValue(value).name();
        } else if (type == ReplicationType.CLOUD) {
            return CloudReplErrorCode.findByValue(value).name();
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal codes get equal hashes.
        return new HashCodeBuilder(17, 37).append(type).append(value).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof CommonReplErrorCode)) {
            return false;
        }
        CommonReplErrorCode otherErrorCode = (CommonReplErrorCode) other;

        // A match needs both fields equal, so an ASYNC code and a CLOUD code with the same number
        // are different codes.
        return new EqualsBuilder().append(this.type, otherErrorCode.type).append(this.value, otherErrorCode.value).isEquals();
    }

    @Override
    public String toString() {
        // Any type other than ASYNC, including null, is formatted with the CLOUD enum's name
        // lookup.
        if (type == ReplicationType.ASYNC) {
            return "Async thrift error code " + value + " " + ReplErrorCode.findByValue(value).name();
        } else {
            return "Cloud thrift error code " + value + " " + CloudReplErrorCode.findByValue(value).name();
        }
    }
}
