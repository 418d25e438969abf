/*
 * Holds a single policy setting as a JAXB root element, with the setting written as an XML
 * attribute under its constant name.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ClusterConfiguration extends ManagedEntity {
    public enum PolicySetting {
        ACCEPT_VMSTORE, RETAIN_TGC, FLAG_ERROR
    }

    private PolicySetting policySetting;

    @XmlAttribute
    public PolicySetting getPolicySetting() {
        return policySetting;
    }

    public void setPolicySetting(PolicySetting policySetting) {
        this.policySetting = policySetting;
    }

    @Override
    public String toString() {
        // For example, this gives "PolicySetting = FLAG_ERROR" when the setting is FLAG_ERROR and
        // "PolicySetting = null" when it is unset.
        return "PolicySetting = " + (policySetting == null ? "null" : policySetting.name());
    }
}
