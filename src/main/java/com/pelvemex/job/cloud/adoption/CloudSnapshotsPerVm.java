/*
 * Pairs one VM id with a deque of snapshot id wrappers that callers drain from the tail. The
 * constructor and setSnapshotIdList copy the given collection into a new ArrayDeque, which throws
 * NullPointerException on a null collection or null elements. pollLast returns null and size
 * returns 0 when the deque is empty or null, and addLast creates the deque if it is absent.
 */
package com.pelvemex.job.cloud.adoption;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

import org.apache.commons.collections.CollectionUtils;

public class CloudSnapshotsPerVm {
    private String vmPelvemexId;

    // A collection that supports LIFO operations.
    private Deque<SnapshotGlobalIdWrapper> snapshotIdList;

    public CloudSnapshotsPerVm(String vmId, Collection<SnapshotGlobalIdWrapper> wrapperList) {
        vmPelvemexId = vmId;
        snapshotIdList = new ArrayDeque<>(wrapperList);
    }

    public String getVmPelvemexId() {
        return vmPelvemexId;
    }

    public void setVmPelvemexId(String vmId) {
        vmPelvemexId = vmId;
    }

    public void setSnapshotIdList(Collection<SnapshotGlobalIdWrapper> snapshotIdList) {
        this.snapshotIdList = new ArrayDeque<>(snapshotIdList);
    }

    @VisibleForTesting
    public Collection<SnapshotGlobalIdWrapper> getSnapshotIdList() {
        // Returns the internal deque itself, so changes made through it show up in pollLast and
        // size.
        return snapshotIdList;
    }

    public SnapshotGlobalIdWrapper pollLast() {
        if (CollectionUtils.isNotEmpty(snapshotIdList)) {
            return snapshotIdList.pollLast();
        }
        return null;
    }

    public int size() {
        if (CollectionUtils.isNotEmpty(snapshotIdList)) {
            return snapshotIdList.size();
        }
        return 0;
    }

    public void addLast(SnapshotGlobalIdWrapper obj) {
        if (snapshotIdList == null) {
            snapshotIdList = new ArrayDeque<>();
        }
        snapshotIdList.addLast(obj);
    }
}
