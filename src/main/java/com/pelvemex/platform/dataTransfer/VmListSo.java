package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("VmListSo")
public class VmListSo extends BaseListSo {
    public String dummy = "";
    public ArrayList<VmSo> list = new ArrayList<VmSo>();

    //Each VM gets the gap between the highest latency of the active VMs in the set and its own latency.
    //Inactive VMs count as having zero latency.
    public void setDiffFromMaxLatencyInSet() {
        // A VM's latency is the larger of its host and network latency, and every resulting diff
        // is non-negative.
        float maxLatencySoFar = 0;
        for (Object vmObj : fullList) {
            VmSo vm = (VmSo) vmObj;
            if (vm.isInactive()) {
                continue;
            }
            maxLatencySoFar = Math.max(maxLatencySoFar, Math.max(vm.hostLatencyMs, vm.networkLatencyMs));
        }
        for (Object vmObj : fullList) {
            VmSo vm = (VmSo) vmObj;
            float totalLatency = vm.isInactive() ? 0 : Math.max(vm.hostLatencyMs, vm.networkLatencyMs);
            float diff = maxLatencySoFar - totalLatency;
            vm.diffFromMaxLatencyInSet = diff;
        }
    }

    /**
     * Unlike latency, inactive VMs are included here. A VM's space is pelvemexSnapshotSpace plus u,
     * so totals of 10 and 4 give diffs of 0 and 6.
     */
    public void setDiffFromMaxSpaceUsageInSet() {
        // Starting at zero means that if every total is negative, diffs are measured from zero.
        float maxSoFar = 0f;
        for (Object vmObj : fullList) {
            VmSo vm = (VmSo) vmObj;
            float totalSpace = (vm.pelvemexSnapshotSpace + vm.u);
            maxSoFar = Math.max(maxSoFar, totalSpace);
        }
        for (Object vmObj : fullList) {
            VmSo vm = (VmSo) vmObj;
            float totalSpace = (vm.pelvemexSnapshotSpace + vm.u);
            float diff = maxSoFar - totalSpace;
            vm.diffFromMaxSpaceUsageInSet = diff;
        }
    }

    @Override
    public ArrayList getList() {
        return list;
    }
}
