/*
 * Carries a warning message and the id of the target it concerns, both written as XML attributes;
 * the no-argument constructor leaves both null, as JAXB binding needs.
 */
package com.pelvemex.api.rest.vcommon.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A warning returned in place of a result, for the target that caused it.
 */
@XmlRootElement
public class PelvemexWarning extends PelvemexObject {

    private String message;
    private String targetId;

    public PelvemexWarning() {
    }

    public PelvemexWarning(String message) {
        this.message = message;
    }

    @XmlAttribute
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * targetId has no constructor argument, so it stays null until set separately.
     */
    @XmlAttribute
    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public String toString() {
        return "PelvemexWarning [message=" + message + ", targetId=" + targetId + "]";
    }
}
