package com.pelvemex.recovery.model.sra;

/**
 * A source device (failover group) named in an SRA sync or prepare-failover request.
 */
public class PrepareFailoverSyncDevice {
	private String id;
	private String syncId;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSyncId() {
		return syncId;
	}
	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}
}
