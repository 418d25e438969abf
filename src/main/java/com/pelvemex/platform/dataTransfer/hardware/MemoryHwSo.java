/*
 * Carries one memory module's locator, status, size with its unit and temperature readings for
 * XStream transfer, plus a reference to the element that contains it.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

import java.util.ArrayList;

@XStreamAlias("MemoryHwSo")
public class MemoryHwSo extends Deserializable
{
	public String locator;
	public String status;
	public long size;
	public String unit;
	public ArrayList<TemperatureHwSo> temperatureList = new ArrayList<TemperatureHwSo>();
	
	/**
	 * parentType and parentId are stored as the caller passes them; nothing in this class reads
	 * them.
	 */
	public int parentType;
	public String parentId;

	public MemoryHwSo()
	{
	}

	public MemoryHwSo(String locator, String status, long size, String unit, int parentType, String parentId) 
	{
		this.locator = locator;
		this.status = status;
		this.size = size;
		this.unit = unit;
		this.parentType = parentType;
		this.parentId = parentId;
	}
}
