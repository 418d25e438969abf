package com.pelvemex.api.rest.v300.dto.domain.beans.repl;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Status of a replication link.
 */
@XmlEnum(String.class)
public enum ReplLinkStatus
{

    /**
     * Replication link status is unknown.
     */
    UNKNOWN,

    /**
     * Replication link is deleted.
     */
    DELETED,

    /**
     * Replication link is operational.
     */
    WORKING,

    /**
     * Replication link is faulty.
     */
    FAULTY,
}
