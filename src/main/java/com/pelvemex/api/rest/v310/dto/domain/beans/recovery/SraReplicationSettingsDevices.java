/*
 * Holds the list of replication-settings devices, written as a SourceDevices wrapper with one
 * SourceDevice element per entry.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@Undocumented
public class SraReplicationSettingsDevices {

    /**
     * Starts as an empty list, so an instance that was never set still writes an empty
     * SourceDevices wrapper. setDevices stores the given list as is.
     */
    List<SraReplicationSettingsDevice> devices = new ArrayList<>();

    @XmlElementWrapper(name = "SourceDevices")
    @XmlElement(name = "SourceDevice")
    public List<SraReplicationSettingsDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<SraReplicationSettingsDevice> devices) {
        this.devices = devices;
    }

    @Override
    public String toString() {
        return "SraReplicationSettingsDevices [sourceDevices=" + devices + "]";
    }
}
