/*
 * Bean serialized whole with Gson into notification_policies.data and read back the same way, so
 * each field name is also a JSON key; the DAO queries alertIds for its containment match and
 * creationTimeInMs for ordering, and renaming either breaks those queries. Boxed Booleans stay
 * null when absent.
 */
package com.pelvemex.alertmgmt.notification;

import java.util.List;
import java.util.UUID;

/**
 * How the alerts named by alertIds are notified: by e-mail and/or SNMP trap. Stored as JSON in
 * notification_policies.
 */
public class NotificationPolicy {
    /**
     * Null until insert assigns a random UUID.
     */
    private UUID id;
    private String name;
    private String description;
    /**
     * Checked against the DAO's black list on insert and update; null passes that check.
     */
    private List<String> alertIds;
    private Boolean notificationEnabled;
    private Boolean snmpTrapEnabled;
    private NotificationEmailConfig emailNotificationConfig;
    /**
     * Zero or less means unset: insert then uses the current time and update keeps the stored
     * value.
     */
    private long creationTimeInMs;
    /**
     * Overwritten with the current time by insert and update, and copied into the
     * last_modified_time column.
     */
    private long lastModifiedTimeInMs;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getAlertIds() {
        return alertIds;
    }

    public void setAlertIds(List<String> alertIds) {
        this.alertIds = alertIds;
    }

    public Boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(Boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public Boolean getSnmpTrapEnabled() {
        return snmpTrapEnabled;
    }

    public void setSnmpTrapEnabled(Boolean snmpTrapEnabled) {
        this.snmpTrapEnabled = snmpTrapEnabled;
    }

    public NotificationEmailConfig getEmailNotificationConfig() {
        return emailNotificationConfig;
    }

    public void setEmailNotificationConfig(NotificationEmailConfig emailNotificationConfig) {
        this.emailNotificationConfig = emailNotificationConfig;
    }

    public long getCreationTimeInMs() {
        return creationTimeInMs;
    }

    public void setCreationTimeInMs(long creationTimeInMs) {
        this.creationTimeInMs = creationTimeInMs;
    }

    public long getLastModifiedTimeInMs() {
        return lastModifiedTimeInMs;
    }

    public void setLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
    }
}
