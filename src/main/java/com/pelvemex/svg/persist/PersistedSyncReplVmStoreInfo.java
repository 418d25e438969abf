package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Persisted address, port and auth key of a VMstore in a SyncRepl pair, and whether it was created
 * as the primary.
 */
@XStreamAlias("PersistedSyncReplVmStoreInfo")
public class PersistedSyncReplVmStoreInfo extends PersistedSyncReplParticipantInfo {
    private static final long serialVersionUID = 1L;

    private boolean createAsPrimary;

    public PersistedSyncReplVmStoreInfo(String ipAddress, String portNumber, String authKey,
            boolean createAsPrimary) {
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
        return super.equals(o) && createAsPrimary == ((PersistedSyncReplVmStoreInfo) o).createAsPrimary;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (createAsPrimary ? 1 : 0);
    }
}
