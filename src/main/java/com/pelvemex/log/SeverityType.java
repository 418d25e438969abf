package com.pelvemex.log;

import javax.xml.bind.annotation.XmlEnum;

/**
 * A {@link XmlEnum} class that specifies severity type values. Comparable interface is
 * implemented by {@link Enum} class implicitly. Reference {@link Enum#compareTo(Enum)} documentation.
 */
@XmlEnum(String.class)
public enum SeverityType {

    /**
     * Declaration order fixes ordinal and the implicit compareTo order, so USER_AUDIT sorts lowest
     * and DEBUG highest. Reordering constants changes comparisons.
     */
    USER_AUDIT("USER", "AUDIT", ""),
    USER_NOTICE("USER", "NOTICE", ""),
    USER_ALERT("USER", "ALERT", "End user"),
    EVENT_AUDIT("EVENT", "AUDIT", "Event steps for client workflow or command requests"),
    SUPPORT_NOTICE("SUPPORT", "NOTICE", ""),
    SUPPORT_ALERT("SUPPORT", "ALERT", "Acme support staff"),
    DEBUG("DEBUG", "AUDIT", "developers");

    public String severityTarget;
    public String severityLevel;
    public String severityDescription;

    /**
     * Arguments are target, level, description, matching the constant literals above.
     */
    SeverityType(String target, String level, String description) {
        this.severityLevel = level;
        this.severityTarget = target;
        this.severityDescription = description;
    }
}
