/*
 * An XML enum of pool notification choices, bound by constant name.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum VmstorePoolNotificationPreference {
    NONE,
    ALL,
    SPACE_90,
    SPACE_100
}
