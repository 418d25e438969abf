/*
 * Holds one vmstore's estimated flash miss rate and is listed inside FlashMissRatePrediction. Both
 * the vmstore id and the rate marshal as XML attributes, so an entry is a single element with no
 * content. toString emits Gson JSON without null fields.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class VmstoreFlashMissRatePrediction extends PelvemexObject {
    private String vmstoreId;
    private Double estimatedFlashMissRate;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public String getVmstoreId() {
        return vmstoreId;
    }

    public void setVmstoreId(String vmstoreId) {
        this.vmstoreId = vmstoreId;
    }

    @XmlAttribute
    public Double getEstimatedFlashMissRate() {
        return estimatedFlashMissRate;
    }

    public void setEstimatedFlashMissRate(Double estimatedFlashMissRate) {
        this.estimatedFlashMissRate = estimatedFlashMissRate;
    }
}
