/*
 * Contract for task exceptions that expose a Type, an error code, a summary, a detail and an
 * external key naming the error kind.
 */
package com.pelvemex.job;

public interface TaskExceptionWithExternalKey {

    public enum Type {
        RESOURCE_NOT_FOUND,
        CONFIG_ERROR,
        INTERNAL_ERROR
    }
    
    public Type getType();
    public void setType(Type type);
    
    public String getErrorCode();
    public void setErrorCode(String errorCode);
    
    public String getErrorSummary();
    public void setErrorSummary(String errorSummary);
    
    public String getErrordetail();
    public void setErrordetail(String errordetail);
    
    public String getErrorExternalKey();    
}
