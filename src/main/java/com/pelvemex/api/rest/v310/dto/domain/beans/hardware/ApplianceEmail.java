/*
 * Carries the SMTP notification settings for an appliance (sender and recipients, host, ports,
 * login details, connection type and notice level), bound to XML with every value as an attribute.
 * Each field is plain storage set either by its own setter or all at once by the ten-argument
 * constructor. The sender and recipient fields carry validation constraint annotations, and the
 * password is marked for exclusion from audit logs and is also left out of toString.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.util.validation.constraints.Email;
import com.pelvemex.api.rest.util.validation.constraints.MultipleEmail;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApplianceEmail extends PelvemexObject {

    /**
     * SMTP Connection Types
     */
    @XmlEnum
    public enum ApplianceEmailConnectionType {
        NO_SECURE_CONNECTION,
        TLS,
        SSL
    }

    /**
     * Email notice levels.
     */
    @XmlEnum
    public enum EmailNoticeLevelType {
        ALERTS_ONLY,
        ALERTS_AND_SOME_NOTICES,
        /**
         * This email level includes all notices
         */
        ALERTS_AND_ALL_NOTICES
    }

    @Email
    private String fromEmail;

    @MultipleEmail
    private String toEmail;
    private String smtpHost;
    /**
     * With the no-argument constructor this stays false, both ports stay 0 and every reference
     * field stays null until set.
     */
    private boolean smtpIsLoginRequired;

    private ApplianceEmailConnectionType smtpConnection;

    /**
     * Both ports are kept side by side; nothing in this class picks one based on smtpConnection,
     * so callers must choose.
     */
    private int smtpPort;
    private int smtpSSLPort;

    private String username;
    /**
     * AuditLogExclude keeps this value out of audit logging; toString below omits it as well, so
     * keep it out of any new logging.
     */
    @AuditLogExclude
    private String password;

    private EmailNoticeLevelType emailNoticeLevel;

    public ApplianceEmail() {
        super();
    }

    /**
     * Parameters map in order: msLogin to smtpIsLoginRequired, sct to smtpConnection, port to
     * smtpPort and sslPort to smtpSSLPort; no argument is checked here.
     */
    public ApplianceEmail(String from, String to, String smtpHost, boolean msLogin, ApplianceEmailConnectionType sct,
            int port, int sslPort, String username, String password, EmailNoticeLevelType emailNoticeLevel) {
        this.fromEmail = from;
        this.toEmail = to;
        this.smtpHost = smtpHost;
        smtpIsLoginRequired = msLogin;
        smtpConnection = sct;
        smtpPort = port;
        // These setters only assign, so the result matches direct assignment, but a subclass
        // overriding them would run its code during construction.
        setSmtpSSLPort(sslPort);
        setUsername(username);
        setPassword(password);
        setEmailNoticeLevel(emailNoticeLevel);
    }

    @XmlAttribute
    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String value) {
        fromEmail = value;
    }

    @XmlAttribute
    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String value) {
        toEmail = value;
    }

    @XmlAttribute
    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String value) {
        smtpHost = value;
    }

    @XmlAttribute
    public boolean getSmtpIsLoginRequired() {
        return smtpIsLoginRequired;
    }

    public void setSmtpIsLoginRequired(boolean value) {
        smtpIsLoginRequired = value;
    }

    @XmlAttribute
    public ApplianceEmailConnectionType getSmtpConnection() {
        return smtpConnection;
    }

    public void setSmtpConnection(ApplianceEmailConnectionType value) {
        smtpConnection = value;
    }

    @XmlAttribute
    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int value) {
        smtpPort = value;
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

    @XmlAttribute
    public EmailNoticeLevelType getEmailNoticeLevel() {
        return emailNoticeLevel;
    }

    public void setEmailNoticeLevel(EmailNoticeLevelType emailNoticeLevel) {
        this.emailNoticeLevel = emailNoticeLevel;
    }

    @Override
    public String toString() {
        // Lists every field except password, keeping the credential out of any text built from
        // this object.
        return "ApplianceEmail [fromEmail=" + fromEmail + ", toEmail=" + toEmail + ", smtpHost=" + smtpHost +
                ", smtpIsLoginRequired=" + smtpIsLoginRequired + ", smtpConnection=" + smtpConnection +
                ", smtpPort=" + smtpPort + ", smtpSSLPort=" + smtpSSLPort + ", username=" + username +
                ", emailNoticeLevel=" + emailNoticeLevel + "]";
    }
}
