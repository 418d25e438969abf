package com.pelvemex.api.rest.exception;

/**
 * Exception for operations not supported by a specific version of an API
 * server.
 *
 */
public class NotSupportedByApiServerException extends RuntimeException {

}
