package com.pelvemex.job.rbac;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ha.HaManager;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PelvemexException;

@XStreamAlias("RbacCreateTemporaryPasswordTask")
public class RbacCreateTemporaryPasswordTask extends Task {
    // Retry wait time for commands.
    private static final int ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS = Constants.getAsInt("pelvemex.ads.winbind.password.change.failure.retry.wait.s", 300);

    @Override
    protected void execImpl(Workflow context) throws Exception {
        RbacChangeWinbindPasswordWorkflow rbacChangeKeyWorkflow = (RbacChangeWinbindPasswordWorkflow) context;
        String newPassword = rbacChangeKeyWorkflow.getPassword();
        RbacManagerImpl rbacManager = WorkflowHelper.getRbacManagerImpl();

        context.updateTaskStatus(this, "starts");
        // Held for all checks and file changes; released in finally.
        Platform.get().acquireLock();
        try {
            // Check conditions at this point
            if (HaManager.isUpgradingHa()) {
                // Cancel RBAC operation when running HA upgrade
                handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.STATE_UPGRADE));
            }

            // The password file is set when absent (the check then returns false, as on a first
            // run); the task fails when the file then holds another password than this one.
            RbacManagerImpl.testAndSetPasswordFile(newPassword);
            if (Platform.get().passwordMatches(newPassword) == false) {
                // Cancel ADS password reset logic when the password file does not hold the new password
                handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.PASSWORD_ENOENT));
            }

            // Same threshold as the change task: the default 300 s becomes 300000. STATE_NORETRY
            // is persisted before the failure is reported.
            if (rbacManager.calculateDelayAdsWinbindResetPassword() > (ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS * 1000)) {
                // Cancel ADS password reset logic if the last reset was recently attempted.
                rbacChangeKeyWorkflow.setChangePasswordState(RbacChangeWinbindPasswordWorkflow.ChangePasswordState.STATE_NORETRY);
                handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.PASSWORD_RECENTLY_RESET));
            }

            try {
                // Both copies are taken from the live secrets.tdb before changeSecretsPassword
                // runs. The status check later restores secrets.tdb.old on failure and promotes
                // secrets.tdb.new on success.
                Platform.get().copyFile("/var/pgsql/sync-dir/samba/private/secrets.tdb",
                        "/var/pgsql/sync-dir/samba/private/secrets.tdb.new");
                WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacCreateTemporaryPasswordTask.After.CopyNewFile");
                Platform.get().copyFile("/var/pgsql/sync-dir/samba/private/secrets.tdb",
                        "/var/pgsql/sync-dir/samba/private/secrets.tdb.old");
                WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacCreateTemporaryPasswordTask.After.CopyOldFile");
                Platform.get().changeSecretsPassword(newPassword);
                WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacCreateTemporaryPasswordTask.After.UpdateNewFile");
            } catch (PelvemexException e) {
                handleFailure(context, e);
            }

            context.updateTaskStatus(this, "ends");
            outcome = TaskOutcome.FINISHED_OK;
        } finally {
            Platform.get().releaseLock();
        }
    }
}
