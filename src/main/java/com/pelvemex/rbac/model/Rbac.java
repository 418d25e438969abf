package com.pelvemex.rbac.model;

import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;

/**
 * A rbac management module helping to control authentication and authorization of entities.
 * 
 */
public interface Rbac {

    /**
     * Fetch user account from User repository.
     * 
     * @param userName Name of the account to fetch
     */
    com.pelvemex.api.rest.v110.dto.UserAccount getUserAccount(String userName);

    /**
     * Authenticate an user with the given set of credentials.
     * 
     * @param credentials Credentials of the user
     * @throws AuthenticationException if authentication fails.
     */
    void authenticate(Credentials credentials) throws AuthenticationException;

    /**
     * Authorize an action for the subject represented by a set of credentials.
     * 
     * @param credentials Credentials which will identify the authorization scheme for the subject.
     * @param request The HTTP request asking for access
     * @throws AuthorizationException
     */
    Authorization authorize(Credentials credentials, Object request) throws AuthorizationException, SessionLimitReachedException;

}
