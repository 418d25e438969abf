/*
 * Wraps a datastore's list of NFS access rules together with an on/off switch, marshalled as an
 * isEnabled attribute plus one configs element per rule.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DatastoreNfsAccesses extends PelvemexObject {
    private boolean isEnabled = false;
    /**
     * Starts empty so that a fresh object marshals with no rules instead of a null list; the
     * getter hands out this same list, so changes to it change this object.
     */
    private List<DatastoreNfsAccess> configs = new ArrayList<>();

    @XmlAttribute
    public boolean getIsEnabled() { return isEnabled; }

    public void setIsEnabled(final boolean enabled) { isEnabled = enabled; }

    @XmlElement(name = "configs")
    public List<DatastoreNfsAccess> getConfigs() { return configs;}

    public void setConfigs(final List<DatastoreNfsAccess> configs) { this.configs = configs; }
}
