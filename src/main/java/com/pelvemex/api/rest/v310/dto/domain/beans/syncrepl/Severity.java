/*
 * Severity levels for sync-replication status, declared from OK up to CRITICAL and bound to XML by
 * constant name.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl;

import com.pelvemex.api.rest.annotations.TgcOnly;

import javax.xml.bind.annotation.XmlEnum;

@TgcOnly
@XmlEnum(String.class)
public enum Severity {
    OK,
    INFO,
    WARNING,
    MAJOR,
    CRITICAL;

    /**
     * Matches names case-insensitively, so "warning" yields WARNING; null or an unknown string
     * returns null instead of throwing as valueOf would.
     */
    public static Severity fromString(String s) {
        for (Severity m: values()) {
            if (m.name().equalsIgnoreCase(s))
                return m;
        }
        return null;
    }
}
