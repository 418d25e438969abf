/*
 * Carries a REST API caller's username, password, optional new password, roles and API version,
 * and is serialized through its annotated getters. Every constructor but the no-argument one
 * funnels into the four-argument one, which rejects a blank username. The static checks decide
 * whether an instance is complete enough for a login or a password reset. Equality rests on
 * username and password alone.
 */
package com.pelvemex.api.rest.vcommon.dto.rbac;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.rbac.model.Credentials;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * 
 * Class to authenticate user of RESTAPI Service.
 * 
 **/
@XmlRootElement
public class RestApiCredentials extends PelvemexObject implements Credentials {

    private String username;

    @AuditLogExclude
    private transient String password;

    @AuditLogExclude
    private transient String newPassword;

    private List<String> roles;
    private String fullApiVersion;

    public RestApiCredentials() {
    }

    public RestApiCredentials(String username, String password) {
        this(username, password, null, null);
    }

    @XmlAttribute
    @Undocumented
    public String getTypeId() {
        return typeId;
    }

    public RestApiCredentials(String username, String password, String newPassword) {
        this(username, password, newPassword, null);
    }

    /**
     * Only the username is checked here; password, new password and version may be null, and the
     * shorter constructors pass null for whatever they omit.
     */
    public RestApiCredentials(String username, String password, String newPassword, String fullApiVersion) {
        if (StringUtils.isBlank(username)) {
            throw new IllegalArgumentException("Username is null or empty.");
        }

        this.username = username;
        this.password = password;
        this.newPassword = newPassword;
        this.fullApiVersion = fullApiVersion;
    }

    @XmlAttribute
    @Override
    public String getUsername() {
        return username;
    }

    @Override
    @XmlAttribute
    public String getNewPassword() {
        return newPassword;
    }

    @XmlAttribute
    public String getFullApiVersion() {
        return fullApiVersion;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNewPassword(String password) {
        this.newPassword = password;
    }

    public void setFullApiVersion(String fullApiVersion) {
        this.fullApiVersion = fullApiVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof RestApiCredentials)) {
            return false;
        }

        RestApiCredentials rhs = (RestApiCredentials) obj;
        // Two instances with the same username and password are equal even if their new passwords,
        // roles or API versions differ.
        return new EqualsBuilder().append(getUsername(), rhs.getUsername()).append(getPassword(), rhs.getPassword())
                .isEquals();
    }

    /**
     * Checks that the given credentials are non-null and carry both a username and a password.
     * 
     * @return True if the credentials are usable for authentication. False otherwise.
     */
    public static boolean isValid(RestApiCredentials credInstance) {
        boolean result = false;

        if (credInstance != null) {
            // isEmpty, not isBlank, is used here, so a password of a single space counts as
            // present, while the constructor rejects a whitespace-only username.
            if (!StringUtils.isEmpty(credInstance.username)
                    && !StringUtils.isEmpty(credInstance.password)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Username and new password are always required; the current password is required only when
     * isAdmin is false. For example, username "a" and new password "x" with a null password gives
     * true for an admin and false otherwise.
     */
    public static boolean isValidCredentialsForResetPassword(RestApiCredentials credInstance, boolean isAdmin) {
        boolean result = false;

        if (credInstance != null) {
            if (!StringUtils.isEmpty(credInstance.username) && !StringUtils.isEmpty(credInstance.newPassword)) {
                if (isAdmin) {
                    result = true;
                } else if (!StringUtils.isEmpty(credInstance.password)) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    @XmlAttribute
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    @XmlElement
    public List<String> getRoles() {
        return roles;
    }

    @Override
    public void setRoles(List<String> roles) {
        // The roles are copied into a list this object owns, so later changes to the caller's list
        // do not reach it. A null argument leaves the current roles unchanged, or sets an empty
        // list if there were none.
        if (this.roles == null) {
            this.roles = new ArrayList<String>();
        }

        if (roles != null) {
            this.roles.clear();
            this.roles.addAll(roles);
        }
    }

    @Override
    public String toString() {
        // The JSON leaves out both password fields because they are transient.
        return new Gson().toJson(this);
    }

}
