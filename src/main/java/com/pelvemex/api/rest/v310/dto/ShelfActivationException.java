/*
 * Reports a shelf activation or deactivation failure as a category from
 * ShelfActivationExceptionType plus a warning flag. The message and cause are passed to
 * PelvemexException, and four constructors cover the type alone, the type with a message, with a
 * cause, or with both.
 */
package com.pelvemex.api.rest.v310.dto;

/**
 * Exception class with exceptionType to handle certain shelf Activation/Deactivation scenarios.
 */
public class ShelfActivationException extends PelvemexException
{
    /**
     * Fixes the serialization identity so that serialized instances stay compatible while the
     * class keeps this value.
     */
    private static final long serialVersionUID = 8481128013512652231L;

    public enum ShelfActivationExceptionType
    {
        INVALID_DATA,
        REQ_NOT_SUPPORTED_BY_API_SERVER,
        SHELF_ACTIVATION_SYSTEM_NOT_REDUNDANT,
        SHELF_ACTIVATION_FAILED,
        SHELF_CONTAINS_ACTIVE_DRIVES,
        SHELF_NOT_FOUND,
        SHELF_ERROR_FOUND,
    };

    /**
     * Null only when a constructor is passed null, since every constructor assigns it.
     */
    private ShelfActivationExceptionType type = null;
    /**
     * Only the type-only constructor leaves this false by default. The others take it from their
     * caller.
     */
    private boolean warning = false;

    /**
     * Sets no message or cause, and never marks the exception as a warning.
     */
    public ShelfActivationException(ShelfActivationExceptionType type)
    {
        super();
        this.type = type;
    }

    public ShelfActivationException(ShelfActivationExceptionType type, String msg, boolean warning)
    {
        super(msg);
        this.type = type;
        this.warning = warning;
    }

    public ShelfActivationException(ShelfActivationExceptionType type, Throwable t, boolean warning)
    {
        super(t);
        this.type = type;
        this.warning = warning;
    }

    public ShelfActivationException(ShelfActivationExceptionType type, String msg, Throwable t, boolean warning)
    {
        super(msg, t);
        this.type = type;
        this.warning = warning;
    }

    public ShelfActivationExceptionType getType()
    {
        return type;
    }

    public boolean isWarning()
    {
        return warning;
    }
}
