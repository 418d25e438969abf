/*
 * A JAXB bean that carries an array's model name and vendor as the Name and Vendor child elements,
 * bound through the annotated getters; the setters accept any value, null included, with no check.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Model and vendor of an array.
 */
@Undocumented
@XmlType(name = "Model")
public class SraArrayModel {

    private String name;
    private String vendor;

    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = "Vendor")
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public String toString() {
        // Unset fields print as the text null, which shows in a log which values were never filled
        // in.
        return "SraArrayModel [name=" + name + ", vendor=" + vendor + "]";
    }
}
