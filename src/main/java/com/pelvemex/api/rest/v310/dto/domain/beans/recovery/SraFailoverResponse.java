/*
 * Failover response: a Response root element carrying the common failover results, target devices
 * and storage ports, under a FailoverResults element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@Undocumented
public class SraFailoverResponse extends SraResponse {

    private SraCommonFailoverResults commonFailoverResults;
    
    /**
     * A null value leaves FailoverResults out of the Response element.
     */
    @XmlElement(name="FailoverResults")
    public SraCommonFailoverResults getCommonFailoverResults() {
        return commonFailoverResults;
    }
    public void setCommonFailoverResults(SraCommonFailoverResults commonFailoverResults) {
        this.commonFailoverResults = commonFailoverResults;
    }
    
    @Override
    public String toString() {
        return "SraFailoverResponse [commonFailoverResults=" + commonFailoverResults + "]";
    }

    
  
}
