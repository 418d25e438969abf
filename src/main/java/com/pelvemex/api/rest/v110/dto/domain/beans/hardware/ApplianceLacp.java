/*
 * Holds three LACP on/off flags, named admin, data and repl, as attributes of a root XML element.
 * Each flag starts false and is always written, because it is a primitive boolean.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the lacp configuration detail.
 */
@XmlRootElement
public class ApplianceLacp extends PelvemexObject {

    private boolean isAdminEnabled = false;
    private boolean isDataEnabled = false;
    private boolean isReplEnabled = false;

    public ApplianceLacp() {
    }

    /**
     * Each getter keeps the Is prefix, so the attributes are named isAdminEnabled, isDataEnabled
     * and isReplEnabled.
     */
    @XmlAttribute
    public boolean getIsAdminEnabled() {
        return isAdminEnabled;
    }

    public void setIsAdminEnabled(boolean value) {
        this.isAdminEnabled = value;
    }

    @XmlAttribute
    public boolean getIsDataEnabled() {
        return isDataEnabled;
    }

    public void setIsDataEnabled(boolean value) {
        this.isDataEnabled = value;
    }

    @XmlAttribute
    public boolean getIsReplEnabled() {
        return isReplEnabled;
    }

    public void setIsReplEnabled(boolean value) {
        this.isReplEnabled = value;
    }
}
