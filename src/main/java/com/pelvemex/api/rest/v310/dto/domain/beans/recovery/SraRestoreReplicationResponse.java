/*
 * Response root for restoring replication, adding device results under RestoreReplicationResults.
 * It shares SraUpdateReplicationResults with the reverse-replication response, so only the element
 * name tells the two apart.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement(name = "Response")
public class SraRestoreReplicationResponse extends SraResponse {

    /**
     * Package-private rather than private, so classes in this package can reach it without the
     * accessors.
     */
    SraUpdateReplicationResults updateReplicationResults;

    @XmlElement(name = "RestoreReplicationResults")
    public SraUpdateReplicationResults getUpdateReplicationResults() {
        return updateReplicationResults;
    }

    public void setUpdateReplicationResults(SraUpdateReplicationResults updateReplicationResults) {
        this.updateReplicationResults = updateReplicationResults;
    }

    @Override
    public String toString() {
        return "SraRestoreReplicationResponse [updateReplicationResults=" + updateReplicationResults + "]";
    }
}
