/*
 * Carries the login agreement's enabled flag and its text, which JAXB writes as the attributes
 * isEnabled and message.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agreement text that users see at login, when enabled.
 */
@XmlRootElement
public class UserAgreement extends PelvemexObject {

    private boolean isEnabled;
    private String message;

    /**
     * The getter pairs with setIsEnabled to form the JAXB property isEnabled.
     */
    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * Has the same effect as setIsEnabled, since both write the one field.
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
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
        return "UserAgreement [isEnabled=" + isEnabled + ", message=" + message + "]";
    }
}
