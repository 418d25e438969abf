package com.pelvemex.job;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * NonSchedule is a marker class - when given a NonSchedule instance, there is no schedule.
 * The jobs are not scheduled and jobs must be executed manually.
 */
@XStreamAlias("NonSchedule")
public class NonSchedule implements JobSchedule {
	
	/**
	 * The one shared instance. The private constructor, clone and readResolve keep it the only
	 * one, so == comparison works even after deserialization.
	 */
	public static final NonSchedule INSTANCE = new NonSchedule();
	
	private static final long serialVersionUID = 1L;
	
	private NonSchedule() {
		
	}
	
    @Override
    public void start(Scheduler scheduler, Job job) throws SchedulerException {
        
    }

    @Override
    public void restart(Scheduler scheduler, Job job) throws SchedulerException {
    }

    @Override
    public void stop(Scheduler scheduler, Job job) throws SchedulerException {
    }

    @Override
    public Trigger createTrigger(TriggerKey triggerKey, Job job) {
        // There is never a trigger, so callers must handle null.
        return null;
    }

    @Override
    public Object clone() {
    	return INSTANCE;
    }
    
    private Object readResolve() {
    	return INSTANCE;
    }    
}
