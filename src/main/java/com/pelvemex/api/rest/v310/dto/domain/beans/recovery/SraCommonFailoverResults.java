/*
 * Carries the results of a failover: target devices and storage ports, each as a wrapped list.
 * SraFailoverResponse embeds it under the FailoverResults element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@Undocumented
public class SraCommonFailoverResults{
    List<SraDevice> targetDevices;
    List<SraStoragePort> storagePorts;
    
    /**
     * A null list drops the TargetDevices wrapper, and each SraDevice becomes one TargetDevice
     * element.
     */
    @XmlElementWrapper(name="TargetDevices")
    @XmlElement(name="TargetDevice")
    public List<SraDevice> getTargetDevices() {
        return targetDevices;
    }
    public void setTargetDevices(List<SraDevice> targetDevices) {
        this.targetDevices = targetDevices;
    }

    /**
     * Same wrapping rule as the target devices, with StoragePorts around each StoragePort.
     */
    @XmlElementWrapper(name="StoragePorts")
    @XmlElement(name="StoragePort")
    public List<SraStoragePort> getStoragePorts() {
        return storagePorts;
    }
    public void setStoragePorts(List<SraStoragePort> storagePorts) {
        this.storagePorts = storagePorts;
    }

    @Override
    public String toString() {
        return "SraCommonFailoverResults [targetDevices=" + targetDevices + ", storagePorts=" + storagePorts + "]";
    }
    
    
}
