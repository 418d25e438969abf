package com.pelvemex.api.rest.exception;

/**
 * Exception for operations not supported by a specific appliance model
 *
 */
public class NotSupportedByApplianceModelException extends RuntimeException {

}
