package com.pelvemex.api.rest.v310.dto;

/**
 * API Server service not available exception
 */
public class ServiceNotAvailableException extends PelvemexException
{
    /**
     * Carries only a message. No cause is attached.
     */
    public ServiceNotAvailableException(String message)
    {
        super(message);
    }
}
