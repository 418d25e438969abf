/*
 * Groups a LicenseCounts and a TrialPeriodSummary into one root element, each marshalled as a
 * nested child element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.license;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@TgcOnly
public class LicenseSummary extends PelvemexObject {
    private LicenseCounts counts;

    private TrialPeriodSummary trialPeriod;

    /**
     * Both children are created here, so the getters return non-null objects unless a setter later
     * stores null.
     */
    public LicenseSummary() {
        this.counts = new LicenseCounts();
        this.trialPeriod = new TrialPeriodSummary();
    }

    /**
     * Gson nests counts and trialPeriod as JSON objects, using each child's fields.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlElement
    public LicenseCounts getCounts() {
        return this.counts;
    }

    public void setCounts(LicenseCounts counts) {
        this.counts = counts;
    }

    @XmlElement
    public TrialPeriodSummary getTrialPeriod() {
        return this.trialPeriod;
    }

    public void setTrialPeriod(TrialPeriodSummary trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

}
