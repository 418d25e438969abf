/*
 * Describes one notification policy: its name, description, the alert ids it covers, flags for
 * notification and SNMP traps, an e-mail configuration and its creation time. As a JAXB root
 * element, its single values and times are written as attributes, and the alert ids and e-mail
 * configuration as nested elements. Each setter stores its value as given, with no checks.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.domain.beans.NotificationEmailConfig;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * Which alerts a policy notifies about, and whether by SNMP trap and e-mail.
 */
@XmlRootElement
public class NotificationPolicy extends ManagedEntity {

    private String name;
    private String description;
    /**
     * setAlertIds keeps the caller's list reference, and JAXB writes one alertIds element per
     * entry and none when the list is null or empty.
     */
    private List<String> alertIds;
    /**
     * This flag and snmpTrapEnabled are Boolean objects rather than primitives, so null means
     * unset, is not the same as false, and leaves the attribute out of the XML.
     */
    private Boolean notificationEnabled;
    private Boolean snmpTrapEnabled;
    private NotificationEmailConfig emailNotificationConfig;
    private DateTime creationTime;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement
    public List<String> getAlertIds() {
        return alertIds;
    }

    public void setAlertIds(List<String> alertIds) {
        this.alertIds = alertIds;
    }

    @XmlAttribute
    public Boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(Boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    @XmlAttribute
    public Boolean getSnmpTrapEnabled() {
        return snmpTrapEnabled;
    }

    public void setSnmpTrapEnabled(Boolean snmpTrapEnabled) {
        this.snmpTrapEnabled = snmpTrapEnabled;
    }

    @XmlElement
    public NotificationEmailConfig getEmailNotificationConfig() {
        return emailNotificationConfig;
    }

    public void setEmailNotificationConfig(NotificationEmailConfig emailNotificationConfig) {
        this.emailNotificationConfig = emailNotificationConfig;
    }

    @XmlAttribute
    public DateTime getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(DateTime creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public String toString() {
        // Each field prints through string concatenation, so a null value appears as null and the
        // e-mail configuration prints through its own toString.
        return "NotificationPolicy [name=" + name + ", description=" + description + ", alertIds=" + alertIds + ", notificationEnabled=" + notificationEnabled + ", snmpTrapEnabled=" + snmpTrapEnabled + ", emailNotificationConfig=" + emailNotificationConfig + ", creationTime=" + creationTime + "]";
    }
}
