/*
 * Schedules a job with a Quartz cron trigger built from a stored cron expression, which both
 * constructors check with CronExpression.isValidExpression. The two-argument constructor also
 * checks the expression's fields against a schedule type of HOURLY, DAILY, WEEKLY, MONTHLY,
 * QUARTERLY or CUSTOM. start, restart and stop reach the job's single trigger through
 * getQuartzTriggerKey. createTrigger stores the job in the trigger's data under getObjectKey.
 */
package com.pelvemex.job;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.CronTriggerImpl;

@XStreamAlias("CronSchedule")
public class CronSchedule implements JobSchedule 
{

	private static final long serialVersionUID = 1L;

	public static final String CLASS_ALIAS = "CronSchedule";

	private static Logger logger = Logger.getLogger("job");

	/**
	 * Protected, so subclasses see the same expression that equals, hashCode and createTrigger
	 * use.
	 */
	protected String expression;

	public CronSchedule(String expression) {

		if (!CronExpression.isValidExpression(expression))
			throw new IllegalArgumentException("Invalid cron expression: " + expression);

		this.expression = expression;
	}

	public CronSchedule(String expression, String vmCronScheduleType) {
		if (!CronExpression.isValidExpression(expression))
			throw new IllegalArgumentException("Invalid cron expression: "
					+ expression);
		// The type must match one of the upper-case names exactly, so "hourly" is rejected here
		// even though the checks below ignore case.
		if (!isValidScheduleType(vmCronScheduleType))
			throw new IllegalArgumentException("Invalid VMcronScheduleType: "
					+ vmCronScheduleType);
		// Splits on runs of whitespace after trimming, so cronVals[2] is the hour, [3] the day of
		// month, [4] the month and [5] the day of week.
		String[] cronVals = expression.trim().split("\\s+");
		String invalidScheduleMessage = null;

		// Rules:
		// 1. The day of the month field of the cron expression for an
		// hourly, daily, or weekly schedule must be '*' or '?', and the month field must be '*'
		// 2. The day of the week field of the cron expression for a monthly or
		// quarterly schedule must be '?'

		if (cronVals.length < 6) {
			invalidScheduleMessage = "Please specify the correct number of fields used in a cron expression.";

		}
		// HOURLY, DAILY and WEEKLY take this branch. For example, "0 0 * * * ?" passes as HOURLY,
		// but as DAILY it fails the hour rule because its hour field contains '*'.
		if (!"MONTHLY".equalsIgnoreCase(vmCronScheduleType)
				&& !"QUARTERLY".equalsIgnoreCase(vmCronScheduleType)
				&& !"CUSTOM".equalsIgnoreCase(vmCronScheduleType)) {
			String hourExp = cronVals[2];
			String dayOfMonthExp = cronVals[3];
			String monthExp = cronVals[4];

			if ((!dayOfMonthExp.equals("*") && !dayOfMonthExp.equals("?"))
					|| !monthExp.equals("*"))
				invalidScheduleMessage = "Hourly, daily, and weekly schedules require '*' or '?' as the day of the month field"
						+ " value and '*' as the month field value.";
			// When both checks fail, this message replaces the earlier one; only the last message
			// set is reported.
			if ((hourExp.contains("*") || hourExp.contains("?"))
					&& !"HOURLY".equalsIgnoreCase(vmCronScheduleType)) {
				invalidScheduleMessage = "Only hourly schedules can have a '*' as the hour of the day field value.";
			}
		} else {
			// CUSTOM skips all field rules. MONTHLY "0 0 1 1 * ?" passes because its day of week
			// is '?'.
			if (!"CUSTOM".equalsIgnoreCase(vmCronScheduleType)) {
				String dayOfWeek = cronVals[5];
				if (!dayOfWeek.equals("?"))
					invalidScheduleMessage = "Monthly and quarterly schedules require '?' as the day of the week field value.";
			}
		}

		if (invalidScheduleMessage != null) {
			throw new IllegalArgumentException("Invalid cron expression: " + expression
					+ ". " + invalidScheduleMessage);
		}

		this.expression = expression;
	}

	public String getExpression() 
	{
		return expression;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((expression == null) ? 0 : expression.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CronSchedule other = (CronSchedule) obj;
		if (expression == null) {
			if (other.expression != null)
				return false;
		} else if (!expression.equals(other.expression))
			return false;
		return true;
	}

	@Override
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CronSchedule [expression=");
		builder.append(expression);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public Object clone() 
	{
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * start, restart and stop take the detail and key from these two public methods, so overriding
	 * them changes all three.
	 */
	public JobDetail createJobDetail(Job job) {
		return JobService.createJobDetail(job);
	}

	public TriggerKey getQuartzTriggerKey(Job job) {
		return JobService.getQuartzTriggerKey(job);
	}

	/**
	 * The data map key under which createTrigger stores the job; AdHocSchedule writes the same
	 * literal.
	 */
	public String getObjectKey() {
		return "job-object";
	}

	@Override
	public void start(Scheduler scheduler, Job job) throws SchedulerException 
	{
		JobDetail detail = createJobDetail(job);
		TriggerKey key = getQuartzTriggerKey(job);
		Trigger trigger = createTrigger(key,job);
		scheduler.scheduleJob(detail, trigger);
	}

	@Override
	public void restart(Scheduler scheduler, Job job)
	        throws SchedulerException
	{
		TriggerKey key = getQuartzTriggerKey(job);
		Trigger trigger = createTrigger(key,job);

		// Only the trigger is replaced; the existing job detail stays under its key.
		scheduler.rescheduleJob(key, trigger);
	}
	
	@Override
	public void stop(Scheduler scheduler, Job job) throws SchedulerException 
	{
		TriggerKey key = getQuartzTriggerKey(job);
		scheduler.unscheduleJob(key);
	}

	@Override
	public Trigger createTrigger(TriggerKey key, Job job) {
		logger.debug("created for cron " + expression);

		CronTriggerImpl trigger = null;

		try {
			JobDataMap m = new JobDataMap();
			m.put(getObjectKey(), job);
			
			trigger = new CronTriggerImpl();
			trigger.setKey(key);
			trigger.setJobDataMap(m);
			trigger.setCronExpression(new PelvemexQuartzCronExpression(expression));
			trigger.setPriority(5);
			// The start time is taken at creation, so the first firing is the next cron match
			// after the trigger is built.
			trigger.setStartTime(new Date());

			return trigger;
		} catch (ParseException e) {
			// A ParseException from the block above is rethrown unchecked, so createTrigger
			// declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	private boolean isValidScheduleType(String type) {
		// Blank or null types are invalid; any other type must equal one list entry exactly.
		if (StringUtils.isNotBlank(type)) {
			List<String> scheduleType = Arrays.asList("HOURLY", "DAILY", "WEEKLY",
					"MONTHLY", "QUARTERLY", "CUSTOM");
			if (scheduleType.contains(type))
				return true;
			else
				return false;
		} else {
			return false;
		}

	}

}
