/*
 * Builds a snapshot of a VMware host's inventory data once, at construction: product version,
 * hardware model and vendor, memory and CPU capacity, memory reservation, the names of mounted
 * datastores, and each physical NIC serialized as a JSON string. The constructor reads everything
 * from the HostSystem in two independent try blocks, so a failure in one does not discard what the
 * other collected. After that, the getters only return stored fields. Performance stats are
 * fetched on demand through the inherited performanceInstance, keyed by the entity's managed
 * object id. The parent id comes from an explicit setter value, falling back to the parent node's
 * id.
 */
package com.pelvemex.virtualization.impl.vmware.node;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.ComputeResourceStats;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostSystemResourceInfo;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HostNode extends ComputeResourceNode implements ComputeResource {
	private String parentId;
	private String version;
	private String hardwareModel;
	private String hardwareVendor;
	private Long memoryProvisionedMiB;
	private Long memoryReservedMiB;
	private Integer cpuProvisionedMHz;
	private Short numCpuCores;
	private Short numLogicalProcessors;

	/**
	 * Datastore names in the order the host returns them; datastores whose info is null are left
	 * out.
	 */
	private List<String> mountDatastores = new ArrayList<String>();

	/**
	 * One JSON string per PhysicalNic, produced by XStream in the constructor.
	 */
	List<String> physicalNicInfo = new ArrayList<String>();

	/**
	 * One static timer shared by every HostNode; each constructor run starts and stops it and logs
	 * its text at debug level.
	 */
	private static PerformanceTimer timer = new PerformanceTimer("HostNodeTimer");

	public HostNode(ManagedEntity entity, ManagedEntity parentEntity, VirtualNode.Type type,
			VmwareNodeCacheManager cacheManager, Logger logger) {
		super(entity, parentEntity, type, cacheManager);

		// Started before the type check so that the finally block stops it even on the early
		// return below.
		timer.start();
		try {
			// Entities that are not a HostSystem keep only the base-class fields: every host field
			// stays null and both lists stay empty.
			if (!(entity instanceof HostSystem)) {
				return;
			}

			HostSystem host = null;
			// Any exception here skips the rest of this block, leaving later fields null. The NIC
			// lookup below still runs because host is already assigned.
			try {
				host = (HostSystem) entity;

				// get host summary data
				HostListSummary hostSummary = host.getSummary();
				if (hostSummary != null) {
					HostConfigSummary hostConfig = hostSummary.getConfig();
					if (hostConfig != null) {
						AboutInfo aboutInfo = hostConfig.getProduct();
						if (aboutInfo != null) {
							this.version = aboutInfo.getFullName();
						}
					}

					HostHardwareSummary hardwareSummary = hostSummary.getHardware();
					if (hardwareSummary != null) {
						long memorySizeBytes = hardwareSummary.getMemorySize();
						// Converts bytes to MiB, e.g. 68719476736 / 1048576 = 65536; a size of
						// zero or less leaves the field null.
						if (memorySizeBytes > 0) {
							this.memoryProvisionedMiB = memorySizeBytes / (1024L * 1024L);
						}

						// The CPU total multiplies the per-core clock by physical cores, not
						// threads, e.g. 2400 MHz × 16 cores = 38400 MHz.
						this.numCpuCores = hardwareSummary.getNumCpuCores();
						this.numLogicalProcessors = hardwareSummary.getNumCpuThreads();

						// Total CPU in MHz
						this.cpuProvisionedMHz = hardwareSummary.getCpuMhz() * this.numCpuCores;
					}
				}

				HostHardwareInfo hardwareInfo = host.getHardware();
				if (hardwareInfo != null) {
					HostSystemInfo sysInfo = hardwareInfo.getSystemInfo();
					if (sysInfo != null) {
						this.hardwareModel = sysInfo.getModel();
						this.hardwareVendor = sysInfo.getVendor();
					}
				}

				// Need getSystemResources() to get reserve memory.
				HostSystemResourceInfo systemResourceInfo = host.getSystemResources();
				if (systemResourceInfo != null && systemResourceInfo.getConfig() != null) {
					ResourceAllocationInfo resourceAllocationInfo = systemResourceInfo.getConfig()
							.getMemoryAllocation();
					if (resourceAllocationInfo != null) {
						// Stored as returned, without the byte-to-MiB division applied to
						// memoryProvisionedMiB.
						this.memoryReservedMiB = resourceAllocationInfo.getReservation();
					}
				}

				// get the datastores, the host will mount
				Datastore[] datastores = host.getDatastores();
				if (datastores != null && datastores.length > 0) {
					if (logger != null) {
						logger.trace("Mount datastores for host " + host.getName());
					}
					for (Datastore ds : datastores) {
						// getInfo() is called again for each use rather than held in a local.
						if (ds != null && ds.getInfo() != null) {
							mountDatastores.add(ds.getInfo().getName());
							if (logger != null) {
								logger.trace("--- datastore " + ds.getInfo().getName());
							}
						}
					}

				}
			} catch (Exception ex) {
				if (logger != null) {
					// toString here reports whatever fields were filled before the failure.
					logger.debug("Failed to query addtional host info: " + this.toString() + ", " + Log.backtrace(ex));
				}
			}

			// find physical nics for the host
			if (host != null) {
				// Kept separate from the block above, so a NIC failure cannot erase the hardware
				// and datastore data, and vice versa.
				try {
					HostConfigInfo hostConfig = host.getConfig();
					if (hostConfig != null) {
						HostNetworkInfo hostNetwork = hostConfig.getNetwork();
						if (hostNetwork != null) {
							PhysicalNic[] pNics = hostNetwork.getPnic();
							if (pNics != null) {
								// serialize each PhysicalNic as JSON with XStream
								XStream stream = new XStream(new JettisonMappedXmlDriver());

								// One XStream instance with the Jettison driver is reused for
								// every NIC in this host.
								for (PhysicalNic nic : pNics) {
									physicalNicInfo.add(stream.toXML(nic));
								}
							}
						}
					}
				} catch (Exception ex) {
					if (logger != null) {
						String key = null;
						String baseKey = "vcenter-cache-getPnic";
						if (host != null) {
							// The key carries the host's managed object id, so each host's pNic
							// failures are throttled separately under a one-day interval.
							key = baseKey + "-" + host.getMOR().getVal();
						} else {
							key = baseKey;
						}

						LogThrottler.register(key, LogInterval.DAY);
						LogThrottler.logDebug(logger, key,
								"Failed to get pNics: " + this.toString() + ", " + Log.backtrace(ex));
					}
				}
			}
		} finally {
			// Runs after the early return as well as after both try blocks.
			timer.stop();
			if (logger != null) {
				logger.debug(timer.toString());
			}
		}
	}

	/**
	 * Scalar fields are copied, but both lists are shared by reference because the getters return
	 * the fields themselves, so changes to either node's list show in the other. parentId is read
	 * from the field, so no parent fallback is baked in.
	 */
	public HostNode(HostNode node) {
		super(node);

		parentId = node.parentId;
		version = node.getVersion();
		hardwareModel = node.getHardwareModel();
		hardwareVendor = node.getHardwareVendor();
		cpuProvisionedMHz = node.getCpuProvisionedMHz();
		numCpuCores = node.getNumCpuCores();
		numLogicalProcessors = node.getNumLogicalProcessors();
		memoryProvisionedMiB = node.getMemoryProvisionedMiB();
		memoryReservedMiB = node.getMemoryReservedMiB();
		physicalNicInfo = node.getPhysicalNicInfo();
		mountDatastores = node.getMountDatastores();
	}

	public void setId(String id) {
		// A blank argument is ignored and the previous id kept; the id cannot be cleared this way.
		if (StringUtils.isNotBlank(id)) {
			this.id = id;
		}
	}

	public void setParentId(String parentId) {
		if (StringUtils.isNotBlank(parentId)) {
			this.parentId = parentId;
		}
	}

	@Override
	public String getResourceType() {
		return this.type.toString();
	}

	@Override
	public String getParentId() {
		// An explicit parentId wins; otherwise the id of the already-linked parent is used, read
		// from the field without triggering a lookup. The result is "" when neither exists.
		String parentId = "";
		if (StringUtils.isNotEmpty(this.parentId)) {
			parentId = this.parentId;
		} else if (parent != null) {
			parentId = parent.getId();
		}
		return parentId;
	}

	@Override
	public String getParentType() {
		String parentType = "";
		if (parent != null) {
			parentType = parent.getType().toString();
		}
		return parentType;
	}

	@Override
	public boolean isStandAloneHost() {
		return standAloneHost;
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

	@Override
	public Long getMemoryProvisionedMiB() {
		return memoryProvisionedMiB;
	}

	@Override
	public Long getMemoryReservedMiB() {
		return memoryReservedMiB;
	}

	@Override
	public Integer getCpuProvisionedMHz() {
		return cpuProvisionedMHz;
	}

	@Override
	public Short getNumCpuCores() {
		return numCpuCores;
	}

	@Override
	public Short getNumLogicalProcessors() {
		return numLogicalProcessors;
	}

	@Override
	public ComputeResourceStats performanceStats() {
		// Keyed by the entity's MOR value rather than getId(), so an id changed through setId does
		// not affect which stats are fetched.
		return this.performanceInstance.getStatsForComputeResource(this.entity.getMOR().getVal());
	}

	@Override
	public ComputeResourceStats currentPerformanceStats() {
		return this.performanceInstance.getCurrentStatsForComputeResource(this.entity.getMOR().getVal());
	}

	public List<String> getPhysicalNicInfo() {
		return this.physicalNicInfo;
	}

	@Override
	public String toString() {
		// Starts with the base-class text, which may trigger parent lookups and path building. The
		// lists print through List.toString.
		StringBuilder buf = new StringBuilder();

		buf.append(super.toString());
		buf.append(" version=");
		buf.append(this.version);
		buf.append(", hardwareModel=");
		buf.append(this.hardwareModel);
		buf.append(", hardwareVendor=");
		buf.append(this.hardwareVendor);
		buf.append(", memoryProvisionedMB=");
		buf.append(this.memoryProvisionedMiB);
		buf.append(", memoryReservedMB=");
		buf.append(this.memoryReservedMiB);
		buf.append(", cpuProvisionedMHz=");
		buf.append(this.cpuProvisionedMHz);
		buf.append(", numCpuCores=");
		buf.append(this.numCpuCores);
		buf.append(", numLogicalProcessors=");
		buf.append(this.numLogicalProcessors);
		buf.append(", physicalNicInfo=");
		buf.append(this.physicalNicInfo);
		buf.append(", mountDatastores=");
		buf.append(this.mountDatastores);

		return buf.toString();
	}

	public List<String> getMountDatastores() {
		return mountDatastores;
	}

	public void setMountDatastores(List<String> mountDatastores) {
		// Stores the caller's list itself, not a copy.
		this.mountDatastores = mountDatastores;
	}
}
