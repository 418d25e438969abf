/*
 * Carries one CPU's locator, status, speed with its unit, and temperature readings for XStream
 * transfer.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

import java.util.ArrayList;

@XStreamAlias("CpuHwSo")
public class CpuHwSo extends Deserializable
{
	public String locator;
	public double speed;
	public String unit;
	public String status;
	
	public ArrayList<TemperatureHwSo> temperatureList = new ArrayList<TemperatureHwSo>();

	public CpuHwSo() 
	{
	}

	/**
	 * The parameter order is locator, status, speed, unit, which differs from the order of the
	 * fields.
	 */
	public CpuHwSo(String locator, String status, double speed, String unit) 
	{
		this.speed = speed;
		this.status = status;
		this.locator = locator;
		this.unit = unit;
	}
}
