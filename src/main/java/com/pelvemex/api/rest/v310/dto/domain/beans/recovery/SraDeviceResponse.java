/*
 * Response root element whose content is the replicated devices under a ReplicatedDevices element.
 * Several classes share the Response root name, so the child element, not the root, tells this
 * response apart.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@Undocumented
public class SraDeviceResponse extends SraResponse {
    private SraReplicatedDevices replicatedDevices;

    @XmlElement(name="ReplicatedDevices")
    public SraReplicatedDevices getReplicatedDevices() {
        return replicatedDevices;
    }

    public void setReplicatedDevices(SraReplicatedDevices replicatedDevices) {
        this.replicatedDevices = replicatedDevices;
    }

    @Override
    public String toString() {
        return "SraDeviceResponse [replicatedDevices=" + replicatedDevices + "]";
    }

}
