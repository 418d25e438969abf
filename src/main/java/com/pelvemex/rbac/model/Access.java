package com.pelvemex.rbac.model;

/**
 * Interface users of the privilege and access-control module have to implement.
 * 
 * An implementing class represents a resource to guard like a virtual machine, a vdisk etc.
 * 
 * 
 */
public interface Access {

    /**
     * Method to check if the current resource represents the same resource as the given access Note that this is a
     * soft-equivalence. A virtual machine related access may be equivalent albeit their names/ids are different.
     * 
     * @return <code>true</code> if the resources are equivalent
     */
    boolean isEquivalent(Privilege privilege, Access access);

    /**
     * Returns the request URI associated with this guarded resource.
     */
    String getRequestUri();

}
