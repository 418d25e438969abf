/*
 * Runs one sync-once on a failover group for a SynconceWorkflow: it looks up the group by the
 * workflow's group id, asks the recovery manager to sync it, then hands the returned progress's
 * workflow id to the owner as its statsId and makes the owner refresh its job progress.
 */
package com.pelvemex.job.synconce;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.recovery.RecoveryException;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.recovery.SraException;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.util.Log;

@XStreamAlias("SynconceTask")
public class SynconceTask extends Task
{
    protected transient SynconceWorkflow owner;
    private JobProgress jobProgress;
    private String groupId;

    @Override
    protected void execImpl(Workflow context) throws Exception
    {
        // The context must be a SynconceWorkflow; the cast throws ClassCastException otherwise.
        owner = (SynconceWorkflow) context;
        try
        {
            FailoverGroup group = (FailoverGroup) ServiceGroupManagerImpl.getInstance().getServiceGroup(owner.getGroupId());
            // A missing group raises ServiceGroupException, which the RecoveryException handler
            // below does not catch, so it propagates with outcome left unchanged.
            if (group == null)
            {
                throw new ServiceGroupException("Unable to perform the synconce task workflow. No group found matching '" + owner.getGroupId());
            }
            groupId = group.getId();
            jobProgress = getRecoveryManager().syncOnce(groupId);
            owner.setStatsId(jobProgress.getWorkflowId());
            owner.updateJobProgress();
            outcome = TaskOutcome.FINISHED_OK;
        }
        catch (RecoveryException e)
        {
            // On a recovery failure the task marks itself failed, records an operation message for
            // the group and rethrows as SraException, so the caller sees both the failed outcome
            // and an exception.
            outcome = TaskOutcome.FINISHED_FAILED;
            getRecoveryManager().logOperationMessage(Log.Message.SRA_SYNC_ONCE_FAILED_EVENT, groupId, e.getMessage());
            logger.error("Error running syncOnce on group " + groupId + ", " + Log.backtrace(e));
            throw new SraException("Failed to trigger syncOnce", e.getMessage() + ". Refer to SRA logs for more details.");
        }
    }

    /**
     * Overridable hook returning the recovery manager singleton, used both for the sync call and
     * for logging a failure.
     */
    protected RecoveryManager getRecoveryManager()
    {
        return RecoveryManagerImpl.getInstance();
    }
}
