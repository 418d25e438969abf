package com.pelvemex.api.rest.filter;

/**
 *
 * This enum is used to decide
 * whether a filter is a request filter or a response filter
 *
 */
public enum ApiFilterType {

    /**
     * Selects which FilterManager list an annotated filter instance is added to.
     */
    REQUEST_FILTER, RESPONSE_FILTER

}
