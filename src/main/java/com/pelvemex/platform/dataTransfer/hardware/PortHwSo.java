/*
 * Carries one port's locator, status, address, current speed and maximum speed with their units
 * for XStream transfer. clone produces an independent copy.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

@XStreamAlias("PortHwSo")
public class PortHwSo extends Deserializable
{
	public String locator;
	public String status;
	public int maxSpeed;
	public String maxUnit;	
	public String address;
	public int speed;
	public String unit;

	public PortHwSo() 
	{
	}

	public PortHwSo(String locator, String status, String address,
			int speed, String unit, int maxSpeed, String maxUnit) 
	{
		this.locator = locator;
		this.status = status;
		this.address = address;
		this.speed = speed;
		this.unit = unit;
		this.maxSpeed = maxSpeed;
		this.maxUnit = maxUnit;
	}

	/**
	 * Builds a new instance from all seven fields through the constructor, without calling
	 * super.clone. Every field is a String or an int, so the copy shares no changeable state.
	 */
	@Override
	public PortHwSo clone()
	{
		return new PortHwSo(this.locator, this.status, this.address, this.speed, this.unit, this.maxSpeed, this.maxUnit);
	}
}
