package com.pelvemex.snmp.config;

import com.pelvemex.persist.Updatable;

/**
 * A persisted mapping of a user alert message id to the SNMP trap that reports it and the trap
 * severity. Cleared alerts are mapped under "messageId-CLEARED".
 */
public class UserAlertToSnmpTrap extends Updatable {
    private static final long serialVersionUID = 1L;

    private String messageId;
    private String trapName;
    private int severity;

    public String getMessageId() {
        return messageId;
    }

    public String getTrapName() {
        return trapName;
    }

    public int getSeverity() {
        return severity;
    }
}
