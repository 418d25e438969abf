package com.pelvemex.persist;

import static org.junit.Assert.assertEquals;

import com.pelvemex.job.Job;
import com.pelvemex.job.snapshot.SnapshotJob;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistenceServiceTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("persist.root", root.getRoot().getAbsolutePath());
        System.setProperty("persist.syncdir", root.getRoot().getAbsolutePath() + "/sync");
        PersistenceService.reset();
    }

    @After
    public void tearDown() {
        PersistenceService.reset();
        System.clearProperty("persist.root");
        System.clearProperty("persist.syncdir");
    }

    /**
     * Jobs are a cached type. With a limit of one byte every write compacts the log, and the job
     * just written must still be in the compacted log when a new service reads the file.
     */
    @Test
    public void jobWrittenWhenTheLogReachesItsCompactionLimitIsKept() throws Exception {
        PersistenceService.getInstance().register(Job.class, 1, 1);
        SnapshotJob job = new SnapshotJob();
        job.setDescription("hourly");
        String id = PersistenceService.getInstance().write(Job.class, job).getId();

        PersistenceService.reset();
        PersistenceService.getInstance().register(Job.class, 1024 * 1024, 1);
        List<Updatable> jobs = PersistenceService.getInstance().read(Job.class);

        assertEquals(1, jobs.size());
        assertEquals(id, jobs.get(0).getId());
        assertEquals("hourly", ((Job) jobs.get(0)).getDescription());
    }
}
