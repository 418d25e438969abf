/*
 * Response root for reversing replication. It adds SraUpdateReplicationResults under the
 * ReverseReplicationResults element to the inherited log, error and warnings.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement(name = "Response")
public class SraReverseReplicationResponse extends SraResponse {

    /**
     * Package-visible and null until set. While null, the results element is omitted and toString
     * prints null.
     */
    SraUpdateReplicationResults updateReplicationResults;

    @XmlElement(name = "ReverseReplicationResults")
    public SraUpdateReplicationResults getUpdateReplicationResults() {
        return updateReplicationResults;
    }

    public void setUpdateReplicationResults(SraUpdateReplicationResults updateReplicationResults) {
        this.updateReplicationResults = updateReplicationResults;
    }

    @Override
    public String toString() {
        return "SraReverseReplicationResponse [updateReplicationResults=" + updateReplicationResults + "]";
    }

}
