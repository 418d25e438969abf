/*
 * Cron schedule whose Quartz job runs ReplThrottleManager.ReplThrottleJobBridge, keyed by an
 * object key plus the job id, so schedules of one Job with different object keys get distinct
 * Quartz job and trigger keys.
 */
package com.pelvemex.job;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.repl.ReplThrottleManager;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.TriggerKey;

@XStreamAlias(ReplThrottleCronSchedule.CLASS_ALIAS)
/**
 * Specialized cron schedule for replication bandwidth throttling
 */
public class ReplThrottleCronSchedule extends CronSchedule {
    public static final String START_OBJ_KEY = "replthrottle-start-job-object";
    public static final String END_OBJ_KEY = "replthrottle-end-job-object";
    
    private static final long serialVersionUID = 1L;
    
    public static final String CLASS_ALIAS = "ReplThrottleCronSchedule";
    private String objectKey; // Job object key to used for schedule
    
    public ReplThrottleCronSchedule(String objectKey, String expression) {
        super(expression);
        this.objectKey = objectKey;
    }

    @Override
    public JobDetail createJobDetail(Job job) {
        // The job detail carries only the identity; no job data is attached.
        return JobBuilder.newJob(ReplThrottleManager.ReplThrottleJobBridge.class)
                .withIdentity(getJobKey(job)).build();
    }

    /**
     * With objectKey "a", job id "7" and a job class named X, the result is name "a-7" in group
     * "X".
     */
    @Override
    public TriggerKey getQuartzTriggerKey(Job job) {
        // name and group must match job key in ReplThrottleCronSchedule
        String name = getObjectKey() + "-" + job.getId();
        String group = job.getClass().getSimpleName();
        return new TriggerKey(name, group);
    }

    @Override
    public String getObjectKey() {
        return objectKey;
    }

    public JobKey getJobKey(Job job) {
        // name and group must match trigger key in ReplThrottleCronSchedule
        String name = getObjectKey() + "-" + job.getId();
        return new JobKey(name, job.getClass().getSimpleName());
    }
     
    /**
     * Builds the same key as getJobKey from raw values, so a caller without a Job instance matches
     * it only by passing the job class's simple name as groupName.
     */
    public static JobKey constructJobKey(String objectKey, String id, String groupName) {
        String name = objectKey + "-" + id;
        return new JobKey(name, groupName);
    }

}
