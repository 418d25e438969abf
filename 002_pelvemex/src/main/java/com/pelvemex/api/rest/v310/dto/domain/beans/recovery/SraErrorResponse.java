package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Response")
@Undocumented
public class SraErrorResponse extends SraResponse {

    private SraError error;

    /**
     * Overrides the base accessors so that the error is marshalled as an Error element from this
     * subclass's own field.
     */
    @Override
    @XmlElement(name="Error")
    public SraError getError() {
        return error;
    }

    @Override
    public void setError(SraError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "SraErrorResponse [error=" + error + "]";
    }

}
