/*
 * Callback through which a workflow's final result is delivered.
 */
package com.pelvemex.job.runtime;

/**
 * Workflow listener
 */
public interface WorkflowListener {

	void finished(WorkflowResult result);

}
