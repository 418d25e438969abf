/*
 * A resource pool node answers whether it is on the appliance by walking up its ancestors to the
 * nearest cluster, host or compute-resource node and returning that node's answer. With no such
 * ancestor it reports false. Everything else is inherited from VmwareNode.
 */
package com.pelvemex.virtualization.impl.vmware.node;

import com.pelvemex.virtualization.iface.node.OnApplianceNode;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.vmware.vim25.mo.ManagedEntity;

public class ResourcePoolNode extends VmwareNode implements OnApplianceNode {

    public ResourcePoolNode(ManagedEntity entity, ManagedEntity parentEntity, Type type,
            VmwareNodeCacheManager cacheManager)
    {
        super(entity, parentEntity, type, cacheManager);
    }

    @Override
    public boolean getIsOnAppliance()
    {
        OnApplianceNode node = findOnApplianceNode();
        if (node == null) {
            return false;
        }
        return node.getIsOnAppliance();
    }

    protected OnApplianceNode findOnApplianceNode()
    {
        // Each getParent call may resolve an ancestor lazily. The first match is cast to
        // OnApplianceNode, which throws ClassCastException if that node does not implement it.
        VirtualNode node = this.getParent();
        while (node != null) {
            if (Type.ClusterComputeResource == node.getType()) {
                return (OnApplianceNode) node;

            } else if (Type.Host == node.getType()) {
                return (OnApplianceNode) node;

            } else if (Type.ComputeResource == node.getType()) {
                return (OnApplianceNode) node;
            }

            node = node.getParent();
        }

        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("HostNode, ");
        buf.append(super.toString());
        return buf.toString();
    }

}
