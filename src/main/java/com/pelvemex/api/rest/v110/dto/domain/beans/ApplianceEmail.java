/*
 * Carries the appliance's e-mail notification settings as a JAXB root element: sender and
 * recipient, SMTP host, login requirement, connection type, two ports, login credentials and
 * notice level. Every property is written as an XML attribute, and the two nested enums are
 * written by their constant names. The class only stores values; it does not check them.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApplianceEmail extends PelvemexObject {

    // @formatter:off
    @XmlEnum(String.class)
    public enum ApplianceEmailConnectionType {
        NO_SECURE_CONNECTION,
        TLS,
        SSL
    };

    @XmlEnum(String.class)
    public enum EmailNoticeLevelType {
        // "Send critical alerts only"
        ALERTS_ONLY,
        // "Send some notices in addition to all alerts"
        ALERTS_AND_SOME_NOTICES,
        // "Send all notices in addition to all alerts"
        ALERTS_AND_ALL_NOTICES
    };
    // @formatter:on

    private String fromEmail;
    private String toEmail;
    private String smtpHost;
    /**
     * A primitive boolean, so it reads false when the value was never set.
     */
    private boolean smtpIsLoginRequired;
    private ApplianceEmailConnectionType smtpConnection;
    /**
     * Both port fields are ints and read 0 until set; the class keeps them separately and does not
     * choose between them.
     */
    private int smtpPort;
    private int smtpSSLPort;
    private String username;
    private String password;
    private EmailNoticeLevelType emailNoticeLevel;

    public ApplianceEmail() {

    }

    /**
     * Arguments map by position: msLogin fills smtpIsLoginRequired, sct fills smtpConnection, port
     * fills smtpPort and sslPort fills smtpSSLPort.
     */
    public ApplianceEmail(String from, String to, String smtpHost,
            boolean msLogin, ApplianceEmailConnectionType sct, int port,
            int sslPort, String username, String password, EmailNoticeLevelType emailNoticeLevel) {
        this.fromEmail = from;
        this.toEmail = to;
        this.smtpHost = smtpHost;
        this.smtpIsLoginRequired = msLogin;
        this.smtpConnection = sct;
        this.smtpPort = port;
        // The last four values go through setters while the first six are assigned directly; the
        // setters are plain assignments, so the effect is the same.
        this.setSmtpSSLPort(sslPort);
        this.setUsername(username);
        this.setPassword(password);
        this.setEmailNoticeLevel(emailNoticeLevel);
    }

    @XmlAttribute
    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String value) {
        this.fromEmail = value;
    }

    @XmlAttribute
    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String value) {
        this.toEmail = value;
    }

    @XmlAttribute
    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String value) {
        this.smtpHost = value;
    }

    /**
     * The "get" prefix on a boolean getter makes the attribute name smtpIsLoginRequired.
     */
    @XmlAttribute
    public boolean getSmtpIsLoginRequired() {
        return smtpIsLoginRequired;
    }

    public void setSmtpIsLoginRequired(boolean value) {
        this.smtpIsLoginRequired = value;
    }

    @XmlAttribute
    public ApplianceEmailConnectionType getSmtpConnection() {
        return smtpConnection;
    }

    public void setSmtpConnection(ApplianceEmailConnectionType value) {
        this.smtpConnection = value;
    }

    @XmlAttribute
    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int value) {
        this.smtpPort = value;
    }

    @XmlAttribute
    public int getSmtpSSLPort() {
        return smtpSSLPort;
    }

    public void setSmtpSSLPort(int smtpSSLPort) {
        this.smtpSSLPort = smtpSSLPort;
    }

    @XmlAttribute
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @XmlAttribute
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stays null until set; JAXB writes no attribute for a null value.
     */
    @XmlAttribute
    public EmailNoticeLevelType getEmailNoticeLevel() {
        return emailNoticeLevel;
    }

    public void setEmailNoticeLevel(EmailNoticeLevelType emailNoticeLevel) {
        this.emailNoticeLevel = emailNoticeLevel;
    }

}
