/*
 * Lists replication link states, which JAXB writes as their constant names.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum ReplLinkStatus
{
    UNKNOWN,
    DELETED,
    WORKING,
    FAULTY

}
