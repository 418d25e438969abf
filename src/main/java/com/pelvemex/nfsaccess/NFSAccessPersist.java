/*
 * Holds the one persisted NFS access record: an enable flag plus the entry list that
 * NFSAccessManager reads back, writes to the FS file and replaces. The manager's upgrade step
 * reads the legacy list and resets the record to disabled when that list has any entries.
 */
package com.pelvemex.nfsaccess;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.nfsaccess.persist.DatastoreNfsAccess;
import com.pelvemex.persist.Updatable;

import java.util.Collections;
import java.util.List;

/**
 * Persistence holder for NFS access configuration object
 * 
 * enableNFSAccessControl - Turn on or off nfs access control
 * nfsAccessConfigurationList - list of nfs access configuration (deprecated, use newNfsAccessConfigurationList)
 * newNfsAccessConfigurationList - list of nfs access configuration (DatastoreNfsAccess)
 */
@XStreamAlias("NFSAccessPersist")
public class NFSAccessPersist extends Updatable {

    /**
     * Every instance built by the constructor carries this same id.
     */
    private static String NFSACCESSID = "NFSAccessId";
    private boolean enableNFSAccessControl;
    /**
     * Stays typed as Object so a legacy list of any element type can still be held.
     */
    private List<Object> nfsAccessConfigurationList;  // do not delete!
    private List<DatastoreNfsAccess> newNfsAccessConfigurationList;

    public NFSAccessPersist(boolean enableNFSAccessControl,
            List<DatastoreNfsAccess> nfsAccessConfigurationList) {
        this.id = NFSACCESSID;
        this.enableNFSAccessControl = enableNFSAccessControl;
        // An empty legacy list lets new records pass the upgrade check, which rejects any
        // non-empty one.
        this.nfsAccessConfigurationList = Collections.emptyList();
        // The caller's list is stored by reference, not copied.
        this.newNfsAccessConfigurationList = nfsAccessConfigurationList;
    }

    public boolean getEnableNFSAccessControl() {
		return enableNFSAccessControl;
	}

    public void setEnableNFSAccessControl(boolean enableNFSAccessControl) {
		this.enableNFSAccessControl = enableNFSAccessControl;
	}

    public List<Object> getNFSAccessConfigurationList() {
        return nfsAccessConfigurationList;
    }

    public void setNfsAccessConfigurationList(List<Object> nfsAccessConfigurationList) {
        this.nfsAccessConfigurationList = nfsAccessConfigurationList;
	}

    public List<DatastoreNfsAccess> getNewNfsAccessConfigurationList() {
        return newNfsAccessConfigurationList;
    }

    public void setNewNfsAccessConfigurationList(List<DatastoreNfsAccess> newNfsAccessConfigurationList) {
        this.newNfsAccessConfigurationList = newNfsAccessConfigurationList;
    }

}
