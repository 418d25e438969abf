/*
 * A JAXB bean naming the replication software of an array and its version, written as the Name and
 * Version child elements through the annotated getters.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Name and version of the replication software of an array.
 */
@Undocumented
@XmlType(name = "ReplicationSoftware")
public class SraReplicationSoftware {

    private String name;
    /**
     * Kept as a free-form string, so no format or ordering is enforced on the version.
     */
    private String version;

    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = "Version")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "SraReplicationSoftware [name=" + name + ", version=" + version + "]";
    }
}
