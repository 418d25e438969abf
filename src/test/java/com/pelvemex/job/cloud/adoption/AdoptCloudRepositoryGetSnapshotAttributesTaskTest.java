/*
 * Tests the cloud-repository adoption task that reads snapshot attributes, run with a replication
 * manager that has no cloud links and with no database bound. The workflow carries one VM with one
 * snapshot, and the task's execImpl is called directly. The test expects the outcome
 * FINISHED_FAILED.
 */
package com.pelvemex.job.cloud.adoption;

import static org.junit.Assert.assertEquals;

import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.util.WebAppSettings;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdoptCloudRepositoryGetSnapshotAttributesTaskTest {

    @Rule
    public TemporaryFolder persistRoot = new TemporaryFolder();

    /** No cloud replication links. */
    static class NoLinks extends ReplManager {
        /**
         * Assigning the shared instance in the constructor makes code that looks up the manager
         * get this stub.
         */
        NoLinks() {
            instance = this;
        }

        /**
         * The empty body keeps the stub from running any real initialisation.
         */
        @Override
        protected void init() {
        }

        @Override
        public ReplLink findCloudReplLinkByRepositoryId(String repositoryId) {
            return null;
        }
    }

    /**
     * No database is bound, so the batch's stored snapshots cannot be read: the task fails instead
     * of reporting that it collected all snapshots.
     */
    @Test
    public void aBatchThatCannotBeStoredFailsTheTask() throws Exception {
        // Persistence is pointed at this test's temporary folder and then reset, and settings are
        // loaded before the workflow is built.
        System.setProperty("persist.root", persistRoot.getRoot().getAbsolutePath());
        System.setProperty("persist.syncdir", persistRoot.getRoot().getAbsolutePath() + "/sync");
        PersistenceService.reset();
        WebAppSettings.load();
        new NoLinks();
        AdoptCloudRepositoryWorkflow wf = new AdoptCloudRepositoryWorkflow("fs-1", "repo-1");
        // One VM with one snapshot, the same filesystem and repository ids as the workflow, and id
        // 7.
        wf.getSnapshotListPerVm().add(new CloudSnapshotsPerVm("vm-1",
                Collections.singletonList(new SnapshotGlobalIdWrapper("fs-1", 7L, "fs-1", "repo-1"))));
        AdoptCloudRepositoryGetSnapshotAttributesTask task = new AdoptCloudRepositoryGetSnapshotAttributesTask();

        // The task is called directly, without a workflow runner, so its outcome is read straight
        // from the task.
        task.execImpl(wf);

        assertEquals(TaskOutcome.FINISHED_FAILED, task.getOutcome());
    }
}
