/*
 * Response root for a one-time sync, placing SraPrepareFailoverSyncCommonResponse under
 * SyncOnceResults. The sync-status response uses the same type under a different element name.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement(name = "Response")
public class SraSyncOnceResponse extends SraResponse {

    private SraPrepareFailoverSyncCommonResponse commonSyncResponse;

    @XmlElement(name = "SyncOnceResults")
    public SraPrepareFailoverSyncCommonResponse getCommonSyncResponse() {
        return commonSyncResponse;
    }

    public void setCommonSyncResponse(SraPrepareFailoverSyncCommonResponse commonSyncResponse) {
        this.commonSyncResponse = commonSyncResponse;
    }

    @Override
    public String toString() {
        // Only the results appear; the log, error and warnings from SraResponse are left out.
        return "SraSyncOnceResponse [commonSyncResponse=" + commonSyncResponse + "]";
    }
}
