/*
 * Exception that can carry a list of PelvemexError values alongside the usual message and cause;
 * no constructor fills the list, so callers attach it through setErrors after construction.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;

import java.util.List;

public class MultiErrorPelvemexException extends PelvemexException
{
    private static final long serialVersionUID = 8735714381044505471L;

    /**
     * Stays null until setErrors is called; the getter returns this same list reference.
     */
    private List<PelvemexError> errors;

    public MultiErrorPelvemexException()
    {
    }

    public MultiErrorPelvemexException(String message)
    {
        super(message);
    }

    public MultiErrorPelvemexException(Throwable cause)
    {
        super(cause);
    }

    public MultiErrorPelvemexException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public List<PelvemexError> getErrors()
    {
        return errors;
    }

    public void setErrors(List<PelvemexError> errors)
    {
        this.errors = errors;
    }
}
