package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps one settings object under the SraReplicationSettings element. toString delegates to it, and
 * gives "null" while the settings are unset.
 */
@Undocumented
@XmlType(name = "ReplicationSettings")
public class SraReplicationSettingsWrapper {

    private SraReplicationSettings sraReplicationSettings;

    public void setSraReplicationSettings(SraReplicationSettings sraReplicationSettings) {
        this.sraReplicationSettings = sraReplicationSettings;
    }

    @XmlElement(name = "SraReplicationSettings")
    public SraReplicationSettings getSraReplicationSettings() {
        return sraReplicationSettings;
    }

    @Override
    public String toString() {
        return String.valueOf(sraReplicationSettings);
    }

}
