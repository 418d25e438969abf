/*
 * Response body for a sync-status query. It adds one results object under the
 * QuerySyncStatusResults element to the log, error and warnings it inherits from SraResponse, and
 * reuses the results type of the sync-once response.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement(name = "Response")
public class SraQuerySyncStatusResponse extends SraResponse {

    private SraPrepareFailoverSyncCommonResponse commonSyncResponse;

    @XmlElement(name = "QuerySyncStatusResults")
    public SraPrepareFailoverSyncCommonResponse getCommonSyncResponse() {
        return commonSyncResponse;
    }

    public void setCommonSyncResponse(SraPrepareFailoverSyncCommonResponse commonSyncResponse) {
        this.commonSyncResponse = commonSyncResponse;
    }

    @Override
    public String toString() {
        // Prints only the results field; the inherited log, error and warnings do not appear.
        return "SraQuerySyncStatusResponse [commonSyncResponse=" + commonSyncResponse + "]";
    }
}
