/*
 * Flat public-field copy of one persisted NFS access rule, holding the client and vmstore address
 * ranges and the allow flag taken from a DatastoreNfsAccess.
 */
package com.pelvemex.nfsaccess;

import com.pelvemex.nfsaccess.persist.DatastoreNfsAccess;

public class NFSAccessFS {
	public String ClientIpLow;
	public String ClientIpHigh;
	public String VmstoreIpLow;
	public String VmstoreIpHigh;
	public boolean Allow;

	public NFSAccessFS(DatastoreNfsAccess nfs)
	{
		this.ClientIpLow = nfs.getClientIpLow();
		this.ClientIpHigh = nfs.getClientIpHigh();
		this.VmstoreIpLow = nfs.getVmstoreIpLow();
		this.VmstoreIpHigh = nfs.getVmstoreIpHigh();
		this.Allow = nfs.getIsAllowed();
	}
}
