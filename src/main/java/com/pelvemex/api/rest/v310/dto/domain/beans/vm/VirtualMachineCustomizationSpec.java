/*
 * Carries a single name as a JAXB root element. The name is read and written only through its
 * accessors, and the getter's annotation makes it an XML attribute.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A guest customization specification of the hypervisor manager, by name.
 */
@XmlRootElement
public class VirtualMachineCustomizationSpec extends PelvemexObject {

    private String name;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // A null name prints as "name=null".
        return "VirtualMachineCustomizationSpec [name=" + name + "]";
    }
}
