/*
 * Extends the clone job statistics with a running count of VMs being cloned. Each clone workflow
 * adds its clone count when it starts and subtracts it when it completes. All of this happens
 * under the superclass lock, so the base counters and this count change together.
 */
package com.pelvemex.job;

import com.pelvemex.job.hyperv.HyperVCloneWorkflow;
import com.pelvemex.job.rhev.RhevCloneWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.CloneWorkflow;
import com.pelvemex.oms.job.JobType;

/**
 * This class maintains real-time stats of clone jobs.
 */
public class CloneJobRealtimeStats extends JobStatistics
{
    public CloneJobRealtimeStats()
    {
        super(JobType.CLONE);
    }

    /**
     * The sum of clone counts over clone workflows that have started but not yet completed; it is
     * written only while lock is held.
     */
    int activeVmCloneCount;

    @Override
    public void workflowStart(Workflow wf)
    {
        synchronized (lock)
        {
            super.workflowStart(wf);

            // Workflows of any other type update only the base statistics.
            if (wf instanceof CloneWorkflow)
            {
                activeVmCloneCount += ((CloneWorkflow) wf).getCloneCount();
            }
            else if (wf instanceof RhevCloneWorkflow)
            {
                activeVmCloneCount += ((RhevCloneWorkflow) wf).getCloneCount();
            }
            else if (wf instanceof HyperVCloneWorkflow)
            {
                activeVmCloneCount += ((HyperVCloneWorkflow) wf).getCloneCount();
            }
        }
    }

    @Override
    public void workflowCompleted(Workflow wf)
    {
        synchronized (lock)
        {
            super.workflowCompleted(wf);

            if (wf instanceof CloneWorkflow)
            {
                // Subtracts the same getCloneCount that was added at start: workflows of 3 and 2
                // starting, then the 3 completing, leaves 2.
                activeVmCloneCount -= ((CloneWorkflow) wf).getCloneCount();
            }
            else if (wf instanceof RhevCloneWorkflow)
            {
                activeVmCloneCount -= ((RhevCloneWorkflow) wf).getCloneCount();
            }
            else if (wf instanceof HyperVCloneWorkflow)
            {
                activeVmCloneCount -= ((HyperVCloneWorkflow) wf).getCloneCount();
            }
        }
    }

    @Override
    public void clear()
    {
        synchronized (lock)
        {
            super.clear();
            activeVmCloneCount = 0;
        }
    }

    @Override
    public String toString()
    {
        return "CloneJobRealtimeStats [activeVmCloneCount=" + activeVmCloneCount + ", " + super.toString() + "]";
    }
}
