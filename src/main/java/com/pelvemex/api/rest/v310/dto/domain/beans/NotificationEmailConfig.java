/*
 * Bundles an on/off switch, a subject line and two address lists for e-mail, with the scalar
 * values as XML attributes and each list as repeated child elements.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether and to whom a notification policy sends e-mail.
 */
@XmlRootElement
public class NotificationEmailConfig extends PelvemexObject {

    /**
     * A Boolean rather than a boolean, so it can be null when never set or when the attribute is
     * missing, which is different from an explicit false.
     */
    private Boolean enabled;
    private String subject;
    private List<String> toAddresses;
    private List<String> ccAddresses;

    @XmlAttribute
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @XmlAttribute
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @XmlElement
    public List<String> getToAddresses() {
        return toAddresses;
    }

    /**
     * Keeps the given list reference; no copy is made and no address is checked here.
     */
    public void setToAddresses(List<String> toAddresses) {
        this.toAddresses = toAddresses;
    }

    @XmlElement
    public List<String> getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(List<String> ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    @Override
    public String toString() {
        return "NotificationEmailConfig [enabled=" + enabled + ", subject=" + subject + ", toAddresses=" + toAddresses + ", ccAddresses=" + ccAddresses + "]";
    }
}
