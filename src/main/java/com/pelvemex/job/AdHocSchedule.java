/*
 * Schedules a job with a Quartz simple trigger that fires at once and then repeats forever every
 * elapse milliseconds, rounded down to whole seconds. start, restart and stop reach the job's
 * single trigger through the key that JobService derives from the job. createTrigger puts the job
 * itself into the trigger's data map, so each firing carries it. Equality and hashing use both
 * start and elapse.
 */
package com.pelvemex.job;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

@XStreamAlias("AdHocSchedule")
public class AdHocSchedule extends Object implements JobSchedule
{

    private static final long serialVersionUID = 1L;

    public static final String CLASS_ALIAS = "AdHocSchedule";

    private Long start;

    /**
     * Repeat interval in milliseconds. It must be set before a trigger is built, because
     * createTrigger unboxes it.
     */
    private Long elapse;

    public Long getStart()
    {
        return start;
    }

    public void setStart(Long start)
    {
        this.start = start;
    }

    public Long getElapse()
    {
        return elapse;
    }

    public void setElapse(Long elapse)
    {
        this.elapse = elapse;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (elapse == null ? 0 : elapse.hashCode());
        result = prime * result + (start == null ? 0 : start.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AdHocSchedule other = (AdHocSchedule) obj;
        if (elapse == null)
        {
            if (other.elapse != null) return false;
        }
        else if (!elapse.equals(other.elapse)) return false;
        if (start == null)
        {
            if (other.start != null) return false;
        }
        else if (!start.equals(other.start)) return false;
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("AdHocSchedule [start=");
        builder.append(start);
        builder.append(", elapse=");
        builder.append(elapse);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public Object clone()
    {
        try
        {
            // A field-by-field copy is enough here because both fields hold immutable Long values.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /*
     * Simply create a Trigger that is immediate.
     */
    @Override
    public void start(Scheduler scheduler, Job job) throws SchedulerException
    {
        JobDetail detail = JobService.createJobDetail(job);
        Trigger trigger = createTrigger(JobService.getQuartzTriggerKey(job), job);
        // scheduleJob registers the detail and the trigger together, while restart below replaces
        // only the trigger under the same key.
        scheduler.scheduleJob(detail, trigger);
    }

	@Override
	public void restart(Scheduler scheduler, Job job) throws SchedulerException
	{
        TriggerKey key = JobService.getQuartzTriggerKey(job);
        JobDetail detail = JobService.createJobDetail(job);
        Trigger trigger = createTrigger(key, job);

        // rescheduleJob swaps the trigger stored under key for the new one, so the repeating
        // starts over from now.
        scheduler.rescheduleJob(key, trigger);
	}	
    @Override
    public void stop(Scheduler scheduler, Job job) throws SchedulerException
    {
        TriggerKey key = JobService.getQuartzTriggerKey(job);
        // Only the trigger is removed here; no job detail is deleted explicitly.
        scheduler.unscheduleJob(key);
    }

    @Override
    public Trigger createTrigger(TriggerKey key, Job job)
    {
        JobDetail detail = JobService.createJobDetail(job);

        JobDataMap m = new JobDataMap();
        // The job travels in the trigger's data under "job-object". The interval below is elapse /
        // 1000 with integer division, so 90000 ms gives 90 seconds and 1500 ms gives 1 second.
        m.put("job-object", job);
        // A null key gives the trigger a generated name.
        return TriggerBuilder.newTrigger().withIdentity(key).forJob(detail).usingJobData(m)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds((int) (getElapse() / 1000))
                        .repeatForever())
                .startNow().build();
    }
	

}
