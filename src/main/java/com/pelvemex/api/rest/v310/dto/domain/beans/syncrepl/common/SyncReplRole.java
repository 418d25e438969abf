/*
 * Three roles, mapped to and from XML by their constant names.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum SyncReplRole {

    NONE,
    PRIMARY,
    SECONDARY
}
