/*
 * Carries a virtual machine's snapshot details for XML binding: its schedules, its latest and
 * latest replicated snapshots, the base snapshots it was cloned from, high-frequency snapshot
 * settings, and related times and flags. buildSchedulesInternal turns the schedules' retentions
 * into a sorted code string, stores it in schedulesInternal, and that string is exposed as an
 * attribute. The other derived getters (getCloneFromSnapshot, getCloneFromSnapshots and
 * getUseDefaultSystemSchedule) compute their values on each call from the stored base snapshots
 * and schedules.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.beans.HighFrequencySnapshotConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotBasicInfo;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

@XmlType
public class VirtualMachineSnapshotInfo extends PelvemexObject {
    @XmlAttribute
    public String getSchedulesInternal() {
        return schedulesInternal;
    }

    /**
     * Returns the value it stores, so callers can set and use it in one expression.
     */
    public String setSchedulesInternal(String schedulesInternal) {
        this.schedulesInternal = schedulesInternal;
        return schedulesInternal;
    }

    /**
     * Package-private and starts as an empty list. buildSchedulesInternal and
     * getUseDefaultSystemSchedule iterate it directly, and both expect a non-null list.
     */
    List<VirtualMachineSnapshotSchedule> schedules = new ArrayList<VirtualMachineSnapshotSchedule>();
    private Snapshot latest;
    private Snapshot latestReplicated;

    @Deprecated
    private Snapshot base;

    /**
     * getCloneFromSnapshots reads this list, while the deprecated getCloneFromSnapshot reads base
     * and baseVmName.
     */
    private List<Snapshot> bases;

    @Deprecated
    private String baseVmName;

    private Date baseCreationTime;
    private boolean isSystemDefaultSchedule;

    private DateTime latestReplicatedSnapshotTime;

    private String schedulesInternal;
    /**
     * High-Frequency Snapshot Config.
     */
    private HighFrequencySnapshotConfig highFrequencySnapshotConfig = new HighFrequencySnapshotConfig();

    /**
     * High-Frequency Snapshot State.
     */
    private String highFrequencySnapshotState;
    
    /**
     * Snapshot uuids that have clones depending on them.
     */
    private List<String> snapshotIdsWithClone;

    @XmlElement
    public List<VirtualMachineSnapshotSchedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<VirtualMachineSnapshotSchedule> schedules) {
        this.schedules = schedules;
    }

    @XmlElement
    public Snapshot getLatest() {
        return latest;
    }

    public void setLatest(Snapshot lastSnapshot) {
        this.latest = lastSnapshot;
    }

    @XmlElement
    public Snapshot getLatestReplicated() {
        return latestReplicated;
    }

    public void setLatestReplicated(Snapshot lastReplSnapshot) {
        this.latestReplicated = lastReplSnapshot;
    }

    @Deprecated
    @XmlElement
    public Snapshot getBase() {
        return base;
    }

    @Deprecated
    public void setBase(Snapshot base) {
        this.base = base;
    }

    @XmlElement
    public List<Snapshot> getBases() {
		return bases;
	}

	public void setBases(List<Snapshot> bases) {
		this.bases = bases;
	}

	@Deprecated
    @XmlAttribute
    public String getBaseVmName() {
        return baseVmName;
    }

    @Deprecated
    public void setBaseVmName(String baseVmName) {
        this.baseVmName = baseVmName;
    }

    @XmlAttribute
    public Date getBaseCreationTime() {
        return baseCreationTime;
    }

    public void setBaseCreationTime(Date baseCreationTime) {
        this.baseCreationTime = baseCreationTime;
    }

    /**
     * @return the HighFrequencySnapshotConfig
     */
    public HighFrequencySnapshotConfig getHighFrequencySnapshotConfig() {
        return highFrequencySnapshotConfig;
    }

    /**
     * @param highFrequencySnapshotConfig the HighFrequencySnapshotConfig to set
     */
    public void setHighFrequencySnapshotConfig(HighFrequencySnapshotConfig highFrequencySnapshotConfig) {
        this.highFrequencySnapshotConfig = highFrequencySnapshotConfig;
    }

	/**
     * @return the highFrequencySnapshotState
     */
    @XmlAttribute
    public String getHighFrequencySnapshotState() {
        return highFrequencySnapshotState;
    }

    /**
     * @param highFrequencySnapshotState The highFrequencySnapshotState to set.
     */
    public void setHighFrequencySnapshotState(String highFrequencySnapshotState) {
        this.highFrequencySnapshotState = highFrequencySnapshotState;
    }

    @XmlAttribute
    public boolean getIsSystemDefaultSchedule() {
        return isSystemDefaultSchedule;
    }

    public void setIsSystemDefaultSchedule(boolean isSystemDefaultSchedule) {
        this.isSystemDefaultSchedule = isSystemDefaultSchedule;
    }

    @XmlAttribute
    public DateTime getLatestReplicatedSnapshotTime() {
        return latestReplicatedSnapshotTime;
    }

    public void setLatestReplicatedSnapshotTime(DateTime latestReplicatedSnapshotTime) {
        this.latestReplicatedSnapshotTime = latestReplicatedSnapshotTime;
    }

    /**
     * Build the sorted schedule code string from the schedule retentions.
     */
    public void buildSchedulesInternal(boolean isLiveVM) {
        List<String> result = new ArrayList<String>();
        // A VM that is not live always gets the single code F, whatever its schedules hold.
        if (!isLiveVM) {
            this.setSchedulesInternal("F");
        } else {
            for (VirtualMachineSnapshotSchedule s : this.getSchedules()) {
                // consider max for source and destination retentions
                int minutes = Math.max(s.getRetentionSourceMinutes(), s.getRetentionDestinationMinutes());
                // A schedule with no positive retention on either side adds no code at all.
                if (minutes <= 0) {
                    continue;
                }
                if (s.getType() == VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY) {
                    // Each code is a type letter plus a zero-padded five-digit count of whole
                    // units, floored by integer division. An hourly retention of 150 minutes gives
                    // 150 / 60 = 2, so A00002; a daily one of 10080 minutes gives 7, so B00007.
                    result.add(String.format("A%05d", minutes / 60));
                } else if (s.getType() == VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY) {
                    result.add(String.format("B%05d", minutes / (24 * 60)));
                } else if (s.getType() == VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY) {
                    result.add(String.format("C%05d", minutes / (7 * 24 * 60)));
                } else if (s.getType() == VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY) {
                    // Months count as 31 days and quarters as 93 days, so a monthly retention of
                    // 60480 minutes (42 days) gives 60480 / 44640 = 1, which is D00001.
                    result.add(String.format("D%05d", minutes / (31 * 24 * 60)));
                } else if (s.getType() == VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY) {
                    result.add(String.format("E%05d", minutes / (93 * 24 * 60)));
                } else {
                    // Any other type adds F, which sorts after the A to E codes.
                    result.add("F");
                }
            }
            // A live VM whose schedules all lack positive retention still gets F, so the result is
            // never empty.
            if (result.isEmpty()) {
                result.add("F");
            }
            // Sorting orders codes by type letter and then, through the zero padding, by count.
            // The hourly and daily codes above always join as A00002B00007, whatever the schedule
            // order.
            Collections.sort(result);
            StringBuilder sb = new StringBuilder();
            for (String t : result) {
                sb.append(t);
            }
            this.setSchedulesInternal(sb.toString());
        }
    }

    @XmlAttribute
    @Deprecated
    public String getCloneFromSnapshot() {
        // Returns an empty string unless the deprecated base and its create time are both set; if
        // they are, a null baseVmName appears as the text null in the result.
        String ret = "";
        if (getBase() != null && getBase().getCreateTime() != null) {
            ret = getBaseVmName() + " " + getBase().getCreateTime();
        }
        return ret;
    }

    @XmlElement
    public List<SnapshotBasicInfo> getCloneFromSnapshots() {
        // Builds a new list on each call, with one entry per base snapshot holding its VM name,
        // its create time wrapped in a DateTime, and its uuid string. A null bases list gives an
        // empty list.
        List<SnapshotBasicInfo> info = Lists.newArrayList();
        if (bases != null) {
            for (Snapshot snapshot : bases) {
                info.add(new SnapshotBasicInfo(snapshot.getVmName(), new DateTime(snapshot.getCreateTime()),
                        snapshot.getUuid().getUuid()));
            }
        }
        return info;
    }

    public boolean getUseDefaultSystemSchedule() {
        // Returns true when the info's own flag or any schedule's flag is set. The loop returns at
        // the first true, and with no schedules the info's flag alone decides.
        boolean useDefaultSchedule = getIsSystemDefaultSchedule();
        for (VirtualMachineSnapshotSchedule s : getSchedules()) {
            useDefaultSchedule |= s.getIsSystemDefaultSchedule();
            if (useDefaultSchedule) {
                return useDefaultSchedule;
            }
        }
        return useDefaultSchedule;
    }

    @XmlElement
    public List<String> getSnapshotIdsWithClone() {
        return snapshotIdsWithClone;
    }

    public void setSnapshotIdsWithClone(List<String> snapshotIdsWithClone) {
        this.snapshotIdsWithClone = snapshotIdsWithClone;
    }
}
