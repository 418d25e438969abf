package com.pelvemex.oms.job;

public enum JobState {
    QUEUED,
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELLED,
    CANCEL_PENDING;

    /**
     * A job in a terminal state has ended and does not change any more.
     */
    public boolean isInTerminalState() {
        return this == SUCCESS || this == FAILED || this == CANCELLED;
    }
}
