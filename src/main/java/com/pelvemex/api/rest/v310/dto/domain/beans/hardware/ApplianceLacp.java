package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * LACP configuration for Data, Admin and Replication Ports.
 *
 */
@XmlRootElement
public class ApplianceLacp extends PelvemexObject {


    /**
     * True if LACP needs to be enabled on admin port.
     */
    private boolean isAdminEnabled = false;

    /**
     * True if LACP needs to be enabled on data port.
     */
    private boolean isDataEnabled = false;

    /**
     * True if LACP needs to be enabled on replication port.
     */
    private boolean isReplEnabled = false;

    /**
     * The three flags are independent and each starts false, so unmarshalling a request that omits
     * one leaves that flag false.
     */
    @XmlAttribute
    public boolean getIsAdminEnabled() {
        return isAdminEnabled;
    }

    public void setIsAdminEnabled(boolean isAdminEnabled) {
        this.isAdminEnabled = isAdminEnabled;
    }

    @XmlAttribute
    public boolean getIsDataEnabled() {
        return isDataEnabled;
    }

    public void setIsDataEnabled(boolean isDataEnabled) {
        this.isDataEnabled = isDataEnabled;
    }

    @XmlAttribute
    public boolean getIsReplEnabled() {
        return isReplEnabled;
    }

    public void setIsReplEnabled(boolean isReplEnabled) {
        this.isReplEnabled = isReplEnabled;
    }

    @Override
    public String toString() {
        return "ApplianceLacp [isAdminEnabled=" + isAdminEnabled + ", isDataEnabled=" + isDataEnabled
                + ", isReplEnabled=" + isReplEnabled + "]";
    }
}
