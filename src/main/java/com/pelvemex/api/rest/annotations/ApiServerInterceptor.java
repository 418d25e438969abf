/*
 * Method interceptor that rejects calls the running server cannot serve. Its constructor reads the
 * product name once and, by the name's suffix, turns on exactly one of two flags: TGC support or
 * VM store support. invoke checks the invoked method for the TgcOnly and VMstoreOnly annotations
 * against these flags. An unsupported call becomes a 404 WebApplicationException whose entity is
 * an error bean. Any other call goes on to the target.
 */
package com.pelvemex.api.rest.annotations;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ApiServerInterceptor implements MethodInterceptor {
    private RestApi server;

    boolean serverSupportsTgc = false;
    boolean serverSupportsVmStore = false;

    public ApiServerInterceptor () {
        server = new RestApi();

        // Any product name not ending in this suffix counts as VM store, so exactly one flag ends
        // up true.
        if (server.getProductName().endsWith("Pelvemex Global Center")) {
            serverSupportsTgc = true;
        }
        else {
            serverSupportsVmStore = true;
        }
    }

    /***
     * TGC and VM store behave differently when it comes to some API.
     *
     * This interceptor will intercept and throw 404 if the api is invoked but
     * the server does not actually support it.
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        TgcOnly tgcOnlyAnnotation = invocation.getMethod().getAnnotation(TgcOnly.class);
        VMstoreOnly vmStoreOnlyAnnotation = invocation.getMethod().getAnnotation(VMstoreOnly.class);

        // Since only one flag can be true, a method that carries both annotations is always
        // rejected.
        if ((tgcOnlyAnnotation != null && !serverSupportsTgc)
            || (vmStoreOnlyAnnotation != null && !serverSupportsVmStore)
        ) {
            throw buildWebAppException(Response.Status.NOT_FOUND, "ERR-API-0005",
                String.format("API Server %s does not support this request.", server.getProductName()));
        }

        return invocation.proceed();
    }

    /**
     * The error bean is the response entity and the runtime message is null. The exception is
     * returned to the caller to throw, not thrown here.
     */
    protected WebApplicationException buildWebAppException(Response.Status status, String errCode, String errMsg) {
        Response.ResponseBuilder rb = Response.status(status);
        rb.entity(createErrorBean(errCode, errMsg, null));
        return new WebApplicationException(rb.build());
    }

    protected PelvemexError createErrorBean(String errCode, String errMsg, String rtMsg, Object... args) {
        return PelvemexError.createError(errCode, errMsg, rtMsg, args);
    }
}
