/*
 * Serves paged phase timing statistics under /v310/internal/profiler. A request builds a
 * PageFilterSpec from the query string and obtains a ProfilerBroker from the broker factory for
 * this resource's version. It returns the Page the broker produces. Pagination and filter
 * validation errors become 400, and other PelvemexException failures become 500.
 */
package com.pelvemex.api.rest.v310.resource.internal;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.ProfilerBroker;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Class that implements REST API for profiling broker functionality.
 */
@Path("/v310/internal/profiler")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
@Undocumented
public class ProfilerResource extends Resource {
    
    /**
     * @return the profiler broker.
     */
    protected ProfilerBroker getBroker() {
        // The factory is chosen by getVersion, which is IID310 here, so the broker always matches
        // this resource's API version.
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        ProfilerBroker broker = (ProfilerBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.PROFILER.value(), this);
        // A missing broker is logged and then reported by throwing the exception that
        // notImplementedYet returns, so callers never receive null.
        if (broker == null)
        {
        	restApiLogger.error("ProfilerBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

	/**
     * @summary phase timing stats
     * @description
     * Returns a page of phase timing stats matching the page and filter query parameters.
     * @restmethod GET
     * @return page of phase timing stats.
     */
    @GET
    @Path("/phasetimer/stats")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    @Errors(codes={ErrorCodes.GET_PHASE_TIMING_STATS_FAILED, ErrorCodes.INVALID_FILTER_NO_PHASETIMER_NAME})
    @Undocumented
    public Page getPhaseTimingStats()
    {
        try {
            // getPageRequestParams310 runs first; it already turns malformed paging parameters
            // into a 400 before the broker is called.
            return getBroker().getPhaseTimingStats(getPageRequestParams310());
        } 
        catch (Page.PaginationException e) {
            // This catch only sees PaginationException thrown by the broker itself, and it reports
            // it as 400 using the exception's own pelvemexError.
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
        catch (ValidationException e) {
        	// A filter without a phase timer name is reported as 400, and the validation
        	// exception's text is included.
        	throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_FILTER_NO_PHASETIMER_NAME, e.toString());
        }
        catch (PelvemexException e) {
        	throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_PHASE_TIMING_STATS_FAILED, e.toString());
        }
    }
    	
    /**
     * Overrides the base parsing so that a PaginationException from parseParams is logged and
     * reported as 400 right away.
     */
    @Override
    protected PageFilterSpec getPageRequestParams310()
    {
        // Starts from a fresh PageFilterSpec on each request and fills it from uriInfo.
        PageFilterSpec params = new PageFilterSpec();
        try
        {
            params.parseParams(uriInfo);
        }
        catch (Page.PaginationException e) {
        	restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        } 
        return params;
    }
}
