/*
 * Snapshot of an HTTP session held in plain fields so it can be turned into JSON with Gson and
 * back, and read through the HttpSession interface. Attribute access covers only four names, each
 * mapped to one field; any other name reads as null and is ignored on write. Many HttpSession
 * operations do nothing or return null in this copy. The snapshot can be turned into a UserSession
 * DTO for the REST layer.
 */
package com.pelvemex.sm.common.management;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v310.dto.UserSession;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;

import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.joda.time.DateTime;

/**
 * Serializable copy of an HTTP session.
 *
 */
public class PelvemexSession implements javax.servlet.http.HttpSession {

    /**
     * These names are the keys shared by the copy constructor, getAttribute and setAttribute.
     */
    public static final String SESSION_ATTR_LOGIN_TIME = "loginTime";
    public static final String SESSION_ATTR_AUTH_SUCCESSFUL = "username";
    public static final String SESSION_ATTR_PELVEMEX_SESSION_ID = "pelvemexSessionId";

    /**
     * Gives Gson a no-argument constructor to build instances in fromJson.
     */
    protected PelvemexSession() {
    }

    /**
     * Attribute casts throw ClassCastException if the source session stores another type. Without
     * an authorization object, role stays null and expirationTime stays 0; fromIp is never copied.
     */
    public PelvemexSession(HttpSession session) {
        this.id = session.getId();
        this.loginTime = (Long) session.getAttribute(SESSION_ATTR_LOGIN_TIME);
        this.username = (String) session.getAttribute(SESSION_ATTR_AUTH_SUCCESSFUL);
        this.auth = (RestApiAuthorization) session.getAttribute("pelvemexAuthorization");
        if (this.auth != null) {
            if (this.auth.getRole() != null) {
                this.role = this.auth.getRole().getRoleName();
            }
            this.auth.hasExpired();
            setExpirationTime(this.auth.getExpiresOn().getTime());
        }
        this.creationTime = session.getCreationTime();
        this.lastAccessedTime = session.getLastAccessedTime();
        this.maxInactiveInterval = session.getMaxInactiveInterval();
        this.isNew = session.isNew();
        this.fullApiVersion = (String) session.getAttribute("pelvemexFullApiVersion");
        this.pelvemexSessionId = (String) session.getAttribute(SESSION_ATTR_PELVEMEX_SESSION_ID);
    }

    /**
     * Only id and username are set; every other field keeps its default.
     */
    public PelvemexSession(String id, String userName) {
        this.id = id;
        this.username = userName;
    }

    public String getUsername() {
        return username;
    }

    public String getRole() {
        return role;
    }

    /**
     * A missing login time reads as 0 instead of null.
     */
    public long getLoginTime() {
        return (loginTime == null) ? 0 : loginTime.longValue();
    }

    /**
     * Changes only this copy, not the session it was taken from.
     */
    public void updateAccessedTime() {
        this.lastAccessedTime = System.currentTimeMillis();
    }

    /**
     * Compares ids only; other must be non-null, and being an overload this is not called where
     * the argument is typed Object.
     */
    public boolean equals(PelvemexSession other) {
        return id.equals(other.getId());
    }

    /**
     * auth is transient, so Gson skips it. A session restored from JSON returns null for
     * "pelvemexAuthorization".
     */
    public static PelvemexSession fromJson(String json) {
        return new Gson().fromJson(json, PelvemexSession.class);
    }

    /**
     * Every non-transient field is written, so the authorization object is not part of the JSON.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        this.maxInactiveInterval = interval;
    }

    @Override
    public int getMaxInactiveInterval() {
        return this.maxInactiveInterval;
    }

    @Override
    @Deprecated
    public HttpSessionContext getSessionContext() {
        return null;
    }

    /**
     * name must not be null, since equals is called on it.
     */
    @Override
    public Object getAttribute(String name) {
        if (name.equals(SESSION_ATTR_AUTH_SUCCESSFUL)) {
            return this.username;
        } else if (name.equals(SESSION_ATTR_LOGIN_TIME)) {
            return this.loginTime;
        } else if (name.equals(SESSION_ATTR_PELVEMEX_SESSION_ID)) {
            return this.pelvemexSessionId;
        } else if (name.equals("pelvemexAuthorization")) {
            return this.auth;
        } else {
            return null;
        }
    }

    @Override
    @Deprecated
    public Object getValue(String name) {
        return null;
    }

    @Override
    public Enumeration getAttributeNames() {
        return null;
    }

    @Override
    @Deprecated
    public String[] getValueNames() {
        return null;
    }

    /**
     * Each name is tested on its own; a value of the wrong type for a known name throws
     * ClassCastException.
     */
    @Override
    public void setAttribute(String name, Object value) {
        if (name.equals(SESSION_ATTR_AUTH_SUCCESSFUL)) {
            this.username = (String) value;
        }
        if (name.equals(SESSION_ATTR_LOGIN_TIME)) {
            this.loginTime = (Long) value;
        }
        if (name.equals(SESSION_ATTR_PELVEMEX_SESSION_ID)) {
            this.pelvemexSessionId = (String) value;
        }
        if (name.equals("pelvemexAuthorization")) {
            this.auth = (RestApiAuthorization) value;
        }
    }

    @Override
    @Deprecated
    public void putValue(String name, Object value) {
    }

    /**
     * Removal and invalidation leave this copy unchanged.
     */
    @Override
    public void removeAttribute(String name) {
    }

    @Override
    @Deprecated
    public void removeValue(String name) {
    }

    @Override
    public void invalidate() {
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public String getFullApiVersion() {
        return fullApiVersion;
    }

    public void setFullApiVersion(String fullApiVersion) {
        this.fullApiVersion = fullApiVersion;
    }

    public String getFromIp() {
        return fromIp;
    }

    public void setFromIp(String fromIp) {
        this.fromIp = fromIp;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getPelvemexSessionId() {
        return pelvemexSessionId;
    }

    /**
     * The role list always has exactly one element, which is null when no role was copied. Times
     * of 0 become DateTimes at the epoch, so a session with no login time reports a login at
     * 1970-01-01 UTC.
     */
    public UserSession pelvemexSessionToUserSession() {
        UserSession userSession = new UserSession();
        if (this != null) {
            userSession.setId(this.getPelvemexSessionId());
            userSession.setUserName(this.getUsername());
            userSession.setRoles(Arrays.asList(this.getRole()));
            userSession.setClientIp(this.getFromIp());
            userSession.setLoginTime(new DateTime(this.getLoginTime()));
            userSession.setLastAccessedTime(new DateTime(this.getLastAccessedTime()));
            userSession.setExpirationTime(new DateTime(this.getExpirationTime()));
        }
        return userSession;
    }

    private String id;
    private Long loginTime;
    private String username;
    private String role;
    private long creationTime;
    private long lastAccessedTime;
    private int maxInactiveInterval;
    private boolean isNew;
    private String fullApiVersion;
    private String fromIp;
    /**
     * Milliseconds from the authorization's expiry in the copy constructor, or whatever
     * setExpirationTime last set; 0 otherwise.
     */
    private long expirationTime;
    private String pelvemexSessionId;
    private transient RestApiAuthorization auth;
}
