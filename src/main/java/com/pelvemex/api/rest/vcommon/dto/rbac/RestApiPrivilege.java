package com.pelvemex.api.rest.vcommon.dto.rbac;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * This DTO is used to assign caller with a set of allowed access.
 * 
 **/
@XmlType
@Undocumented
public class RestApiPrivilege extends PelvemexObject implements Privilege {

    // Human readable name of the privilege
    private String name;

    // List of access requests that this privilege
    // allows the caller to perform.
    protected Set<RestApiAccess> allowedAccess;

    // The resource on which this privilege can be granted.
    protected Class<? extends ResourceContext> managedResourceClass;

    public RestApiPrivilege() {
        this.allowedAccess = new HashSet<RestApiAccess>();
    }

    @XmlAttribute
    @Undocumented
    public String getTypeId() {
        return typeId;
    }

    public RestApiPrivilege(String n) {
        if (StringUtils.isBlank(n)) {
            throw new IllegalArgumentException("Invalid privilege name");
        }

        // Both constructors create an empty set.
        this.allowedAccess = new HashSet<RestApiAccess>();
        this.name = n;
    }

    @Override
    @XmlAttribute
    public String getName() {
        return name;
    }

    @Override
    @XmlElement(name = "allowedAccess")
    public List<RestApiAccess> getAllowedAccess() {
        // Returns a copy, so changes to the returned list do not change the privilege.
        return new ArrayList<RestApiAccess>(allowedAccess);
    }

    /**
     * Determines whether the collection of allowed accesses includes the provided access request.
     * 
     * @param ra
     *            Access request to process
     * @return True if the allowed accesses include the provided access request. False otherwise.
     */
    @Override
    public final boolean isAllowed(Access ra) {

        boolean result = false;

        // A null request or an empty set of allowed accesses always denies.
        if ((ra != null) && !allowedAccess.isEmpty()) {
            for (RestApiAccess raa : allowedAccess) {
                // Matching is left to each access, which is given this privilege as the owner. The
                // first match grants.
                if (raa.isEquivalent(this, ra)) {
                    return true;
                }
            }
        }

        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAllowedAccess(Set<RestApiAccess> allowedAccess) {
        // Stores the caller's set itself. Later changes to that set change what this privilege
        // allows.
        this.allowedAccess = allowedAccess;
    }

    protected void addAllowedaccess(RestApiAccess raa) {

        if (raa != null) {
            // Creates a new set if the current one is null or empty, then adds. A null access is
            // ignored.
            if (CollectionUtils.isEmpty(allowedAccess)) {
                allowedAccess = new HashSet<RestApiAccess>();
            }
            allowedAccess.add(raa);
        }
    }

    @Override
    public Class getManagedResourceClass() {
        return managedResourceClass;
    }

    public void setManagedResourceClass(Class<? extends ResourceContext> managedResourceClass) {
        this.managedResourceClass = managedResourceClass;
    }

}
