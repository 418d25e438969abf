package com.pelvemex.vm.localhypervisor;

import java.util.Collections;
import java.util.Map;

/**
 * An entity of the local hypervisor's tree: the hypervisor, its datastores and their VMs. Each has
 * a type, a name, a path, an internal (mor) id and an external (instance uuid) id.
 */
public abstract class LocalHypervisorBase {

    protected String type;
    protected String name;
    protected String path;
    protected String internalId;
    protected String externalId;
    /**
     * Not persisted; set again when the tree is rebuilt.
     */
    protected transient LocalHypervisorBase parent;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getExternalInstanceUuid() {
        return externalId;
    }

    public LocalHypervisorBase getParent() {
        return parent;
    }

    public void setParent(LocalHypervisorBase parent) {
        this.parent = parent;
    }

    /**
     * The managed object reference of this entity; none for the hypervisor itself.
     */
    public Object getManagedObjectReference() {
        return null;
    }

    public Map<String, ? extends LocalHypervisorBase> getChildManagedEntity() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type=" + type + ", name=" + name + ", path=" + path + ", internalId="
                + internalId + ", externalId=" + externalId + ", parent=" + (parent == null ? null : parent.getName()) + "]";
    }
}
