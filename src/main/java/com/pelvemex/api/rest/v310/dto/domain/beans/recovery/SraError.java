/*
 * A JAXB bean holding the text of one error and a hint for fixing it, written as the Description
 * and FixHint child elements through the annotated getters; both fields start null and the setters
 * accept any value.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An error or warning of an SRA response, with a hint on how to fix it.
 */
@Undocumented
@XmlType(name = "Error")
public class SraError {

    private String description;
    private String fixHint;

    @XmlElement(name = "Description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement(name = "FixHint")
    public String getFixHint() {
        return fixHint;
    }

    public void setFixHint(String fixHint) {
        this.fixHint = fixHint;
    }

    @Override
    public String toString() {
        // Prints both fields, with null for any that was never set.
        return "SraError [description=" + description + ", fixHint=" + fixHint + "]";
    }
}
