package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.rbac.model.Role;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A user account entity. The role is marshalled as RestApiRole, and the password is left out of
 * audit logs.
 */
@XmlRootElement
public class UserAccount extends ManagedEntity {
    protected boolean isDeletable;

    private String name;
    private Role role;
    private boolean isDisabled;

    @AuditLogExclude
    private String password;
    private List<String> roleNames;

    /**
     * Creates a deletable user account.
     */
    public UserAccount() {
        super();
        // Only this constructor marks the account deletable. The Uuid constructor leaves
        // isDeletable false.
        this.isDeletable = true;
    }

    public UserAccount(Uuid u) {
        super(u);
        // Tags the Uuid as a user account entity.
        getUuid().setEntityTC(ManagedEntity.EntityTypeCode.USER_ACCOUNT);
    }

    /**
     * @return the user account's name.
     */
    @XmlAttribute
    public String getName() {
        return name;
    }

    /**
     * @param n - The user's account name.
     */
    public void setName(String n) {
        this.name = n;
    }

    /**
     * @return true if user accounts are deletable.
     */
    @XmlAttribute
    public boolean getIsDeletable() {
        return isDeletable;
    }

    /**
     * @param isDeletable - True if the user's account are deletable.
     */
    public void setIsDeletable(boolean isDeletable) {
        this.isDeletable = isDeletable;
    }

    /**
     * @return the user account's role.
     */
    @XmlElement(type = RestApiRole.class)
    public Role getRole() {
        return role;
    }

    /**
     * @param role - The user's account role.
     */
    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * @return true if the user's account is disabled.
     */
    @XmlAttribute
    public boolean getIsDisabled() {
        return isDisabled;
    }

    /**
     * @param isDisabled - True if the user's account is disabled.
     */

    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    /**
     * @return the Uuid string of this account, or null if it has no Uuid.
     */
    public String getId() {
        if (getUuid() != null)
            return getUuid().getUuid();
        return null;
    }

    /**
     * Compares Uuid, deletable and disabled flags, name and role names. Role and password are
     * ignored. Keep this in step with hashCode.
     */
    @Override
    public boolean equals(Object other) {

        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (!(other instanceof UserAccount)) {
            return false;
        }
        final UserAccount rhs = (UserAccount) other;

        return new EqualsBuilder()
        .append(getUuid(), rhs.getUuid())
        .append(this.getIsDeletable(), rhs.getIsDeletable())
        .append(this.getIsDisabled(), rhs.getIsDisabled())
        .append(this.getName(), rhs.getName())
        .append(getRoleNames(), rhs.getRoleNames())
        .isEquals();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, so equal accounts hash alike.
        return new HashCodeBuilder().append(getUuid()).append(this.getIsDeletable()).append(this.getIsDisabled()).
                append(this.getName()).append(getRoleNames()).toHashCode();
    }

    /**
     * @return the roleNames
     */
    @XmlElement(name = "roleNames", type = String.class)
    public List<String> getRoleNames() {
        return roleNames;
    }

    /**
     * @param roleNames the roleNames to set
     */
    public void setRoleNames(final List<String> roleNames) {
        // The values are copied into a list this object owns, which is reused across calls. A null
        // input gives an empty list rather than null.
        if (this.roleNames == null)
            this.roleNames = new ArrayList<>();
        this.roleNames.clear();
        if (roleNames != null)
            this.roleNames.addAll(roleNames);
    }

    @XmlAttribute
    @Undocumented
    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Name and password are left out of the text.
        return "UserAccount [isDisabled=" + isDisabled + ", roleNames=" + roleNames + ", isDeletable="
                + isDeletable + "]";
    }
}
