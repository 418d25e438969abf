/*
 * Holds one SNMP notification as a mutable bean: the alert's timestamp, message id, message text
 * and alert state, its delivery state, and a trap name and severity that are set separately.
 * setTimestamp also caches the timestamp's nanosecond part in timestampNano, so the two stay in
 * step only when the timestamp changes through it; the four-argument constructor uses it too. A
 * new notification starts QUEUED, and its State converts to and from an integer code. toString
 * renders the object as JSON with Gson.
 */
package com.pelvemex.alertmgmt.notification;

import com.google.gson.Gson;
import com.pelvemex.alertmgmt.alert.policy.AlertState;

import java.sql.Timestamp;

/**
 * One row of snmp_notifications: an alert waiting to be sent, or sent, as an SNMP trap. The trap
 * name and severity are looked up when the trap is prepared and are not stored.
 */
public class SnmpNotification {

    /**
     * Delivery state; the code is what the state column holds.
     */
    public enum State {
        /**
         * Codes are not contiguous: sent is 10, and 6 through 9 match no constant, so fromCode
         * rejects them.
         */
        QUEUED(0), TRAP_DROPPED_QUEUE_FULL(1), TRAP_DROPPED_NO_TARGET(2), TRAP_SENT_TIMEOUT(3),
        TRAP_SENT_ERROR(4), TRAP_DROPPED_EXPIRED(5), TRAP_SENT(10);

        private final int code;

        State(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over values(); an unknown code such as 7 throws IllegalArgumentException
         * rather than returning null.
         */
        public static State fromCode(int code) {
            for (State state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Unknown SNMP notification state " + code);
        }
    }

    private long id;
    private Timestamp timestamp;
    /**
     * Kept beside timestamp so the sub-millisecond part can be read on its own; it is 0 while no
     * timestamp is set.
     */
    private int timestampNano;
    private String messageId;
    private String message;
    /**
     * Both constructors leave this default in place, so a freshly built notification reads QUEUED
     * until setState is called.
     */
    private State state = State.QUEUED;
    private AlertState alertState;
    private transient String trap;
    private transient int severity;

    public SnmpNotification() {
    }

    public SnmpNotification(Timestamp timestamp, String messageId, String message, AlertState alertState) {
        setTimestamp(timestamp);
        this.messageId = messageId;
        this.message = message;
        this.alertState = alertState;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
        // A null timestamp gives a nano part of 0, so clearing the timestamp does not throw.
        this.timestampNano = timestamp == null ? 0 : timestamp.getNanos();
    }

    public int getTimestampNano() {
        return timestampNano;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public AlertState getAlertState() {
        return alertState;
    }

    public void setAlertState(AlertState alertState) {
        this.alertState = alertState;
    }

    public String getTrap() {
        return trap;
    }

    public void setTrap(String trap) {
        this.trap = trap;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    @Override
    public String toString() {
        // Gson serializes fields reflectively, skips transient ones such as trap and severity, and
        // by default leaves out fields that are null.
        return new Gson().toJson(this);
    }
}
