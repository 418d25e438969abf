/*
 * Exception for the winbind password change workflow, whose enum type carries a fixed text. The
 * reported message is that text, followed by any detail message given at construction.
 */
package com.pelvemex.job.rbac;

import com.pelvemex.util.PelvemexException;

/*
 * Errors raised while changing the winbind password. They may make the workflow fail, or just be logged.
 */
public class RbacJobException extends PelvemexException {
    /**
     * Each constant pairs a failure reason with the text that getMessage() puts first.
     */
    public enum RbacJobExceptionType {

        PASSWORD_RECENTLY_RESET ("Password already recently reset"),
        PASSWORD_ENOENT("Temporary password does not exist"),
        NEW_SECRETS_ENOENT("Temporary new secrets password does not exist"),
        OLD_SECRETS_ENOENT("Temporary old secrets password does not exist"),
        NEW_SECRETS_MISMATCH("Temporary new secrets password does not match"),
        PASSWORD_MISMATCH("Temporary password does not match password in workflow"),
        STATE_UNKNOWN("Change AD password status unknown"),
        STATE_UPGRADE("VMstore is being upgraded");

        private final String message;

        RbacJobExceptionType(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

    }
    /**
     * Null only if a constructor is given null; getMessage() then has no type text to put first.
     */
    private RbacJobExceptionType type = null;

    public RbacJobException(RbacJobExceptionType type) {
        super();
        this.type = type;
    }

    public RbacJobException(RbacJobExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public RbacJobException(RbacJobExceptionType type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public RbacJobException(RbacJobExceptionType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public RbacJobExceptionType getType() {
        return type;
    }

    @Override
    public String getMessage() {
        String message = null;
        if (type != null) {
            message = type.message;
        }
        // With type PASSWORD_ENOENT and detail "x", this gives "Temporary password does not exist:
        // x"; with no detail, it gives the type text alone. A null type with a detail gives "null:
        // x", since String.format prints null as "null".
        return super.getMessage() == null ? message : String.format("%s: %s", message, super.getMessage());
    }
}
