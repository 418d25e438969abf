/*
 * Signals a failed capacity expansion and carries a CapacityExpansionType category. It can also be
 * marked as a warning rather than an outright failure. Every constructor sets the category, and
 * only the three-argument ones set the warning flag.
 */
package com.pelvemex.api.rest.v310.dto;

/**
 * @pelvemex.api.description Exception raised while invoking Capacity Expansion operation
 */
public class CapacityExpansionException extends PelvemexException {
    private static final long serialVersionUID = -1927578539946411083L;

    /**
     * Categories callers can switch on; they cover failures, bad arguments, unsupported requests,
     * non-redundant systems, history fetch problems and disk errors.
     */
    public enum CapacityExpansionType {
        EXPAND_CAPACITY_FAILED,
        EXPAND_CAPACITY_INVALID_ARGUMENTS,
        REQ_NOT_SUPPORTED_BY_API_SERVER,
        EXPAND_CAPACITY_SYSTEM_NOT_REDUNDANT,
        EXPAND_CAPACITY_HISTORY_FETCH_FAILED,
        EXPAND_CAPACITY_DISK_ERROR
    }

    private CapacityExpansionType capacityExpansionType; // Indicates type of error code.
    /**
     * Stays false for exceptions built with the one- and two-argument constructors.
     */
    private boolean warning;

    public CapacityExpansionException(CapacityExpansionType type) {
        super();
        capacityExpansionType = type;
    }

    public CapacityExpansionException(CapacityExpansionType type, String msg) {
        super(msg);
        capacityExpansionType = type;
    }

    public CapacityExpansionException(CapacityExpansionType type, String msg, boolean warning) {
        super(msg);
        capacityExpansionType = type;
        this.warning = warning;
    }

    /**
     * Takes a cause instead of a message text, so the message comes from the superclass's cause
     * handling.
     */
    public CapacityExpansionException(CapacityExpansionType type, Throwable t, boolean warning) {
        super(t);
        capacityExpansionType = type;
        this.warning = warning;
    }

    public CapacityExpansionType getCapacityExpansionType() {
        return capacityExpansionType;
    }

    public boolean isWarning() {
        return warning;
    }
}
