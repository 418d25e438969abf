/*
 * Carries one hardware adapter for XStream transfer: its locator, its model and its ports. Both
 * constructors leave portList empty for callers to fill.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

import java.util.ArrayList;

@XStreamAlias("AdapterHwSo")
public class AdapterHwSo extends Deserializable
{
	public String locator;
	public String model;
	
	public ArrayList<PortHwSo> portList = new ArrayList<PortHwSo>();

	public AdapterHwSo() 
	{
	}
	
	public AdapterHwSo(String locator, String model) 
	{
		this.locator = locator;
		this.model = model;
	}
}
