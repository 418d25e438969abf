/*
 * Carries the parameters of a prepare-failover sync request: an array id, a peer array id and a
 * list of devices. The device list starts empty and can be filled through the list that getDevices
 * returns, or replaced whole by setDevices.
 */
package com.pelvemex.recovery.model.sra;

import java.util.ArrayList;
import java.util.List;

public class PrepareFailoverSyncParams {
	private String arrayId; // This is the array to sync the snapshot
	private String peerArrayid;
	List<PrepareFailoverSyncDevice> devices = new ArrayList<>();
	
	
	public String getArrayId() {
		return arrayId;
	}
	public void setArrayId(String arrayId) {
		this.arrayId = arrayId;
	}
	public String getPeerArrayid() {
		return peerArrayid;
	}
	public void setPeerArrayid(String peerArrayid) {
		this.peerArrayid = peerArrayid;
	}
	public List<PrepareFailoverSyncDevice> getDevices() {
		return devices;
	}
	public void setDevices(List<PrepareFailoverSyncDevice> devices) {
		this.devices = devices;
	}
	
	@Override
	public boolean equals(Object obj) {
		return false;
	}
	
	@Override
	public int hashCode() {
		// Combines the three fields with the usual multiply-by-31 scheme and counts a null field
		// as 0, so a device list set to null is tolerated.
		final int prime = 31;
	    int result = 1;
	    result = prime * result + ((arrayId == null) ? 0 : arrayId.hashCode());
	    result = prime * result + ((peerArrayid == null) ? 0 : peerArrayid.hashCode());
	    result = prime * result + ((devices == null) ? 0 : devices.hashCode());
	    return result;
	}
}
