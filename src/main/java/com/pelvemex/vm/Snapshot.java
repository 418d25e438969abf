/*
 * Extends the REST snapshot data object with four plain fields: hypervisor type, tag, instance id
 * and uploader filesystem uuid. Each field has its own getter and setter and no checks.
 */
package com.pelvemex.vm;

import com.pelvemex.api.rest.v110.dto.Uuid;

public class Snapshot extends com.pelvemex.api.rest.v110.dto.domain.Snapshot {

	private HypervisorType hypervisorType;

	private String tag;

	private String instanceId;

	private String uploaderFilesystemUuid;

	public Snapshot() {
		super();
	}

	/**
	 * Hands the uuid to the parent class constructor.
	 */
	public Snapshot(Uuid u) {
		super(u);
	}

	public HypervisorType getHypervisorType() {
		return hypervisorType;
	}

	public void setHypervisorType(HypervisorType hypervisorType) {
		this.hypervisorType = hypervisorType;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getUploaderFilesystemUuid() {
		return uploaderFilesystemUuid;
	}

	/**
	 * Sets the value that getUploaderFilesystemUuid returns.
	 */
	public void setUploaderFilesystemId(String uploaderFilesystemUuid) {
		this.uploaderFilesystemUuid = uploaderFilesystemUuid;
	}

}
