/*
 * Holds the appliance's support contact details and optional web proxy settings, all bound as XML
 * attributes. It is declared with XmlType but not XmlRootElement, so JAXB marshals it only when it
 * is nested inside another bean, never as a document root.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.util.validation.constraints.Email;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceSupport extends PelvemexObject {
    /**
     * With the no-argument constructor the primitive fields default to false and 0.
     */
    private boolean isEnabled;
    private String contact;
    /**
     * The Email constraint is declarative only; the constructor and setEmail assign the value
     * without checking it themselves.
     */
    @Email
    private String email;
    private String phone;
    private String location;
    private String webProxyHostname;
    private int webProxyPort;
    private String webProxyUsername;
    @AuditLogExclude
    private String webProxyPassword;

    public ApplianceSupport() {
    }

    /**
     * Copies each argument straight into the matching field by position, e.g. send goes to
     * isEnabled, p to webProxyPort and password to webProxyPassword; nothing is validated or
     * trimmed.
     */
    public ApplianceSupport(boolean send, String con, String e, String ph, String loc, String host, int p,
            String username, String password) {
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
     * A getter named getIsEnabled gives JAXB the property name isEnabled, so the attribute is
     * written as isEnabled.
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

    /**
     * Because the port is an int, an unset port reads as 0 and cannot be told apart from port 0.
     */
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
