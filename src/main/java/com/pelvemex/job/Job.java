/*
 * Base for schedulable work: each job holds a description, a JobSchedule that decides when it
 * runs, and a JobTarget, while subclasses supply exec. Cloning copies the schedule and the target
 * as well, so a copy can be rescheduled or retargeted without touching the original.
 */
package com.pelvemex.job;

import com.pelvemex.persist.Updatable;

public abstract class Job extends Updatable implements Cloneable
{
    private static final long serialVersionUID = 1L;

    public static enum JobLimitStatus
    {
        MAX_JOB_LIMIT_NOT_REACHED,
        SNAPSHOT_MAX_JOB_ALLOWED_REACHED,
        SNAPSHOT_MAX_VM_CONSISTENT_JOB_ALLOWED_REACHED,
        SNAPSHOT_MAX_CRASH_CONSISTENT_JOB_ALLOWED_REACHED,
        SNAPSHOT_MAX_VM_CONSISTENT_JOB_PER_VM_ALLOWED
    };

    protected String description;

    protected JobSchedule schedule;

    protected JobTarget target;

    public Job()
    {
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public JobSchedule getSchedule()
    {
        return schedule;
    }

    public void setSchedule(JobSchedule schedule)
    {
        this.schedule = schedule;
    }

    public JobTarget getTarget()
    {
        return target;
    }

    public void setTarget(JobTarget target)
    {
        this.target = target;
    }
    /**
     * The default answer for jobs that have no limits; subclasses can report one of the SNAPSHOT
     * limit values instead.
     */
    public JobLimitStatus checkJobLimitStatus()
    {
        return JobLimitStatus.MAX_JOB_LIMIT_NOT_REACHED;
    }

    public abstract void exec() throws Exception;

    @Override
    public Object clone()
    {
        // Updatable.clone gives the field-by-field copy. The schedule and the target, when
        // present, are then replaced by their own clones.
        Job o = (Job) super.clone();
        if (schedule != null)
        {
            o.schedule = (JobSchedule) schedule.clone();
        }
        if (target != null)
        {
            o.target = (JobTarget) target.clone();
        }
        return o;
    }
}
