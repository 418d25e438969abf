package com.pelvemex.repl.model;

import com.pelvemex.api.rest.v310.dto.UnsupportedOperationException;

/** Base class for the destination info of a cloud replication link. **/

public abstract class CloudReplLinkDestinationInfo {
    /**
     * Storage types reported by the info subclasses.
     */
    public static enum ReplLinkCloudStorageType {
        AWS,
        CLEVERSAFE,
    }

    public abstract ReplLinkCloudStorageType getReplLinkCloudStorageType();

    public abstract void setReplLinkCloudStorageType(ReplLinkCloudStorageType replLinkCloudStorageType);

    /**
     * Throws when the update would change a property that cannot be updated, and returns normally
     * otherwise.
     */
    public abstract void isValidUpdate(CloudReplLinkDestinationInfo cloudReplLinkDestinationInfo) throws UnsupportedOperationException;

    /**
     * Returns null in the base class.
     */
    public AwsReplLinkInfo getAWSInfo() {
        return null;
    }
}
