/*
 * Serializable cache entry for one datacenter that indexes its datastores by name; only package or
 * subclass code can create it or add datastores, while others read through getters.
 */
package com.pelvemex.util.vmware;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * Cached information about a vCenter Datacenter.
 */
public class DatacenterCacheObj implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private HashMap<String /* datastore Name */, DatastoreCacheObj> datastores = new HashMap<>();

    protected DatacenterCacheObj(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Keyed on the datastore's own name, so adding another datastore with the same name replaces
     * the earlier one, and lookups return the latest.
     */
    protected void addDatastore(DatastoreCacheObj ds) {
        this.datastores.put(ds.getName(), ds);
    }

    public Collection<DatastoreCacheObj> getDatastores() {
        return Collections.unmodifiableCollection(datastores.values());
    }

    public DatastoreCacheObj getDatastoreByName(String name) {
        return datastores.get(name);
    }

    @Override
    public String toString() {
        return "DATACENTER[name=" + name + ",num_datastores=" + datastores.size() + "]";
    }

}
