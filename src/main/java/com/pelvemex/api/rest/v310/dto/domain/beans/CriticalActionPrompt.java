/*
 * Pairs a prompt type with a message, both plain strings mapped to XML attributes; nothing
 * restricts type to a fixed set of values.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A prompt that a critical action shows before it runs.
 */
@XmlRootElement
public class CriticalActionPrompt extends PelvemexObject {

    private String type;
    private String message;

    @XmlAttribute
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlAttribute
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Both fields print as they are, so unset ones show as null.
        return "CriticalActionPrompt [type=" + type + ", message=" + message + "]";
    }
}
