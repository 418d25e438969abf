/*
 * Records a VM ID together with the time its tracker was created, and prints both with the time
 * shown as a Date.
 */
package com.pelvemex.job.snapshot;

import java.util.Calendar;
import java.util.Date;

public class OrphanSnapshotJobTracker {
    String vmId;
    long createTime;

    public OrphanSnapshotJobTracker(String vmId) {
        // The creation time is epoch milliseconds, fixed when the tracker is built.
        this.createTime = Calendar.getInstance().getTimeInMillis();
        this.vmId = vmId;
    }

    public String getVmId() {
        return vmId;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("[OrphanSnapshotJobTracker vmId=");
        buf.append(vmId);
        buf.append(", createTime=");
        buf.append(new Date(createTime));
        buf.append("]");
        return buf.toString();
    }
}
