/*
 * Holds one sample of a VM's pinned state at a point in time, with an equals overload that
 * compares time, VM UUID and state.
 */
package com.pelvemex.db;

/**
 * Pinned state of a VM at a given time.
 */
public class PinningStatusVm {
    public long timeMillis;
    public String vmUuid;
    public int pinnedState;

    public PinningStatusVm() {
    }

    public PinningStatusVm(long timeMillis, String vmUuid, int pinnedState) {
        this.timeMillis = timeMillis;
        this.vmUuid = vmUuid;
        this.pinnedState = pinnedState;
    }

    /**
     * Returns false for null; otherwise this object's vmUuid must be non-null, because its equals
     * is called directly.
     */
    public boolean equals(PinningStatusVm psv) {
        if (psv == null) {
            return false;
        }

        return timeMillis == psv.timeMillis
                && vmUuid.equals(psv.vmUuid)
                && pinnedState == psv.pinnedState;
    }
}
