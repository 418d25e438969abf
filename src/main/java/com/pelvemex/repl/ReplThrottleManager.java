/*
 * Manages the Quartz schedules that switch each replication link between its peak and non-peak
 * bandwidth, and answers whether peak bandwidth applies at a given time. A single lazily created
 * instance holds the scheduler taken from JobScheduler, and onServerStart registers a listener
 * that logs misfires. addThrottleSchedule creates two ReplThrottleJob instances per link, one
 * fired by the start cron with the peak bandwidth and one by the end cron with the non-peak
 * bandwidth. removeThrottleSchedule deletes them by rebuilding the same jobs to obtain their keys.
 * ReplThrottleJobBridge is the Quartz job class that runs the stored jobs, and
 * validateStartEndTime checks a throttle's cron pair.
 */
package com.pelvemex.repl;

import com.pelvemex.job.JobScheduler;
import com.pelvemex.job.ReplThrottleCronSchedule;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.matchers.EverythingMatcher;
import org.quartz.listeners.TriggerListenerSupport;

public class ReplThrottleManager implements ManagementService {
    /**
     * Quartz cron fields are second, minute, hour, day of month, month and day of week; these
     * defaults fire daily at 08:00 and 17:00, with ? leaving day of month unspecified.
     */
    public static String DEFAULT_START_TIME = "0 0 8 ? * *";
    public static String DEFAULT_END_TIME = "0 0 17 ? * *";
    private static Logger logger = Logger.getLogger("repl");

    private static final String REPL_THROTTLE_JOB_TRIGGER_LISTENER_NAME = "repl-throttle-job-trigger-listener";

    private static ReplThrottleManager instance;

    private Scheduler scheduler;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance and one
     * scheduler reference.
     */
    public static synchronized ReplThrottleManager getInstance()
    {
        if (instance == null)
        {
            instance = new ReplThrottleManager();
        }
        return instance;
    }

    private ReplThrottleManager()
    {
        // The scheduler is captured once here and reused by every scheduling method.
        scheduler = JobScheduler.getInstance().getScheduler();
    }

