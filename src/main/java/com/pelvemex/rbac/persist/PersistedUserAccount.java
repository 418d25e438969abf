/*
 * User account record kept through XStream under the alias PersistedUserAccount. It extends
 * Updatable, and the constructor sets the inherited id directly. The failed-attempt counter starts
 * at 0, and the first-failure time and JCE password start as null, until their setters are called.
 * Roles are kept as the caller's list.
 */
package com.pelvemex.rbac.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.List;

/**
 * User account record stored through XStream. The password is the crypted hash; the JCE password
 * is encrypted by PersistenceService when written and decrypted when read.
 */
@XStreamAlias("PersistedUserAccount")
public class PersistedUserAccount extends Updatable {
    private static final long serialVersionUID = 1L;

    private String username;
    private String password;
    private String jcePassword;
    private List<String> roles;
    private boolean deletable;
    private boolean disabled;
    /**
     * Not set by the constructor, so a new record starts at 0 failed attempts.
     */
    private int numberOfFailedPasswordAttempts;
    /**
     * A Long rather than a long, so null can mean no failure time has been recorded. A new record
     * starts with null.
     */
    private Long timeSinceFirstFailedPasswordAttempt;

    public PersistedUserAccount(String username, String password, String id, List<String> roles,
            boolean deletable, boolean disabled) {
        this.username = username;
        this.password = password;
        // id is a field inherited from Updatable. It is assigned directly because this class has
        // no setter of its own for it.
        this.id = id;
        // The caller's list is stored by reference, so changes made to it afterwards also change
        // this record's roles.
        this.roles = roles;
        this.deletable = deletable;
        this.disabled = disabled;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getJcePassword() {
        return jcePassword;
    }

    public void setJcePassword(String jcePassword) {
        this.jcePassword = jcePassword;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getNumberOfFailedPasswordAttempts() {
        return numberOfFailedPasswordAttempts;
    }

    public void setNumberOfFailedPasswordAttempts(int numberOfFailedPasswordAttempts) {
        this.numberOfFailedPasswordAttempts = numberOfFailedPasswordAttempts;
    }

    public Long getTimeSinceFirstFailedPasswordAttempt() {
        return timeSinceFirstFailedPasswordAttempt;
    }

    public void setTimeSinceFirstFailedPasswordAttempt(Long timeSinceFirstFailedPasswordAttempt) {
        this.timeSinceFirstFailedPasswordAttempt = timeSinceFirstFailedPasswordAttempt;
    }
}
