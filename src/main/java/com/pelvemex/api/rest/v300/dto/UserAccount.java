/*
 * Extends the older user account with a disabled flag, a password and a list of role names.
 * Equality and hashing use the uuid, the deletable and disabled flags, the name and the role
 * names, and leave the password out.
 */
package com.pelvemex.api.rest.v300.dto;

import com.pelvemex.api.rest.v110.dto.Uuid;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * User account
 *
 */
@XmlRootElement
public class UserAccount extends com.pelvemex.api.rest.v110.dto.UserAccount {

    private boolean isDisabled;
    private String password;
    private List<String> roleNames;

    /**
     * Only this no-argument constructor marks the account deletable; the Uuid constructor leaves
     * isDeletable to whatever the parent sets.
     */
    public UserAccount()
    {
    	isDeletable = true;
    }

    public UserAccount(Uuid uuid){
    	super(uuid);
    }

    @XmlAttribute
	public boolean getIsDisabled() {
		return isDisabled;
	}

	public void setIsDisabled(boolean disabled) {
		this.isDisabled = disabled;
	}

	/**
	 * Returns the text inside the uuid, or null when no uuid is set.
	 */
	public String getId() {
		if (getUuid() != null) {
			return getUuid().getUuid();
		}
		return null;
	}

	@Override
	public boolean equals(Object role)
	{
		if (role == null)
		{
			return false;
		}

		if (role == this)
		{
			return true;
		}

		if (!(role instanceof UserAccount)) {
			return false;
		}

		UserAccount rhs = (UserAccount) role;

		EqualsBuilder builder = new EqualsBuilder()
			.append(this.getUuid(), rhs.getUuid())
			.append(this.getIsDeletable(), rhs.getIsDeletable())
			.append(this.getIsDisabled(), rhs.getIsDisabled())
			.append(this.getName(), rhs.getName())
			.append(this.getRoleNames(), rhs.getRoleNames());

		return builder.isEquals();
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder()
			.append(this.getUuid())
			.append(this.getIsDeletable())
			.append(this.getIsDisabled())
			.append(this.getName())
			.append(this.getRoleNames())
			.toHashCode();
	}

    @XmlElementWrapper(name="roleNames")
    @XmlElement(name="roleNames", type=String.class)
	public List<String> getRoleNames() {
		return roleNames;
	}

	/**
	 * Copies the given entries into a list this object owns, created on first use, so later
	 * changes to the caller's list do not show here; null empties the list, while before any call
	 * the getter returns null.
	 */
	public void setRoleNames(List<String> roleNames) {
		if (this.roleNames == null) {
			this.roleNames = new ArrayList<>();
		}
		this.roleNames.clear();
		if (roleNames != null) {
			this.roleNames.addAll(roleNames);
		}
	}

	@XmlAttribute(name="password")
	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String value)
	{
		this.password = value;
	}

    /**
     * Leaves out the name, uuid and password.
     */
    @Override
    public String toString() {
        return "UserAccount [isDisabled=" + isDisabled + ", roleNames="
                + roleNames + ", isDeletable=" + isDeletable + "]";
    }
}
