/*
 * A JAXB bean that ties a device id, written as the id attribute, to a ReplicationSettings child
 * element of the wrapper type.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The replication settings of one source device.
 */
@Undocumented
@XmlType(name = "ReplicationSettingsDevice")
public class SraReplicationSettingsDevice {

    private String id;
    /**
     * When null, the ReplicationSettings element is left out of the output; no default value is
     * filled in.
     */
    private SraReplicationSettingsWrapper replicationSettings;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement(name = "ReplicationSettings")
    public SraReplicationSettingsWrapper getReplicationSettings() {
        return replicationSettings;
    }

    public void setReplicationSettings(SraReplicationSettingsWrapper replicationSettings) {
        this.replicationSettings = replicationSettings;
    }

    @Override
    public String toString() {
        // Nested settings print through the wrapper's toString, or as null when unset.
        return "SraReplicationSettingsDevice [id=" + id + ", replicationSettings=" + replicationSettings + "]";
    }
}
