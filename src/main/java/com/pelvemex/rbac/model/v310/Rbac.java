package com.pelvemex.rbac.model.v310;

import com.pelvemex.api.rest.UnsupportedMinorApiVersionException;
import com.pelvemex.api.rest.v310.dto.UserAccount;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;
import com.pelvemex.rbac.model.Authorization;
import com.pelvemex.rbac.model.Credentials;

/**
 * A collection of security RBAC interface for the Pelvemex application.
 */

public interface Rbac {

    /**
     * Get a user account using given user name.
     *
     * @param username the name.
     * @return user account if exists
     */
    public UserAccount getUserAccount(String username);

    /**
     * Authenticates the credentials provided.
     *
     * @param credentials User credentials
     * @throws com.pelvemex.rbac.AuthenticationException
     */
    public void authenticate(Credentials credentials) throws AuthenticationException,
            UnsupportedMinorApiVersionException ;

    /**
     * Authorizes the credentials for the given request.
     *
     * @param credentials: User credentials
     * @param request: the HTTP request asking for access
     * @return An {@link com.pelvemex.rbac.model.Authorization} instance.
     * @throws com.pelvemex.rbac.AuthorizationException
     */
    public Authorization authorize(Credentials credentials, Object request) throws AuthorizationException,
            SessionLimitReachedException, UnsupportedMinorApiVersionException;

}
