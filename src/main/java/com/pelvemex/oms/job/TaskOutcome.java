package com.pelvemex.oms.job;

/**
 * How one run of a task ended; the workflow runtimes route on it.
 */
public enum TaskOutcome {
    UNKNOWN,
    FINISHED_OK,
    FINISHED_FAILED,
    RETRY,
    CONTINUE,
    CANCELLED
}
