/*
 * Carries one temperature sensor's locator, status and reading with its unit for XStream transfer.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

@XStreamAlias("TemperatureHwSo")
public class TemperatureHwSo extends Deserializable
{
	public String locator;
	public String status;
	public int degree;
	public String unit;

 	public TemperatureHwSo() 
 	{
 	}

	public TemperatureHwSo(String locator, String status, int degree, String unit) 
	{
		this.locator = locator;
		this.status = status;
		this.degree = degree;
		this.unit = unit;
	}
}
