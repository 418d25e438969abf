/*
 * Carries one host's raw compute sample, which HyperVStatsCollector fills by parsing the host
 * stats JSON with Gson, and derives the values HyperVPerformanceService stores. Those values are
 * used memory, CPU in MHz, and CPU and memory usage in thousandths of a percent.
 */
package com.pelvemex.vm.hyperv.performance;

import com.pelvemex.api.rest.util.Util;

public class HyperVHostComputeStats
{
	private int availableMemoryMiB;

	private int totalMemoryMiB;

	private int maxCpuMhz;

	private int numCores;

	private int numLogicalCpus;

	private int percentTotalRunTime;

	public int getAvailableMemoryMiB()
	{
		return availableMemoryMiB;
	}

	public int getMaxCpuMhz()
	{
		return maxCpuMhz;
	}

	public int getNumCores()
	{
		return numCores;
	}

	public int getPercentTotalRunTime()
	{
		return percentTotalRunTime;
	}

	public int getTotalMemoryMiB()
	{
		return totalMemoryMiB;
	}

	public void setAvailableMemoryMiB(int availableMemoryMiB)
	{
		this.availableMemoryMiB = availableMemoryMiB;
	}

	public void setMaxCpuMhz(int maxCpuMhz)
	{
		this.maxCpuMhz = maxCpuMhz;
	}

	public void setNumCores(int numCores)
	{
		this.numCores = numCores;
	}

	public void setPercentTotalRunTime(int percentTotalRunTime)
	{
		this.percentTotalRunTime = percentTotalRunTime;
	}

	public void setTotalMemoryMiB(int totalMemoryMiB)
	{
		this.totalMemoryMiB = totalMemoryMiB;
	}

	public int getMemoryUsageMiB()
	{
		// Used memory is total minus available, e.g. 16384 - 4096 = 12288 MiB.
		return totalMemoryMiB - availableMemoryMiB;
	}

	public int getNumLogicalCpus()
	{
		return numLogicalCpus;
	}

	public void setNumLogicalCpus(int numLogicalCpus)
	{
		this.numLogicalCpus = numLogicalCpus;
	}

	public int getCpuUsageMhz()
	{
		// maxCpuMhz * numCores is int arithmetic done before the double cast; e.g. 2400 MHz, 8
		// cores and 25 percent give 19200 * 25 / 100 = 4800 MHz.
		return (int) Math.round(maxCpuMhz * numCores * ((double) percentTotalRunTime) / 100);
	}

	public int getCpuUsage1000thPct()
	{
		// Scales whole percent to thousandths, so 25 becomes 25000 and 100 percent is 100000.
		return percentTotalRunTime * 1000;
	}

	public int getMemoryUsage1000thPct()
	{
		// Uses the same thousandths scale: 12288 of 16384 MiB gives 100000 * 0.75 = 75000.
		return (int) Math.round(100000d * getMemoryUsageMiB() / totalMemoryMiB);
	}

	@Override
	public String toString()
	{
		return Util.toString(this);
	}
}
