package com.pelvemex.alertmgmt.alert;

/**
 * An alert instance, stored as JSON in the alerts table and synced to the peer controller by its
 * last modification time.
 */
public class Alert {
    private long id;
    private long lastModifiedTimeInMs;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLastModifiedTimeInMs() {
        return lastModifiedTimeInMs;
    }

    public void setLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
    }
}
