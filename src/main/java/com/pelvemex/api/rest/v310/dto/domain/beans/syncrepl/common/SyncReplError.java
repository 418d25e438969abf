/*
 * Holds one sync-repl error as five optional strings: a code, a name, a short description, a
 * detailed description and a free text. Each getter is marked as an XML attribute, so the whole
 * error marshals as a single element with up to five attributes. Instances come either from JAXB,
 * through the no-argument constructor plus setters, or from the two fuller constructors.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines the API object model for a sync-repl error.
 */
@XmlType
public class SyncReplError extends PelvemexObject {
    /**
     * All five fields stay null until set, and JAXB leaves null attributes out when marshalling.
     */
    private String errorCode;
    private String errorName;
    private String errorShortDescription;
    private String errorDetailedDescription;
    private String errorText;

    public SyncReplError() {
    }

    /**
     * Sets only the code; the name, both descriptions and the text stay null.
     */
    public SyncReplError(final String errorCode) {
        this.errorCode = errorCode;
    }

    public SyncReplError(final String errorCode, final String errorName, final String errorShortDescription, final String errorDetailedDescription,
                         final String errorText) {
        this.errorCode = errorCode;
        this.errorName = errorName;
        this.errorShortDescription = errorShortDescription;
        this.errorDetailedDescription = errorDetailedDescription;
        this.errorText = errorText;
    }

    @XmlAttribute
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    @XmlAttribute
    public String getErrorName() {
        return errorName;
    }

    public void setErrorName(final String errorName) {
        this.errorName = errorName;
    }

    @XmlAttribute
    public String getErrorShortDescription() {
        return errorShortDescription;
    }

    public void setErrorShortDescription(final String errorShortDescription) {
        this.errorShortDescription = errorShortDescription;
    }

    @XmlAttribute
    public String getErrorDetailedDescription() {
        return errorDetailedDescription;
    }

    /**
     * The parameter name differs from the field's, but the value is stored in
     * errorDetailedDescription.
     */
    public void setErrorDetailedDescription(final String errorDetailDescription) {
        this.errorDetailedDescription = errorDetailDescription;
    }

    @XmlAttribute
    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(final String errorText) {
        this.errorText = errorText;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field prints as 'null' and an empty
        // one as ''. Unlike QuorumServerStateInfo, this does not append the superclass's toString.
        return "SyncReplError{" +
               "errorCode='" + errorCode + '\'' +
               ", errorName='" + errorName + '\'' +
               ", errorShortDescription='" + errorShortDescription + '\'' +
               ", errorDetailedDescription='" + errorDetailedDescription + '\'' +
               ", errorText='" + errorText + '\'' +
               '}';
    }
}
