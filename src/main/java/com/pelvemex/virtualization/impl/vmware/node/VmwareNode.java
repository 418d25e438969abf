/*
 * Wraps a vSphere ManagedEntity as a node in an inventory tree. The constructor copies the
 * entity's name and managed object id, then resolves its parent through the cache manager, which
 * adds this node to the parent's children. A resource pool directly under a host, compute resource
 * or cluster also becomes that parent's default resource pool. The path is built by climbing
 * getParent to the root and joining names with "/". Transient fields hold the live vSphere handles
 * and lookup state, which Java serialization skips.
 */
package com.pelvemex.virtualization.impl.vmware.node;

import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class VmwareNode implements VirtualNode {
    private static final Logger logger = Logger.getLogger("vcentercache");

    String id;
    String instanceUuid;
    String name;
    String path;
    Type type;
    VirtualNode parent;
    transient ManagedEntity parentEntity;
    List<VirtualNode> children = new ArrayList<VirtualNode>();
    VirtualNode defaultResourcePool;
    transient ManagedEntity entity;
    transient VmwareNodeCacheManager cacheManager;
    /**
     * Set when the last parent lookup on this node threw; buildPath reads it on the topmost node
     * it reached.
     */
    transient boolean parentLookupFailed;
    transient boolean pathIncomplete;

    static final String BuildPathTimerLogKey = "VMwareNode.BuildPathTimer";
    static {
        // Registered at class load, so throttled build-path logging uses a ten-minute interval.
        LogThrottler.register(BuildPathTimerLogKey, LogInterval.TEN_MIN);
    }

    /**
     * Shared by all nodes, so its text reflects every buildPath call, not one node's.
     */
    static PerformanceTimer buildPathTimer = new PerformanceTimer("build VmwareNode path");

    public VmwareNode(ManagedEntity entity, ManagedEntity parentEntity, Type type, VmwareNodeCacheManager cacheManager)
    {
        this.entity = entity;

        this.name = this.entity.getName();
        this.id = this.entity.getMOR().getVal();
        this.cacheManager = cacheManager;
        this.type = type;
        this.parentEntity = parentEntity;
        // Links this node into its parent before any subclass constructor body runs, so the parent
        // holds this node while subclass fields are still unset.
        getParent();
    }

    @Override
    public VirtualNode getParent()
    {
        // Once resolved, the parent is never looked up again. After a failure it is normally still
        // null, so the next call retries.
        if (parent != null) {
            return parent;
        }

        try {
            parentLookupFailed = false;
            // A parent entity passed to the constructor is preferred over asking the entity.
            if (this.parentEntity == null) {
                this.parentEntity = this.entity.getParent();
            }

            // A root returns null without marking a failure.
            if (this.parentEntity == null) {
                return null;
            }

            VirtualNode parentNode = cacheManager.createNode(parentEntity, null);
            this.parent = parentNode;
            this.parent.addChild(this);

            // Only a resource pool whose direct parent is a host, compute resource or cluster
            // registers itself. The cast requires that parent to be a VmwareNode.
            if (Type.ResourcePool.equals(this.getType())
                    && (Type.Host == this.parent.getType()
                            || Type.ComputeResource == this.parent.getType()
                            || Type.ClusterComputeResource == this.parent.getType()))
            {
                ((VmwareNode) this.parent).setResourcePool(this);
            }
        } catch (Exception ex) {
            // Returns whatever parent was assigned before the exception, usually null.
            parentLookupFailed = true;
            logger.warn(ex.toString(), ex);
        }

        return parent;
    }

    @Override
    public List<VirtualNode> getChildren()
    {
        return this.children;
    }

    @Override
    public void addChild(VirtualNode child)
    {
        // Children already present by equals() are not added twice.
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    @Override
    public void removeChild(VirtualNode child)
    {
        if (child != null && children.remove(child)) {
        }
    }

    @Override
    public String getId()
    {
        return id;
    }

    public String getInstanceUuid()
    {
        return instanceUuid;
    }

    public void setInstanceUuid(String value)
    {
        this.instanceUuid = value;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getPath()
    {
        // The path is cached after the first complete build and is not rebuilt if the ancestry
        // changes later.
        if (path != null) {
            return path;
        }

        // An incomplete path is returned but not cached, so later calls rebuild it once the
        // ancestry resolves.
        String built = buildPath();
        if (!pathIncomplete) {
            this.path = built;
        }
        return built;
    }

    @Override
    public Type getType()
    {
        return type;
    }

    @Override
    public boolean isTemplate()
    {
        return Type.Template.equals(this.getType());
    }

    public void setResourcePool(VirtualNode node)
    {
        this.defaultResourcePool = node;
    }

    public VirtualNode getDefaultResourcePool()
    {
        return this.defaultResourcePool;
    }

    String buildPath()
    {
        buildPathTimer.start();

        // Names are collected child-first and then popped from the end, e.g. VM, Host, Cluster,
        // Datacenter becomes "/Datacenter/Cluster/Host/VM".
        LinkedList<String> items = new LinkedList<String>();
        VirtualNode node = this;
        VirtualNode last = this;
        while (node != null) {
            items.add(node.getName());
            last = node;
            node = node.getParent();
        }
        // The path counts as truncated only when the topmost node reached stopped because its
        // lookup threw, not because it is a true root.
        this.pathIncomplete = last instanceof VmwareNode && ((VmwareNode) last).parentLookupFailed;

        StringBuilder buf = new StringBuilder();
        while (!items.isEmpty()) {
            buf.append("/");
            buf.append(items.removeLast());
        }

        buildPathTimer.stop();
        LogThrottler.logDebug(logger, BuildPathTimerLogKey, buildPathTimer.toString());

        return buf.toString();
    }

    public ManagedObjectReference getMOR()
    {
        return this.entity.getMOR();
    }

    public boolean isCustomResourcePool()
    {
        // A custom pool is a resource pool nested in another resource pool; pools directly under a
        // host or cluster are not. Checking may trigger a parent lookup.
        if (Type.ResourcePool != getType()) {
            return false;
        }

        VirtualNode parentNode = getParent();
        if (parentNode == null) {
            return false;
        }

        if (Type.ResourcePool.equals(parentNode.getType())) {
            return true;
        }

        return false;
    }

    @Override
    public String toString()
    {
        // Calls getPath, isCustomResourcePool and getParent, so printing a node can resolve
        // parents and cache its path. entity must be non-null.
        StringBuilder buf = new StringBuilder();
        buf.append("class=");
        buf.append(this.entity.getClass().getName());
        buf.append(", name=");
        buf.append(name);
        buf.append(", id=");
        buf.append(id);
        buf.append(", instanceUuid=");
        buf.append(instanceUuid);
        buf.append(", type=");
        buf.append(getType());
        buf.append(", path=");
        buf.append(getPath());
        buf.append(", isCustomResourcePool=");
        buf.append(this.isCustomResourcePool());
        buf.append(", parent=");
        if (getParent() != null) {
            buf.append(getParent().getName());
        } else {
            buf.append("n/a");
        }
        buf.append(", defaultResourcePool=");
        if (this.defaultResourcePool != null) {
            buf.append(this.defaultResourcePool.getName());
        } else {
            buf.append("n/a");
        }

        List<String> childrenNames = new ArrayList<String>();
        for (VirtualNode child : children) {
            childrenNames.add(child.getName());
        }
        buf.append(", children=");
        buf.append(childrenNames.toString());

        return buf.toString();
    }
}
