/*
 * Groups NFS access rules with a flag that turns the whole feature on or off. The rules are
 * written as config elements inside a configs wrapper, and the flag is written as an attribute.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Information about whether access to any datastore client is allowed or not.
 */
@XmlRootElement
public class DatastoreNfsAccesses extends PelvemexObject {

    private boolean isEnabled = false;
    /**
     * Starts as an empty list, so getConfigs returns null only after setConfigs(null).
     */
    private List<DatastoreNfsAccess> configs = new ArrayList<>();

    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    @XmlElementWrapper(name = "configs")
    @XmlElement(name = "config")
    public List<DatastoreNfsAccess> getConfigs() {
        return configs;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list appear here.
     */
    public void setConfigs(List<DatastoreNfsAccess> configs) {
        this.configs = configs;
    }
}
