/*
 * Exception extending PelvemexException with no no-argument constructor, so each instance is built
 * from a message, a cause or both.
 */
package com.pelvemex.api.rest.v310.dto;

public class MissingLicenseException extends PelvemexException
{
    private static final long serialVersionUID = -4418271769961663076L;

    public MissingLicenseException(String message)
    {
        super(message);
    }

    public MissingLicenseException(Throwable cause)
    {
        super(cause);
    }

    public MissingLicenseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
