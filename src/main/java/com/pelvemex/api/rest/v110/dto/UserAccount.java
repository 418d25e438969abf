/*
 * User account entity that JAXB marshals with its name and deletable flag as attributes and its
 * role as an element.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.rbac.model.Role;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Object reference for a user account
 */
@XmlRootElement
public class UserAccount extends ManagedEntity {
    protected boolean isDeletable;
    private String name;
    private Role role;

    /**
     * Only this constructor sets isDeletable to true; the Uuid constructor leaves it at false.
     */
    public UserAccount() {
        isDeletable = true;
    }

    public UserAccount(Uuid uuid) {
        super(uuid);
    }

    /**
     * @return The user name
     */
    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return True if resource is deletable
     */
    @XmlAttribute
    public boolean getIsDeletable() {
        return isDeletable;
    }

    public void setIsDeletable(boolean isDeletable) {
        this.isDeletable = isDeletable;
    }

    /**
     * The role is marshalled as a RestApiRole element even though the property type is Role.
     */
    @XmlElement(type = RestApiRole.class)
    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
