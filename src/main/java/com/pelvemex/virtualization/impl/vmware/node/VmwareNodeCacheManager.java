/*
 * Keeps one in-memory node per vCenter managed object, keyed by the object's MOR value, so
 * traversal code reuses nodes instead of building duplicates. Virtual machine nodes live in their
 * own LRU cache and all other node types share a second one. Two side maps turn an inventory path
 * or a VM instance UUID into that MOR key. createNode and findNodeByPath check the caches first
 * and go to the factory only on a miss, storing the result through put, which also records both
 * side mappings. One read/write lock guards all four structures, and write-locked methods call
 * read-locked lookups and each other, which the reentrant lock permits.
 */
package com.pelvemex.virtualization.impl.vmware.node;

import com.pelvemex.log.LogThrottler;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.virtualization.iface.node.CacheManager;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Tracks known {@link VmwareNode} by topology traversal. The objective is to eliminate redundant creations
 * and predictably provide lookup of nodes by identifier.
 *
 */
public class VmwareNodeCacheManager implements CacheManager {

    private static final Logger logger = Logger.getLogger("vcentercache");
    /**
     * Holds only nodes of type VirtualMachine; templates and all other types go to otherNodeCache,
     * as chosen by getCacheByType.
     */
    LRUCache<String, VirtualNode> vmNodeCache;
    LRUCache<String, VirtualNode> otherNodeCache;
    ReentrantReadWriteLock cacheLock;
    /**
     * Inventory path to MOR value, added by put and dropped only by remove or clear, so a path can
     * still map to a key whose node the LRU cache has evicted.
     */
    HashMap<String, String> pathToMor;
    /**
     * Instance UUID to MOR value, filled only for nodes whose instance UUID is set.
     */
    HashMap<String, String> uuidToMor;
    /**
     * Static, so a limit read by getCacheCapacity carries over to later instances; these defaults
     * stay if no configuration was ever read.
     */
    private static int maxVmsSupported = 10000;
    private static int otherNodeCacheCapacity = 4500;

    public VmwareNodeCacheManager() {
        getCacheCapacity();
        // The VM cache holds twice the model's VM limit, e.g. a limit of 10000 leaves room for
        // 20000 VM nodes.
        vmNodeCache = new LRUCache<>(2 * maxVmsSupported);
        otherNodeCache = new LRUCache<>(otherNodeCacheCapacity);
        cacheLock = new ReentrantReadWriteLock();
        pathToMor = new HashMap<>();
        uuidToMor = new HashMap<>();
    }

    /**
     * Sizes both caches directly and skips the configuration lookup, so the static limits are
     * neither read nor changed.
     */
    protected VmwareNodeCacheManager(int vmNodeCacheSize, int otherNodeCacheSize) {
        vmNodeCache = new LRUCache<>(vmNodeCacheSize);
        otherNodeCache = new LRUCache<>(otherNodeCacheSize);
        cacheLock = new ReentrantReadWriteLock();
        pathToMor = new HashMap<>();
        uuidToMor = new HashMap<>();
    }

    /**
     * If the VM limit lookup fails, neither static value changes; if only the second value fails
     * to parse, the new VM limit is kept. The other-node capacity falls back to 4500 when its key
     * is absent.
     */
    public void getCacheCapacity() {
        try {
            maxVmsSupported = Constants.getPerModelAsInt("pelvemex.max.vms.supported");
            otherNodeCacheCapacity = Integer.parseInt(Constants.get("pelvemex.vcentercache.othernode.cache.capacity",
                    "4500"));
        } catch (Exception e) {
            logger.debug("Error getting model limits for VMs:" + Log.backtrace(e));
            Log.log(Log.Message.VCACHE_MAX_VMS_SUPPORTED_RETRIEVAL_ERROR, new Object[]{Log.backtrace(e)});
        }
    }

    public VirtualNode createNode(ManagedEntity entity, ManagedEntity parentEntity) {
        return createNode(entity, parentEntity, Boolean.FALSE, null);
    }

