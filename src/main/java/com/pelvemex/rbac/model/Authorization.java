package com.pelvemex.rbac.model;

/**
 * Represents an authorization for a role of a user.
 */
public interface Authorization {

    /**
     * Returns <code>true</code> for an authorization which applies for the duration of the user's session.
     */
    boolean isPerpetual();

    /**
     * Returns <code>true</code> if an authorization has expired.
     */
    boolean hasExpired();

    /**
     * Returns <code>true</code> if this role has the requisite privileges.
     * 
     * @param access Target object
     */
    boolean isAllowed(Access access);
}
