/*
 * Message templates for the results of snapshot deletion, filled in through String.format.
 */
package com.pelvemex.api.rest.v310.resource;

/**
 * Responses for delete snapshot requests
 */
public enum DeleteSnapshotResponse {
    DELETED_SNAPSHOT_RESOURCE("Successfully deleted snapshot (ID=%s) of VM %s."),
    FAILED_DELETE_SNAPSHOT_RESOURCE("Failed to delete snapshot (ID=%s) of VM %s. Reason: %s"),
    DELETE_SNAPSHOT_VM("Deleted (%,d / %,d) snapshot(s) of VM %s. Details: %s"),
    FAILED_DELETE_SNAPSHOT_VM("Failed to delete snapshot(s) of a VM. Reason: %s");

    private String messageTemplate;

    public String getMessageTemplate() {
        return messageTemplate;
    }

    /**
     * Arguments fill the placeholders in order. For example, DELETE_SNAPSHOT_VM.format(1200, 1500,
     * "vm1", "ok") gives "Deleted (1,200 / 1,500) snapshot(s) of VM vm1. Details: ok" under a
     * comma-grouping locale, and too few arguments throw MissingFormatArgumentException.
     */
    public String format(Object... args) {
        return String.format(getMessageTemplate(), args);
    }

    DeleteSnapshotResponse(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }
}
