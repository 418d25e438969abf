/*
 * Extends the VM pinning record with a vdisk uuid; its equals overload matches only when the
 * superclass equals check passes and the vdisk uuids are equal.
 */
package com.pelvemex.db;

public class PinningStatusVd extends PinningStatusVm
{
    public String vdUuid;
    
    public PinningStatusVd() {
        super();
    }
    
    public PinningStatusVd(long timeMillis, String vmUuid, String vdUuid, int pinnedState) {
        super(timeMillis, vmUuid, pinnedState);
        this.vdUuid = vdUuid;
    }

    public boolean equals(PinningStatusVd psv)
    {
        if (psv == null)
            return false;
        return super.equals(psv) && vdUuid.equals(psv.vdUuid);
    }
}
