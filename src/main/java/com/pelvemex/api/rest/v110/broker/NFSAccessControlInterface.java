package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;

/**
 * Both the read and the write of NFS access settings may throw PelvemexException.
 */
public interface NFSAccessControlInterface {

    public DatastoreNfsAccesses getNFSAccessControl() throws PelvemexException;

    public void setNFSAccessControl(DatastoreNfsAccesses nfsAccssPermission) throws PelvemexException;

}
