/*
 * Runs the winbind password change as a persisted state machine: next() receives the task that
 * just ran, advances state and returns the following task. The normal order is: create the
 * temporary password, update the keytab files, change the winbind password, check its status,
 * update secrets.tdb, and delete the temporary password. A failure in the first two steps, or a
 * failed status check, jumps straight to deletion, while a failed change still goes on to the
 * status check. Errors are kept in result as they occur. The final ChangePasswordState, which the
 * tasks set through setChangePasswordState, is stamped onto result when next() returns null.
 */
package com.pelvemex.job.rbac;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.snapshot.RestrictedWorkflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.sm.common.util.RbacUtil;
import com.pelvemex.util.Log;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XStreamAlias("RbacChangeWinbindPasswordWorkflow")
public class RbacChangeWinbindPasswordWorkflow extends RestrictedWorkflow {
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Workflow steps in run order; next() moves from each one to the following step, or to
     * STATE_DELETING_TEMPORARY_PASSWORD on failure.
     */
    public enum State {
        STATE_CREATING_TEMPORARY_PASSWORD,
        STATE_UPDATING_KEYTAB_FILES,
        STATE_CHANGING_WINBIND_PASSWORD,
        STATE_CHECKING_WINBIND_PASSWORD_STATUS,
        STATE_UPDATING_SECRETS_TDB,
        STATE_DELETING_TEMPORARY_PASSWORD
    }

    /**
     * Outcome of the password change itself, kept apart from the step held in state. STATE_NOTRUN
     * is the starting value, and the change task sets STATE_UNKNOWN just before the change and
     * STATE_SUCCESS after it. The status check settles on STATE_SUCCESS or STATE_FAILURE, and
     * STATE_NORETRY marks a reset tried too soon after the last one.
     */
    public enum ChangePasswordState {
        STATE_NOTRUN,
        STATE_UPDATED,
        STATE_NORETRY,
        STATE_UNKNOWN,
        STATE_SUCCESS,
        STATE_FAILURE
    };

    private State state;
    private ChangePasswordState changePasswordState;
    /**
     * Generated once in init() and read by each task through getPassword(); the constructor leaves
     * it null.
     */
    private String password;

    public RbacChangeWinbindPasswordWorkflow() {
        state = State.STATE_CREATING_TEMPORARY_PASSWORD;
        changePasswordState = ChangePasswordState.STATE_NOTRUN;
        password = null;
    }

    protected ChangePasswordState getChangePasswordState() {
        assert (changePasswordState != null): "ChangePasswordState should not be null";
        return changePasswordState;
    }

    /**
     * Each change persists the workflow, so the saved copy carries the latest value; the change
     * task's STATE_UNKNOWN case relies on this.
     */
    protected void setChangePasswordState(ChangePasswordState changePasswordState) {
        this.changePasswordState = changePasswordState;
        persist();
    }

    protected State getState() {
        return state;
    }

    protected String getPassword() {
        return password;
    }

    /**
     * Builds a timestamped id, generates the new password, sets RbacCreateTemporaryPasswordTask as
     * the first task and persists. If persist returns an object, its id replaces the generated
     * one.
     */
    public RbacChangeWinbindPasswordWorkflow init() {
        id = "changeWinbindPassword@" + format.format(new Date());
        password = RbacUtil.generatePassword();
        current = new RbacCreateTemporaryPasswordTask();
        Updatable updatedObject;
        updatedObject = persist();
        if (updatedObject != null) {
            this.setId(updatedObject.getId());
        }
        return this;
    }

    @Override
    public JobType getJobType() {
        return JobType.RBAC_CHANGE_PASSWORD;
    }

    /**
     * Uses the task's last exception when there is one, and otherwise wraps the given text in a
     * new Exception; the current ChangePasswordState is captured with it. The result is both
     * stored in the field and returned.
     */
    private WorkflowResult createError(Task current, String defaultErrorString) {
        if (current.getLastKnownException() != null) {
            result = new WorkflowResult(getId(), current.getLastKnownException(), getChangePasswordState());
        } else {
            result = new WorkflowResult(getId(), new Exception(defaultErrorString), getChangePasswordState());
        }

        return result;
    }

