/*
 * Holds the appliance's support settings as a JAXB type: an enabled flag, contact details and the
 * hostname, port and credentials of a web proxy. Every property is written as an XML attribute,
 * and the class stores values without checking them.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceSupport extends PelvemexObject {
    /**
     * A primitive boolean that reads false when built with the no-argument constructor and never
     * set.
     */
    private boolean isEnabled;
    private String contact;
    private String email;
    private String phone;
    private String location;
    private String webProxyHostname;
    /**
     * An int that reads 0 until set; no range check is made.
     */
    private int webProxyPort;
    private String webProxyUsername;
    private String webProxyPassword;

    public ApplianceSupport() {

    }

    /**
     * Arguments map by position: send fills isEnabled, con contact, e email, ph phone, loc
     * location, then host, p, username and password fill the four web proxy fields.
     */
    public ApplianceSupport(boolean send, String con, String e, String ph,
            String loc, String host, int p, String username, String password) {
        this.isEnabled = send;
        this.contact = con;
        this.email = e;
        this.phone = ph;
        this.location = loc;
        this.webProxyHostname = host;
        this.webProxyPort = p;
        this.webProxyUsername = username;
        this.webProxyPassword = password;
    }

    /**
     * The "get" prefix on a boolean getter makes the attribute name isEnabled.
     */
    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean value) {
        this.isEnabled = value;
    }

    @XmlAttribute
    public String getContact() {
        return contact;
    }

    public void setContact(String value) {
        this.contact = value;
    }

    @XmlAttribute
    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    @XmlAttribute
    public String getPhone() {
        return phone;
    }

    public void setPhone(String value) {
        this.phone = value;
    }

    @XmlAttribute
    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    @XmlAttribute
    public String getWebProxyHostname() {
        return webProxyHostname;
    }

    public void setWebProxyHostname(String value) {
        this.webProxyHostname = value;
    }

    @XmlAttribute
    public int getWebProxyPort() {
        return webProxyPort;
    }

    public void setWebProxyPort(int value) {
        this.webProxyPort = value;
    }

    @XmlAttribute
    public String getWebProxyUsername() {
        return webProxyUsername;
    }

    public void setWebProxyUsername(String value) {
        this.webProxyUsername = value;
    }

    @XmlAttribute
    public String getWebProxyPassword() {
        return webProxyPassword;
    }

    public void setWebProxyPassword(String value) {
        this.webProxyPassword = value;
    }

}
