package com.pelvemex.api.rest.exception;

/**
 * Exception for operations not supported by a specific version of an API
 * server or a specific appliance model
 *
 */
public class NotSupportedException extends RuntimeException {

}
