/*
 * Plain holder for one logged message, with getters and setters for each column and a toString
 * that renders the object as JSON with Gson. setTimestamp also copies the nanoseconds into
 * timestampNano, and the constructor goes through that setter, so the two stay in step.
 */
package com.pelvemex.alertmgmt.event;

import com.google.gson.Gson;

import java.sql.Timestamp;

/**
 * A user or support message read from the event log, one row of user_messages or support_messages.
 * timestampNano keeps the sub-second part of the timestamp, which the JSON date format drops.
 */
public class Event {
    private long id;
    private String messageId;
    private EventType type;
    private Timestamp timestamp;
    /**
     * Has no setter of its own; among these methods only setTimestamp writes it, and a null
     * timestamp leaves it 0.
     */
    private int timestampNano;
    private String message;
    private String subsystem;
    private String controller;

    public Event() {
    }

    /**
     * controller stays null and id stays 0 until set separately.
     */
    public Event(String messageId, EventType type, Timestamp timestamp, String message, String subsystem) {
        this.messageId = messageId;
        this.type = type;
        setTimestamp(timestamp);
        this.message = message;
        this.subsystem = subsystem;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * For example, a timestamp with 123456789 nanoseconds sets timestampNano to 123456789.
     */
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
        this.timestampNano = timestamp == null ? 0 : timestamp.getNanos();
    }

    public int getTimestampNano() {
        return timestampNano;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        // Builds a new Gson per call; the output includes timestampNano, since Gson serializes
        // fields directly.
        return new Gson().toJson(this);
    }
}