    @Override
    public void onServerStart() throws Exception
    {
        try {
            // EverythingMatcher attaches the listener to all triggers in the scheduler, not only
            // throttle triggers, so any misfire there is logged as a warning.
            scheduler.getListenerManager().addTriggerListener(
                    new ReplThrottleJobTriggerListener(),
                    new Matcher[]{EverythingMatcher.allTriggers()});
        } catch (SchedulerException e) {
            logger.error("Unable to start scheduler", e);
            // Passes a registration failure to the caller as an unchecked exception after logging
            // it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onServerStop() throws Exception
    {
    }

    /**
     * Quartz instantiates this class when a trigger fires; it looks up the throttle job stored in
     * the merged job data map under the start or end key, the same names passed to
     * ReplThrottleCronSchedule below, and calls its exec.
     */
    public static class ReplThrottleJobBridge implements Job
    {
        @Override
        public void execute(JobExecutionContext ctx)
                throws JobExecutionException
        {
            logger.debug("ReplThrottleJobBridge.execute()..."
                    + new Date(System.currentTimeMillis()));
            JobDataMap map = ctx.getMergedJobDataMap();
            com.pelvemex.job.Job job = (com.pelvemex.job.Job) map.get("replthrottle-start-job-object");
            if (job != null)
            {
                // Each job runs in its own try block, so a failure in the start job still lets the
                // end job run, and throwables are logged with a backtrace instead of reaching
                // Quartz.
                try {
                    job.exec();
                } catch (Throwable tx) {
                    logger.error("error executing job:" + Log.backtrace(tx));
                }
            }
            job = (com.pelvemex.job.Job) map.get("replthrottle-end-job-object");
            if (job != null)
            {
                try {
                    job.exec();
                } catch (Throwable tx) {
                    logger.error("error executing job:" + Log.backtrace(tx));
                }
            }
        }
    }

    /**
     * Only misfires are acted on; other trigger callbacks keep the no-op defaults of
     * TriggerListenerSupport.
     */
    static class ReplThrottleJobTriggerListener extends TriggerListenerSupport {

        @Override
        public String getName() {
            return REPL_THROTTLE_JOB_TRIGGER_LISTENER_NAME;
        }

        @Override
        public void triggerMisfired(Trigger trigger) {
            StringBuilder buf = new StringBuilder();
            buf.append("Trigger misfired: ");
            buf.append(trigger.getJobKey());
            logger.warn(buf.toString());
        }
    }

    public synchronized void addThrottleSchedule(ReplLink link)
            throws SchedulerException
    {
        // Does nothing when the link has no throttle or it is disabled, so a disabled throttle
        // gets no schedules here.
        if (link.getThrottle() == null)
            return;

        if (!link.getThrottle().isEnable())
        {
            return;
        }

        // The start job carries the peak bandwidth, so from the start cron time until the end cron
        // fires the destination runs at the peak limit.
        ReplThrottleJob startJob = new ReplThrottleJob(link.getId(),
                link.getThrottle().getPeakBandwidth());
        ReplThrottleCronSchedule startSchedule = new ReplThrottleCronSchedule(
                "replthrottle-start-job-object", link.getThrottle()
                        .getStartTime());
        startJob.setSchedule(startSchedule);
        startJob.setTarget(link.generateJobTarget());
        StringBuilder startBuf = new StringBuilder();
        startBuf.append("Added start schedule: ");
        startBuf.append(startSchedule.toString());
        logger.debug(startBuf.toString());
        // The key string given above is the one ReplThrottleJobBridge reads back to find this job.
        startSchedule.start(scheduler, startJob);

        // The end job restores the non-peak bandwidth when the end cron fires.
        ReplThrottleJob endJob = new ReplThrottleJob(link.getId(),
                link.getThrottle().getNonPeakBandwidth());
        ReplThrottleCronSchedule endSchedule = new ReplThrottleCronSchedule(
                "replthrottle-end-job-object", link.getThrottle().getEndTime());
        endJob.setSchedule(endSchedule);
        endJob.setTarget(link.generateJobTarget());
        StringBuilder endBuf = new StringBuilder();
        endBuf.append("Added end schedule: ");
        endBuf.append(endSchedule.toString());
        logger.debug(endBuf.toString());
        endSchedule.start(scheduler, endJob);
    }

    /**
     * Update ReplThrottle in schedule
     * @deprecated
     * @param link
     * @throws SchedulerException
     */
    @Deprecated
    public synchronized void updateThrottleSchedule(ReplLink link)
            throws SchedulerException
    {
        if (link.getThrottle() == null)
            return;

        // Same construction as addThrottleSchedule but with restart; a disabled throttle returns
        // here without touching any existing schedule.
        if (!link.getThrottle().isEnable())
        {
            return;
        }

        ReplThrottleJob startJob = new ReplThrottleJob(link.getId(),
                link.getThrottle().getPeakBandwidth());
        ReplThrottleCronSchedule startSchedule = new ReplThrottleCronSchedule(
                "replthrottle-start-job-object", link.getThrottle()
                        .getStartTime());
        startJob.setSchedule(startSchedule);
        startJob.setTarget(link.generateJobTarget());
        startSchedule.restart(scheduler, startJob);

        ReplThrottleJob endJob = new ReplThrottleJob(link.getId(),
                link.getThrottle().getNonPeakBandwidth());
        ReplThrottleCronSchedule endSchedule = new ReplThrottleCronSchedule(
                "replthrottle-end-job-object", link.getThrottle().getEndTime());
        endJob.setSchedule(endSchedule);
        endJob.setTarget(link.generateJobTarget());
        endSchedule.restart(scheduler, endJob);

        StringBuilder buf = new StringBuilder();
        buf.append("updated schedules, new start: ");
        buf.append(startSchedule.toString());
        buf.append(", new end: ");
        buf.append(endSchedule.toString());
        logger.debug(buf.toString());
    }

    public synchronized void removeThrottleSchedule(ReplLink link)
            throws SchedulerException
    {
        // Unlike addThrottleSchedule this does not check the enable flag, so it deletes the link's
        // jobs whether or not the throttle is enabled.
        if (link.getThrottle() == null)
            return;

        // The jobs are rebuilt with the same id, key name, cron and target as in
        // addThrottleSchedule only so getJobKey can derive the keys to delete; nothing is
        // scheduled.
        ReplThrottleJob startJob = new ReplThrottleJob(link.getId(),
                link.getThrottle().getPeakBandwidth());
        ReplThrottleCronSchedule startSchedule = new ReplThrottleCronSchedule(
                "replthrottle-start-job-object", link.getThrottle()
                        .getStartTime());
        startJob.setSchedule(startSchedule);
        startJob.setTarget(link.generateJobTarget());
        scheduler.deleteJob(startSchedule.getJobKey(startJob));

        ReplThrottleJob endJob = new ReplThrottleJob(link.getId(),
                link.getThrottle().getNonPeakBandwidth());
        ReplThrottleCronSchedule endSchedule = new ReplThrottleCronSchedule(
                "replthrottle-end-job-object", link.getThrottle().getEndTime());
        endJob.setSchedule(endSchedule);
        endJob.setTarget(link.generateJobTarget());
        scheduler.deleteJob(endSchedule.getJobKey(endJob));

        StringBuilder buf = new StringBuilder();
        buf.append("Remove schedule, start: ");
        buf.append(startSchedule.toString());
        buf.append(" end: ");
        buf.append(endSchedule.toString());
        logger.debug(buf.toString());
    }

    /**
     * Check whether the peak bandwidth applies to the link at the given time.
     *
     * @param link
     *            ReplLink to check
     * @param now
     *            time to check; its seconds and milliseconds are modified
     * @return true if the time falls in the peak period
     */
    public boolean checkUsePeakBandwidth(ReplLink link, Calendar now) {
        // Calendar numbers days 1 for Sunday through 7 for Saturday, the same numbering Quartz
        // uses in its day-of-week sets.
        int currentDayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        boolean usePeak = false;

        try {
            // Expressions are reparsed on every call; a ParseException leaves usePeak false, so an
            // unparseable throttle is treated as non-peak.
            PelvemexCronExpression start = new PelvemexCronExpression(link.getThrottle().getStartTime());
            PelvemexCronExpression end = new PelvemexCronExpression(link.getThrottle().getEndTime());

            // check day of week; 98 is the cron "no specific value" marker
            TreeSet<Integer> startDaysOfWeekSet = start.getDaysOfWeek();
            // Only the start expression's days are checked; the end expression's day-of-week field
            // plays no part.
            if (startDaysOfWeekSet.contains(98) ||
                    startDaysOfWeekSet.contains(currentDayOfWeek)) {
                // getTime puts each cron's first hour, minute and second on the current system
                // date, so the comparisons below assume now falls on that date too.
                Calendar cronStartTime = start.getTime();
                Calendar cronEndTime = end.getTime();

                // normalize, keep only hours and minutes for comparison
                normalizeCalendar(cronStartTime);
                normalizeCalendar(cronEndTime);
                normalizeCalendar(now);
                // With seconds zeroed, adding one second makes a time in the start minute count as
                // after the start and a time in the end minute count as not before the end; for
                // start 08:00 and end 17:00, 08:00:45 becomes 08:00:01 and is peak, while 17:00:30
                // becomes 17:00:01 and is non-peak.
                now.add(Calendar.SECOND, 1);

                // When start is later than end (a window crossing midnight), peak applies after
                // the start or before the end.
                if (cronStartTime.after(cronEndTime)) {
                    // Example with start 22:00 and end 06:00: 23:15 is after the start and 05:00
                    // is before the end, so both are peak, while 12:00 is neither.
                    usePeak = now.after(cronStartTime) || now.before(cronEndTime);
                } else if (now.after(cronStartTime) && now.before(cronEndTime)) {
                    usePeak = true;
                }
            }
        } catch (ParseException e) {
            logger.debug("Failed to update the repl throttle for VmStore: " + link.getId());
        }

        return usePeak;
    }

    /**
     * Non-static inner class exposing Quartz's protected getSet for each cron field;
     * checkUsePeakBandwidth calls only getDaysOfWeek and getTime.
     */
    class PelvemexCronExpression extends CronExpression {
        public PelvemexCronExpression(String cronExpression) throws ParseException {
            super(cronExpression);
        }

        public TreeSet<Integer> getSeconds() {
            return super.getSet(SECOND);
        }
        public TreeSet<Integer> getMinutes() {
            return super.getSet(MINUTE);
        }
        public TreeSet<Integer> getHours() {
            return super.getSet(HOUR);
        }
        public TreeSet<Integer> getMonths() {
            return super.getSet(MONTH);
        }
        public TreeSet<Integer> getDaysOfWeek() {
            return super.getSet(DAY_OF_WEEK);
        }
        public TreeSet<Integer> getDaysOfMonth() {
            return super.getSet(DAY_OF_MONTH);
        }
        public Calendar getTime() {
            Calendar cal = Calendar.getInstance();
            TreeSet<Integer> seconds = getSeconds();
            if (seconds == null) {
                return null;
            }
            // Each field takes the lowest value of its set via pollFirst, which also removes that
            // value from the returned set; for 0 0 8,12 ? * * the result is 08:00:00 on today's
            // date, with the current milliseconds left for normalizeCalendar to clear.
            cal.set(Calendar.SECOND, seconds.pollFirst());
            TreeSet<Integer> minutes = getMinutes();
            if (minutes == null) {
                return null;
            }
            cal.set(Calendar.MINUTE, minutes.pollFirst());
            TreeSet<Integer> hours = getHours();
            if (hours == null) {
                return null;
            }
            cal.set(Calendar.HOUR_OF_DAY, hours.pollFirst());
            return cal;
        }
    }

    public boolean validateStartEndTime(ReplThrottle throttle) {
        // A null throttle is rejected outright.
        if (throttle == null) {
            return false;
        }
        // If ReplThrottle is enabled, startTime and endTime should exist
        if (throttle.isEnable()) {
            if (StringUtils.isBlank(throttle.getStartTime())) {
                logger.debug("got ReplThrottle with invalid startTime, replLink id: " + throttle.toString());
                return false;
            }
            if (StringUtils.isBlank(throttle.getEndTime())) {
                logger.debug("got ReplThrottle with invalid endTime, replLink id: " + throttle.toString());
                return false;
            }
        }

        // Ensure the start time and end time match
        if (!StringUtils.isBlank(throttle.getStartTime())) {
            if (StringUtils.isBlank(throttle.getEndTime())) {
                logger.error("ReplThrottle specified without the throttle"
                        + " schedule end time for replLink id: " + throttle.toString());
                return false;
            }
            // Splits on single spaces, so a six-field expression such as 0 0 8 ? * * gives six
            // tokens, while a seven-field form with a year, or a doubled space, gives more and is
            // rejected.
            String[] startTokens = throttle.getStartTime().split(" ");
            String[] endTokens = throttle.getEndTime().split(" ");
            if (startTokens.length != 6) {
                logger.debug("got ReplThrottle with invalid format, replLink id: " + throttle.toString());
                return false;
            }
            // The end must have the same token count as the start, which by the check above means
            // six.
            if (startTokens.length != endTokens.length) {
                logger.debug("got ReplThrottle with incompatible start and end time, replLink: " + throttle.toString());
                return false;
            }
            // Quartz's own parser is the final check on the values of both expressions.
            return CronExpression.isValidExpression(throttle.getStartTime())
                    && CronExpression.isValidExpression(throttle.getEndTime());

        } else {
            // An end time without a start time is rejected; both blank means no schedule and is
            // valid.
            if (!StringUtils.isBlank(throttle.getEndTime())) {
                logger.error("ReplThrottle specified without the throttle"
                        + " schedule start time for replLink id: " + throttle.toString());
                return false;
            }
            return true;
        }
    }

    /**
     * Drops seconds and milliseconds so that checkUsePeakBandwidth compares at minute precision
     * before adding its one-second offset.
     */
    private void normalizeCalendar(Calendar cal) {
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Package-private access to the scheduler shared by this manager.
     */
    Scheduler getScheduler() {
        return scheduler;
    }
}
