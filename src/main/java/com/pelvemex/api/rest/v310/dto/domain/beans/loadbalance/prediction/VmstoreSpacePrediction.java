/*
 * Holds one vmstore's space prediction as a list of CdfDataPoint entries and is contained in
 * SpacePrediction. The vmstore id is an attribute, and each point is a child element with its own
 * space and cdf attributes. toString gives Gson JSON.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class VmstoreSpacePrediction extends PelvemexObject {
    private String vmstoreId;
    private List<CdfDataPoint> cdfData;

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

    @XmlElement
    public List<CdfDataPoint> getCdfData() {
        return cdfData;
    }

    public void setCdfData(List<CdfDataPoint> cdfData) {
        this.cdfData = cdfData;
    }
}
