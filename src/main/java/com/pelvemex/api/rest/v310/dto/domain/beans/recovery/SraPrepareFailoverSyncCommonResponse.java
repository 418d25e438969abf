/*
 * Holds the source devices returned by prepare-failover as a wrapped SourceDevices list of
 * SourceDevice elements.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@Undocumented
public class SraPrepareFailoverSyncCommonResponse {
    /**
     * Starts empty, so a new object writes an empty SourceDevices wrapper and callers can add to
     * getSourceDevices without a null check. Setting null omits the wrapper.
     */
    private List<SraDevice> sourceDevices = new ArrayList<>();
    
    @XmlElementWrapper(name = "SourceDevices")
    @XmlElement(name = "SourceDevice")
    public List<SraDevice> getSourceDevices() {
        return sourceDevices;
    }
    public void setSourceDevices(List<SraDevice> sourceDevices) {
        this.sourceDevices = sourceDevices;
    }
    
 
    @Override
    public String toString() {
        return "SraPrepareFailoverSyncCommonResponse [sourceDevices=" + sourceDevices + "]";
    }
        
    
}
