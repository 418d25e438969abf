/*
 * Carries a request to create a snapshot schedule: the VM UUIDs to attach, plus optional hourly,
 * daily and weekly schedules. The constructor and setters store the given references directly, so
 * a caller that later changes its list changes the request too. Any of the three schedules can
 * stay null, which the no-argument constructor leaves them as.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.List;

/**
 * Wrapper class for user requested snapshot schedule create.
 *
 */
@XStreamAlias("SnapshotScheduleCreateRequest")
public class SnapshotScheduleCreateRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    // VMs to be associated with this schedule
    private List<String> vmUuids;
    private HourlySnapshotSchedule hourlySchedule;
    private DailySnapshotSchedule dailySchedule;
    private WeeklySnapshotSchedule weeklySchedule;

    public SnapshotScheduleCreateRequest() {
    }

    /**
     * Arguments are assigned without checks, so null schedules or a null list are accepted as they
     * are.
     */
    public SnapshotScheduleCreateRequest(List<String> vmUuids,
            HourlySnapshotSchedule hSchedule, DailySnapshotSchedule dSchedule,
            WeeklySnapshotSchedule wSchedule) {

        this.vmUuids = vmUuids;
        this.hourlySchedule = hSchedule;
        this.dailySchedule = dSchedule;
        this.weeklySchedule = wSchedule;
    }

    public List<String> getVmUuids() {
        return vmUuids;
    }

    public void setVmUuids(List<String> vmUuids) {
        this.vmUuids = vmUuids;
    }

    public HourlySnapshotSchedule getHourlySchedule() {
        return hourlySchedule;
    }

    public void setHourlySchedule(HourlySnapshotSchedule hSchedule) {
        this.hourlySchedule = hSchedule;
    }

    public DailySnapshotSchedule getDailySchedule() {
        return dailySchedule;
    }

    public void setDailySchedule(DailySnapshotSchedule dSchedule) {
        this.dailySchedule = dSchedule;
    }

    public WeeklySnapshotSchedule getWeeklySchedule() {
        return weeklySchedule;
    }

    public void setWeeklySchedule(WeeklySnapshotSchedule wSchedule) {
        this.weeklySchedule = wSchedule;
    }
}
