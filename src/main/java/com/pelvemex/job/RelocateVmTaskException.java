/*
 * Task exception with the same four error fields as RejectedTaskException, namely Type, error
 * code, summary and detail, and its own external key constant.
 */
package com.pelvemex.job;

public class RelocateVmTaskException extends TaskException implements TaskExceptionWithExternalKey {

    private static final long serialVersionUID = -45704301840651726L;

    /**
     * Unlike the key in RejectedTaskException, this value keeps the capital letters of the class
     * name.
     */
    public static final String EXTERNAL_KEY = "com.pelvemex.job.RelocateVmTaskException";

    private Type type;
    private String errorCode;
    private String errorSummary;
    private String errordetail;

    /**
     * errorSummary becomes both the message passed to TaskException and the stored summary field.
     */
    public RelocateVmTaskException(String errorCode, String errorSummary, String errorDetail, Type type, Throwable cause) {
        super(errorSummary, cause);
        this.setType(type);
        this.setErrorCode(errorCode);
        this.setErrorSummary(errorSummary);
        this.setErrordetail(errorDetail);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorSummary() {
        return errorSummary;
    }

    @Override
    public void setErrorSummary(String errorSummary) {
        this.errorSummary = errorSummary;
    }

    @Override
    public String getErrordetail() {
        return errordetail;
    }

    @Override
    public void setErrordetail(String errordetail) {
        this.errordetail = errordetail;
    }

    @Override
    public String toString() {
        // Appends the four fields as plain text after the TaskException toString, e.g. "... type:
        // CONFIG_ERROR errorCode: E1 errorSummary: ..."; null fields print as null.
        return super.toString() + " type: " + type + " errorCode: " + errorCode + " errorSummary: "
                + errorSummary + " errordetail: " + errordetail;
    }

    @Override
    public String getErrorExternalKey() {
        return EXTERNAL_KEY;
    }

}
