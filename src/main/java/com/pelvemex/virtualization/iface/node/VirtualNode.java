/*
 * Contract for a tree node in a virtual inventory: id, name, path, a kind from the nested Type
 * enum, a template flag, one parent and a mutable list of children.
 */
package com.pelvemex.virtualization.iface.node;

import java.util.List;

public interface VirtualNode {
    enum Type {
        Datacenter,
        VirtualMachine,
        Template,
        ComputeResource,
        ClusterComputeResource,
        ResourcePool,
        VirtualApp,
        Host,
        Datastore,
        Folder,
        Other
    }

    String getId();

    String getName();

    String getPath();

    Type getType();

    boolean isTemplate();

    VirtualNode getParent();

    void addChild(VirtualNode child);

    void removeChild(VirtualNode child);

    List<VirtualNode> getChildren();
}
