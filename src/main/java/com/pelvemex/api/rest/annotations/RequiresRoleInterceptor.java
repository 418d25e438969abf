/*
 * Enforces RequiresRole on intercepted methods. The constructor decides once, from the product
 * name, whether this server is TGC or VMSTORE. invoke creates a new instance of the method's
 * declaring class to learn its API version. Only IID310 methods whose first argument is an
 * HttpServletRequest, and whose annotation names this server type, go through checkRoles, which
 * compares the session's role with the annotation's list. A failed check throws a
 * WebApplicationException with status 401; otherwise the call goes ahead.
 */
package com.pelvemex.api.rest.annotations;

import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 *
 * Applies the RequiresRole authorization to all methods annotated with
 * '@RequiresRole'
 *
 * For example:
 *
 * For specifying SystemAdmin as the only role allowed for invoking a method
 *
 * @RequiresRole(roles=RestApiRoleTypes.SystemAdmin)
 *
 * For specifying SystemAdmin and Superadmin roles allowed for invoking a method
 *
 * @RequiresRole(roles={RestApiRoleTypes.SystemAdmin,RestApiRoleTypes.Superadmin})
 *
 */

public class RequiresRoleInterceptor implements MethodInterceptor
{
    private RestApi server;
    /**
     * After construction exactly one of these two flags is true.
     */
    boolean serverSupportsTgc = false;
    boolean serverSupportsVmStore = false;

    public RequiresRoleInterceptor()
    {
        server = new RestApi();
        // Any product name without this suffix makes the server a VMSTORE server.
        if (server.getProductName().endsWith("Pelvemex Global Center"))
        {
            serverSupportsTgc = true;
        }
        else
        {
            serverSupportsVmStore = true;
        }
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable
    {
        Class<?> resource = null;
        RestApi.Version v = RestApi.Version.IID300;
        Method ao = invocation.getMethod();
        // Method's own fields are hidden from reflection since Java 12: its accessor gives the same class.
        resource = ao.getDeclaringClass();
        // The declaring class needs a no-argument constructor and must implement ResourceContext.
        // Otherwise this throws, and the call never reaches proceed.
        v = ((ResourceContext) resource.newInstance()).getVersion();
        // Methods of any other API version skip the role check completely.
        if (v == RestApi.Version.IID310)
        {
            Object[] args = invocation.getArguments();
            if (args[0] instanceof HttpServletRequest)
            {
                RequiresRole roles = invocation.getMethod().getAnnotation(RequiresRole.class);
                List<RequiresRole.ServerType> serverTypes = Arrays.asList(roles.serverTypes());
                // Example: serverTypes defaults to {VMSTORE}, so on a TGC server such a method is
                // not checked and simply goes ahead.
                if ((serverSupportsTgc && serverTypes.contains(RequiresRole.ServerType.TGC)) ||
                    (serverSupportsVmStore && serverTypes.contains(RequiresRole.ServerType.VMSTORE)))
                {
                    checkRoles((HttpServletRequest) args[0], invocation);
                }
            }
            else
            {
                // The assert fires only when assertions are enabled; otherwise the call goes ahead
                // without a role check.
                assert false : "First argument for the API is not HttpServletRequest";
            }
        }
        return invocation.proceed();
    }

    private void checkRoles(HttpServletRequest request, MethodInvocation invocation) throws Exception
    {
        HttpServletRequest req = request;
        // Passing false means no new session is created here.
        HttpSession session = req.getSession(false);
        // Only a VMSTORE server gets a second session lookup through HttpSessionManagement.
        if ((session == null) && (serverSupportsVmStore))
        {
            session = HttpSessionManagement.getInstance().getSession(request);
        }
        if (session == null)
        {
            throw buildWebAppException(Response.Status.UNAUTHORIZED,
                                       ErrorCodes.INVALID_SESSION_ERROR.getCode(),
                                       ErrorCodes.INVALID_SESSION_ERROR.getFormattedMessage());
        }
        String jSessionId = session.getId();
        // The role stored for this session id is converted with fromString and must be one of the
        // annotation's roles. If it is not, the request fails with 401 and ERR-API-0123.
        String role = HttpSessionManagement.getInstance().getSessionRole(jSessionId);

        RequiresRole roles = invocation.getMethod().getAnnotation(RequiresRole.class);

        RestApiRoleTypes types[] = roles.roles();
        List<RestApiRoleTypes> roleTypes = null;

        if (types != null)
        {
            roleTypes = Arrays.asList(types);
            if (!roleTypes.contains(RestApiRoleTypes.fromString(role)))
            {
                throw buildWebAppException(Response.Status.UNAUTHORIZED,
                                           "ERR-API-0123",
                                           String.format("Authorization not available for user role"));
            }
        }
    }

    /**
     * Builds a response with the given status and an error bean as its entity. The bean gets no
     * runtime message and no arguments.
     */
    protected WebApplicationException buildWebAppException(Response.Status status, String errCode, String errMsg)
    {
        Response.ResponseBuilder rb = Response.status(status);
        rb.entity(createErrorBean(errCode, errMsg, null));

        return new WebApplicationException(rb.build());
    }

    protected PelvemexError createErrorBean(String errCode, String errMsg, String rtMsg, Object... args)
    {
        return PelvemexError.createError(errCode, errMsg, rtMsg, args);
    }

}
