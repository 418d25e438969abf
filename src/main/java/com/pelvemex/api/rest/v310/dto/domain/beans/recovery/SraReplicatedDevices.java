/*
 * Groups the target devices, storage ports and source devices of one replicated-device entry for
 * XML binding. Each list is written inside its own wrapper element with one child element per
 * item, and toString prints all three lists.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@Undocumented
@XmlType(name = "ReplicatedDevice")
public class SraReplicatedDevices {

    /**
     * All three lists start null and stay null until set, and JAXB omits the wrapper element of a
     * null list. An empty list still writes an empty wrapper.
     */
    private List<SraDevice> targetDevices;
    private List<SraStoragePort> storagePorts;
    private List<SraSourceDevice> sourceDevices;

    /**
     * The getter and setter pass the list itself rather than a copy, so changes made through
     * either reference show up in the XML.
     */
    @XmlElementWrapper(name = "TargetDevices")
    @XmlElement(name = "TargetDevice")
    public List<SraDevice> getTargetDevices() {
        return targetDevices;
    }

    public void setTargetDevices(List<SraDevice> targetDevices) {
        this.targetDevices = targetDevices;
    }

    @XmlElementWrapper(name = "StoragePorts")
    @XmlElement(name = "StoragePort")
    public List<SraStoragePort> getStoragePorts() {
        return storagePorts;
    }

    public void setStoragePorts(List<SraStoragePort> storagePorts) {
        this.storagePorts = storagePorts;
    }

    @XmlElementWrapper(name = "SourceDevices")
    @XmlElement(name = "SourceDevice")
    public List<SraSourceDevice> getSourceDevices() {
        return sourceDevices;
    }

    public void setSourceDevices(List<SraSourceDevice> sourceDevices) {
        this.sourceDevices = sourceDevices;
    }

    @Override
    public String toString() {
        return "SraReplicatedDevices [targetDevices=" + targetDevices + ", storagePorts=" + storagePorts + ", sourceDevices="
                + sourceDevices + "]";
    }
}
