/*
 * Names a replication path and a retention in minutes for replicating a snapshot, as two XML
 * attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snapshot;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.util.validation.constraints.Range;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class SnapshotReplicateSpec extends PelvemexObject {
    private String replicationPathId;
    /**
     * The field starts at -1, which is the lowest value the range constraint allows. So a spec
     * whose retention is never set still falls inside the declared bounds.
     */
    @Range(min = -1L, max = Integer.MAX_VALUE)
    private int retentionMinutes = -1;

    @XmlAttribute
    public int getRetentionMinutes() {
        return retentionMinutes;
    }

    public void setRetentionMinutes(int retentionMinutes) {
        this.retentionMinutes = retentionMinutes;
    }

    @XmlAttribute
    public String getReplicationPathId() {
        return replicationPathId;
    }

    public void setReplicationPathId(String replicationPathId) {
        this.replicationPathId = replicationPathId;
    }

    /**
     * The string form comes from the shared Util.toString helper.
     */
    @Override
    public String toString() {
        return Util.toString(this);
    }
}
