package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="Response")
@Undocumented
public class SraErrorResponse extends SraResponse {

    private SraError error;

    /**
     * Overrides the base accessors with this subclass's own field, which the base's Error element
     * then marshals. Transient here: JAXB would otherwise take the override as hiding the base's
     * property from every other response of the context.
     */
    @Override
    @XmlTransient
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
