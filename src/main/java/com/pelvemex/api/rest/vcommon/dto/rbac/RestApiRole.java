package com.pelvemex.api.rest.vcommon.dto.rbac;

import com.google.gson.Gson;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;
import com.pelvemex.rbac.model.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * DTO representing a role.
 * 
 **/
@XmlType(name = "RestApiRole")
@Undocumented
public class RestApiRole extends ManagedEntity implements Role {

    // Role name
    private String roleName;

    // Transient list of privileges that have been granted to this role.
    private transient List<Privilege> privileges = new ArrayList<Privilege>();

    // List of external groups to which a role is assigned. This list can be empty.
    private List<String> externalGroups;

    // List of restricted accesses that are not available to users of this role.
    private transient List<Access> restrictedAccesses = new ArrayList<Access>();

    public RestApiRole() {
    }

    public RestApiRole(String uuid) {
        super(new Uuid(uuid));
    }

    @Override
    public String getId() {
        // The id is the uuid string, or null when no Uuid is set.
        if (getUuid() != null) {
            return getUuid().getUuid();
        }
        return null;
    }

    /**
     * Role Object carries a OWNED list of privileges.
     * 
     * 'this' role OWNS the privileges.
     */
    public RestApiRole(String name, Collection<? extends RestApiPrivilege> prvs) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Need valid role name, argument is null or empty.");
        }
        // Privileges are copied into a list owned by this role, so the caller's collection is not
        // kept. A null collection gives an empty role.
        this.roleName = name;
        this.privileges = new ArrayList<Privilege>();
        this.restrictedAccesses = new ArrayList<Access>();
        if (prvs != null) {
            this.privileges.addAll(prvs);
        }
    }

    public RestApiRole(String name, Collection<? extends Privilege> prvs, Collection<? extends Access> restrictedAccess) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Need valid role name, argument is null or empty.");
        }
        // Same copying rules as above. Both lists start empty when their arguments are null.
        this.roleName = name;
        this.privileges = new ArrayList<Privilege>();
        this.restrictedAccesses = new ArrayList<Access>();
        if (prvs != null) {
            this.privileges.addAll(prvs);
        }
        if (restrictedAccess != null) {
            this.restrictedAccesses.addAll(restrictedAccess);
        }
    }

    @Override
    /**
     * Determines whether a user can perform an action.
     * A restricted access is always denied; otherwise the action is allowed
     * if any privilege associated with this role allows it.
     * 
     * @param ra
     *            Access request to process
     * @return True if any of its privilege's allowed access includes the provided access request. False otherwise.
     */
    public final boolean isAllowed(Access ra) {
        boolean result = false;

        // Check the restricted access first.
        if ((ra != null) && restrictedAccesses.contains(ra)) {
            return false;
        }

        // Otherwise iterate over the privileges to see if
        // the access is allowed.
        for (Privilege p : privileges) {
            // Let each privilege determine whether the provided
            // access request can be granted.
            if (p != null && p.isAllowed(ra)) {
                return true;
            }
        }

        return result;
    }

    @XmlAttribute
    @Undocumented
    public String getTypeId() {
        return typeId;
    }

    @Override
    @XmlAttribute
    public String getRoleName() {
        return roleName;
    }

    @Override
    @XmlElement(name = "privileges", type = RestApiPrivilege.class)
    public Collection<Privilege> getPrivileges() {
        if (privileges == null) {
            // Return an empty collection rather than null.
            return Collections.emptyList();
        } else {
            // Returns the live list, so changes made through it change this role.
            return privileges;
        }
    }

    public void addPrivilege(Privilege p) {
        if (p != null) {
            // Null privileges are ignored.
            this.privileges.add(p);
        }
    }

    /**
     * Remove the privilege for the given resource. This method directly modifies the privileges list.
     * 
     * @param resource
     *            Resource
     */
    public void removePrivilege(Class<? extends Resource> resource) {
        Privilege targetPrivilege = null;
        // Matches the exact resource class that the privilege manages, so subclasses do not match.
        // Only the first match is removed, and nothing happens if none matches.
        for (Privilege p : privileges) {
            if (resource.equals(p.getManagedResourceClass())) {
                targetPrivilege = p;
                break;
            }
        }
        if (targetPrivilege != null) {
            privileges.remove(targetPrivilege);
        }
    }

    @Override
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setPrivileges(Collection<Privilege> privileges) {
        // Replaces the list with a copy. A null argument throws NullPointerException from addAll.
        this.privileges = new ArrayList<Privilege>();
        this.privileges.addAll(privileges);
    }

    @Override
    @XmlElement(name = "restrictedAccesses", type = RestApiAccess.class)
    public Collection<Access> getRestrictedAccesses() {
        if (restrictedAccesses == null) {
            // Return an empty collection rather than null.
            return Collections.emptyList();
        } else {
            return restrictedAccesses;
        }
    }

    public void setRestrictedAccesses(Collection<Access> restrictions) {
        this.restrictedAccesses = new ArrayList<Access>();
        this.restrictedAccesses.addAll(restrictions);
    }

    @Override
    public void setExternalGroups(Collection<String> externalGroups) {
        this.externalGroups = new ArrayList<String>();
        this.externalGroups.addAll(externalGroups);
    }

    @Override
    @XmlElement(name = "externalGroups", type = String.class)
    public Collection<String> getExternalGroups() {
        if (externalGroups == null) {
            // Return an empty collection rather than null.
            return Collections.emptyList();
        } else {
            return externalGroups;
        }
    }

    @Override
    public boolean equals(Object role) {
        if (role == null) {
            return false;
        }

        if (role == this) {
            return true;
        }

        if (!(role instanceof RestApiRole)) {
            return false;
        }

        RestApiRole rhs = (RestApiRole) role;

        // Restricted accesses are not compared. A role whose lists are null equals one with empty
        // lists, because the getters return an empty list for null and List equality ignores the
        // implementation.
        return new EqualsBuilder().append(getRoleName(), rhs.getRoleName())
                .append(getPrivileges(), rhs.getPrivileges())
                .append(getExternalGroups(), rhs.getExternalGroups())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. An empty list hashes to 1 whether it is the shared
        // empty list or an ArrayList, so the two stay consistent.
        return new HashCodeBuilder().append(getRoleName()).append(getPrivileges()).append(getExternalGroups())
                .toHashCode();
    }

    /*
     * An explicit check for full resource management privilege on the given resource.
     */
    public boolean hasFullResMgmtPrivilege(Class<? extends Resource> whichResource) {
        boolean result = false;
        FullResMgmtPrivilege<? extends ResourceContext> fullPrivilege = FullResMgmtPrivilege.getInstance(whichResource);
        // Relies on the equals of the privilege returned by getInstance to find it in the list.
        if (!CollectionUtils.isEmpty(privileges) && privileges.contains(fullPrivilege)) {
            result = true;
        }
        return result;
    }

    @Override
    public String toString() {
        // Privileges and restricted accesses are transient, so Gson leaves them out of this JSON.
        return new Gson().toJson(this);
    }

    @Override
    public void setId(String id) {
        setUuid(new Uuid(id));
    }

    @Override
    public List<String> getForbiddenAPIClients() {
        // Always a new empty list. No client is forbidden at the role level.
        return new ArrayList<String>();
    }

}
