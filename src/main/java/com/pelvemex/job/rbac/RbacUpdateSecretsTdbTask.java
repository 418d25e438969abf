/*
 * Finishes a winbind password change by acting on the workflow's change-password state. Only on
 * STATE_SUCCESS does it copy secrets.tdb.new over secrets.tdb; the other named states are only
 * logged. Whatever the state, it then re-checks the winbind password under the platform lock. If
 * that check throws, it records STATE_FAILURE in the workflow instead of failing the task, so
 * every path that reaches the end finishes FINISHED_OK.
 */
package com.pelvemex.job.rbac;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow.ChangePasswordState;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.PelvemexException;

@XStreamAlias("RbacUpdateSecretsTdbTask")
public class RbacUpdateSecretsTdbTask extends Task {

    @Override
    protected void execImpl(Workflow context) throws Exception {
        RbacChangeWinbindPasswordWorkflow workflow = (RbacChangeWinbindPasswordWorkflow) context;
        workflow.getPassword();
        WorkflowHelper.getRbacManagerImpl();
        context.updateTaskStatus(this, "starts");

        // A null state would make this enum switch throw NullPointerException before any case
        // runs.
        switch (workflow.getChangePasswordState()) {
        case STATE_NOTRUN:
            logDebug(this, context.getId(), "RbacUpdateSecretsTdbTask handling failure state");
            break;
        case STATE_SUCCESS:
            // promote the new secrets.tdb to the current one
                try {
                    // The lock is taken inside the try, so the finally releases it even when the
                    // copy throws. The crash point and the success log below run either way.
                    Platform.get().acquireLock();
                    Platform.get().copyFile("/var/pgsql/sync-dir/samba/private/secrets.tdb.new",
                            "/var/pgsql/sync-dir/samba/private/secrets.tdb");
                } catch (PelvemexException ex) {
                    // a failed copy is non-fatal
                    logDebug(this, context.getId(),
                            "RbacUpdateSecretsTdbTask cannot copy tdb file due to " + ex.getMessage());
                } finally {
                    Platform.get().releaseLock();
                }
                WorkflowHelper.getCrashpointManager().debugPoint(
                        "com.pelvemex.job.rbac.RbacUpdateSecretsTdbTask.After.CopyNewFile");
                logDebug(this, context.getId(), "RbacUpdateSecretsTdbTask handling success state");
                break;
        case STATE_UPDATED:
        case STATE_NORETRY:
        case STATE_FAILURE:
            logDebug(this, context.getId(), "RbacUpdateSecretsTdbTask handling failure state");
            break;
        case STATE_UNKNOWN:
            // nothing to do for the unknown state
            logDebug(this, context.getId(), "RbacUpdateSecretsTdbTask in unknown state");
            break;
        // Reached by any state not named above. The assert fires only when assertions are enabled;
        // otherwise handleFailure gets an empty message.
        default:
            assert false : "CheckWinbindPasswordStatus status must be success or failure, it is: "
                    + workflow.getChangePasswordState().toString();
            handleFailure(context, "");
            break;
        }

        WorkflowHelper.getCrashpointManager().debugPoint(
                "com.pelvemex.job.rbac.RbacUpdateSecretsTdbTask.After.Rsync");

        try {
            Platform.get().acquireLock();
            // check the winbind password again
            Platform.get().checkWinbindPassword();
        } catch (PelvemexException ex) {
            // not a fatal error
            workflow.setChangePasswordState(ChangePasswordState.STATE_FAILURE);
            logDebug(this, context.getId(), "RbacUpdateSecretsTdbTask failed with error: " + ex.getMessage());
        } finally {
            Platform.get().releaseLock();
        }

        context.updateTaskStatus(this, "ends");
        outcome = TaskOutcome.FINISHED_OK;
    }
}
