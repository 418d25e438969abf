package com.pelvemex.api.rest.v310.dto.domain.beans;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Enumerated types for options to perform
 */
@XmlEnum
public enum ApiActionType {

    /** Restart webserver */
    RESTART_WEBSEVER,

    /** Reboot system */
    REBOOT_SYSTEM,

    /** Check enclosure */
    CHECK_ENCLOSURE,

    /** Display maintenance mode page */
    MAINTENANCE_MODE
}
