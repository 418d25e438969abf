package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("VdListSo")
public class VdListSo extends BaseListSo {
    public String dummy = "";
    public ArrayList<VdSo> list = new ArrayList<VdSo>();

    @Override
    public ArrayList getList() {
        return list;
    }

    //Each VD gets the gap between the highest latency of the active VDs in the set and its own latency.
    //Inactive VDs count as having zero latency.
    public void setDiffFromMaxLatencyInSet() {
        // Starting at zero keeps every diff non-negative. For example, active latencies of 5 and 2
        // give diffs of 0 and 3.
        float maxLatencySoFar = 0;
        for (Object vmObj : fullList) {
            VdSo vm = (VdSo) vmObj;
            if (vm.isInactive()) {
                continue;
            }
            // A VD's latency is the larger of its host and network latency, not their sum.
            maxLatencySoFar = Math.max(maxLatencySoFar, Math.max(vm.hostLatencyMs, vm.networkLatencyMs));
        }
        for (Object vmObj : fullList) {
            VdSo vm = (VdSo) vmObj;
            float totalLatency = vm.isInactive() ? 0 : Math.max(vm.hostLatencyMs, vm.networkLatencyMs);
            float diff = maxLatencySoFar - totalLatency;
            vm.diffFromMaxLatencyInSet = diff;
        }
    }
}
