/*
 * Tests the workflow that recreates a VM's replication configurations, against an in-memory
 * manager. The stub holds the outgoing configurations. It refuses to remove the one on link "c",
 * and it gives recreated configurations new ids. The workflow is run once, and the test checks
 * which configurations remain and that the job failed.
 */
package com.pelvemex.job.repl;

import static org.junit.Assert.assertEquals;

import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.repl.BackupVmSchedule;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecreateReplConfigWorkflowTest {

    @Rule
    public TemporaryFolder persistRoot = new TemporaryFolder();

    /** The VM's outgoing configurations, kept in memory; the one to link "c" cannot be removed. */
    static class Configs extends ReplManager {
        /**
         * Shared state for the stub's methods below and for the test's final check.
         */
        final List<ReplVmConfiguration> outgoing = new ArrayList<ReplVmConfiguration>();

        /**
         * Assigning the shared instance makes lookups of the manager return this stub.
         */
        Configs() {
            instance = this;
        }

        @Override
        protected void init() {
        }

        /**
         * Builds a configuration for vm-1 with one link, sets its id and appends it to the
         * outgoing list.
         */
        ReplVmConfiguration add(String link, long replId) {
            ReplVmConfiguration config = new ReplVmConfiguration("vm-1", new String[] { link }, "t-1");
            config.setReplId(replId);
            outgoing.add(config);
            return config;
        }

        @Override
        public Collection<ReplVmConfiguration> findOutgoingReplVmConfigurations(String vmId) {
            // Returns a copy, so removals during the workflow's iteration do not change the
            // collection being iterated.
            return new ArrayList<ReplVmConfiguration>(outgoing);
        }

        @Override
        public ReplVmConfiguration removeReplConfig(long replId, boolean refreshWarehouse, boolean errorOnDeleteFailure) {
            // Returning right after the remove keeps the for-each loop from advancing over the
            // modified list.
            for (ReplVmConfiguration config : outgoing) {
                // Link "c" is never removed, whatever its id. The null return below is how a
                // failed removal is reported.
                if (config.getReplId() == replId && !"c".equals(config.getReplLink())) {
                    outgoing.remove(config);
                    return config;
                }
            }
            return null;
        }

        @Override
        public Collection<ReplVmConfiguration> createVmReplConfig(List<String> vmIds, List<Boolean> defaults,
                String replLinkId, int lag, boolean parents, boolean systemDefault, boolean disabled,
                DRFailoverState failoverState, String groupId, String groupName, String sourceDir, String vmDir,
                String destDir, String srmTargetKey, String peerFs, boolean disabledInFs, boolean systemWide,
                boolean ignoreVmNotFound, boolean refreshWarehouse, long smFlags, List<BackupVmSchedule> schedules) {
            // The new id is 100 plus the current size. The expected output shows that a and b were
            // removed first, leaving only c (size 1). Recreating a then gives 101 and recreating b
            // gives 102.
            return Collections.singletonList(add(replLinkId, 100 + outgoing.size()));
        }

        /**
         * The empty body means no warehouse work happens during the test.
         */
        @Override
        public void updateWarehouse(String vmId) {
        }
    }

    /**
     * Of three configurations, the one to "c" cannot be removed: the two removed ones are recreated,
     * and the workflow still fails.
     */
    @Test
    public void configurationsRemovedBeforeADeleteFailsAreRecreated() throws Exception {
        System.setProperty("persist.root", persistRoot.getRoot().getAbsolutePath());
        System.setProperty("persist.syncdir", persistRoot.getRoot().getAbsolutePath() + "/sync");
        PersistenceService.reset();
        Configs configs = new Configs();
        // The stub is injected before any configuration is added and before the workflow is built.
        RecreateReplConfigWorkflow.setReplManager(configs);
        // The ids 1, 2 and 3 are given in the order a, c, b.
        configs.add("a", 1);
        configs.add("c", 2);
        configs.add("b", 3);
        RecreateReplConfigWorkflow wf = new RecreateReplConfigWorkflow("vm-1", "t-0", "t-1", null);

        wf.run();

        // The TreeSet sorts the strings, so the assertion does not depend on the order the
        // workflow left the list in.
        Collection<String> links = new TreeSet<String>();
        for (ReplVmConfiguration config : configs.outgoing) {
            links.add(config.getReplLink() + config.getReplId());
        }
        // c2 keeps its original id because it was never removed. a and b reappear with the new
        // ids.
        assertEquals("[a101, b102, c2]", links.toString());
        assertEquals(JobState.FAILED, wf.getJobState());
    }
}
