/*
 * Holds a policy's e-mail settings, serialized as part of the policy's JSON: an enable flag, a
 * subject, and the recipient and copy address lists, any of which may be null when absent from the
 * JSON.
 */
package com.pelvemex.alertmgmt.notification;

import java.util.List;

/**
 * E-mail settings of a notification policy.
 */
public class NotificationEmailConfig {
    /**
     * Boxed, so a missing value stays null instead of reading as false.
     */
    private Boolean enabled;
    private String subject;
    private List<String> toAddresses;
    private List<String> ccAddresses;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<String> getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(List<String> toAddresses) {
        this.toAddresses = toAddresses;
    }

    public List<String> getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(List<String> ccAddresses) {
        this.ccAddresses = ccAddresses;
    }
}
