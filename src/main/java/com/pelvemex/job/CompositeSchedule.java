/*
 * Combines several schedules for one job by giving each child its own Quartz job and trigger. Each
 * is keyed as the job id plus "_" plus the child's index, in a group named after the job's class.
 * start builds matching job details and trigger keys, then has each child build the trigger for
 * its key; restart replaces those triggers, and stop unschedules every key. The order of the
 * children therefore fixes which key each child owns.
 */
package com.pelvemex.job;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

@XStreamAlias("CompositeSchedule")
public class CompositeSchedule implements JobSchedule {

    private static Logger logger = Logger.getLogger("job");

	
	public static final String CLASS_ALIAS = "CompositeSchedule";
	
	private static final long serialVersionUID = 1L;

	private List<JobSchedule> schedulers;
	
	/**
	 * The list is held as passed in, so later changes to it change which keys are derived.
	 */
	public CompositeSchedule(List<JobSchedule> schedulers)
	{
		this.schedulers = schedulers;
	}

	@Override
	public void start(Scheduler scheduler, Job job) throws SchedulerException {
		
		logger.debug("starting composite schedule");
		
		List<JobDetail> details = getJobDetails(job);
		List<TriggerKey> keys = getTriggerKeys(job);

		logger.debug("creating " + keys.size() + " trigger keys for composite schedule");
				
		for (int i = 0; i < keys.size(); i++)
		{
			JobSchedule s = schedulers.get(i);
			// Each child's createTrigger must work on its own, so a CompositeSchedule nested as a
			// child throws here.
			Trigger t = s.createTrigger(keys.get(i), job);
			logger.debug("scheduling " + keys.get(i).getName());
			scheduler.scheduleJob(details.get(i), t);
		}
	}

	@Override
	public void restart(Scheduler scheduler, Job job) throws SchedulerException {
		
		logger.debug("restarting composite schedule");
		
		List<TriggerKey> keys = getTriggerKeys(job);

		logger.debug("creating " + keys.size() + " trigger keys for composite schedule");
				
		for (int i = 0; i < keys.size(); i++)
		{
			JobSchedule s = schedulers.get(i);
			Trigger t = s.createTrigger(keys.get(i), job);
			logger.debug("rescheduling " + keys.get(i).getName());
			// No job details are built on restart; the new triggers replace the ones already
			// stored under the same keys.
			scheduler.rescheduleJob(keys.get(i), t);
		}
	}	
	@Override
	public Object clone() 
	{
		try 
		{
			CompositeSchedule res = (CompositeSchedule) super.clone();
			List<JobSchedule> s = new ArrayList<JobSchedule>();
			for (JobSchedule sc : schedulers)
			{
				// Children are cloned one by one, so the copy shares no schedule objects with the
				// original.
				s.add((JobSchedule) sc.clone());
			}
			res.schedulers = s;
			return res;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	@Override
	public void stop(Scheduler scheduler, Job job) throws SchedulerException {
		logger.debug("stopping composite schedule");
		List<TriggerKey> keys = getTriggerKeys(job);

		logger.debug("creating " + keys.size() + " trigger keys for composite schedule");
				
		for (int i = 0; i < keys.size(); i++)
		{
			logger.debug("stopping " + keys.get(i).getName());
			scheduler.unscheduleJob(keys.get(i));
		}
	}

	private List<TriggerKey> getTriggerKeys(Job job)
	{
		String baseName = job.getId();
		String group = job.getClass().getSimpleName();

		List<TriggerKey> keys = new ArrayList<TriggerKey>();		
		for (int i = 0; i < schedulers.size(); i++)
		{
			// Job id "abc" with two children gives the keys abc_0 and abc_1, grouped under the
			// simple name of the job's class.
			TriggerKey key = new TriggerKey(baseName + "_" + i, group);
			keys.add(key);
		}
		
		return keys;
	}
	
	private List<JobDetail> getJobDetails(Job job)
	{
		String baseName = job.getId();
		String group = job.getClass().getSimpleName();

		List<JobDetail> details = new ArrayList<JobDetail>();		
		for (int i = 0; i < schedulers.size(); i++)
		{
			JobKey key = new JobKey(baseName + "_" + i, group);
			
			// Every child job runs through JobService.JobBridge. This method and getTriggerKeys
			// build the same names, so details and triggers pair up by index.
			JobDetail detail = JobBuilder.newJob(JobService.JobBridge.class)
								.withIdentity(key)
								.build();

			details.add(detail);
		}
		
		return details;
	}

	@Override
	public Trigger createTrigger(TriggerKey key, Job job) 
	{
		// Triggers come only from the children, so asking the composite for one throws.
		throw new RuntimeException("unsupported operation");
	}
	
	public List<JobSchedule> getSchedulers()
	{
		return schedulers;
	}
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		CompositeSchedule other = (CompositeSchedule) obj;
		
		if (schedulers == null && other.schedulers == null)
		{
			return true;
		}
		
		if (schedulers == null || other.schedulers == null)
		{
			return false;
		}
		
		if (schedulers.size() != other.schedulers.size())
		{
			return false;
		}
		
		// Compares the children as multisets and ignores their order; the size check above is a
		// quick exit before that.
		return CollectionUtils.isEqualCollection(getSchedulers(), other.getSchedulers());
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		for (JobSchedule jobSchedule : schedulers)
		{
			// Summing makes the hash independent of child order, which matches equals: children
			// hashing to 2 and 3 give 1 + 62 + 93 = 156 in either order.
			result = result + prime * jobSchedule.hashCode();
		}
		return result;
	}
}
