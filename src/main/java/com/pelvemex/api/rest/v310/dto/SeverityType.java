/*
 * Lists message severities, each pairing an audience target with a level and a description, bound
 * to XML as strings.
 */
package com.pelvemex.api.rest.v310.dto;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum SeverityType
{
    /* End user */
    USER_AUDIT("USER", "AUDIT", ""),
    /**
     * Within the USER and SUPPORT groups, only the last constant carries the group's description
     * and the others use an empty string.
     */
    USER_NOTICE("USER", "NOTICE", ""),
    USER_ALERT("USER", "ALERT", "End user"),

    /* Event steps for client workflow or command requests */
    EVENT_AUDIT("EVENT", "AUDIT", "Event steps for client workflow or command requests"),

    /* Pelvemex support staff */
    SUPPORT_NOTICE("SUPPORT", "NOTICE", ""),
    SUPPORT_ALERT("SUPPORT", "ALERT", "Pelvemex support staff"),

    /* developers */
    DEBUG("DEBUG", "AUDIT", "developers");

    /**
     * The constructor sets these public fields. Across the seven constants each target and level
     * pair is distinct, and DEBUG reuses level AUDIT.
     */
    public String severityTarget;
    public String severityLevel;
    public String severityDescription;

    SeverityType(String target, String level, String description)
    {
        this.severityLevel = level;
        this.severityTarget = target;
        this.severityDescription = description;
    }
}
