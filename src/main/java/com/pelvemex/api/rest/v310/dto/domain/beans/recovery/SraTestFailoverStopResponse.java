/*
 * Response root for stopping a test failover. It places SraCommonFailoverResults under
 * TestFailoverStopResults next to the inherited log, error and warnings.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement(name = "Response")
public class SraTestFailoverStopResponse extends SraResponse {

    /**
     * Null until set. While null, TestFailoverStopResults is absent from the XML and toString
     * prints null.
     */
    private SraCommonFailoverResults commonFailoverResults;

    @XmlElement(name = "TestFailoverStopResults")
    public SraCommonFailoverResults getCommonFailoverResults() {
        return commonFailoverResults;
    }

    public void setCommonFailoverResults(SraCommonFailoverResults commonFailoverResults) {
        this.commonFailoverResults = commonFailoverResults;
    }

    @Override
    public String toString() {
        return "SraTestFailoverStopResponse [commonFailoverResults=" + commonFailoverResults + "]";
    }
}
