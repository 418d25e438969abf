/*
 * Orders snapshot jobs with default-schedule jobs first and the rest newest first by creation
 * time; a missing creation time counts as zero, so that job sorts last.
 */
package com.pelvemex.job.snapshot;

import java.util.Comparator;

public class DefaultScheduleFirstSnapshotJobComparator implements Comparator<SnapshotJob> {


	@Override
	/** put default schedule first then oldest creator jobs later
	 */
	public int compare(SnapshotJob job1, SnapshotJob job2) {
		boolean job1IsDefault = SnapshotManager.getInstance().isDefaultSchedule(job1);
		boolean job2IsDefault = SnapshotManager.getInstance().isDefaultSchedule(job2);
		int value = 0;
		if(!job1IsDefault && !job2IsDefault) {
			long t1 = job1.getCreateTime() != null ? job1.getCreateTime().getTime() : 0;
			long t2 = job2.getCreateTime() != null ? job2.getCreateTime().getTime() : 0;
			// Example: creation times 200 and 100 give -1, so the job created at 200 sorts first.
			value = t1 < t2 ? 1 : (t1 == t2 ? 0 : -1);
		}
		else {
			value = job1IsDefault == job2IsDefault ? 0 : (job1IsDefault ? -1 : 1);					
		}
		return value;
	}

}
