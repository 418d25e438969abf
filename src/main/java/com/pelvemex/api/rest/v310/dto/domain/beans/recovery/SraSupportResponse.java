/*
 * Response root whose result is a single string under SupportResults, alongside the inherited log,
 * error and warnings.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement(name = "Response")
public class SraSupportResponse extends SraResponse {

    /**
     * Kept as raw text. A null value drops the SupportResults element from the XML.
     */
    private String supportResults;

    @XmlElement(name = "SupportResults")
    public String getSupportResults() {
        return supportResults;
    }

    public void setSupportResults(String supportResults) {
        this.supportResults = supportResults;
    }

    @Override
    public String toString() {
        return "SraSupportResponse [supportResults=" + supportResults + "]";
    }
}
