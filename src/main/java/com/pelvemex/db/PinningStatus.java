package com.pelvemex.db;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent the state of whether a VM or a VDISK is pinned or not.
 * If a VM is pinned, all it's VDISKs are pinned.
 */
public class PinningStatus
{
    /**
     * Both lists start empty rather than null on a new object.
     */
    public List<PinningStatusVm> vmStatus;
    public List<PinningStatusVd> vdStatus;
    
    public PinningStatus() {
        vmStatus = new ArrayList<PinningStatusVm>();
        vdStatus = new ArrayList<PinningStatusVd>();
    }

    /**
     * Builds and returns a new object from the JSON; this instance is left unchanged.
     */
    public PinningStatus fromJson(String json)
    {
        Gson gson = new Gson();
        return gson.fromJson(json, PinningStatus.class);
    }
    
    public String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    

    /**
     * This is a kind of expensive call, it requires order (n^2) because the lists have no order to them.
     */
    public boolean equals(PinningStatus ps)
    {
        if (ps == null)
            return false;
        
        // Differing sizes settle inequality before the quadratic scan.
        int  vmN = vmStatus.size();
        int  vdN = vdStatus.size();
        if (vmN != ps.vmStatus.size())
            return false;
        if (vdN != ps.vdStatus.size())
            return false;
        
        PinningStatusVm[] arrayVm = ps.vmStatus.toArray(new PinningStatusVm[0]);
        PinningStatusVd[] arrayVd = ps.vdStatus.toArray(new PinningStatusVd[0]);
        boolean[] usedVm = new boolean[vmN];
        boolean[] usedVd = new boolean[vdN];
        // Each entry here must match some entry in the other list by the element's own equals;
        // order does not matter.
        for (PinningStatusVm vm: vmStatus) {
            boolean equal = false;
            for (int i = 0; i < vmN; i++) {
                if (!usedVm[i] && vm.equals(arrayVm[i])) {
                    usedVm[i] = true;
                    equal = true;
                    break;
                }
            }
            if (!equal)
                return false; // vm was not found in given array
        }
        
        for (PinningStatusVd vd: vdStatus) {
            boolean equal = false;
            for (int i = 0; i < vdN; i++) {
                if (!usedVd[i] && vd.equals(arrayVd[i])) {
                    usedVd[i] = true;
                    equal = true;
                    break;
                }
            }
            if (!equal)
                return false; // vdisk was not found in given array
        }
        
        return true;
    }
}
