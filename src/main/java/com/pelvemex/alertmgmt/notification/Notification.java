/*
 * Data holder for one notification row, carrying the columns the notification DAOs write and read
 * plus a timestampNano copy of the notified time's nanoseconds. setNotifiedtimestamp updates both
 * fields together, and toString renders every field as JSON with Gson.
 */
package com.pelvemex.alertmgmt.notification;

import com.google.gson.Gson;

import java.sql.Timestamp;

/**
 * One row of notifications or support_notifications. processed tells whether the notification
 * has been handled, so a peer controller can take that state over.
 */
public class Notification {
    private long id;
    private String message;
    private String source;
    private String severity;
    private String state;
    private String comment;
    private Timestamp notifiedtimestamp;
    /**
     * Not in the DAO's column list; filled only by setNotifiedtimestamp, and 0 when the notified
     * time is null.
     */
    private int timestampNano;
    private Timestamp updatetimestamp;
    private int emailState;
    /**
     * Boxed, so it can be set to null; the DAO binds null as false, and new objects start as
     * false.
     */
    private Boolean processed = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Timestamp getNotifiedtimestamp() {
        return notifiedtimestamp;
    }

    public void setNotifiedtimestamp(Timestamp notifiedtimestamp) {
        // Sets the nanosecond copy too, so the two cannot drift apart; a null timestamp resets it
        // to 0.
        this.notifiedtimestamp = notifiedtimestamp;
        this.timestampNano = notifiedtimestamp == null ? 0 : notifiedtimestamp.getNanos();
    }

    public int getTimestampNano() {
        return timestampNano;
    }

    public Timestamp getUpdatetimestamp() {
        return updatetimestamp;
    }

    public void setUpdatetimestamp(Timestamp updatetimestamp) {
        this.updatetimestamp = updatetimestamp;
    }

    public int getEmailState() {
        return emailState;
    }

    /**
     * Stored in email_state; the DAO reads a NULL column as 0.
     */
    public void setEmailState(int emailState) {
        this.emailState = emailState;
    }

    public Boolean getProcessed() {
        return processed;
    }

    public void setProcessed(Boolean processed) {
        this.processed = processed;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
