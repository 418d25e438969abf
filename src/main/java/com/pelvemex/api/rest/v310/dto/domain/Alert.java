/*
 * Models an alert as an XML root element: a message and its source, a severity and a state from
 * two nested enums, a free-text comment, a notification timestamp, an email-sent flag, and the
 * uuid and display name of the appliance it came from. Each enum has a getType method that turns
 * user text into a constant, matching either the name or the display value with case ignored. The
 * full constructor builds the inherited uuid from a numeric id and the inherited last-updated time
 * from epoch milliseconds. Every property is a getter/setter pair that JAXB writes as an XML
 * attribute.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class Alert extends ManagedEntity {
    /**
     * No constant has an XmlEnumValue, so JAXB writes and reads severity by constant name (ALERT,
     * NOTICE), and the lower-case displayValue is not part of the XML form.
     */
    @XmlEnum(String.class)
    public enum AlertSeverityType {
        ALERT("alert"),
        NOTICE("notice");

        private String displayValue;
        private AlertSeverityType(String value) {
            this.displayValue = value;
        }

        public String getDisplayValue() {
            return this.displayValue;
        }

        /**
         * This is a fixed string, not built from values(), so a new constant has to be added here
         * by hand as well.
         */
        public static final String allValues = "ALERT, NOTICE";

        public static AlertSeverityType getType(String value) {
            for (AlertSeverityType entry : AlertSeverityType.values()) {
                // Either the constant name or the display value may match, with case ignored, so
                // "NOTICE", "Notice" and "notice" all give NOTICE. A null value matches nothing
                // because equalsIgnoreCase(null) is false, so it falls through to the exception.
                if (entry.name().equalsIgnoreCase(value) || entry.displayValue.equalsIgnoreCase(value)) {
                    return entry;
                }
            }

            // Any text that fits no constant, null included, ends here as an
            // IllegalArgumentException that quotes the input.
            throw new IllegalArgumentException("Alert severity '" + value + "' does not match existing type values.");
        }
    }

    @XmlEnum(String.class)
    public enum AlertState {
        NEW("new"),
        ACKNOWLEDGED("acknowledged"),
        ARCHIVED("archived");

        private String displayValue;
        private AlertState(String value) {
            this.displayValue = value;
        }

        public String getDisplayValue() {
            return this.displayValue;
        }

        public static final String allValues = "NEW, ACKNOWLEDGED, ARCHIVED";

        /**
         * This uses the same lookup rule as AlertSeverityType.getType. For example, "Acknowledged"
         * gives ACKNOWLEDGED, but "archive" throws because it equals neither "ARCHIVED" nor
         * "archived".
         */
        public static AlertState getType(String value) {
            for (AlertState entry : AlertState.values()) {
                if (entry.name().equalsIgnoreCase(value) || entry.displayValue.equalsIgnoreCase(value)) {
                    return entry;
                }
            }

            throw new IllegalArgumentException("Alert state '" + value + "' does not match existing type values.");
        }
    }

    private String message;

    private String source;

    /**
     * Alert severity type
     */
    private AlertSeverityType severity = AlertSeverityType.ALERT;

    /**
     * Alert state
     */
    private AlertState state = AlertState.NEW;

    /**
     * Description of Alert
     */
    private String comment;

    /**
     * The timestamp is kept as a raw long with no conversion, unlike lastUpdated in the
     * constructor, which becomes a DateTime.
     */
    private long notifiedTimestamp;

    private boolean isEmailSent = false;

    /**
     * Neither constructor sets this field or sourceApplianceDisplayName, so both stay null until
     * their setters are called.
     */
    private String sourceApplianceUuid;

    private String sourceApplianceDisplayName;

    /**
     * Default Constructor
     */
    public Alert() {
    }

    /**
     * Every passed value overwrites the field defaults, so passing a null severity or state
     * replaces ALERT or NEW with null.
     */
    public Alert(int id, String message, String source, AlertSeverityType severity, AlertState state, String comment,
            long notifiedTimestamp, boolean isEmailSent, long lastUpdated) {
        super();
        // The numeric id becomes the inherited uuid; for example, id 42 gives new Uuid("42",
        // EntityTypeCode.ALERTS).
        setUuid(new Uuid(String.valueOf(id), EntityTypeCode.ALERTS));
        this.message = message;
        this.source = source;
        this.severity = severity;
        this.state = state;
        this.comment = comment;
        this.notifiedTimestamp = notifiedTimestamp;
        this.isEmailSent = isEmailSent;
        // Joda DateTime reads lastUpdated as milliseconds since the epoch in the default time
        // zone, so 0 is the epoch itself.
        setLastUpdatedTime(new DateTime(lastUpdated));
    }

    /**
     * @return the message
     */
    @XmlAttribute
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the source
     */
    @XmlAttribute
    public String getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * @return the severity
     */
    @XmlAttribute
    public AlertSeverityType getSeverity() {
        return severity;
    }

    /**
     * @param severity the severity to set
     */
    public void setSeverity(AlertSeverityType severity) {
        this.severity = severity;
    }

    /**
     * @return the state
     */
    @XmlAttribute
    public AlertState getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(AlertState state) {
        this.state = state;
    }

    /**
     * @return the comment
     */
    @XmlAttribute
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the notifiedTimestamp
     */
    @XmlAttribute
    public long getNotifiedTimestamp() {
        return notifiedTimestamp;
    }

    /**
     * @param notifiedTimestamp the notifiedTimestamp to set
     */
    public void setNotifiedTimestamp(long notifiedTimestamp) {
        this.notifiedTimestamp = notifiedTimestamp;
    }

    /**
     * @return the isEmailSent
     */
    @XmlAttribute
    public boolean getIsEmailSent() {
        return isEmailSent;
    }

    /**
     * @param isEmailSent the isEmailSent to set
     */
    public void setIsEmailSent(boolean isEmailSent) {
        this.isEmailSent = isEmailSent;
    }

    /**
     * @return the sourceApplianceUuid
     */
    @XmlAttribute
    public String getSourceApplianceUuid() {
        return sourceApplianceUuid;
    }

    /**
     * @param sourceApplianceUuid the sourceApplianceUuid to set
     */
    public void setSourceApplianceUuid(String sourceApplianceUuid) {
        this.sourceApplianceUuid = sourceApplianceUuid;
    }

    /**
     * @return the sourceApplianceDisplayName
     */
    @XmlAttribute
    public String getSourceApplianceDisplayName() {
        return sourceApplianceDisplayName;
    }

    /**
     * @param sourceApplianceDisplayName the sourceApplianceDisplayName to set
     */
    public void setSourceApplianceDisplayName(String sourceApplianceDisplayName) {
        this.sourceApplianceDisplayName = sourceApplianceDisplayName;
    }
}
