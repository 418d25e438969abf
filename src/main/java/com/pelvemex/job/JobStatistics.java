/*
 * Keeps a live count of running workflows for one job type, raised by workflowStart, lowered by
 * workflowCompleted and reset by clear, all under a lock that subclasses share.
 */
package com.pelvemex.job;

import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobType;

import org.apache.log4j.Logger;

public class JobStatistics { 
	
	protected static Logger logger = Logger.getLogger("job");
	/**
	 * Subclasses synchronize on this same object so their counters move together with
	 * activeJobCount.
	 */
	protected final Object lock = new Object();
	
	protected JobType jobType = null;
	protected int activeJobCount;
	
	public JobStatistics(JobType jobType) {
		this.jobType = jobType;
	}
	
	public JobType getJobType() {
		return jobType;
	}

	public int getActiveJobCount() {
		synchronized(lock) {
			return activeJobCount;
		}
	}
	
	public void workflowStart(Workflow wf) {
		synchronized(lock) {
			activeJobCount++;
		}
	}
	
	public void workflowCompleted(Workflow wf) {
		synchronized(lock) {
			activeJobCount--;
			// Completing with no open start would reach -1; that value is logged and the count is
			// stored as 0.
			if ( activeJobCount < 0 ) {
				logger.error(String.format("Total activeJobCount value %d is for job type %s is incorrect. Value will be set to 0 ",
				        activeJobCount, jobType));
				activeJobCount = 0;
			}
		}
	}
	
	public void clear() {
		synchronized(lock) {
			activeJobCount = 0;
		}
	}
	
	@Override
	public String toString() {
		return "JobStatistics [jobType=" + jobType + ", activeJobCount="
				+ activeJobCount + "]";
	}
	
}
