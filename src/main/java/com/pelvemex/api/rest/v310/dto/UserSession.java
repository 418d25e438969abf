/*
 * Holds one logged-in API session as a JAXB root element: its id, user, roles, client address, and
 * login, last-access and expiration times. The single values and times are written as attributes,
 * and the roles are written as repeated elements. compareTo orders sessions by login time alone,
 * so a sorted list runs from the oldest login, and sessions that have no login time come last.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * A logged in API session: who, from where, with which roles, and its times.
 */
@XmlRootElement
public class UserSession extends PelvemexObject implements Comparable<UserSession> {

    private String id;
    private String userName;
    private List<String> roles;
    private String clientIp;
    private DateTime loginTime;
    private DateTime lastAccessedTime;
    private DateTime expirationTime;

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @XmlElement
    public List<String> getRoles() {
        return roles;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getRoles.
     */
    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    @XmlAttribute
    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    @XmlAttribute
    public DateTime getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(DateTime loginTime) {
        this.loginTime = loginTime;
    }

    @XmlAttribute
    public DateTime getLastAccessedTime() {
        return lastAccessedTime;
    }

    public void setLastAccessedTime(DateTime lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    @XmlAttribute
    public DateTime getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(DateTime expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Oldest login first; sessions without a login time come last.
     */
    @Override
    public int compareTo(UserSession o) {
        if (loginTime == null || o.loginTime == null) {
            // If this session has no login time and the other has one, the result is 1, which puts
            // this session after the other. If both are null the result is 0. If only the other is
            // null the result is -1.
            return loginTime == null ? (o.loginTime == null ? 0 : 1) : -1;
        }
        // Joda DateTime compares instants, so the same moment given in two time zones compares as
        // 0.
        return loginTime.compareTo(o.loginTime);
    }

    @Override
    public String toString() {
        return "UserSession [id=" + id + ", userName=" + userName + ", roles=" + roles + ", clientIp=" + clientIp + ", loginTime=" + loginTime + ", lastAccessedTime=" + lastAccessedTime + ", expirationTime=" + expirationTime + "]";
    }
}
