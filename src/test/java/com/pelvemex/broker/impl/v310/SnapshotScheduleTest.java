/*
 * Checks how the default daily snapshot schedule is stored and scheduled. The first test sets the
 * schedule twice. After each update it reads the stored copy back through getDistinctSchedules and
 * reads the cron expression of the Quartz trigger named Daily_default in the group SnapshotJob.
 * The helpers share that path: update swallows the warning, storedDaily picks the system default
 * DAILY entry, and triggerCron reads the trigger. The other tests check that a started ad hoc
 * schedule leaves no triggers once stopped, and that a cron expression for a past year has no next
 * fire time.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.api.rest.vcommon.dto.PelvemexWarningException;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.job.AdHocSchedule;
import com.pelvemex.job.JobScheduler;
import com.pelvemex.job.PelvemexQuartzCronExpression;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.util.WebAppSettings;

import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

/**
 * The datastore's default snapshot schedule as the datastore resource sets it: DatastoreBrokerImpl
 * turns it into a snapshot job that SnapshotManager stores through JobService, which registers a
 * Quartz cron trigger for it (the scheduler is not started, so nothing fires); the distinct
 * schedules read it back.
 */
public class SnapshotScheduleTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @BeforeClass
    public static void startEngine() throws Exception {
        LocalEngine.start();
        WebAppSettings.load();
    }

    private static VirtualMachineSnapshotSchedule daily(String cron) {
        VirtualMachineSnapshotSchedule schedule = new VirtualMachineSnapshotSchedule();
        schedule.setType(VirtualMachineSnapshotScheduleType.DAILY);
        schedule.setCronExpressions(Collections.singletonList(cron));
        // Source retention is two days in minutes, 2 * 24 * 60 = 2880, and destination retention
        // is -1.
        schedule.setRetentionSourceMinutes(2 * 24 * 60);
        schedule.setRetentionDestinationMinutes(-1);
        return schedule;
    }

    private static void update(DatastoreBrokerImpl broker, String dsUuid, String cron) throws Exception {
        try {
            // A PelvemexWarningException still means the schedule was stored, so it is caught and
            // the test goes on to check the stored state; any other exception fails the test.
            broker.updateSystemSnapshotSchedule(dsUuid, daily(cron));
        } catch (PelvemexWarningException e) {
            // stored; only warns that replicated VMs fall behind
        }
    }

    private static VirtualMachineSnapshotSchedule storedDaily(DatastoreBrokerImpl broker, String dsUuid) throws Exception {
        for (VirtualMachineSnapshotSchedule s : broker.getDistinctSchedules(dsUuid)) {
            // Only the entry that is both the system default and of type DAILY counts; if none
            // matches, null is returned for the caller to assert on.
            if (s.getIsSystemDefaultSchedule() && s.getType() == VirtualMachineSnapshotScheduleType.DAILY) {
                return s;
            }
        }
        return null;
    }

    private static String triggerCron() throws Exception {
        CronTrigger trigger = (CronTrigger) JobScheduler.getInstance().getScheduler()
                .getTrigger(new TriggerKey("Daily_default", "SnapshotJob"));
        assertNotNull("no Quartz trigger for the default daily schedule", trigger);
        return trigger.getCronExpression();
    }

    @Test
    public void theDefaultDailyScheduleIsStoredReadBackAndScheduledInQuartz() throws Exception {
        String dsUuid = Uuid.buildDefaultDatastoreUuid().getUuid();
        DatastoreBrokerImpl broker = new DatastoreBrokerImpl();

        // Quartz cron fields start with seconds, so this fires at 02:30:00 every day.
        update(broker, dsUuid, "0 30 2 * * ?");
        VirtualMachineSnapshotSchedule stored = storedDaily(broker, dsUuid);
        assertNotNull(stored);
        assertEquals(Collections.singletonList("0 30 2 * * ?"), stored.getCronExpressions());
        assertEquals(2 * 24 * 60, stored.getRetentionSourceMinutes());
        assertEquals("0 30 2 * * ?", triggerCron());

        // a second update replaces the stored job and its trigger
        update(broker, dsUuid, "0 45 3 * * ?");
        // storedDaily is used directly here, since the first update already showed that a stored
        // entry exists.
        assertEquals(Collections.singletonList("0 45 3 * * ?"), storedDaily(broker, dsUuid).getCronExpressions());
        assertEquals("0 45 3 * * ?", triggerCron());
        // The job keeps the trigger's name and group, and it must still exist after being
        // replaced.
        assertTrue(JobScheduler.getInstance().getScheduler().checkExists(
                new org.quartz.JobKey("Daily_default", "SnapshotJob")));
    }

    @Test
    public void anAdHocScheduleThatWasStartedIsStoppedAgain() throws Exception {
        SnapshotJob job = new SnapshotJob();
        job.setId("adhoc");
        AdHocSchedule schedule = new AdHocSchedule();
        schedule.setElapse(60_000L);
        Scheduler scheduler = JobScheduler.getInstance().getScheduler();

        // Start and stop use the same scheduler and job, so stop has to remove every trigger that
        // start registered under the key adhoc in group SnapshotJob.
        schedule.start(scheduler, job);
        schedule.stop(scheduler, job);
        assertTrue(scheduler.getTriggersOfJob(new JobKey("adhoc", "SnapshotJob")).isEmpty());
    }

    @Test
    public void aCronThatNeverFiresAgainHasNoNextFireTime() throws Exception {
        // The seventh field limits the expression to the year 2000, so it has no fire time after
        // now and getTimeAfter returns null.
        assertNull(new PelvemexQuartzCronExpression("0 0 0 1 1 ? 2000").getTimeAfter(new Date()));
    }
}
