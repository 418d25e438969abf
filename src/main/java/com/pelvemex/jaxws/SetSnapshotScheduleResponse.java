/*
 * Returns a single string inside a setSnapshotScheduleResponse element, bound through its one
 * field and exposed to Java through getReturn and setReturn.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setSnapshotScheduleResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setSnapshotScheduleResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class SetSnapshotScheduleResponse {

    /**
     * The underscore is needed because return is a Java keyword; the annotation restores the
     * element name return and leaves it unqualified by namespace. A null value leaves the element
     * out.
     */
    @XmlElement(name = "return", namespace = "")
    private String _return;

    /**
     * 
     * @return
     *     returns String
     */
    public String getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(String _return) {
        this._return = _return;
    }

}
