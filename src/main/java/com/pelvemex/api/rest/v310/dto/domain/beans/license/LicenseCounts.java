/*
 * Carries license counts as four int XML attributes: the basic and advanced tiers, each with a
 * total and a used figure. LicenseSummary creates one in its constructor and nests it as an
 * element. toString renders the object with Gson instead of XML.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.license;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@TgcOnly
public class LicenseCounts extends PelvemexObject {
    /**
     * Primitive ints default to 0, so a freshly built instance reports zero for every count rather
     * than null.
     */
    private int totalBasicLicenses;
    private int usedBasicLicenses;
    private int totalAdvancedLicenses;
    /**
     * Nothing here checks that a used count stays at or below its total, or that a count is
     * non-negative.
     */
    private int usedAdvancedLicenses;

    public LicenseCounts() {
    }

    /**
     * Builds a new Gson on each call and serializes by field, so the JSON keys are the field
     * names, such as totalBasicLicenses.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public int getTotalBasicLicenses() {
        return totalBasicLicenses;
    }

    public void setTotalBasicLicenses(int totalBasicLicenses) {
        this.totalBasicLicenses = totalBasicLicenses;
    }

    @XmlAttribute
    public int getUsedBasicLicenses() {
        return usedBasicLicenses;
    }

    public void setUsedBasicLicenses(int usedBasicLicenses) {
        this.usedBasicLicenses = usedBasicLicenses;
    }

    @XmlAttribute
    public int getTotalAdvancedLicenses() {
        return totalAdvancedLicenses;
    }

    public void setTotalAdvancedLicenses(int totalAdvancedLicenses) {
        this.totalAdvancedLicenses = totalAdvancedLicenses;
    }

    @XmlAttribute
    public int getUsedAdvancedLicenses() {
        return usedAdvancedLicenses;
    }

    public void setUsedAdvancedLicenses(int usedAdvancedLicenses) {
        this.usedAdvancedLicenses = usedAdvancedLicenses;
    }

}
