/*
 * Enumerates severity kinds that JAXB serializes as string values, each pairing a target string, a
 * level string and a description, several of which are empty.
 */
package com.pelvemex.api.rest.v110.dto;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum SeverityType {

    USER_AUDIT("USER", "AUDIT", ""),
    USER_NOTICE("USER", "NOTICE", ""),
    USER_ALERT("USER", "ALERT", "End user"),

    EVENT_AUDIT("EVENT", "AUDIT", "Event steps for client workflow or command requests"),

    SUPPORT_NOTICE("SUPPORT", "NOTICE", ""),
    SUPPORT_ALERT("SUPPORT", "ALERT", "Pelvemex support staff"),

    DEBUG("DEBUG", "AUDIT", "developers");

    public String severityTarget;
    public String severityLevel;
    public String severityDescription;

    /**
     * Arguments come in target, level, description order, so DEBUG has target DEBUG and level
     * AUDIT.
     */
    SeverityType(String target, String level, String description) {
        severityLevel = level;
        severityTarget = target;
        severityDescription = description;
    }
}
