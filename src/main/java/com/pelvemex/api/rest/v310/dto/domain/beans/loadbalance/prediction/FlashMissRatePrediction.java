/*
 * Root XML document that groups per-vmstore flash miss rate estimates under one vmstorePoolId. The
 * pool id is written as an attribute of the root element. Each list entry becomes a child element
 * that uses VmstoreFlashMissRatePrediction's own attribute layout.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class FlashMissRatePrediction extends PelvemexObject {
    private String vmstorePoolId;
    private List<VmstoreFlashMissRatePrediction> vmstoreFlashMissRatePredictions;

    /**
     * There is no wrapper element, so the list is written as repeated elements named after the
     * property; a null list writes none.
     */
    @XmlElement
    public List<VmstoreFlashMissRatePrediction> getVmstoreFlashMissRatePredictions() {
        return vmstoreFlashMissRatePredictions;
    }

    public void setVmstoreFlashMissRatePredictions(List<VmstoreFlashMissRatePrediction> vmstoreFlashMissRatePredictions) {
        this.vmstoreFlashMissRatePredictions = vmstoreFlashMissRatePredictions;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public String getVmstorePoolId() {
        return vmstorePoolId;
    }

    public void setVmstorePoolId(String vmstorePoolId) {
        this.vmstorePoolId = vmstorePoolId;
    }
}
