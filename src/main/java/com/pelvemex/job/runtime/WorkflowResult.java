/*
 * Holds a workflow's outcome: an id, an optional error, an optional result value and a fallback
 * message, stored under the XStream alias WorkflowResult. Success depends only on the error being
 * null. So the factories either set the result to "ok" with no error, or wrap a message or
 * Throwable as the error with a null result.
 */
package com.pelvemex.job.runtime;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * 
 * Workflow result
 */

@XStreamAlias("WorkflowResult")
public class WorkflowResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored by createGenericOkInstance; isEquivalentGenericOkInstance never compares against it.
	 */
	public static final String OK_STR = "ok";
	
	private String id;
	private Throwable error;
	private Object result;

    private String defaultErrorMessage;
	
	public static WorkflowResult createGenericOkInstance(String id) {
		WorkflowResult wr = new WorkflowResult(null, OK_STR);
		wr.setId(id);
		return wr;
	}
	
	/**
	 * True for any non-null instance without an error, whatever its result value, including one
	 * built with a null result.
	 */
	public static boolean isEquivalentGenericOkInstance(WorkflowResult wr) {
		boolean methodResult = false;
		
		if ( (wr != null) &&
			 (wr.error == null) ) {
			methodResult = true;
		}
		
		return methodResult;
	}
	
 	/**
 	 * Leaves id null, unlike the other factories.
 	 */
 	public static WorkflowResult createGenericFailInstance() {
		return new WorkflowResult(new Exception("unknown error"), null);
	}

	/**
	 * Wraps message in a new Exception and also keeps it as defaultErrorMessage.
	 */
	public static WorkflowResult createError(String id, String message) {
        WorkflowResult wf = new WorkflowResult(id, new Exception(message), null);
        wf.setDefaultErrorMessage(message);
		return wf;
	}

	public static WorkflowResult createError(String id, Throwable error) {
		return new WorkflowResult(id, error, null);
	}

    public static WorkflowResult createError(String id, Throwable error, String message) {
        WorkflowResult wf = new WorkflowResult(id, error, null);
        wf.setDefaultErrorMessage(message);
        return wf;
    }

	/**
	 * id stays null; createGenericOkInstance sets it afterwards.
	 */
	private WorkflowResult(Throwable error, Object result) {
		this.error = error;
		this.result = result;
	}

	public WorkflowResult(String id, Throwable error, Object result) {
		this.id = id;
		this.error = error;
		this.result = result;
	}

	public Throwable getError() {
		return error;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(final Object result) {
		this.result = result;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
        StringBuilder buf = new StringBuilder();
		buf.append("WorkflowResult: id=");
		buf.append(id);
		buf.append(", result=");
		buf.append(result);
		buf.append(", error=");

        if (error != null) {
    		buf.append(error.toString());
        } else {
            buf.append("null");
        }

        buf.append(", defaultErrorMessage=");
        buf.append(defaultErrorMessage);

		return buf.toString();
	}

    public String getDefaultErrorMessage() {
        return defaultErrorMessage;
    }

    public void setDefaultErrorMessage(final String defaultErrorMessage) {
        this.defaultErrorMessage = defaultErrorMessage;
    }
}
