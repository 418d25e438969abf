/*
 * Abstract base of the SRA response types, carrying a free-text log, a single error and a list of
 * warnings, each bound to its own element. Subclasses add their operation-specific results. It is
 * not a root element itself, and each subclass here declares the Response root.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@Undocumented
@XmlType
public abstract class SraResponse extends ManagedEntity {

    private String log;
    private SraError error;
    /**
     * Warnings reuse the error type. A null list drops the Warnings wrapper from the XML.
     */
    private List<SraError> warnings;

    @XmlElement(name = "Log")
    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * Prints the log only; the error and warnings are not included.
     */
    @Override
    public String toString() {
        return "SraResponse [log=" + log + "]";
    }

    @XmlElement(name = "Error")
    public SraError getError() {
        return error;
    }

    public void setError(SraError error) {
        this.error = error;
    }

    @XmlElementWrapper(name = "Warnings")
    @XmlElement(name = "Warning")
    public List<SraError> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<SraError> warnings) {
        this.warnings = warnings;
    }

}
