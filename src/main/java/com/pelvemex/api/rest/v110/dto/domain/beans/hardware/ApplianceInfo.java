/*
 * Reports basic appliance identity as a root XML element whose values are all attributes: serial
 * number, model name, OS version, product id and the out-of-box completion flag. The strings stay
 * null, and so absent from the XML, until they are set.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents appliance information.
 */
@XmlRootElement
public class ApplianceInfo extends PelvemexObject {
    private String serialNumber;
    private String modelName;
    private String osVersion;
    private String productId;
    private boolean isOutOfBoxCompleted;

    public ApplianceInfo() {
    }

    @XmlAttribute
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @XmlAttribute
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    @XmlAttribute
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @XmlAttribute
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * This uses the boolean is-getter form, so the property and the attribute are named
     * outOfBoxCompleted, matching setOutOfBoxCompleted. Renaming either one breaks the getter and
     * setter pair that JAXB needs to read the value back.
     */
    @XmlAttribute
    public boolean isOutOfBoxCompleted() {
        return isOutOfBoxCompleted;
    }

    public void setOutOfBoxCompleted(boolean isOutOfBoxCompleted) {
        this.isOutOfBoxCompleted = isOutOfBoxCompleted;
    }
}
