/*
 * Holds the remaining evaluation time in minutes as a long XML attribute, nested by
 * LicenseSummary.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.license;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TrialPeriodSummary extends PelvemexObject {
    /**
     * Defaults to 0 and accepts any long, including negative values.
     */
    private long evalRemainingMinutes;

    public TrialPeriodSummary() {
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public long getEvalRemainingMinutes() {
        return evalRemainingMinutes;
    }

    public void setEvalRemainingMinutes(long evalRemainingMinutes) {
        this.evalRemainingMinutes = evalRemainingMinutes;
    }

}
