/*
 * Contract for a node cache: lookup by id, or by path using a ServiceInstance, plus insertion,
 * removal and clearing.
 */
package com.pelvemex.virtualization.iface.node;

import com.vmware.vim25.mo.ServiceInstance;

public interface CacheManager {
    VirtualNode findNodeById(String id);

    VirtualNode findNodeByPath(String path, ServiceInstance si);

    void put(VirtualNode node);

    void remove(VirtualNode node);

    void remove(String id);

    void clear();
}
