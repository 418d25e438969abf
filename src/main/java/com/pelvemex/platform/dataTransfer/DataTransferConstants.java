/*
 * Shared constants for snapshot scheduling and data transfer: user names, -1 markers, schedule and
 * snapshot name parts, millisecond and minute durations, snapshot count limits and two
 * exclusion-list keys, all static final.
 */
package com.pelvemex.platform.dataTransfer;

public class DataTransferConstants {
	public static final String SYSTEM_USER = "pelvemex_system";
	/**
	 * SNAPSHOT_NON_SCHEDULE and RETENTION_NEVER_EXPIRE both hold -1, so a check against one of
	 * them cannot tell the two apart by value alone.
	 */
	public static final int SNAPSHOT_NON_SCHEDULE = -1;
	public static final int RETENTION_NEVER_EXPIRE = -1;

	public static final String SYSTEM_DEFAULT_SCHEDULE_NAME = "system-default";
	public static final String DEFAULT_GROUP_NAME = "default";

	public static final String WEEKLY_SCHEDULE_PREFIX = "Weekly_";
	public static final String WEEKLY_SNAPSHOT_NAME = "weekly scheduled";

	public static final String DAILY_SCHEDULE_PREFIX = "Daily_";
	public static final String DAILY_SNAPSHOT_NAME = "daily scheduled";

	public static final String HOURLY_SCHEDULE_PREFIX = "Hourly_";
	public static final String HOURLY_SNAPSHOT_NAME = "hourly scheduled";

	public static final String MONTHLY_SCHEDULE_PREFIX = "Monthly_";
	public static final String MONTHLY_SNAPSHOT_NAME = "monthly scheduled";

	public static final String QUARTERLY_SNAPSHOT_NAME = "quarterly scheduled";
	public static final String QUARTERLY_SCHEDULE_PREFIX = "Quarterly_";

	/**
	 * Each fixed snapshot name above ends with this suffix, e.g. "daily" + " scheduled" = "daily
	 * scheduled".
	 */
	public static final String CUSTOM_SNAPSHOT_SUFFIX = " scheduled";
	public static final String NON_SCHEDULE_PREFIX = "Non_";

	/**
	 * Each default schedule name is the matching prefix above plus DEFAULT_GROUP_NAME, e.g.
	 * "Weekly_" + "default" = "Weekly_default", so change them together.
	 */
	public static final String WEEKLY_DEFAULT_SCHEDULE_NAME = "Weekly_default";
	public static final String DAILY_DEFAULT_SCHEDULE_NAME = "Daily_default";
	public static final String HOURLY_DEFAULT_SCHEDULE_NAME = "Hourly_default";
	public static final String MONTHLY_DEFAULT_SCHEDULE_NAME = "Monthly_default";
	public static final String QUARTERLY_DEFAULT_SCHEDULE_NAME = "Quarterly_default";

	public static final String SCHEDULE_USER_NAME = "pelvemex";
	
	public static final String INTERNAL_SNAPSHOT_PREFIX = "for ";

	public static final long INVALID_SNAPSHOT_ID = -1;
	public static final String LOCALHOST = "local";

	public static final long LOCAL_SNAPSHOT_RESTORE_TIME = 0;

    /**
     * The products are computed in int and then widened to long; the largest, ONE_DAY = 86,400,000
     * ms, still fits in an int.
     */
    public static final long ONE_SEC = 1000;
	public static final long ONE_MINUTE = 60*1000;
    public static final long ONE_HOUR = 60*60*1000;
    public static final int ONE_HOUR_MINUTES = 60;
    public static final long ONE_DAY = 60*60*24*1000;
    public static final int ONE_DAY_MINUTES = 60*24;
    /**
     * Minute counts are 60 per hour, 1,440 per day and 10,080 per week.
     */
    public static final int ONE_WEEK_MINUTES = 60*24*7;
    
    public static final int MAX_SNAPSHOTS_PER_FILE = 128;
    /**
     * The system limit is 1,000 times the per-file limit of 128.
     */
    public static final int MAX_SNAPSHOTS_SYSTEM = 128000;
    
    public static final long SCHEDULED_NOW = -1;
    public static final String SCHEDULE_EXCLUSION_LIST = "com.pelvemex.job.snapshot.SnapshotManager#DelaySimultaneousUpdateExclusionList";
    public static final String UPDATE_TO_DEFAULT_EXCLUSION_LIST = "com.pelvemex.job.snapshot.SnapshotManager#removeFromExclusionList";
}
