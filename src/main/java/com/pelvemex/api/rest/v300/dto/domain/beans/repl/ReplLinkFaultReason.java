package com.pelvemex.api.rest.v300.dto.domain.beans.repl;

import javax.xml.bind.annotation.XmlType;

/**
 * Reason for repl link fault.
 */
@XmlType
public enum ReplLinkFaultReason
{
    /**
     * Repl Link is not faulty.
     */
    NO_FAULT,

    /**
     * Virtual machines in the source VMstore are not being replicated to the remote VMstore.
     */
    VMA_LAGGING,

    /**
     * Virtual machines in the source VMstore are not being replicated to the remote VMstore because
     * of virtual machine replication configuration. This could be from an invalid protection domain
     * in the source VMstore.
     */
    VM_CONFIG_ERROR,

    /**
     * Link test between the source and remote VMstore failed.
     */
    LINK_TEST_FAILED,
}
