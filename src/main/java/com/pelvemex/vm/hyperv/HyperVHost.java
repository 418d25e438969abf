/*
 * Holds a Hyper-V host's inventory as a ComputeResource, filled in through setters and checked for
 * completeness by isAnyValueNullOrEmpty. Provisioned CPU is not set directly. setClockSpeed and
 * setNumCpuCores must run before calculateCpuProvisionedMHz, and that must run before the
 * completeness check can pass. Performance stats are not stored here but fetched from the shared
 * HyperVPerformanceService, keyed by the host id.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.ComputeResourceStats;
import com.pelvemex.vm.hyperv.performance.HyperVPerformanceService;

import org.apache.commons.lang.StringUtils;

/**
 * A class that represents the compute resource of a HyperV host, along with its performance settings.
 */
public class HyperVHost implements ComputeResource {

	private String id;
	private String name;
	private String version;
	private Long memoryProvisionedMiB;
	private Long memoryReservedMiB;
	private Integer cpuProvisionedMHz;
	private Short numCpuCores;
	private Short numLogicalProcessors;
	private Integer clockSpeed;
	private String hardwareVendor;
	private String hardwareModel;

	public HyperVHost(String id, String name) {
		this.id = id;
		// A blank or null name falls back to the id, so the host still has a name whenever an id
		// is given.
		if (StringUtils.isNotBlank(name)) {
			this.name = name;
		} else {
			this.name = id;
		}
	}

	public HyperVHost() {

	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public Long getMemoryProvisionedMiB() {
		return memoryProvisionedMiB;
	}

	// Converts a value in KB to MiB
	public void setMemoryProvisionedMiB(Long memoryProvisionedKB) {
		// KB times 1024 gives bytes, and dividing by 1048576 gives MiB, truncating. For example,
		// 2097152 KB becomes 2147483648 bytes and then 2048 MiB. The argument is unboxed, so it
		// must not be null.
		this.memoryProvisionedMiB = memoryProvisionedKB * 1024 / 1048576L;
	}

	@Override
	public Long getMemoryReservedMiB() {
		return memoryReservedMiB;
	}

	public void setMemoryReservedMiB(Long memoryReservedMB) {
		this.memoryReservedMiB = memoryReservedMB; // already in MiB, no need to convert
	}

	public void setClockSpeed(Integer clockSpeed) {
		this.clockSpeed = clockSpeed;
	}

	public void calculateCpuProvisionedMHz() {
		// Both fields are unboxed and multiplied as ints, so both setters must have been called
		// first. For example, 2400 MHz times 8 cores gives 19200 MHz.
		this.cpuProvisionedMHz = clockSpeed * numCpuCores;
	}

	@Override
	public Integer getCpuProvisionedMHz() {
		return cpuProvisionedMHz;
	}

	@Override
	public Short getNumCpuCores() {
		return numCpuCores;
	}

	public void setNumCpuCores(Short numCpuCores) {
		this.numCpuCores = numCpuCores;
	}

	@Override
	public Short getNumLogicalProcessors() {
		return numLogicalProcessors;
	}

	public void setNumLogicalProcessors(Short numLogicalProcessors) {
		this.numLogicalProcessors = numLogicalProcessors;
	}

	/**
	 * A Hyper-V host reports no path, parent id or parent type; these three getters return null.
	 */
	@Override
	public String getPath() {
		return null;
	}

	@Override
	public String getResourceType() {
		return VirtualNode.Type.Host.toString();
	}

	@Override
	public String getParentId() {
		return null;
	}

	@Override
	public String getParentType() {
		return null;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getHardwareModel() {
		return hardwareModel;
	}

	@Override
	public String getHardwareVendor() {
		return hardwareVendor;
	}

	public void setHardwareVendor(String hardwareVendor) {
		this.hardwareVendor = hardwareVendor;
	}

	public void setHardwareModel(String hardwareModel) {
		this.hardwareModel = hardwareModel;
	}

	// Always false for HyperV hosts
	@Override
	public boolean isStandAloneHost() {
		return false;
	}

	// Accumulative stats of a host
	@Override
	public ComputeResourceStats performanceStats() {
		return HyperVPerformanceService.getInstance().getAndResetHostStatAveragesByAddr(this.id);
	}

	// Latest stats of a host
	@Override
	public ComputeResourceStats currentPerformanceStats() {
		return HyperVPerformanceService.getInstance().getLatestHostStatByAddr(this.id);
	}

	@Override
	public String toString() {
		return Util.toString(this);
	}

	/**
	 * True when any of the eleven fields is null or empty. Numeric fields only fail when null,
	 * since the text of a boxed number is never empty. cpuProvisionedMHz has no setter, so
	 * calculateCpuProvisionedMHz must have run for this to return false.
	 */
	public boolean isAnyValueNullOrEmpty() {
		if (!StringUtils.isEmpty(this.id) && !StringUtils.isEmpty(this.name) && !StringUtils.isEmpty(this.version)
				&& this.memoryProvisionedMiB != null && !StringUtils.isEmpty(this.memoryProvisionedMiB.toString())
				&& this.memoryReservedMiB != null && !StringUtils.isEmpty(this.memoryReservedMiB.toString())
				&& this.cpuProvisionedMHz != null && !StringUtils.isEmpty(this.cpuProvisionedMHz.toString())
				&& this.numCpuCores != null && !StringUtils.isEmpty(this.numCpuCores.toString())
				&& this.numLogicalProcessors != null && !StringUtils.isEmpty(this.numLogicalProcessors.toString())
				&& this.clockSpeed != null && !StringUtils.isEmpty(this.clockSpeed.toString())
				&& !StringUtils.isEmpty(this.hardwareVendor) && !StringUtils.isEmpty(this.hardwareModel)) {
			return false; // All values not null or not empty
		} else {
			return true; // One or more values are null or empty
		}
	}
}
