/*
 * Lists the fault reasons of a replication link, which JAXB serializes as their constant names.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum ReplLinkFaultReason
{
    NO_FAULT,
    VMA_LAGGING,
    VM_CONFIG_ERROR,
    LINK_TEST_FAILED
}
