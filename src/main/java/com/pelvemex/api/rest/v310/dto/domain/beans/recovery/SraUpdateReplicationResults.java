/*
 * Device list returned by the restore- and reverse-replication responses, written as a Devices
 * wrapper holding one Device element per entry.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@Undocumented
public class SraUpdateReplicationResults {

    /**
     * Package-visible and initialized empty, so a new instance writes an empty Devices wrapper
     * instead of none.
     */
    List<SraDevice> devices = new ArrayList<>();

    @XmlElementWrapper(name = "Devices")
    @XmlElement(name = "Device")
    public List<SraDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<SraDevice> devices) {
        this.devices = devices;
    }

    @Override
    public String toString() {
        return "SraUpdateReplicationResults [devices=" + devices + "]";
    }
}
