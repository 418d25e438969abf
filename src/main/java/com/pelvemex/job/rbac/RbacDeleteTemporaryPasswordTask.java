/*
 * Cleans up after a winbind password change attempt. Unless the workflow's change-password state
 * is one the switch does not list (such as STATE_SUCCESS), it first reverts the keytab. It then
 * deletes the temporary password file. Each step runs under the platform lock and acts only while
 * the platform's stored password still equals the workflow's password. A keytab revert failure is
 * retried up to the configured limit. Once retries run out, the error is held back so the file
 * deletion still runs, and it is handed to handleFailure afterwards.
 */
package com.pelvemex.job.rbac;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PelvemexException;

@XStreamAlias("RbacDeleteTemporaryPasswordTask")
public class RbacDeleteTemporaryPasswordTask extends Task {

    /**
     * Retry settings come from configuration: by default 5 attempts, spaced 15 * 60 = 900 seconds
     * apart.
     */
    public RbacDeleteTemporaryPasswordTask() {
        tryLimit = Constants.getAsInt("pelvemex.ads.winbind.password.change.keytab.update.attempts", 5);
        tryDelay = Constants.getAsInt("pelvemex.ads.winbind.password.change.keytab.update.attempts.interval.s", 15 * 60);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        RbacChangeWinbindPasswordWorkflow workflow = (RbacChangeWinbindPasswordWorkflow) context;
        String newPassword = workflow.getPassword();
        RbacManagerImpl manager = WorkflowHelper.getRbacManagerImpl();
        context.updateTaskStatus(this, "starts");

        Exception exception = null;
        // STATE_SUCCESS and any other state not named here fall to default and leave the keytab as
        // it is.
        switch (workflow.getChangePasswordState()) {
        case STATE_NOTRUN:
        case STATE_UPDATED:
        case STATE_NORETRY:
        case STATE_UNKNOWN:
        case STATE_FAILURE:
            try {
                Platform.get().acquireLock();
                if (Platform.get().passwordMatches(newPassword)) {
                    // revert our changes to the keytab
                    manager.updateKeyTabTool(null);
                }
                WorkflowHelper.getCrashpointManager().debugPoint(
                        "com.pelvemex.job.rbac.RbacDeleteTemporaryPasswordTask.After.UpdateKeytab");
            } catch (PelvemexException ex) {
                // With the default limit of 5, the task returns RETRY while getTryCount() is below
                // 5. The finally block still releases the lock on that early return.
                if (getTryCount() < getTryLimit()) {
                    logError(this, context.getId(), "failed to revert keytab, retry: " + getTryCount());
                    context.updateTaskStatus(this, "ends");
                    outcome = TaskOutcome.RETRY;
                    return;
                } else {
                    // out of retries: remember the failure and still let the password file deletion run
                    exception = ex;
                }
            } finally {
                Platform.get().releaseLock();
            }
            break;
        default:
            break;
        }

        // always try to delete the temporary password file if it still holds this workflow's password
        try {
            Platform.get().acquireLock();
            if (Platform.get().passwordMatches(newPassword)) {
                Platform.get().deletePasswordFile();
            }
            WorkflowHelper.getCrashpointManager().debugPoint(
                    "com.pelvemex.job.rbac.RbacDeleteTemporaryPasswordTask.After.DeletePassword");
        } catch (PelvemexException ex) {
            handleFailure(context, ex);
        } finally {
            Platform.get().releaseLock();
        }

        // The revert error is reported only after the deletion step, so a failed keytab revert
        // does not stop the temporary password file from being removed.
        if (exception != null) {
            handleFailure(context, exception);
        }
        context.updateTaskStatus(this, "ends");
        outcome = TaskOutcome.FINISHED_OK;
    }
}
