/*
 * Drives SraManagerImpl's support request path with its collaborators replaced: a service group
 * manager with no groups, a job service that knows one synconce workflow, and a recovery manager
 * proxy that reports that workflow's stats as running. The test sends a JSON sync query and reads
 * the status out of the JSON results.
 */
package com.pelvemex.recovery;

import static org.junit.Assert.assertEquals;

import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraSupportResponse;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.synconce.SynconceWorkflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.WebAppSettings;

import java.lang.reflect.Proxy;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SraManagerImplTest {

    @Rule
    public TemporaryFolder persistRoot = new TemporaryFolder();

    /** No service groups are stored. */
    static class NoGroups extends ServiceGroupManagerImpl {
        NoGroups() {
            // Puts this object into the instance field inherited from ServiceGroupManagerImpl;
            // init is overridden to do nothing.
            instance = this;
        }

        @Override
        protected void init() {
        }

        @Override
        public ServiceGroup getServiceGroup(String id) {
            return null;
        }
    }

    /**
     * The support sync query names the sync that synconce started; while its stats still show it
     * running, the status is inProgress.
     */
    @Test
    public void supportSyncQueryReportsTheRunningSync() throws Exception {
        // Points persistence at a fresh temporary root; reset comes after the properties are set
        // and before the settings load.
        System.setProperty("persist.root", persistRoot.getRoot().getAbsolutePath());
        System.setProperty("persist.syncdir", persistRoot.getRoot().getAbsolutePath() + "/sync");
        PersistenceService.reset();
        WebAppSettings.load();
        new NoGroups();
        final SynconceWorkflow sync = new SynconceWorkflow("g1");
        sync.setStatsId("stats-1");
        final JobService jobs = new JobService() {
            @Override
            public Workflow getWorkflow(String jobId) {
                // Only the workflow's own id yields it; any other job id gets null.
                return sync.getId().equals(jobId) ? sync : null;
            }
        };
        final RecoveryManager recovery = (RecoveryManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RecoveryManager.class }, (proxy, method, args) -> {
                    // The second argument is the stats id set on the workflow above; only a query
                    // for stats-1 gets a progress in RUNNING state, and every other call on the
                    // proxy returns null.
                    if (method.getName().equals("querySyncStatus") && "stats-1".equals(args[1])) {
                        JobProgress progress = new JobProgress();
                        progress.setJobState(JobState.RUNNING);
                        return progress;
                    }
                    return null;
                });
        // init is emptied and the two getters return the stubs, so the manager works only with the
        // objects built here.
        SraManagerImpl sra = new SraManagerImpl() {
            @Override
            protected void init() {
            }

            @Override
            protected RecoveryManager getRecoveryManager() {
                return recovery;
            }

            @Override
            protected JobService getJobService() {
                return jobs;
            }
        };

        // The request names the namespaces sra and sync, the command query, and the group id and
        // sync id in args; the sync id is the workflow's generated id.
        SraSupportResponse response = (SraSupportResponse) sra.processSupportRequest(
                "{\"namespaces\":[\"sra\",\"sync\"],\"command\":\"query\",\"args\":{\"group_id\":\"g1\",\"sync_id\":\""
                        + sync.getId() + "\"}}");

        // getSupportResults is JSON text: SyncId must echo the queried id, and the running state
        // must show as inProgress.
        JSONObject status = new JSONObject(response.getSupportResults());
        assertEquals(sync.getId(), status.getString("SyncId"));
        assertEquals("inProgress", status.getString("Status"));
    }
}
