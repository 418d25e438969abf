/*
 * Captures a cluster's effective memory, effective CPU, core count and thread count from its
 * summary when the node is built, and answers the ComputeResource queries from those cached
 * values. The on-appliance flag is computed from the children on each call rather than kept from a
 * setter, and parent id and type fall back to empty strings. Performance figures are fetched on
 * demand through the performance instance inherited from ComputeResourceNode, keyed by the
 * entity's managed object reference value.
 */
package com.pelvemex.virtualization.impl.vmware.node;

import com.pelvemex.virtualization.iface.node.OnApplianceNode;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.ComputeResourceStats;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ManagedEntity;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Cluster node based on the underlying VmWare SDK ClusterComputeResource object
 */
public class ClusterNode extends ComputeResourceNode implements ComputeResource {
    private static final Logger logger = Logger.getLogger("vcentercache");

    private Long memoryProvisionedMB;   // Effective cluster memory in MB
    private Integer cpuProvisionedMHz;  // Effective cluster CPU in MHz
    private Short numCpuCores;          // Number of cores
    private Short numLogicalProcessors; // Threads

    /**
     * The summary is read only when the entity is a ClusterComputeResource; for any other entity
     * the four values stay null. If the query throws, the error is logged and construction still
     * completes.
     */
    public ClusterNode(ManagedEntity entity, ManagedEntity parentEntity, VirtualNode.Type type, VmwareNodeCacheManager cacheManager) {
        super(entity, parentEntity, type, cacheManager);

        if (entity instanceof ClusterComputeResource) {
            try {
                ClusterComputeResource cluster = (ClusterComputeResource) entity;
                ComputeResourceSummary summary = cluster.getSummary();

                if (summary != null) {
                    memoryProvisionedMB = summary.getEffectiveMemory();
                    cpuProvisionedMHz = summary.getEffectiveCpu();
                    numCpuCores = summary.getNumCpuCores();
                    numLogicalProcessors = summary.getNumCpuThreads();
                }
            } catch (Exception e) {
                logger.error("Failed to query cluster summary info:", e);
            }
        }
    }

    /**
     * super(node) calls node.getIsOnAppliance(); for a ClusterNode source this runs the override
     * below, which recomputes the flag from the children before it is copied.
     */
    public ClusterNode(ClusterNode node) {
        super(node);

        cpuProvisionedMHz = node.getCpuProvisionedMHz();
        numCpuCores = node.getNumCpuCores();
        numLogicalProcessors = node.getNumLogicalProcessors();
        memoryProvisionedMB = node.getMemoryProvisionedMiB();
    }

    /**
     * A null or blank id is ignored, so the existing id is kept.
     */
    public void setId(final String id) {
        if (StringUtils.isNotBlank(id)) {
            this.id = id;
        }
    }

    /**
     * Recomputed on every call, and the result overwrites any value set through setIsOnAppliance.
     * Example: children Datastore, a host reporting false, then a host reporting true give false,
     * then true, and the loop stops; no matching child gives false.
     */
    @Override
    public boolean getIsOnAppliance() {
        isOnAppliance = false;

        for (final VirtualNode node : getChildren()) {
            // A nested cluster is also a ComputeResourceNode, so its own override runs and the
            // check recurses down the tree.
            if (node instanceof HostNode || node instanceof ComputeResourceNode) {
                isOnAppliance = ((OnApplianceNode) node).getIsOnAppliance();
                if (isOnAppliance) {
                    break;
                }
            }
        }

        return isOnAppliance;
    }

    @Override
    public String getResourceType() {
        return this.type.toString();
    }

    /**
     * Returns an empty string, not null, when the node has no parent; the same applies to
     * getParentType.
     */
    @Override
    public String getParentId() {
        String parentId = "";
        if (this.parent != null) {
            parentId = parent.getId();
        }

        return parentId;
    }

    @Override
    public String getParentType() {
        String parentType = "";
        if (this.parent != null) {
            parentType = parent.getType().toString();
        }

        return parentType;
    }

    /**
     * A cluster reports no version, hardware vendor or hardware model; these return null.
     */
    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getHardwareVendor() {
        return null;
    }

    @Override
    public String getHardwareModel() {
        return null;
    }

    @Override
    public Long getMemoryProvisionedMiB() {
        return memoryProvisionedMB;
    }

    @Override
    public Long getMemoryReservedMiB() {
        return null;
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
    public boolean isStandAloneHost() {
        return this.standAloneHost;
    }

    /**
     * performanceInstance must be set through setPerformanceInstance before this method or the
     * next one is called.
     */
    @Override
    public ComputeResourceStats performanceStats() {
        return performanceInstance.getStatsForComputeResource(this.entity.getMOR().getVal());
    }

    @Override
    public ComputeResourceStats currentPerformanceStats() {
        return performanceInstance.getCurrentStatsForComputeResource(this.entity.getMOR().getVal());
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append(super.toString());
        buf.append(", memoryProvisionedMB=").append(memoryProvisionedMB);
        buf.append(", cpuProvisionedMHz=").append(cpuProvisionedMHz);
        buf.append(", numCpuCores=").append(numCpuCores);
        buf.append(", numLogicalProcessors=").append(numLogicalProcessors);

        return buf.toString();
    }
}
