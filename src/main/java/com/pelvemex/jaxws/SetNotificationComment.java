/*
 * Carries an array of id strings and one comment string as a setNotificationComment element,
 * mapped field by field. The propOrder fixes the XML sequence, so every idList element is written
 * before the comment.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setNotificationComment", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setNotificationComment", namespace = "http://namespaces.pelvemex.com/ws", propOrder = {
    "idList",
    "comment"
})
public class SetNotificationComment {

    // Each array entry becomes its own repeated idList element, so ids a and b give two of them;
    // nillable lets a null entry appear as an element marked xsi:nil.
    @XmlElement(name = "idList", namespace = "", nillable = true)
    private String[] idList;
    @XmlElement(name = "comment", namespace = "")
    private String comment;

    /**
     * 
     * @return
     *     returns String[]
     */
    public String[] getIdList() {
        // Returns the stored array itself, so a caller that edits it changes what is marshalled.
        return this.idList;
    }

    /**
     * 
     * @param idList
     *     the value for the idList property
     */
    public void setIdList(String[] idList) {
        this.idList = idList;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getComment() {
        return this.comment;
    }

    /**
     * 
     * @param comment
     *     the value for the comment property
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

}
