package com.pelvemex.alertmgmt.event;

/**
 * Kind of a message read from the event log. User kinds go to user_messages, SUPPORT_ALERT to
 * support_messages.
 */
public enum EventType {
    USER_ALERT, USER_NOTICE, USER_AUDIT, SUPPORT_ALERT
}
