/*
 * Carries one disk's identity and health for XStream transfer: locator, status, size with its
 * unit, type, serial number, model, revision and manufacturer.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

@XStreamAlias("DiskHwSo")
public class DiskHwSo extends Deserializable
{
	public String locator;
	public String status;
	public float size;
	public String unit;
	public String type;
	public String serialNumber;
	public String model;
	public String revision;
	public String manufacturer;

	public DiskHwSo() {
	}

	/**
	 * The parameters put serialNumber before type, the reverse of the field order, so callers must
	 * pass them in this order.
	 */
	public DiskHwSo(String locator, String status, float size, String unit, String serialNumber, String type, String model, String revision, String manufacturer) 
	{
		this.serialNumber = serialNumber;
		this.locator = locator;
		this.status = status;
		this.type = type;
		this.size = size;
		this.unit = unit;
		this.model = model;
		this.revision = revision;
		this.manufacturer = manufacturer;
	}
}
