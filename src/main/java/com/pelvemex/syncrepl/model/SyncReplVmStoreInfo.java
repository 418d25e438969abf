/*
 * Describes one VMstore endpoint in a SyncRepl pair, with a flag for whether it is created as
 * primary that takes part in equality and hashing.
 */
package com.pelvemex.syncrepl.model;

/**
 * A VMstore of a SyncRepl pair, and whether it is created as the primary.
 */
public class SyncReplVmStoreInfo extends SyncReplParticipantInfo {
    private boolean createAsPrimary;

    public SyncReplVmStoreInfo(String ipAddress, String portNumber, String authKey, boolean createAsPrimary) {
        super(ipAddress, portNumber, authKey);
        this.createAsPrimary = createAsPrimary;
    }

    public boolean getCreateAsPrimary() {
        return createAsPrimary;
    }

    public void setCreateAsPrimary(boolean createAsPrimary) {
        this.createAsPrimary = createAsPrimary;
    }

    @Override
    public boolean equals(Object o) {
        // The base equals already ensures the same class, so the cast holds; the flag then
        // separates otherwise identical endpoints.
        return super.equals(o) && createAsPrimary == ((SyncReplVmStoreInfo) o).createAsPrimary;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (createAsPrimary ? 1 : 0);
    }
}
