/*
 * Carries one power supply's locator and status for XStream transfer.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

@XStreamAlias("PowerHwSo")
public class PowerHwSo extends Deserializable
{
	public String locator;
	public String status;

	public PowerHwSo() {
	}

	public PowerHwSo(String locator, String status) 
	{
		this.locator = locator;
		this.status = status;
	}
}
