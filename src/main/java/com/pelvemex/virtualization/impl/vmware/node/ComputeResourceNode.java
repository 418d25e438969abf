/*
 * Base node for compute resources that adds an on-appliance flag, a stand-alone host flag and a
 * source of performance statistics to the common VMware node.
 */
package com.pelvemex.virtualization.impl.vmware.node;

import com.pelvemex.util.vmware.VCenterPerformanceInstance;
import com.pelvemex.virtualization.iface.node.OnApplianceNode;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.vmware.vim25.mo.ManagedEntity;

public class ComputeResourceNode extends VmwareNode implements OnApplianceNode {
    protected boolean isOnAppliance;
    protected boolean standAloneHost;
    /**
     * Transient, so Java serialization skips it and it is null after deserialization until
     * setPerformanceInstance is called.
     */
    protected transient VCenterPerformanceInstance performanceInstance;

    public ComputeResourceNode(ManagedEntity entity, ManagedEntity parentEntity, VirtualNode.Type type, VmwareNodeCacheManager cacheManager) {
        super(entity, parentEntity, type, cacheManager);
    }

    /**
     * Rebuilds the base node from the source's entity, parent entity, type and cache manager, then
     * takes its children through getChildren and its default resource pool by reference. The flag
     * is read through the source's getter, so a subclass override runs.
     */
    public ComputeResourceNode(ComputeResourceNode node) {
        super(node.entity, node.parentEntity, node.type, node.cacheManager);

        this.children = node.getChildren();
        this.defaultResourcePool = node.defaultResourcePool;
        isOnAppliance = node.getIsOnAppliance();
        standAloneHost = node.getStandAloneHost();
        performanceInstance = node.performanceInstance;
    }

    @Override
    public boolean getIsOnAppliance() {
        return isOnAppliance;
    }

    public void setIsOnAppliance(boolean val) {
        isOnAppliance = val;
    }

    public boolean getStandAloneHost() {
        return standAloneHost;
    }

    public void setStandAloneHost(boolean val) {
        standAloneHost = val;
    }

    public void setPerformanceInstance(VCenterPerformanceInstance performanceInstance) {
        this.performanceInstance = performanceInstance;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append(super.toString());
        buf.append(" isOnAppliance=").append(isOnAppliance);
        buf.append(", standAloneHost=").append(standAloneHost);
        buf.append(", standAloneHost=").append(standAloneHost);

        return buf.toString();
    }
}
