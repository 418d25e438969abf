package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * CPU and memory usage over one start-to-end window. Every value is nullable and stored exactly as
 * given, with no rounding, defaulting or range check, so a percentage above 100 is kept.
 */
@XmlRootElement
public class ComputeResourceStat extends BaseStat {

	private Double cpuPercent;

	private Double cpuUsageMhz;

	private Double memoryUsageMiB;

	private Double memoryUsagePercent;

	public ComputeResourceStat() {
		super();
	}

	public ComputeResourceStat(final Date start, final Date end) {
		super(start, end);
	}

	@XmlAttribute
	public Double getCpuPercent() {
		return cpuPercent;
	}

	/**
	 * @param cpuPercent
	 *            the percentage of vm cpu used, where 100% is the entire capacity of the cpu.
	 */
	public void setCpuPercent(final Double cpuPercent) {
		this.cpuPercent = cpuPercent;
	}

	@XmlAttribute
	public Double getCpuUsageMhz() {
		return cpuUsageMhz;
	}

	public void setCpuUsageMhz(final Double cpuUsageMhz) {
		this.cpuUsageMhz = cpuUsageMhz;
	}

	@XmlAttribute
	public Double getMemoryUsageMiB() {
		return memoryUsageMiB;
	}

	public void setMemoryUsageMiB(final Double memoryConsumedMB) {
		this.memoryUsageMiB = memoryConsumedMB;
	}

	@XmlAttribute
	public Double getMemoryUsagePercent() {
		return memoryUsagePercent;
	}

	/**
	 * @param memoryUsagePercent the percentage of vm memory available from host that is used
	 */
	public void setMemoryUsagePercent(final Double memoryUsagePercent) {
		this.memoryUsagePercent = memoryUsagePercent;
	}
}