    @Override
    public Task next(Task current) {
        logger.debug("current state:" + state + ", task outcome:" + current.getOutcome() + ", " +
                     "change password state: " + getChangePasswordState() + ", previous result: " + result);

        // Every call marks the job RUNNING, including the final call that returns null.
        setJobState(JobState.RUNNING);

        if (state == State.STATE_CREATING_TEMPORARY_PASSWORD) {
            WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow.After.CreateTemporaryPassword");

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_UPDATING_KEYTAB_FILES;
                return new RbacUpdateKeytabFilesTask();
            } else {
                // The error is recorded before cleanup, so the deletion step keeps it instead of
                // building a success result.
                result = createError(current, "Create temporary passwords failed");
                state = State.STATE_DELETING_TEMPORARY_PASSWORD;
                return new RbacDeleteTemporaryPasswordTask();
            }

        } else if (state == State.STATE_UPDATING_KEYTAB_FILES) {
            WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow.After.UpdatingKeytabFiles");

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_CHANGING_WINBIND_PASSWORD;
                return new RbacChangeWinbindPasswordTask();
            } else {
                result = createError(current, "Update keytab files failed");
                state = State.STATE_DELETING_TEMPORARY_PASSWORD;
                return new RbacDeleteTemporaryPasswordTask();
            }

        } else if (state == State.STATE_CHANGING_WINBIND_PASSWORD) {
            WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow.After.ChangeWinbindPassword");

            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                // Even if the task failed, it's still possible that changing the winbind
                // password succeeded but the failure wasn't noticed.  We still want to
                // check whether the winbind password was changed.
                result = createError(current, "Change Winbind password failed");
            }

            // The status check runs whether or not the change task finished OK.
            state = State.STATE_CHECKING_WINBIND_PASSWORD_STATUS;
            return new RbacCheckWinbindPasswordStatusTask();
        } else if (state == State.STATE_CHECKING_WINBIND_PASSWORD_STATUS) {
            WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow.After.CheckWinbindPasswordStatus");

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // A successful check must leave a settled state; STATE_UNKNOWN or STATE_NOTRUN
                // here would break this assertion when assertions are enabled.
                assert((this.getChangePasswordState() == ChangePasswordState.STATE_UPDATED) ||
                       (this.getChangePasswordState() == ChangePasswordState.STATE_NORETRY) ||
                        (this.getChangePasswordState() == ChangePasswordState.STATE_SUCCESS) ||
                        (this.getChangePasswordState() == ChangePasswordState.STATE_FAILURE)):
                        "CheckWinbindPasswordStatus failure must be updated, no-retry, success, or failure, but instead got: " + this.getChangePasswordState().toString();

                // An unknown-state error from the change password task has been resolved by the status check,
                // so it is not reported as the workflow result.
                if (result != null &&
                    result.getError() != null &&
                    result.getError().getCause() != null &&
                    result.getError().getCause() instanceof RbacJobException &&
                    RbacJobException.RbacJobExceptionType.STATE_UNKNOWN.equals(((RbacJobException)result.getError().getCause()).getType())) {
                    // For example, a rerun of the change task that hit STATE_UNKNOWN leaves an
                    // error whose cause is that RbacJobException. After a successful check it is
                    // cleared, so the deletion step builds a success result.
                    result = null; // Override results to success
                }

                // Only a successful check goes on to the secrets.tdb update; a failed one skips
                // straight to deletion.
                state = State.STATE_UPDATING_SECRETS_TDB;
                return new RbacUpdateSecretsTdbTask();
            } else {
                result = createError(current, "Check Winbind password status failed");
                // The error from the failed check replaces any error recorded by the change step.
                assert(this.getChangePasswordState() == ChangePasswordState.STATE_FAILURE) : "CheckWinbindPasswordStatus failure must return failure state";
            }

            // Only the failed-check path reaches here, because the success path has already
            // returned. The task's exception message, if not blank, replaces the generic text in
            // the daily throttled log.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                String msg = "Unknown error determining winbind key change attempt status";
                if (current.getLastKnownException() != null && StringUtils.isNotBlank(current.getLastKnownException().getMessage())) {
                    msg = current.getLastKnownException().getMessage();
                }
                LogThrottler.logDaily(Log.Message.ACTIVE_DIRECTORY_FAIL_CHANGE_WINBIND_PASSWORD, msg);
            }
            state = State.STATE_DELETING_TEMPORARY_PASSWORD;
            return new RbacDeleteTemporaryPasswordTask();
        } else if (state == State.STATE_UPDATING_SECRETS_TDB) {
            WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow.After.UpdatingSecretsTdb");

            // A failed secrets.tdb update is only logged as a warning; result is left as it was,
            // so the workflow can still end in success.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                String msg = "an error occurs while updating secrets.tdb";
                if (current.getLastKnownException() != null && StringUtils.isNotBlank(current.getLastKnownException().getMessage())) {
                    msg = current.getLastKnownException().getMessage();
                }
                logger.warn(msg);
            }
            // Continue even if we weren't able to update the secrets.tdb file properly.
            state = State.STATE_DELETING_TEMPORARY_PASSWORD;
            return new RbacDeleteTemporaryPasswordTask();

        } else if (state == State.STATE_DELETING_TEMPORARY_PASSWORD) {
            WorkflowHelper.getCrashpointManager().debugPoint("com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow.After.DeleteTemporaryPassword");

            // A null result here means no step recorded an error, so a FINISHED_OK deletion yields
            // a result with no error.
            if (result == null) {
                if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                    result = new WorkflowResult(getId(), null, getChangePasswordState());
                } else {
                    // If assertions are disabled, a failed deletion with no earlier error still
                    // produces an error result, using the task's exception or a generic one.
                    assert (false): "We should never get here. If result is null, task outcome MUST be finished OK.";
                    if (current.getLastKnownException() != null) {
                        result = new WorkflowResult(getId(), current.getLastKnownException(), getChangePasswordState());
                    } else {
                        result = new WorkflowResult(getId(), new Exception("Unknown problem."), getChangePasswordState());
                    }
                }
            }
        }

        assert (result != null): "Workflow result should not be null when finishing.";

        // Stamps the final ChangePasswordState onto the result, replacing the state captured when
        // any error was created.
        if (result != null) {
            result.setResult(getChangePasswordState());
        }

        // No further task is returned, either after the deletion step or for a state that matches
        // no branch.
        return null;
    }

    @Override
    public boolean canParallelize(Workflow wf) {
        return false;
    }

    @Override
    public boolean rerunUnfinishWorkflowFirst() {
            return true;
    }
}
