/*
 * Converts the platform's UpgradeInfo into an XML-bound bean that reports an appliance upgrade's
 * state, checksum, version and error message. The converting constructor copies the checksum,
 * error message and version directly and translates the platform state into this class's own enum.
 * All four properties are written as XML attributes.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.platform.UpgradeInfo;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Information about an appliance upgrade.
 */
@XmlRootElement
public class ApplianceUpgradeInfo extends PelvemexObject {

    /**
     * The last four constants have the same names as the UpgradeInfo.UpgradeState values that the
     * constructor maps.
     */
    public enum ApplianceUpgradeState {
        UPGRADEINPROGRESS,
        UPLOADINPROGRESS,
        GOODFILE,
        BADFILE,
        NOFILE
    }

    private ApplianceUpgradeState state;
    private String checksum;
    private String version;
    private String errorMessage;

    /**
     * JAXB needs a no-argument constructor to create instances when it unmarshals.
     */
    public ApplianceUpgradeInfo() {
    }

    public ApplianceUpgradeInfo(UpgradeInfo upgradeInfo) {
        setChecksum(upgradeInfo.checksum);
        setErrorMessage(upgradeInfo.errorMessage);
        // GOODFILE is the default, so any platform state that is not one of the four checked below
        // stays GOODFILE.
        this.setState(ApplianceUpgradeState.GOODFILE);
        // A null upgradeInfo.state throws NullPointerException here, because equals is called on
        // it.
        if (upgradeInfo.state.equals(UpgradeInfo.UpgradeState.BADFILE)) {
            this.setState(ApplianceUpgradeState.BADFILE);
        } else if (upgradeInfo.state.equals(UpgradeInfo.UpgradeState.NOFILE)) {
            this.setState(ApplianceUpgradeState.NOFILE);
        } else if (upgradeInfo.state.equals(UpgradeInfo.UpgradeState.UPGRADEINPROGRESS)) {
            this.setState(ApplianceUpgradeState.UPGRADEINPROGRESS);
        } else if (upgradeInfo.state.equals(UpgradeInfo.UpgradeState.UPLOADINPROGRESS)) {
            this.setState(ApplianceUpgradeState.UPLOADINPROGRESS);
        }
        this.setVersion(upgradeInfo.version);
    }

    @XmlAttribute
    public ApplianceUpgradeState getState() {
        return state;
    }

    public void setState(ApplianceUpgradeState state) {
        this.state = state;
    }

    @XmlAttribute
    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @XmlAttribute
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlAttribute
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
