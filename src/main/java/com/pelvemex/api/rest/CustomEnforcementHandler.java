package com.pelvemex.api.rest;

import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Represents generic APIs RBAC (Role Based Access Control) related policies to be enforced.
 * 
 */
public interface CustomEnforcementHandler {

    /**
     * Represents generic enforcement policy that could be impacted/used based on custom RBAC logic. Such enforcement may depend on any of
     * the following, but essentially meant to be performed at first entry point of the REST Input:
     * <ul>
     * <li>custom role policy (blacklisting REST Inputs, etc.)</li>
     * <li>IP-Filtering</li>
     * <li>Time-based token expiry</li>
     * <li>other access enforcement policy</li>
     * </ul>
     * 
     * @param request
     * @param response
     * @throws Exception if enforcement rules are breached
     */
    public void enforceAtStart(HttpServletRequest request, ServletResponse response) throws Exception;

    /**
     * 
     * Once the user is authorized based on the given REST Input and accessing user, different REST Inputs for the user may be impacted
     * 
     * @param request is populated based on Http request and includes details of user making the request. Additional data may also have been
     *            added by previous filters.
     * @param response is populated and could be sent back to the user.
     * @param restApiAuthorization contains information about the result of the Pelvemex's standard RBAC authorization.
     * @throws Exception if the user making this request is not authorized to perform an action.
     */
    public void enforceAfterAuthorization(HttpServletRequest request, ServletResponse response, RestApiAuthorization restApiAuthorization)
            throws Exception;

}
