/*
 * Periodically deletes expired JobProgress rows on a single named background thread. getInstance
 * hands out one shared service. onServerStart creates the executor and schedules the deletion
 * task, and onServerStop shuts it down so that a later start can schedule it again. Each run
 * builds the expired-rows query, runs it and logs how many rows were removed.
 */
package com.pelvemex.job;

import com.pelvemex.db.transactions.DeleteJobProgress;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PerformanceTimer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * DB clean up service for the table JobProgress.
 */
public class JobProgressDeletionService implements ManagementService {
    private static Logger logger = Logger.getLogger("job");

    private static JobProgressDeletionService instance = null;
	
	/**
	 * Both timings come from configuration, with defaults of 1200 seconds before the first run and
	 * 2700 seconds (45 minutes) between runs.
	 */
	private static final int INITIAL_DELAY_IN_SEC = Constants.getAsInt("pelvemex.job.progress.deletion.service.initial.delay.seconds", 1200); //20 mins
    private static final int INTERVAL_BETWEEN_RUNS_IN_SEC = Constants.getAsInt("pelvemex.job.progress.deletion.service.interval.seconds", 2700);

    private ScheduledExecutorService executor = null;

    protected JobProgressDeletionService() {}

    public static synchronized JobProgressDeletionService getInstance()
    {
        if (instance == null)
        {
            instance = new JobProgressDeletionService();
        }
        return instance;
    }

    @Override
    public void onServerStart() throws Exception
    {
        Log.log(Log.Message.SERVICE_STARTING, new Object[]{"JobProgressDeletionService"});
        // A non-null executor means the task is already scheduled, so a repeated start call adds
        // no second task.
        if (executor == null)
        {
            logger.debug("delaying the first execution of the JobProgressDeletionService by : " + INITIAL_DELAY_IN_SEC + " seconds");

            executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("JobProgressDeletionService"));
            // With a fixed delay, the 2700-second wait is measured from the end of one run to the
            // start of the next, so runs never overlap.
            executor.scheduleWithFixedDelay(new JobProgressDeletionTask(), INITIAL_DELAY_IN_SEC, INTERVAL_BETWEEN_RUNS_IN_SEC, TimeUnit.SECONDS);

        }
        Log.log(Log.Message.SERVICE_STARTED, new Object[]{"JobProgressDeletionService"});
    }

    @Override
    public void onServerStop() throws Exception
    {
        if (executor != null)
        {
            executor.shutdown();
            // Clearing the field lets a later onServerStart create a fresh executor, since a
            // shut-down executor takes no new tasks.
            executor = null;
        }
    }

    class JobProgressDeletionTask implements Runnable
    {
        private int purgeExpiredJobProgesses() throws JobProgressException
        {
            int numberOfRowDeleted = 0;
            try
            {
                DeleteJobProgress deleteRunner = new DeleteJobProgress();
                deleteRunner.buildExpiredQuery().execute();

                // The row count the runner reports after execute.
                numberOfRowDeleted = deleteRunner.getRowUpdated();
                return numberOfRowDeleted;
            } catch (Exception e)
            {
                logger.error("Error purging expired job progress entries", e);
                // Failures are logged here and rethrown wrapped, so run logs them a second time at
                // warn level.
                throw new JobProgressException(e);
            }
        }

        @Override
        public void run()
        {
            PerformanceTimer timer = new PerformanceTimer("JobProgress deletion");

            // Catching Throwable matters because the executor never runs a periodic task again
            // once it throws, so one failed purge would stop all later ones.
            try
            {
                timer.start();
                
                //delete expired job progresses
                int numDeleted = purgeExpiredJobProgesses();
                logger.debug("JobProgressDeletionService deletes " + numDeleted + " expired records");

            } catch (Throwable t)
            {
                logger.warn("Exception caught in JobProgressDeletionTask", t);
            } finally
            {
                timer.stop();
            }
        }
    }
}
