/*
 * Response root that adds the replication-settings device list, under a ReplicationSettings
 * element, to the log, error and warnings inherited from SraResponse.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement(name = "Response")
public class SraReplicationSettingsResponse extends SraResponse {

    /**
     * Null until set. While null, the ReplicationSettings element is left out of the XML and
     * toString prints null.
     */
    private SraReplicationSettingsDevices replicationSettingsDevices;

    @XmlElement(name = "ReplicationSettings")
    public SraReplicationSettingsDevices getReplicationSettingsDevices() {
        return replicationSettingsDevices;
    }

    public void setReplicationSettingsDevices(SraReplicationSettingsDevices replicationSettingsDevices) {
        this.replicationSettingsDevices = replicationSettingsDevices;
    }

    @Override
    public String toString() {
        return "SraReplicationSettingsResponse [replicationSettings=" + replicationSettingsDevices + "]";
    }
}
