/*
 * Prepare-restore-replication response: a Response root element holding
 * SraUpdateReplicationResults under PrepareRestoreReplicationResults. The reverse-replication
 * response uses the same results type under a different element name.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Response")
@Undocumented
public class SraPrepareRestoreReplicationResponse extends SraResponse {
    SraUpdateReplicationResults updateReplicationResults;
    
    /**
     * The element name, not the results type, separates this from the reverse-replication
     * response; null omits the element.
     */
    @XmlElement(name ="PrepareRestoreReplicationResults")
    public SraUpdateReplicationResults getUpdateReplicationResults() {
        return updateReplicationResults;
    }
    public void setUpdateReplicationResults(SraUpdateReplicationResults updateReplicationResults) {
        this.updateReplicationResults = updateReplicationResults;
    }
    
    @Override
    public String toString() {
        return "SraPrepareRestoreReplicationResponse [updateReplicationResults=" + updateReplicationResults + "]";
    }

    
   
}
