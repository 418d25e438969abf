/*
 * Holds a username and password as JAXB attributes of a root element, and prints them with the
 * password masked.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Credentials of a VMstore.
 */
@XmlRootElement
public class VmStoreCredentials extends PelvemexObject {

    private String username;
    private String password;

    @XmlAttribute
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The getter returns the password as stored, so marshalling writes it unmasked; only toString
     * hides it.
     */
    @XmlAttribute
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Any non-null password, even an empty one, shows as four asterisks, and a null one shows
        // as null.
        return "VmStoreCredentials [username=" + username + ", password=" + (password == null ? null : "****") + "]";
    }
}
