/*
 * Builds a StdWorkflow from a spec, giving it an id made from the job type and System.nanoTime().
 */
package com.pelvemex.oms.job;

/**
 * Factory class for standard job Workflow
 *
 */
public class StdWorkflowFactory {
    /**
     * wfs must be non-null because its job type is read before construction.
     */
    public static StdWorkflow createWorkflow(WorkflowSpec wfs, boolean runSynchronously, long timeout) {
        StdWorkflow wf = new StdWorkflow(wfs, generateWorkflowId(wfs.getJobType().toString()),
                runSynchronously, timeout);
        wf.setJobType(wfs.getJobType());
        return wf;
    }

	private static String generateWorkflowId(String jobType) {
		return "StdWorkflow-" + jobType + "@" + Long.toString(System.nanoTime());
	}	
}
