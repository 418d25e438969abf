package com.pelvemex.api.rest.filter;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;

/**
 *
 * This interface needs to be implemented by any class that is to filter all outgoing responses from the REST API layer
 *
 */
public interface ResponseFilter {

    /**
     * Checks if the filter should be applied to a given request and response pair
     *
     * @param method The HTTP method (GET, PUT etc)
     * @param path The path to the resource requested
     * @return True if the filter should be applied to the request/response pair
     */
    public boolean matches(String method, String path);

    /**
     * Apply the filtering logic
     *
     * @param request Request object associated with the response
     * @param response The response to filter
     * @return The filtered response, or a replacement response object
     */
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response);

}
