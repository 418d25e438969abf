package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * High frequency snapshots configuration.
 * 
 */
@XmlType
public class HighFrequencySnapshotConfig extends PelvemexObject {

    /**
     * False until setEnabled or setIsEnabled is called. XML binding reads it through
     * setIsEnabled, the setter that pairs with getIsEnabled.
     */
    private boolean isEnabled;

    /**
     * Gets the high frequency snapshots isEnabled flag.
     */
    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * @param isEnabled
     *            the isEnabled flag for the snapshots
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

}
