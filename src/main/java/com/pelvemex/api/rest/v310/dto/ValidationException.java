/*
 * Checked exception that tags a validation failure with a category from its enum and, through one
 * constructor, an error code; getMessage puts the category's label in front of any detail message.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.v310.ErrorCodes;

public class ValidationException extends PelvemexException {

    private static final long serialVersionUID = 7296815853086616073L;

    /**
     * Each constant carries a fixed label that getMessage uses either as the prefix or as the
     * whole message.
     */
    public enum ValidationExceptionType {
        INVALID_PROPERTIES ("Invalid properties"),
        INVALID_DATA ("Invalid data"),
        NON_LIVE_VM_UPDATE ("Non-live VM update"),
        LIMIT_REACHED ("Limit reached"),
        FEATURE_NOT_SUPPORTED ("Feature not supported"),
        DEPENDENCY_CONFIG_REQUIRED ("Dependency config required"),
        POLICY_IN_USE_BY_SERVICE_GROUP ("Policy in use by service group"),
        DUPLICATED_CONFIGURATION ("Duplicated configuration"),
        INSUFFICIENT_PRIVILEGES ("Insufficient privileges"),
        IN_USE ("In use"),
        JOB_ALREADY_IN_PROGRESS ("Job is already in progress");

        private final String message;

        private ValidationExceptionType(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private ValidationExceptionType type = null;
    /**
     * Stays null unless the constructor taking ErrorCodes is used.
     */
    private ErrorCodes errorCode = null;

    public ValidationException(final ValidationExceptionType type) {
        super();
        this.type = type;
    }

    public ValidationException(final ValidationExceptionType type, final String message) {
        super(message);
        this.type = type;
    }

    /**
     * Throwable(cause) sets the detail message to cause.toString() when cause is non-null, so
     * getMessage then reads as label, colon, that text.
     */
    public ValidationException(final ValidationExceptionType type, final Throwable cause) {
        super(cause);
        this.type = type;
    }

    public ValidationException(final ValidationExceptionType type, final String message, final Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public ValidationException(final ValidationExceptionType type, final ErrorCodes errCode, final String errorMsg) {
        super(errorMsg);
        this.type = type;
        this.errorCode = errCode;
    }

    public ValidationExceptionType getType() {
        return type;
    }

    public ErrorCodes getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // With no detail message only the label is returned; e.g. INVALID_DATA with "size too
        // large" gives "Invalid data: size too large".
        return super.getMessage() == null ? type.message : String.format("%s: %s", type.message, super.getMessage());
    }
}
