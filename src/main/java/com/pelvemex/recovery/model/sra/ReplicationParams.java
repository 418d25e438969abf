/*
 * Carries a replication request's array id, peer array id and list of ReplicationDevice entries,
 * each with its own schedules and expected hash. The device list starts empty, and getDevices
 * returns the stored list itself, so adding to it changes this object.
 */
package com.pelvemex.recovery.model.sra;

import java.util.ArrayList;
import java.util.List;

public class ReplicationParams {
	private String arrayId;
	private String peerArrayid;
	List<ReplicationDevice> devices = new ArrayList<>();
	
	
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
	public List<ReplicationDevice> getDevices() {
		return devices;
	}
	public void setDevices(List<ReplicationDevice> devices) {
		this.devices = devices;
	}
	
	@Override
	public boolean equals(Object obj) {
		return false;
	}
	
	@Override
	public int hashCode() {
		// A null field, including a device list set to null, contributes 0 to the 31-based
		// combination.
		final int prime = 31;
	    int result = 1;
	    result = prime * result + ((arrayId == null) ? 0 : arrayId.hashCode());
	    result = prime * result + ((peerArrayid == null) ? 0 : peerArrayid.hashCode());
	    result = prime * result + ((devices == null) ? 0 : devices.hashCode());
	    return result;
	}
}
