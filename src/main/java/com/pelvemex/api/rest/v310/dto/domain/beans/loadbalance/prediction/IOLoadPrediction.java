/*
 * Root XML document that groups per-vmstore IO load predictions under one vmstorePoolId attribute,
 * and each of those predictions holds a list of histograms. It has the same structure as the flash
 * miss rate and space prediction roots; only the item type of its list differs.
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
public class IOLoadPrediction extends PelvemexObject {
    private String vmstorePoolId;
    private List<VmstoreIOLoadPrediction> vmstoreIOLoadPredictions;

    @XmlElement
    public List<VmstoreIOLoadPrediction> getVmstoreIOLoadPredictions() {
        return vmstoreIOLoadPredictions;
    }

    public void setVmstoreIOLoadPredictions(List<VmstoreIOLoadPrediction> vmstoreIOLoadPredictions) {
        this.vmstoreIOLoadPredictions = vmstoreIOLoadPredictions;
    }

    @Override
    public String toString() {
        // Gson walks the fields reflectively, so the output nests every vmstore entry and its
        // histograms; null fields are omitted.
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
