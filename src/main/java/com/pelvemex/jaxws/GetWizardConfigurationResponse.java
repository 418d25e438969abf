package com.pelvemex.jaxws;

import com.pelvemex.management.PelvemexSystem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element getWizardConfigurationResponse in the pelvemex ws namespace. It shares its payload
 * type with the out-of-the-box variant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getWizardConfigurationResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getWizardConfigurationResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetWizardConfigurationResponse {

    /**
     * Holds the nested PelvemexSystem.WizardConfiguration type. Named _return because return is a
     * Java keyword. The XML child "return" has no namespace, and a null value writes no element.
     */
    @XmlElement(name = "return", namespace = "")
    private PelvemexSystem.WizardConfiguration _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link PelvemexSystem.WizardConfiguration }
     *
     */
    public PelvemexSystem.WizardConfiguration getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link PelvemexSystem.WizardConfiguration }
     *
     */
    public void setReturn(PelvemexSystem.WizardConfiguration value) {
        this._return = value;
    }

}
