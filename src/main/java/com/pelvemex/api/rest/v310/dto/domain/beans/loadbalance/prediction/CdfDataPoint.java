/*
 * Carries one pair of a space value and a cdf value, and VmstoreSpacePrediction lists these. The
 * annotated getters turn both values into XML attributes. toString prints JSON through Gson, which
 * leaves out fields that are null.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@Undocumented
public class CdfDataPoint extends PelvemexObject {

    private Long space;
    private Double cdf;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public Long getSpace() {
        return space;
    }

    public void setSpace(Long space) {
        this.space = space;
    }

    @XmlAttribute
    public Double getCdf() {
        return cdf;
    }

    public void setCdf(Double cdf) {
        this.cdf = cdf;
    }
}
