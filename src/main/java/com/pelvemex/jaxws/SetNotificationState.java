/*
 * Pairs an array of id strings with one state string inside a setNotificationState element, bound
 * through the fields. The propOrder writes all idList elements first and the single state element
 * last.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setNotificationState", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setNotificationState", namespace = "http://namespaces.pelvemex.com/ws", propOrder = {
    "idList",
    "state"
})
public class SetNotificationState {

    // Each entry is written as a separate unqualified idList element, so three ids give three
    // siblings; nillable lets a null entry be written with xsi:nil.
    @XmlElement(name = "idList", namespace = "", nillable = true)
    private String[] idList;
    @XmlElement(name = "state", namespace = "")
    private String state;

    /**
     * 
     * @return
     *     returns String[]
     */
    public String[] getIdList() {
        return this.idList;
    }

    /**
     * 
     * @param idList
     *     the value for the idList property
     */
    public void setIdList(String[] idList) {
        // Keeps the caller's array rather than a copy, so later edits to it show up when
        // marshalling.
        this.idList = idList;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getState() {
        return this.state;
    }

    /**
     * 
     * @param state
     *     the value for the state property
     */
    public void setState(String state) {
        this.state = state;
    }

}
