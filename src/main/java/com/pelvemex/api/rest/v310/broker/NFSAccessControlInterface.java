package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;

/**
 * Both methods are inherited by DatastoreBroker. The setter's first parameter is called appUuid,
 * and its Javadoc documents it as the datastore UUID.
 */
@SuppressWarnings("EmptyMethod")
public interface NFSAccessControlInterface {
    /**
     * Returns the NFS read, read-write and root access information for various computers/clients for
     * a given datastore.
     *
     * @param datastoreUuid Datastore Uuid
     * @return The NFS Access settings for a datastore
     */
    DatastoreNfsAccesses getNFSAccessControl(String datastoreUuid) throws PelvemexException;

    /**
     * Sets NFS read, read-write and root access information for various computers/clients for the
     * given datastore.
     *
     * @param datastoreUuid     Datastore Uuid.
     * @param nfsAccessControls NFS access settings per client/host for datastore.
     */
    void setNFSAccessControl(String datastoreUuid, DatastoreNfsAccesses nfsAccessControls) throws PelvemexException;
}
