/*
 * Wraps a list of strings as the only content of a setSnapshotScheduleToDefault element, which
 * JAXB binds through the field.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setSnapshotScheduleToDefault", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setSnapshotScheduleToDefault", namespace = "http://namespaces.pelvemex.com/ws")
public class SetSnapshotScheduleToDefault {

    /**
     * Every list item is written as its own vmList element, so three ids give three sibling
     * elements. If none are present on input, the field stays null rather than holding an empty
     * list.
     */
    @XmlElement(name = "vmList", namespace = "")
    private java.util.List<String> vmList;

    /**
     * 
     * @return
     *     returns List<String>
     */
    public java.util.List<String> getVmList() {
        return this.vmList;
    }

    /**
     * 
     * @param vmList
     *     the value for the vmList property
     */
    public void setVmList(java.util.List<String> vmList) {
        this.vmList = vmList;
    }

}
