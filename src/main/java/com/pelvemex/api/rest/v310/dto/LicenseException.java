/*
 * Exception type with four constructors (none, message, cause, message with cause), each passing
 * its arguments unchanged to PelvemexRuntimeException; @XmlType lets JAXB map it.
 */
package com.pelvemex.api.rest.v310.dto;

import javax.xml.bind.annotation.XmlType;

@XmlType
public class LicenseException extends PelvemexRuntimeException
{
    private static final long serialVersionUID = -7027989857480303238L;

    public LicenseException()
    {
    }

    public LicenseException(String message)
    {
        super(message);
    }

    public LicenseException(Throwable cause)
    {
        super(cause);
    }

    public LicenseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
