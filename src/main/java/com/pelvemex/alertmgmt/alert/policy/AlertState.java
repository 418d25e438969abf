package com.pelvemex.alertmgmt.alert.policy;

/**
 * State of the alert that an SNMP notification reports.
 */
public enum AlertState {
    TRIGGERED, CLEARED
}
