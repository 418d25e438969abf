/*
 * JAXB binding for the changePassword element, which carries only the new password as a string.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "changePassword")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changePassword", namespace = "http://namespaces.pelvemex.com/ws")
public class ChangePassword {
    /**
     * Unqualified child element newPassword. If the element is missing from incoming XML, the
     * field stays null after unmarshalling.
     */
    @XmlElement(namespace = "", name = "newPassword")
    private String newPassword;

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
