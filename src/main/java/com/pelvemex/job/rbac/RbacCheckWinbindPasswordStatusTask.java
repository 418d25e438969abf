package com.pelvemex.job.rbac;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.PelvemexException;

@XStreamAlias("RbacCheckWinbindPasswordStatusTask")
public class RbacCheckWinbindPasswordStatusTask extends Task {
    /**
     * Up to 15 tries, 60000 ms apart.
     */
    public static final int PASSWORD_CHECK_TRY_LIMIT = 15; // retry multiple times
    public static final long PASSWORD_CHECK_TRY_DELAY_MS = 60 * 1000; // retry in 1 minute

    public RbacCheckWinbindPasswordStatusTask() {
        setTryLimit(PASSWORD_CHECK_TRY_LIMIT);
        setTryDelay(PASSWORD_CHECK_TRY_DELAY_MS);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        RbacChangeWinbindPasswordWorkflow rbacChangeKeyWorkflow = (RbacChangeWinbindPasswordWorkflow) context;
        rbacChangeKeyWorkflow.getPassword();
        WorkflowHelper.getRbacManagerImpl();

        context.updateTaskStatus(this, "starts");

        // The whole check, including the winbind restart, runs under the platform lock.
        Platform.get().acquireLock();
        try {
            // STATE_SUCCESS is written only after a confirmed change, so no recovery is needed.
            if (rbacChangeKeyWorkflow.getChangePasswordState() == RbacChangeWinbindPasswordWorkflow.ChangePasswordState.STATE_SUCCESS) {
                // State has already been updated to success previously
                context.updateTaskStatus(this, "ends");

                this.outcome = TaskOutcome.FINISHED_OK;
            } else {
                // ADS password reset was not successful previously, so either it was not run or did not complete properly.
                // If the password was reset correctly with a secrets.tdb update, then we should update the state as success
                // so that the result does not contain an error state, otherwise, we should update the state to failure.
                try {
                    logger.warn("Key change has failed at RbacChangeKeyTask. Restarting winbind service");
                    // The new secrets go live first. If winbind then accepts its password, the
                    // change took effect and the state becomes STATE_SUCCESS.
                    Platform.get().copyFile("/var/pgsql/sync-dir/samba/private/secrets.tdb.new",
                            "/var/pgsql/sync-dir/samba/private/secrets.tdb");

                    Platform.get().restartWinbindService();

                    WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacCheckWinbindPasswordStatusTask.After.CopyNewFile");
                    Platform.get().checkWinbindPassword();

                    WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacCheckWinbindPasswordStatusTask.After.CopyNewFile.CheckWinbindPassword");

                    // Update the status of the ADS password change process
                    rbacChangeKeyWorkflow.setChangePasswordState(RbacChangeWinbindPasswordWorkflow.ChangePasswordState.STATE_SUCCESS);
                    logDebug(this, context.getId(), "RbacCheckWinbindPasswordStatusTask corrected unknown state to success state");
                    context.updateTaskStatus(this, "ends");

                    this.outcome = TaskOutcome.FINISHED_OK;
                } catch (PelvemexException e) {
                    // The new secrets failed, so the pre-change copy is restored. If winbind
                    // accepts it, the password is unchanged and this attempt counts as a failure.
                    try {
                        Platform.get().copyFile("/var/pgsql/sync-dir/samba/private/secrets.tdb.old",
                                "/var/pgsql/sync-dir/samba/private/secrets.tdb");

                        Platform.get().restartWinbindService();

                        WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacCheckWinbindPasswordStatusTask.After.CopyOldFile");
                        Platform.get().checkWinbindPassword();

                        WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacCheckWinbindPasswordStatusTask.After.CopyOldFile.CheckWinbindPassword");

                        // Update the status of the ADS password change process
                        rbacChangeKeyWorkflow.setChangePasswordState(RbacChangeWinbindPasswordWorkflow.ChangePasswordState.STATE_FAILURE);
                        logDebug(this, context.getId(), "RbacCheckWinbindPasswordStatusTask corrected unknown state to failure state");
                        context.updateTaskStatus(this, "ends");

                        // Mark as a failure here so that the workflow also detects this as a failure
                        this.outcome = TaskOutcome.FINISHED_FAILED;
                    } catch (PelvemexException ex) {
                        // In this case, the password state is unknown still and we will need to try again at a later point in time
                        logError(this, context.getId(), "RbacCheckWinbindPasswordStatusTask unable to correct unknown state, error with new secrets: " + e.toString() + " error with old secrets: " + ex.toString());

                        // Setup for retrying later after setting the state to be a failure
                        this.outcome = TaskOutcome.RETRY;
                        rbacChangeKeyWorkflow.setChangePasswordState(RbacChangeWinbindPasswordWorkflow.ChangePasswordState.STATE_FAILURE);
                        context.updateTaskStatus(this, "retry");
                    }
                }
            }
        } finally {
            Platform.get().releaseLock();
        }
    }
}
