package com.pelvemex.rbac.soap;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class SoapPrivilege implements Privilege {

    // Each SoapAccess represent the name of a web method
    private List<SoapAccess> allowedAccess;

    // Name of the SOAP privilege, i.e. name of the role, e.g. READ_ONLY_SOAP_PRIVILEGE
    private String name;

    public SoapPrivilege(List<SoapAccess> al, String n) {
        // The list is stored as given and is what isAllowed iterates.
        this.allowedAccess = al;
        this.name = n;
    }

    /**
     * The name comes from the enum constant, e.g. READ_ONLY gives "READ_ONLY_SOAP_PRIVILEGE". rt
     * must not be null.
     */
    public SoapPrivilege(List<SoapAccess> al, RestApiRoleTypes rt) {
        this(al, rt.name() + "_SOAP_PRIVILEGE");
    }

    @Override
    @XmlAttribute
    public String getName() {
        return name;
    }

    // No Managed resource are related to local API
    @Override
    public Class getManagedResourceClass() {
        return null;
    }

    /**
     * @return Each SoapAccess stands for a web method name
     */
    @Override
    @XmlElement(name = "allowedAccess", type = SoapAccess.class)
    public List<RestApiAccess> getAllowedAccess() {
        // A raw cast exposes the SoapAccess list through the RestApiAccess-typed interface. The
        // stored list itself is returned, so changes made through it affect isAllowed.
        return (List) allowedAccess;
    }

    /**
     * Required info is the name of target web method that was invoked.
     * @param ra the requested access
     * @return true if any allowed access is equivalent to the requested one
     */
    @Override
    public boolean isAllowed(Access ra) {
        boolean result = false;
        // A null request or an empty allowed list denies access.
        if (!(ra == null) && !allowedAccess.isEmpty()) {
            for (SoapAccess raa : allowedAccess) {
                if (raa.isEquivalent(this, ra)) {
                    return true;
                }
            }
        }
        return result;
   }

}
