/*
 * Collects the snapshot objects of one VM so that the newest one can be picked. getLatestSnapshot
 * returns the first element, so sort must be called first for that element to be the newest by
 * creation time.
 */
package com.pelvemex.collector;

import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.platform.dataTransfer.SsSo;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class SnapshotsPerVm {
    List<SsSo> data = new ArrayList<>();
    String vmId = null;

    /**
     * Each add overwrites vmId with the added item's vi, so the last item added decides it.
     */
    public void add(SsSo so) {
        data.add(so);
        vmId = so.vi;
    }

    /**
     * The comparator comes from the first element and orders by creation time, newest first; lists
     * of zero or one item are left as they are.
     */
    public void sort() {
        if (data.size() > 1) {
            Collections.sort(data,
                    data.get(0).getComparator(Util.SS_CREATION_TIME_FIELD,
                            BaseComparator.Sort.DESC.name()));
        }
    }

    /**
     * Returns null when nothing was added.
     */
    public SsSo getLatestSnapshot() {
        if (data.size() > 0) {
            return data.get(0);
        }
        return null;
    }

    public String getVmId() {
        return vmId;
    }

}