    /**
     * An existing node for the entity's MOR is returned as is, so parentEntity, isTemplate and
     * instanceUuid matter only when a new node is built. Lookup and insert share one write lock,
     * so two threads building the same entity end up with one node.
     */
    public VirtualNode createNode(ManagedEntity entity, ManagedEntity parentEntity, Boolean isTemplate, String instanceUuid) {
        cacheLock.writeLock().lock();
        try {
            VirtualNode node = findNodeById(entity.getMOR().getVal());

            if (node == null) {
                node = VmwareNodeFactory.createNode(entity, parentEntity, isTemplate, instanceUuid, this);
                put(node);
            }

            return node;
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * A null reference yields null, and unlike the String overload this one never consults the
     * instance UUID map.
     */
    public VirtualNode findNodeById(ManagedObjectReference mor) {
        cacheLock.readLock().lock();

        try {
            if (mor == null) {
                return null;
            }

            // check first in VM Cache
            VirtualNode node = vmNodeCache.get(mor.getVal());
            // check in other node cache only when VM Cache does not have it
            if (node == null) {
                node = otherNodeCache.get(mor.getVal());
            }
            return node;
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    /**
     * The id may be a MOR value or a VM instance UUID: after a miss in both caches, the MOR key
     * from uuidToMor is tried in both caches, e.g. a UUID mapped to vm-42 returns the node cached
     * under vm-42.
     */
    @Override
    public VirtualNode findNodeById(String id) {
        cacheLock.readLock().lock();
        try {
            // check first in VM Cache
            VirtualNode node = vmNodeCache.get(id);

            // check in other node cache only when VM Cache does not have it
            if (node == null) {
                // check first in other node cache
                node = otherNodeCache.get(id);

                // check using the instance UUID
                if (node == null) {
                    String morKey = uuidToMor.get(id);
                    if (morKey != null) {
                        node = vmNodeCache.get(morKey);

                        // check in other node cache only when VM Cache does not have it
                        if (node == null) {
                            node = otherNodeCache.get(morKey);
                        }
                    }
                }
            }
            return node;
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    @Override
    public VirtualNode findNodeByPath(String path, ServiceInstance serviceInstance) {
        cacheLock.readLock().lock();
        try {
            // inventory path first converted into MOR and in turn MOR is mapped to
            // node object
            String id = pathToMor.get(path);
            // A mapped path returns the cached node when present; vCenter is searched for paths
            // with no mapping or whose node is no longer cached.
            if (id != null) {
                // As above check first in VM Cache
                VirtualNode node = vmNodeCache.get(id);
                if (node == null) {
                    node = otherNodeCache.get(id);
                }
                if (node != null) {
                    return node;
                }
            }
        } finally {
            cacheLock.readLock().unlock();
        }

        // The read lock is released here since creating a node takes the write lock
        ManagedEntity entity = findByPath(path, serviceInstance);
        if (entity == null) {
            return null;
        }
        // Another thread may have cached this entity after the read lock was dropped; createNode
        // looks again under the write lock and returns that node instead of adding a second. A
        // node built here gets no parent entity.
        return createNode(entity, null);
    }

    /**
     * The casts require every stored node to be a VmwareNode; a node with a null instance UUID
     * gets no UUID mapping.
     */
    @Override
    public void put(VirtualNode node) {
        LRUCache<String, VirtualNode> cache = getCacheByType(node.getType());
        cacheLock.writeLock().lock();
        try {
            cache.put(node.getId(), node);
            pathToMor.put(node.getPath(), node.getId());
            if (((VmwareNode) node).getInstanceUuid() != null) {
                uuidToMor.put(((VmwareNode) node).getInstanceUuid(), node.getId());
            }

            // LRUCache reports the entry it dropped to make room; it is logged, passed to
            // LogThrottler, and reset so the next put does not report it again. The evicted node's
            // path and UUID mappings stay in place.
            if (cache.getEldestRemovedEntryKey() != null) {
                logger.debug("VmwareNodeCacheManager: Evicting least recently used entry from cache : Key: "
                        + cache.getEldestRemovedEntryKey() + " Value: " + cache.getEldestRemovedEntryValue());
                LogThrottler.logEveryTenMins(Log.Message.VCACHE_CAPACITY_FULL, cache.getEldestRemovedEntryValue().getId());
                cache.resetEldestRemovedEntryKey();
                cache.resetEldestRemovedEntryValue();
            }
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * The write lock spans both the lookup and the removal, so the node cannot change in between;
     * the id may be a MOR value or an instance UUID, and unknown ids are ignored.
     */
    @Override
    public void remove(String id) {
        cacheLock.writeLock().lock();
        try {
            VirtualNode node = findNodeById(id);
            if (node != null) {
                remove(node);
            }
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * The node is detached from its parent before it leaves the cache for its type and both side
     * maps.
     */
    @Override
    public void remove(VirtualNode node) {
        LRUCache<String, VirtualNode> cache = getCacheByType(node.getType());
        cacheLock.writeLock().lock();
        try {
            VirtualNode parentNode = node.getParent();
            if (parentNode != null) {
                parentNode.removeChild(node);
            }
            cache.remove(node.getId());
            pathToMor.remove(node.getPath());
            if (((VmwareNode) node).getInstanceUuid() != null) {
                uuidToMor.remove(((VmwareNode) node).getInstanceUuid());
            }
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        cacheLock.writeLock().lock();
        try {
            vmNodeCache.clear();
            otherNodeCache.clear();
            pathToMor.clear();
            uuidToMor.clear();
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * Returns a copy taken under the lock, VM nodes first and wrapped read-only, so later cache
     * changes do not show in it.
     */
    public Collection<VirtualNode> getAllNodes() {
        ArrayList<VirtualNode> result = new ArrayList<>();

        cacheLock.writeLock().lock();
        try {
            result = new ArrayList<>(vmNodeCache.values());
            result.addAll(otherNodeCache.values());
        } finally {
            cacheLock.writeLock().unlock();
        }

        return Collections.unmodifiableCollection(result);
    }

    /**
     * Returns a new list in the same order as getAllNodes; an empty nodeTypes yields an empty
     * list.
     */
    public List<VirtualNode> getNodes(List<VirtualNode.Type> nodeTypes) {
        ArrayList<VirtualNode> result = new ArrayList<>();

        cacheLock.writeLock().lock();
        try {
            for  (VirtualNode node : vmNodeCache.values()) {
                if (nodeTypes.contains(node.getType())) {
                    result.add(node);
                }
            }
            for  (VirtualNode node : otherNodeCache.values()) {
                if (nodeTypes.contains(node.getType())) {
                    result.add(node);
                }
            }

        } finally {
            cacheLock.writeLock().unlock();
        }

        return result;
    }

    /*
     * Looks up a managed entity by its inventory path
     */
    private ManagedEntity findByPath(String path, ServiceInstance serviceInstance) {
        ManagedEntity entity = null;

        // Inventory path is URL encoded
        String encodedPath = Util.encodePath(path);

        // Only search while a server connection exists
        if (serviceInstance != null && serviceInstance.getServerConnection() != null) {
            SearchIndex search = serviceInstance.getSearchIndex();

            try {
                // Any failure of the search is logged at debug level and leaves entity null, so
                // the caller treats it like a path with no entity.
                entity = search.findByInventoryPath(encodedPath);
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
            }
        }

        return entity;
    }

    /**
     * Only VirtualMachine goes to the VM cache; a Template is cached alongside the other types.
     */
    private LRUCache<String, VirtualNode> getCacheByType(VirtualNode.Type type) {
        if (type == VirtualNode.Type.VirtualMachine) {
            return vmNodeCache;
        } else {
            return otherNodeCache;
        }
    }
}
