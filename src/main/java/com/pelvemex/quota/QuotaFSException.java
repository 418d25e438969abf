/*
 * Checked exception that carries a quota error code along with the usual message and cause, so
 * handlers can look up text for the failure by its code.
 */
package com.pelvemex.quota;

import com.pelvemex.ipc.generated.QuotaErrorCode;

import org.apache.commons.lang.builder.ToStringBuilder;

public class QuotaFSException extends Exception {

    private static final long serialVersionUID = 1897689753308147103L;

    /**
     * Package-private field, stored exactly as given by each constructor, so it may be null.
     */
    QuotaErrorCode fsErrorCode;

    public QuotaFSException(QuotaErrorCode errorCode) {
        super();
        this.fsErrorCode = errorCode;
    }

    public QuotaFSException(QuotaErrorCode errorCode, String message) {
        super(message);
        this.fsErrorCode = errorCode;
    }

    public QuotaFSException(QuotaErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.fsErrorCode = errorCode;

    }

    public QuotaFSException(QuotaErrorCode errorCode, Throwable cause) {
        super(cause);
        this.fsErrorCode = errorCode;
    }

    public QuotaErrorCode getFsErrorCode() {
        return fsErrorCode;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over the object's fields, so the error code shows up in
        // the output.
        return ToStringBuilder.reflectionToString(this);
    }
}
