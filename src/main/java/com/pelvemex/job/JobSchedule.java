/*
 * The contract every job schedule fulfils: start, restart and stop a job's Quartz triggers, and
 * build a single trigger for a given key.
 */
package com.pelvemex.job;

import java.io.Serializable;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

public interface JobSchedule extends Cloneable, Serializable
{
    /**
     * Redeclared public so that Job.clone can copy a schedule through this interface.
     */
    public Object clone();

    public void start(Scheduler scheduler, Job job) throws SchedulerException;
    
    public void restart(Scheduler scheduler, Job job) throws SchedulerException;

    public void stop(Scheduler scheduler, Job job) throws SchedulerException;

    public Trigger createTrigger(TriggerKey key, Job job);
}
