/*
 * Carries the hardware report for a whole storage system for XStream transfer: model, serial
 * number, pair state, controllers, rows of disks, and chassis temperatures, fans and power
 * supplies with their summary status strings. Every list starts empty.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

import java.util.ArrayList;
import java.util.Date;

@XStreamAlias("VmstoreHwSo")
public class VmstoreHwSo extends Deserializable
{
	public String pairState;
	/**
	 * date is set to the time the object is constructed, with either constructor.
	 */
	public Date date = new Date();
	public String model;
	public String serialNumber;
	
	public ArrayList<ControllerHwSo> controllerList = new ArrayList<ControllerHwSo>();
	/**
	 * Each entry is one DiskHwListSo, so the disks form a list of lists.
	 */
	public ArrayList<DiskHwListSo> diskMatrix = new ArrayList<DiskHwListSo>();
	public String temperaturesStatus;
	public String fansStatus;
	public String powersStatus;
	
	public ArrayList<TemperatureHwSo> temperatureList = new ArrayList<TemperatureHwSo>();
	public ArrayList<FanHwSo> fanList = new ArrayList<FanHwSo>();
	public ArrayList<PowerHwSo> powerList = new ArrayList<PowerHwSo>();
		

	public VmstoreHwSo() 
	{
	}

	public VmstoreHwSo(String model, String serialNumber) 
	{
		this.model = model;
		this.serialNumber = serialNumber;
	}
}
