/*
 * Exception for cloud replication failures that carries a category from the nested enum and an
 * optional CloudReplErrorCode alongside the usual message and cause. Each constructor sets only
 * the fields it takes, so type or errorCode stay null when not passed. The setters let a catcher
 * or rethrower change either field after construction.
 */
package com.pelvemex.snapshot;

import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.util.PelvemexException;

public class CloudReplException extends PelvemexException
{
    private static final long serialVersionUID = -7710258725552316219L;
    private CloudReplExceptionType type;
    private CloudReplErrorCode errorCode;

    /**
     * Each constant pairs with a fixed readable text returned by getMessage. No constructor here
     * copies that text into the exception's own message, which always comes from the caller.
     */
    public enum CloudReplExceptionType {
        FS_CONNECTION_ERROR ("FS/Thrift connection error"),
        CLOUD_CONNECTION_ERROR ("Cloud connection error"),
        EMPTY_RESPONSE("FS returns empty/null response"),
        OBJECT_NOT_FOUND ("Object not found"),
        INVALID_DATA ("Invalid data"),
        LIMIT_REACHED ("Limit reached"),
        PERF_DB_DOWN ("Performance database is down"),
        RUNTIME_ERROR ("Runtime error");

        private final String message;

        CloudReplExceptionType(String m) { message = m; }

        public String getMessage() { return message; }
    }

    public CloudReplException()
    {
        super();
    }

    /**
     * Sets only the category, so getErrorCode returns null unless setErrorCode is called later.
     */
    public CloudReplException(CloudReplExceptionType type, String message)
    {
        super(message);
        this.type = type;
    }

    public CloudReplException(CloudReplExceptionType type, Throwable cause)
    {
        super(cause);
        this.type = type;
    }

    public CloudReplException(CloudReplExceptionType type, String message, CloudReplErrorCode errorCode)
    {
        super(message);
        this.errorCode = errorCode;
        this.type = type;
    }

    public CloudReplException(CloudReplExceptionType type, String message, Throwable cause, CloudReplErrorCode errorCode)
    {
        super(message, cause);
        this.errorCode = errorCode;
        this.type = type;
    }

    public CloudReplErrorCode getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(CloudReplErrorCode errorCode)
    {
        this.errorCode = errorCode;
    }

    public CloudReplExceptionType getType()
    {
        return type;
    }

    public void setType(CloudReplExceptionType type)
    {
        this.type=type;
    }
}
