/*
 * Checks preconditions and then changes the winbind password to the workflow's generated password,
 * recording each stage in the workflow's ChangePasswordState. The switch on that state picks the
 * work. STATE_UPDATED, and through fall-through any unlisted state, runs the pre-flight checks
 * under the Platform lock, then sets STATE_UNKNOWN and calls changeWinbindPassword under the lock
 * again. STATE_SUCCESS is set only once that call returns. A rerun that finds STATE_UNKNOWN
 * reports an error instead of changing the password again, and STATE_SUCCESS or STATE_FAILURE pass
 * through untouched.
 */
package com.pelvemex.job.rbac;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ha.HaManager;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PelvemexException;

import org.apache.log4j.Logger;

@XStreamAlias("RbacChangeWinbindPasswordTask")
public class RbacChangeWinbindPasswordTask extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    // Retry wait time for commands.
    private static final int ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS = Constants.getAsInt("pelvemex.ads.winbind.password.change.failure.retry.wait.s", 300);

    @Override
    protected void execImpl(Workflow context) throws Exception {
        // The cast requires the running workflow to be a RbacChangeWinbindPasswordWorkflow; any
        // other workflow type throws ClassCastException here.
        RbacChangeWinbindPasswordWorkflow rbacChangeKeyWorkflow = (RbacChangeWinbindPasswordWorkflow) context;
        String newPassword = rbacChangeKeyWorkflow.getPassword();
        RbacManagerImpl rbacManager = WorkflowHelper.getRbacManagerImpl();

        assert newPassword != null: "newPassword should not be null";
        assert rbacManager != null: "RbacManager should not be null";

        context.updateTaskStatus(this, "starts");

        switch (rbacChangeKeyWorkflow.getChangePasswordState()) {
        // STATE_NOTRUN and STATE_NORETRY arrive here; after the assertion and handleFailure,
        // control falls through into the STATE_UPDATED checks rather than leaving the switch.
        default:
            assert (false): "Invalid state: " + rbacChangeKeyWorkflow.getChangePasswordState().toString();
            handleFailure(context, "Invalid state: " + rbacChangeKeyWorkflow.getChangePasswordState().toString());
            // fall through
        case STATE_UPDATED:
            // The lock covers all pre-flight checks and is released in finally however they end;
            // it is not held between these checks and the change below.
            Platform.get().acquireLock();
            try {
                // Check conditions at this point
                if (HaManager.isUpgradingHa()) {
                    handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.STATE_UPGRADE));
                }

                // A false return from testAndSetPasswordFile maps to PASSWORD_ENOENT;
                // passwordMatches then separately confirms that the stored password equals the new
                // one.
                if (!RbacManagerImpl.testAndSetPasswordFile(newPassword)) {
                    handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.PASSWORD_ENOENT));
                }

                if (Platform.get().passwordMatches(newPassword) == false) {
                    handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.PASSWORD_MISMATCH));
                }

                try {
                    // The staged secrets.tdb.new must already hold the new password: a mismatch
                    // gives NEW_SECRETS_MISMATCH, and a read that throws PelvemexException gives
                    // NEW_SECRETS_ENOENT.
                    if (newPassword.equals(Platform.get().readSecretsPassword("/var/pgsql/sync-dir/samba/private/secrets.tdb.new")) == false) {
                        handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.NEW_SECRETS_MISMATCH));
                    }
                } catch (PelvemexException e) {
                    handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.NEW_SECRETS_ENOENT));
                }

                try {
                    // Attempt to read the old password, if this fails, then it likely will cause a difficult to resolve situation
                    Platform.get().readSecretsPassword("/var/pgsql/sync-dir/samba/private/secrets.tdb.old");
                } catch (PelvemexException e) {
                    handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.OLD_SECRETS_ENOENT));
                }

                // The configured wait is in seconds and is multiplied by 1000 here. With the
                // default of 300 the limit is 300000, so a computed delay above 300000 marks the
                // workflow STATE_NORETRY before PASSWORD_RECENTLY_RESET is reported.
                if (rbacManager.calculateDelayAdsWinbindResetPassword() > (ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS * 1000)) {
                    rbacChangeKeyWorkflow.setChangePasswordState(RbacChangeWinbindPasswordWorkflow.ChangePasswordState.STATE_NORETRY);
                    handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.PASSWORD_RECENTLY_RESET));
                }
            } finally {
                Platform.get().releaseLock();
            }

            // Conditions pre-flight complete, start changing the winbind key.
            try {
                // Prior to issuing the winbind reset password command, save off the time of last change to ensure no
                // subsequent calls to change the winbind password within X seconds of this one.
                rbacManager.resetLastPasswordChange();

                // STATE_UNKNOWN is set and persisted before the change. If the run stops partway,
                // a rerun lands in the STATE_UNKNOWN case, and the status check task settles the
                // outcome.
                rbacChangeKeyWorkflow.setChangePasswordState(RbacChangeWinbindPasswordWorkflow.ChangePasswordState.STATE_UNKNOWN);
                WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacChangeWinbindPasswordTask.Before.ADChangeWinbindPassword");
                // A nonzero delay configured for this crashpoint throws ExecFailedException before
                // the change is tried, with the state already STATE_UNKNOWN.
                if (WorkflowHelper.getCrashpointManager().getDelayPoint("com.pelvemex.job.rbac.RbacChangeWinbindPasswordTask.Fail.ADChangeWinbindPassword") != 0) {
                    throw new ExecFailedException("Intentional com.pelvemex.job.rbac.RbacChangeWinbindPasswordTask.Fail.ADChangeWinbindPassword exception thrown");
                }
                // The flag is cleared only after changeWinbindPassword returns, so STATE_SUCCESS
                // is never set for a change that threw.
                boolean changePasswordFailed = true;
                Platform.get().acquireLock();
                try {
                    Platform.get().changeWinbindPassword(newPassword);
                    changePasswordFailed = false;
                } catch (PelvemexException e) {
                    logError(this, context.getId(), "RbacChangeWinbindPasswordTask failed while changing password: " + e.toString());
                    handleFailure(context, e);
                } finally {
                    Platform.get().releaseLock();
                    WorkflowHelper
                            .getCrashpointManager()
                            .debugPoint(
                                    "com.pelvemex.job.rbac.RbacChangeWinbindPasswordTask.After.ADChangeWinbindPassword");
                }
                if (!changePasswordFailed) {
                    rbacChangeKeyWorkflow.setChangePasswordState(RbacChangeWinbindPasswordWorkflow.ChangePasswordState.STATE_SUCCESS);
                }
            } catch (PelvemexException e) {
                handleFailure(context, e);
            }
            break;
        // An earlier run stopped after setting STATE_UNKNOWN, so whether the password changed is
        // not known. The workflow drops this STATE_UNKNOWN error if the later status check
        // succeeds.
        case STATE_UNKNOWN:
            handleFailure(context, new RbacJobException(RbacJobException.RbacJobExceptionType.STATE_UNKNOWN));
            break;
        // The outcome is already settled, so the password is not changed a second time.
        case STATE_SUCCESS:
        case STATE_FAILURE:
            break;
        }

        context.updateTaskStatus(this, "ends");
        outcome = TaskOutcome.FINISHED_OK;
    }
}
