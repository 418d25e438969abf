/*
 * Prepare-failover response: a Response root element whose PrepareFailoverResults element holds
 * the source devices, each an SraDevice under a SourceDevices wrapper.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@Undocumented
public class SraPrepareFailoverResponse extends SraResponse {
    private SraPrepareFailoverSyncCommonResponse commonPrepareFailoverSyncResponse;

    /**
     * A null value omits PrepareFailoverResults. A freshly built
     * SraPrepareFailoverSyncCommonResponse still writes an empty SourceDevices wrapper.
     */
    @XmlElement(name = "PrepareFailoverResults")
    public SraPrepareFailoverSyncCommonResponse getCommonPrepareFailoverSyncResponse() {
        return commonPrepareFailoverSyncResponse;
    }

    public void setCommonPrepareFailoverSyncResponse(SraPrepareFailoverSyncCommonResponse commonSyncResponse) {
        this.commonPrepareFailoverSyncResponse = commonSyncResponse;
    }

    @Override
    public String toString() {
        return "SraPrepareFailoverResponse [commonPrepareFailoverSyncResponse=" + commonPrepareFailoverSyncResponse
                + "]";
    }

}
