/*
 * JAXB binding for the cacheWizardConfiguration XML element. It holds a single configData child
 * that JAXB reads from and writes to the field directly, because access is by field, so the getter
 * and setter only serve Java callers.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "cacheWizardConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cacheWizardConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
public class CacheWizardConfiguration {

    /**
     * The empty namespace makes configData an unqualified child element, even though the root
     * element is namespaced.
     */
    @XmlElement(namespace = "", name = "configData")
    private com.pelvemex.management.PelvemexSystem.WizardConfiguration configData;

    public com.pelvemex.management.PelvemexSystem.WizardConfiguration getConfigData() {
        return configData;
    }

    public void setConfigData(com.pelvemex.management.PelvemexSystem.WizardConfiguration configData) {
        this.configData = configData;
    }
}
