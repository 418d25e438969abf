/*
 * Carries one alert as a JAXB type whose fields are all written as XML attributes through the
 * annotated getters, plus the last-updated time held by the ManagedEntity base. A new no-arg
 * instance starts with severity ALERT, state NEW and email not sent. The full constructor
 * overwrites every field and stores the timestamp through the inherited setter. Each constant of
 * the two nested enums carries a lowercase display string, but JAXB writes the constant name
 * itself, such as ACKNOWLEDGED, because no constant declares its own XML value.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.alerts;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceAlert extends ManagedEntity {
    private int id;
    private String message;
    private String source;
    /**
     * These defaults hold only on the no-arg path. The full constructor replaces them, and a null
     * passed there leaves the attribute out of the XML.
     */
    private AlertSeverityType severity = AlertSeverityType.ALERT;
    private AlertState state = AlertState.NEW;
    private String comment;
    private long notifiedTimestamp;
    private boolean isEmailSent = false;

    @XmlEnum(String.class)
    public enum AlertSeverityType {
        ALERT("alert"),
        NOTICE("notice");

        private String displayValue;

        AlertSeverityType(String displayValue) {
            this.displayValue = displayValue;
        }

        public String getDisplayValue() {
            return this.displayValue;
        }
    }

    @XmlEnum(String.class)
    public enum AlertState {
        NEW("new"),
        ACKNOWLEDGED("acknowledged"),
        ARCHIVED("archived");

        private String displayValue;

        AlertState(String displayValue) {
            this.displayValue = displayValue;
        }

        public String getDisplayValue() {
            return this.displayValue;
        }
    }

    public ApplianceAlert() {
    }

    public ApplianceAlert(
            int id,
            String message,
            String source,
            AlertSeverityType severity,
            AlertState state,
            String comment,
            long notifiedTimestamp,
            boolean isEmailSent,
            long lastUpdated) {
        this.id = id;
        this.message = message;
        this.source = source;
        this.severity = severity;
        this.state = state;
        this.comment = comment;
        this.notifiedTimestamp = notifiedTimestamp;
        this.isEmailSent = isEmailSent;
        // lastUpdated has no field in this class; it goes to the base class through its setter,
        // and that class decides how it is stored and written.
        this.setLastUpdatedTime(lastUpdated);
    }

    @XmlAttribute
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @XmlAttribute
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @XmlAttribute
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @XmlAttribute
    public AlertSeverityType getSeverity() {
        return severity;
    }

    public void setSeverity(AlertSeverityType severity) {
        this.severity = severity;
    }

    @XmlAttribute
    public AlertState getState() {
        return state;
    }

    public void setState(AlertState state) {
        this.state = state;
    }

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @XmlAttribute
    public long getNotifiedTimestamp() {
        return notifiedTimestamp;
    }

    public void setNotifiedTimestamp(long notifiedTimestamp) {
        this.notifiedTimestamp = notifiedTimestamp;
    }

    /**
     * Because the getter is named getIsEmailSent and not isEmailSent, the JavaBeans property and
     * the attribute are both named isEmailSent.
     */
    @XmlAttribute
    public boolean getIsEmailSent() {
        return isEmailSent;
    }

    public void setIsEmailSent(boolean isEmailSent) {
        this.isEmailSent = isEmailSent;
    }
}
