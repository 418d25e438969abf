/*
 * Prepares the keytab side of a winbind password change. Under the platform lock it checks that no
 * HA upgrade is running, that the temporary password file is set up and matches the workflow's
 * password, that secrets.tdb.new holds that password, that secrets.tdb.old can be read, and that
 * the last reset is not too recent. Each failed check goes to handleFailure with its own
 * RbacJobException type. It then writes the new password into the keytab outside the lock and
 * records STATE_UPDATED in the shared workflow state that the cleanup and secrets tasks switch on.
 */
package com.pelvemex.job.rbac;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ha.HaManager;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow.ChangePasswordState;
import com.pelvemex.job.rbac.RbacJobException.RbacJobExceptionType;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PelvemexException;

@XStreamAlias("RbacUpdateKeytabFilesTask")
public class RbacUpdateKeytabFilesTask extends Task {

    /**
     * Read once when the class loads; defaults to 5 * 60 = 300.
     */
    private static final int ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS = Constants.getAsInt("pelvemex.ads.winbind.password.change.failure.retry.wait.s",
            5 * 60);

    @Override
    protected void execImpl(Workflow context) throws Exception {

        RbacChangeWinbindPasswordWorkflow workflow = (RbacChangeWinbindPasswordWorkflow) context;
        String newPassword = workflow.getPassword();
        RbacManagerImpl manager = WorkflowHelper.getRbacManagerImpl();
        context.updateTaskStatus(this, "starts");

        Platform.get().acquireLock();
        try {
            if (HaManager.isUpgradingHa()) {
                handleFailure(context, new RbacJobException(RbacJobExceptionType.STATE_UPGRADE));
            }

            // fail if the temporary password file could not be set up
            if (!RbacManagerImpl.testAndSetPasswordFile(newPassword)) {
                handleFailure(context, new RbacJobException(RbacJobExceptionType.PASSWORD_ENOENT));
            }

            if (!Platform.get().passwordMatches(newPassword)) {
                handleFailure(context, new RbacJobException(RbacJobExceptionType.PASSWORD_MISMATCH));
            }

            try {
                if (!newPassword.equals(Platform.get().readSecretsPassword("/var/pgsql/sync-dir/samba/private/secrets.tdb.new"))) {
                    handleFailure(context, new RbacJobException(RbacJobExceptionType.NEW_SECRETS_MISMATCH));
                }
            } catch (PelvemexException ex) {
                // Any read error on the new secrets file is reported as a missing file, not as a
                // mismatch.
                handleFailure(context, new RbacJobException(RbacJobExceptionType.NEW_SECRETS_ENOENT));
            }

            try {
                // The result is ignored: this only checks that the old secrets file can be read.
                Platform.get().readSecretsPassword("/var/pgsql/sync-dir/samba/private/secrets.tdb.old");
            } catch (PelvemexException ex) {
                handleFailure(context, new RbacJobException(RbacJobExceptionType.OLD_SECRETS_ENOENT));
            }

            // give up without retry if the password was reset too recently
            long delaySecond = manager.calculateDelayAdsWinbindResetPassword();
            // With the default of 300, the bound is 300 * 1000 = 300000, compared against the
            // value the manager returns.
            if (delaySecond > ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS * 1000) {
                // Set before handleFailure, so the state the later tasks switch on marks this
                // failure as not to be retried; the cleanup task then reverts the keytab for
                // STATE_NORETRY.
                workflow.setChangePasswordState(ChangePasswordState.STATE_NORETRY);
                handleFailure(context, new RbacJobException(RbacJobExceptionType.PASSWORD_RECENTLY_RESET));
            }
        } finally {
            Platform.get().releaseLock();
        }

        // Runs after the lock is released, so the keytab update itself is not done under the
        // platform lock.
        try {
            manager.updateKeyTabTool(newPassword);
            WorkflowHelper.getCrashpointManager().debugPoint(
                    "com.pelvemex.job.rbac.RbacUpdateKeytabFilesTask.After.UpdateKeytab");
        } catch (PelvemexException ex) {
            handleFailure(context, ex);
        }

        workflow.setChangePasswordState(ChangePasswordState.STATE_UPDATED);

        context.updateTaskStatus(this, "ends");
        outcome = TaskOutcome.FINISHED_OK;
    }
}
