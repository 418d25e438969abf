/*
 * Source-device entry that adds its paired target device, under a TargetDevice element, to the
 * fields of SraBaseDevice.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains information specific to a source device
 */
@Undocumented
@XmlType(name = "SourceDevice")
public class SraSourceDevice extends SraBaseDevice {
    private SraDevice targetDevice;

    @XmlElement(name = "TargetDevice")
    public SraDevice getTargetDevice() {
        return targetDevice;
    }

    public void setTargetDevice(SraDevice targetDevice) {
        this.targetDevice = targetDevice;
    }

    @Override
    public String toString() {
        // Prints only the target device, without any fields inherited from SraBaseDevice.
        return "SraSourceDevice [targetDevice=" + targetDevice + "]";
    }
}
