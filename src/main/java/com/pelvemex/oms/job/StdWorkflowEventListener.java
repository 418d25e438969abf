/*
 * Waits for the WF_RESULT event of one workflow id; when a matching result arrives, it sets a flag
 * and wakes one thread waiting on the handback object's monitor.
 */
package com.pelvemex.oms.job;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.job.runtime.WorkflowResult;

import org.apache.log4j.Logger;

/**
 * listen to completion event from Workflow.
 *
 */
public class StdWorkflowEventListener implements EventSubscriber {

	private String id;
	private boolean workflowFinished;
	private static Logger logger = Logger.getLogger("job");
	
	public StdWorkflowEventListener(String id) {
		this.id = id;
	}
	
	@Override
	public void accept(Event event, Object handback) {
		EventType type = event.getType();
		logger.debug("StdWorkflowEventListener " + this.id + " received an event " + type);
		
		// Events of other types are ignored.
		if (type == EventType.WF_RESULT) {
			WorkflowResult wr = (WorkflowResult)event.getUserData();
			logger.debug("Workflow result from workflow: " + wr.getId());
			if (wr.getId().equals(id)) {
				// handback must be non-null, and notify requires holding its monitor, hence the
				// synchronized block.
				synchronized (handback) {
					workflowFinished = true;
					handback.notify();
				}
			} else {
				logger.debug("not my id, dropping the event");
			}
		}
	}
	
	public boolean workflowFinished() {
		return workflowFinished;
	}
}
