/*
 * Builds the node object for a vCenter managed entity, choosing the node class from the entity's
 * kind. parseType maps the entity's runtime class to a VirtualNode.Type and asks vCenter whether a
 * VM is a template only when the caller does not say. createNode then picks a subclass for VMs,
 * hosts, compute resources, clusters and resource pools, or a plain VmwareNode for any other type.
 * Nodes are given the cache manager but are not stored here; VmwareNodeCacheManager does the
 * caching.
 */
package com.pelvemex.virtualization.impl.vmware.node;

import com.pelvemex.util.Log;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.iface.node.VirtualNode.Type;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import org.apache.log4j.Logger;

/**
 * This class has methods to create a {@link VmwareNode} from a given {@link ManagedEntity}
 *
 *
 */
public class VmwareNodeFactory {

    private static final Logger logger = Logger.getLogger("vcentercache");

    /**
     * Instantiate a new node object.
     * @param entity         The {@link ManagedEntity} to be cached.
     * @param parentEntity   The {@link ManagedEntity} parent.
     * @param cacheManager Cache manager instance
     * @return The {@link VirtualNode}
     */
    public static VirtualNode createNode(ManagedEntity entity, ManagedEntity parentEntity, VmwareNodeCacheManager cacheManager) {
        // Passes Boolean.FALSE rather than null, so the entity is never queried for template
        // status and a VM always becomes a VirtualMachine node.
        return createNode(entity, parentEntity, Boolean.FALSE, null, cacheManager);
    }

    /**
     * Instantiate a new node object.
     * @param entity         The {@link ManagedEntity} to be cached.
     * @param parentEntity   The {@link ManagedEntity} parent.
     * @param isTemplate     If the entity is VM template
     * @param instanceUuid   Instance UUID
     * @param cacheManager Cache manager instance
     * @return The {@link VirtualNode}
     */
    public static VirtualNode createNode(ManagedEntity entity, ManagedEntity parentEntity, Boolean isTemplate, String instanceUuid, VmwareNodeCacheManager cacheManager) {
        VirtualNode node = null;

        final Type type = parseType(entity, isTemplate);

        // Only VirtualMachine nodes receive the instance UUID; a Template gets a plain VmwareNode
        // with none, so the cache cannot find it by UUID.
        if (Type.VirtualMachine.equals(type)) {
            node = new VmwareNode(entity, parentEntity, type, cacheManager);
            ((VmwareNode)node).setInstanceUuid(instanceUuid);
        } else if (Type.Host.equals(type)){
            node = new HostNode(entity, parentEntity, type, cacheManager, logger);
        } else if (Type.ComputeResource.equals(type)){
            node = new ComputeResourceNode(entity, parentEntity, type, cacheManager);
        } else if (Type.ClusterComputeResource.equals(type)){
            node = new ClusterNode(entity, parentEntity, type, cacheManager);
        } else if (Type.ResourcePool.equals(type)){
            node = new ResourcePoolNode(entity, parentEntity, type, cacheManager);
        } else {
            node = new VmwareNode(entity, parentEntity, type, cacheManager);
        }


        return node;
    }

    /**
     * A null isTemplate makes the VM's status come from parseIsTemplate. ClusterComputeResource is
     * tested before ComputeResource because a cluster is also a ComputeResource and would
     * otherwise map to the wider type. Any exception while classifying is logged and yields
     * Type.Other, as does an entity of none of the listed kinds.
     */
    public static Type parseType(ManagedEntity entity, Boolean isTemplate) {
        try {
            if (entity instanceof VirtualMachine) {
                boolean parsedIsTemplate = false;
                if (isTemplate != null) {
                    parsedIsTemplate = isTemplate;
                } else {
                    parsedIsTemplate = parseIsTemplate((VirtualMachine) entity);
                }

                if (parsedIsTemplate) {
                    return Type.Template;
                }

                return Type.VirtualMachine;
            } else if (entity instanceof Folder) {
                return Type.Folder;
            } else if (entity instanceof Datacenter) {
                return Type.Datacenter;
            } else if (entity instanceof Datastore) {
                return Type.Datastore;
            } else if (entity instanceof ResourcePool) {
                return Type.ResourcePool;
            } else if (entity instanceof VirtualApp) {
                return Type.VirtualApp;
            } else if (entity instanceof ClusterComputeResource) {
                return Type.ClusterComputeResource;
            } else if (entity instanceof ComputeResource) {
                return Type.ComputeResource;
            } else if (entity instanceof HostSystem) {
                return Type.Host;
            }
        } catch(Exception ex) {
            logger.debug("Failed to getType() " +Log.backtrace(ex));
        }

        return Type.Other;
    }

    /**
     * Compares the exact class, so subclasses of VirtualMachine and all other entities count as
     * not templates, and so does a VM whose config comes back null.
     */
    public static Boolean parseIsTemplate(ManagedEntity entity) {
        if (!VirtualMachine.class.equals(entity.getClass())) {
            return Boolean.FALSE;
        }

        VirtualMachineConfigInfo vmConfigInfo = ((VirtualMachine)entity).getConfig();
        if (vmConfigInfo != null && vmConfigInfo.isTemplate()) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
