package com.pelvemex.oms.job;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One error of a workflow, as recorded in its job progress: a code and a message, or the external
 * key form of a TaskExceptionWithExternalKey. Only the message of a cause is kept.
 */
public class TaskError implements Serializable {
    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String errorMessage;
    private String errorCause;
    private String errorExternalKey;
    private String errorDetail;

    public TaskError(int errorCode, String errorMessage, Throwable cause) {
        this.errorCode = String.valueOf(errorCode);
        this.errorMessage = errorMessage;
        this.errorCause = cause == null ? null : cause.getMessage();
    }

    public TaskError(String errorExternalKey, String errorCode, String errorSummary, String errorDetail) {
        this.errorExternalKey = errorExternalKey;
        this.errorCode = errorCode;
        this.errorMessage = errorSummary;
        this.errorDetail = errorDetail;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = String.valueOf(errorCode);
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * The fields that are set, by name, as the REST API lists them among the task properties.
     */
    public Map<String, String> getErrorMap() {
        Map<String, String> map = new LinkedHashMap<>();
        put(map, "errorExternalKey", errorExternalKey);
        put(map, "errorCode", errorCode);
        put(map, "errorMessage", errorMessage);
        put(map, "errorDetail", errorDetail);
        put(map, "errorCause", errorCause);
        return map;
    }

    private static void put(Map<String, String> map, String name, String value) {
        if (value != null) {
            map.put(name, value);
        }
    }

    @Override
    public String toString() {
        return getErrorMap().toString();
    }
}
