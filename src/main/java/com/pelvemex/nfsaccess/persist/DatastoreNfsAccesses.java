/*
 * Persisted container, aliased "DatastoreNfsAccesses" for XStream, that pairs an enabled flag
 * (false by default) with the list of access rules (empty by default).
 */
package com.pelvemex.nfsaccess.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("DatastoreNfsAccesses")
public class DatastoreNfsAccesses {

    private boolean isEnabled = false;
    private List<DatastoreNfsAccess> configs = new ArrayList<>();

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(final boolean enabled) {
        this.isEnabled = enabled;
    }

    /**
     * Returns the live list, so changes made by the caller change this object.
     */
    public List<DatastoreNfsAccess> getConfigs() {
        return configs;
    }

    public void setConfigs(final List<DatastoreNfsAccess> configs) {
        this.configs = configs;
    }
}
