/*
 * Mutable holder pairing a set of VM id strings with a set of snapshot id wrappers; both fields
 * start null and are filled only through the setters, which keep the caller's set references
 * rather than copies.
 */
package com.pelvemex.event;

import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.util.Set;

public class SnapshotEventInfo {

    Set<String> vmIds;
    Set<SnapshotGlobalIdWrapper> snapshotIds;

    public void setVmIds(Set<String> vmIds) {
        this.vmIds = vmIds;
    }

    public void setSnapshotIds(Set<SnapshotGlobalIdWrapper> snapshotIds) {
        this.snapshotIds = snapshotIds;
    }

    public Set<String> getVmIds() {
        return this.vmIds;
    }

    public Set<SnapshotGlobalIdWrapper> getSnapshotIds() {
        return this.snapshotIds;
    }

    @Override
    public String toString() {
        // An unset set prints as the word null, so a holder with vmIds {a} and no snapshot ids
        // renders as "SnapshotEventInfo [vmIds=[a], snapshotIds=null ]", including the space
        // before the closing bracket.
        final StringBuilder buf = new StringBuilder();
        buf.append("SnapshotEventInfo [");
        buf.append("vmIds=");
        if (this.vmIds != null) {
            buf.append(this.vmIds.toString());
        } else {
            buf.append("null");
        }
        buf.append(", snapshotIds=");
        if (this.snapshotIds != null) {
            buf.append(this.snapshotIds.toString());
        } else {
            buf.append("null");
        }
        buf.append(" ]");

        return buf.toString();
    }
}
