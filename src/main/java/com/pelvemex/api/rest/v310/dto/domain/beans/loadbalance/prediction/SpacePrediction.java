/*
 * Root XML document that pairs a vmstorePoolId attribute with a list of per-vmstore space
 * predictions, each carrying its own cdf data points. The marshalled tree therefore runs pool,
 * then vmstore, then point.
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
public class SpacePrediction extends PelvemexObject {
    private String vmstorePoolId;
    private List<VmstoreSpacePrediction> vmstoreSpacePredictions;

    /**
     * Written as repeated child elements with no wrapper; list order is kept in the output, and a
     * null list produces no children.
     */
    @XmlElement
    public List<VmstoreSpacePrediction> getVmstoreSpacePredictions() {
        return vmstoreSpacePredictions;
    }

    public void setVmstoreSpacePredictions(List<VmstoreSpacePrediction> vmstoreSpacePredictions) {
        this.vmstoreSpacePredictions = vmstoreSpacePredictions;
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
