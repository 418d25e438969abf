/*
 * Carries one fan's locator, status and speed with its unit for XStream transfer.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

@XStreamAlias("FanHwSo")
public class FanHwSo extends Deserializable
{
	public String locator;
	public int speed;
	public String unit;
	public String status;

	public FanHwSo() 
	{
	}

	public FanHwSo(String locator, String status, int speed, String unit) 
	{
		this.locator = locator;
		this.status = status;
		this.speed = speed;
		this.unit = unit;
	}
}
