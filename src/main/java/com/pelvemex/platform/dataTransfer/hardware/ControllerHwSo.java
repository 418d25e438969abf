/*
 * Carries one controller's hardware report for XStream transfer. It holds per-area summary status
 * strings and lists of CPUs, memory, adapters, temperatures, fans and network bonds. The full
 * constructor sets only the identity and status strings and leaves every list empty.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;

import java.util.ArrayList;

@XStreamAlias("ControllerHwSo")
public class ControllerHwSo extends Deserializable
{
	public String locator;
	public String role;
	public String status;
	public String temperaturesStatus;
	public String fansStatus;
	public String memoryStatus;
	public String cpusStatus;
	public String adaptersStatus;
	
	/**
	 * Every list starts empty rather than null, so callers can add to it directly after either
	 * constructor.
	 */
	public ArrayList<CpuHwSo> cpuList = new ArrayList<>();
	public ArrayList<MemoryHwSo> memoryList = new ArrayList<>();
	public ArrayList<AdapterHwSo> adapterList = new ArrayList<>();
	public ArrayList<TemperatureHwSo> temperatureList = new ArrayList<>();
	public ArrayList<FanHwSo> fanList = new ArrayList<>();
	public ArrayList<NetBondHwSo> netBondList = new ArrayList<>();
	/**
	 * releaseVersion and statusInfo default to "" and not null. No constructor sets them.
	 */
	public String releaseVersion = "";
	public String statusInfo = "";

	public ControllerHwSo() 
	{
	}

	public ControllerHwSo(String locator, String role, String status, String temperaturesStatus, String fansStatus, String memoryStatus, String cpusStatus, String adaptersStatus) 
	{
		this.locator = locator;
		this.role = role;
		this.status = status;
		this.temperaturesStatus = temperaturesStatus;
		this.fansStatus = fansStatus;
		this.memoryStatus = memoryStatus;
		this.cpusStatus = cpusStatus;
		this.adaptersStatus = adaptersStatus;
	}
}
