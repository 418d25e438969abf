/*
 * Carries the staging area's free space, used space and error message, plus the list of software
 * packages found there, so that JAXB can marshal them as one root XML element. The three scalar
 * values are written as attributes, and each package becomes a nested element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@TgcOnly
public class ApplianceStagingAreaInfo extends PelvemexObject {
    /**
     * Sizes are kept as strings and passed through unchanged, so any formatting or units come from
     * whoever calls the setter.
     */
    private String stagingAreaFreeSpaceGiB;
    private String stagingAreaUsedSpaceGiB;
    private String stagingAreaErrorMessage;
    private List<ApplianceStagingAvailableSoftware> availableSoftwares;

    @XmlAttribute
    public String getStagingAreaFreeSpaceGiB() {
        return stagingAreaFreeSpaceGiB;
    }

    public void setStagingAreaFreeSpaceGiB(String stagingAreaFreeSpaceGiB) {
        this.stagingAreaFreeSpaceGiB = stagingAreaFreeSpaceGiB;
    }

    @XmlAttribute
    public String getStagingAreaUsedSpaceGiB() {
        return stagingAreaUsedSpaceGiB;
    }

    public void setStagingAreaUsedSpaceGiB(String stagingAreaUsedSpaceGiB) {
        this.stagingAreaUsedSpaceGiB = stagingAreaUsedSpaceGiB;
    }

    @XmlElement
    public List<ApplianceStagingAvailableSoftware> getAvailableSoftwares() {
        return availableSoftwares;
    }

    public void setAvailableSoftwares(List<ApplianceStagingAvailableSoftware> availableSoftwares) {
        this.availableSoftwares = availableSoftwares;
    }

    @XmlAttribute
    public String getStagingAreaErrorMessage() {
        return stagingAreaErrorMessage;
    }

    public void setStagingAreaErrorMessage(String stagingAreaErrorMessage) {
        this.stagingAreaErrorMessage = stagingAreaErrorMessage;
    }

    /**
     * Builds the text through the shared Util.toString helper instead of listing the fields here.
     */
    @Override
    public String toString() {
        return Util.toString(this);
    }
}
