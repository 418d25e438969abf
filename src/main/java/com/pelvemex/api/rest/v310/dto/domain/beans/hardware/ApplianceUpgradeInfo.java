/*
 * Reports the state of an appliance upgrade file to the REST layer, along with its checksum,
 * version and any error message. The converting constructor copies a platform UpgradeInfo into
 * this bean and translates its state into the local ApplianceUpgradeState. The getters then hand
 * the values to JAXB as attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.platform.UpgradeInfo;
import com.pelvemex.platform.UpgradeInfo.UpgradeState;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApplianceUpgradeInfo extends PelvemexObject {
    private ApplianceUpgradeState state;
    private String checksum;
    private String version;
    private String errorMessage;

    public enum ApplianceUpgradeState {
        UPGRADEINPROGRESS, UPLOADINPROGRESS, GOODFILE, BADFILE, NOFILE
    }

    public ApplianceUpgradeInfo() {
    }

    /**
     * upgradeInfo and its state must not be null, since both are dereferenced. The checksum, error
     * message and version are copied unchanged.
     */
    public ApplianceUpgradeInfo(UpgradeInfo upgradeInfo) {
        setChecksum(upgradeInfo.checksum);
        setErrorMessage(upgradeInfo.errorMessage);
        // Platform states without a specific mapping are reported as GOODFILE
        setState(ApplianceUpgradeState.GOODFILE);
        // The platform state is compared against each case in turn, e.g. UpgradeState.NOFILE maps
        // to ApplianceUpgradeState.NOFILE; the first match overwrites the GOODFILE preset.
        if (upgradeInfo.state.equals(UpgradeState.BADFILE)) {
            setState(ApplianceUpgradeState.BADFILE);
        } else if (upgradeInfo.state.equals(UpgradeState.NOFILE)) {
            setState(ApplianceUpgradeState.NOFILE);
        } else if (upgradeInfo.state.equals(UpgradeState.UPGRADEINPROGRESS)) {
            setState(ApplianceUpgradeState.UPGRADEINPROGRESS);
        } else if (upgradeInfo.state.equals(UpgradeState.UPLOADINPROGRESS)) {
            setState(ApplianceUpgradeState.UPLOADINPROGRESS);
        }
        setVersion(upgradeInfo.version);
    }

    /**
     * Written as the enum constant's name, such as BADFILE.
     */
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
