/*
 * Holds the IO histograms predicted for one vmstore, as an item of IOLoadPrediction. The vmstore
 * id marshals as an attribute and each histogram as a nested child element, in list order.
 * toString serializes the whole tree with Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class VmstoreIOLoadPrediction extends PelvemexObject {
    private String vmstoreId;
    private List<IOHistogram> histograms;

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
    public List<IOHistogram> getHistograms() {
        return histograms;
    }

    public void setHistograms(List<IOHistogram> histograms) {
        this.histograms = histograms;
    }
}
