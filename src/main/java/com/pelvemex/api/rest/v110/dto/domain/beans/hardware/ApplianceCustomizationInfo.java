/*
 * Reports a single appliance customization flag as a root XML element. It is written as the
 * attribute isReplicationInterfaceInstalled and stays false until set, and the getIs prefix keeps
 * that name in the JavaBeans property.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents customization information of an appliance.
 */
@XmlRootElement
public class ApplianceCustomizationInfo extends PelvemexObject {
    private boolean isReplicationInterfaceInstalled = false;

    public ApplianceCustomizationInfo() {
    }

    @XmlAttribute
    public boolean getIsReplicationInterfaceInstalled() {
        return isReplicationInterfaceInstalled;
    }

    public void setIsReplicationInterfaceInstalled(boolean replicationInterfaceInstalled) {
        this.isReplicationInterfaceInstalled = replicationInterfaceInstalled;
    }
}
