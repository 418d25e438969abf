package com.pelvemex.api.rest.filter;

import com.sun.jersey.spi.container.ContainerRequest;

/**
 *
 * This interface needs to be implemented by any class that is to filter all incoming requests into the REST API layer
 *
 */
public interface RequestFilter {

    /**
     * Check if this filter should be applied to a given request
     *
     * @param method The HTTP method (GET, PUT etc)
     * @param path The path to the resource requested
     * @return True if the filter should be applied to the request
     */
    public boolean matches(String method, String path);

    /**
     * Apply the actual filtering logic
     *
     * @param request Apply the filter to this request
     * @return The filtered request, or a new request replacing the one passed in
     */
    public ContainerRequest filter(ContainerRequest request);

}
