package com.pelvemex.api.rest.filter;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.pelvemex.api.rest.v.dto.domain.RestApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.reflections.Reflections;

/**
 * Class that is hooked into the Jersey filter framework.
 * This filter intercepts requests and then applies all registered request filters
 * before returning to the JAXRS layer. On the way back out, it applies all registered
 * response filters before the response is converted into an HTTP response for the client
 *
 */
public class FilterManager implements ContainerRequestFilter, ContainerResponseFilter {

    protected final static Logger logger = Logger.getLogger("api");

    /**
     * Shared by all FilterManager instances and all registered versions; filters run in the order
     * they were added.
     */
    private final static List<RequestFilter> requestFilters = new ArrayList<>();
    private final static List<ResponseFilter> responseFilters = new ArrayList<>();

    /**
     * This method is responsible for scanning the package containing all the versioned filters
     * corresponding to the API version <code>v</code> and adding all the
     * found filters to the request filter or response filter as indicated in the {@link ApiFilter} annotation.
     * All the annotated classes need to implement the {@link RequestFilter} or the {@link ResponseFilter} interface
     * as appropriate
     * @param v number specifying the version.
     */
    public static void registerApiFiltersForVersion(RestApi.Version v) {
        // Calling this twice for the same version adds each filter again, so it would run twice
        // per request.
        Reflections reflections = new Reflections(v.getFilterPkgName());
        for (Class<?> cls : reflections.getTypesAnnotatedWith(ApiFilter.class)) {
            try {
                // Uses the public constructor with no arguments, so a filter class needs a
                // public no-argument constructor to load.
                Object filterInstance = cls.getConstructor().newInstance();
                for (ApiFilterType type : cls.getAnnotation(ApiFilter.class).value()) {
                    switch (type) {
                    case REQUEST_FILTER:
                        // A class annotated with REQUEST_FILTER that does not implement
                        // RequestFilter throws ClassCastException here, which is only logged. If
                        // it also lists RESPONSE_FILTER after this one, that registration is
                        // skipped.
                        requestFilters.add((RequestFilter) filterInstance);
                        break;
                    case RESPONSE_FILTER:
                        responseFilters.add((ResponseFilter) filterInstance);
                        break;
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to initialize filter " + cls.getName() + ". Error:" + e.getMessage());
            }
        }
    }

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        // Each matching filter receives the request returned by the previous one. A filter that
        // throws is logged and the request it was given is passed on unchanged.
        for (RequestFilter filter : requestFilters) {
            try {
                if (filter.matches(request.getMethod(), request.getPath())) {
                    logger.info("Running request filter " + filter.getClass().getSimpleName());
                    try {
                        request = filter.filter(request);
                    } catch (Throwable t) {
                        logger.warn(String.format("Failed to execute request filter %s. Error: %s",
                                filter.getClass().getName(), t.getMessage()));
                    }
                }
            } catch (Throwable t) {
                // An exception from matches() skips only this filter; the remaining filters still
                // run.
                logger.warn(String.format("Failed to match request filter %s. Error: %s", filter.getClass().getName(),
                        t.getMessage()));
            }

        }

        return request;
    }

    @Override
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
        // Same chaining as for requests: each matching filter gets the response returned by the
        // previous filter, and failures leave it unchanged.
        for (ResponseFilter filter : responseFilters) {
            try {
                if (filter.matches(request.getMethod(), request.getPath())) {
                    logger.info("Running response filter " + filter.getClass().getSimpleName());
                    try {
                        response = filter.filter(request, response);
                    } catch (Throwable t) {
                        logger.warn(String.format("Failed to execute response filter %s. Error: %s",
                                filter.getClass().getName(), t.getMessage()));
                    }
                }
            } catch (Throwable t) {
                logger.warn(String.format("Failed to match response filter %s. Error: %s", filter.getClass().getName(),
                        t.getMessage()));
            }
        }

        return response;
    }

    /**
     * Returns the live list, not a copy, so changes to it alter which filters run.
     */
    public static synchronized List<RequestFilter> getRequestFilters() {
        return requestFilters;
    }

    public static synchronized List<ResponseFilter> getResponseFilters() {
        return responseFilters;
    }

}
