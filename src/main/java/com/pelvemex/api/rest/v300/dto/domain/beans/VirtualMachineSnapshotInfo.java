/*
 * Extends the v110 snapshot info with schedulesInternal, a compact string that
 * buildSchedulesInternal builds from the retention of each snapshot schedule. It is exposed as an
 * XML attribute. The class also builds a clone-source label from the base snapshot and reports
 * whether any system default schedule applies.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans;

import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

public class VirtualMachineSnapshotInfo extends com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotInfo {

    private String schedulesInternal;

    @XmlAttribute
    public String getSchedulesInternal() {
        return schedulesInternal;
    }

    /**
     * Returns the value it stores.
     */
    public String setSchedulesInternal(String schedulesInternal) {
        this.schedulesInternal = schedulesInternal;
        return schedulesInternal;
    }

    public void buildSchedulesInternal(boolean isLiveVM) {
        List<String> result = new ArrayList<>();
        // A VM that is not live gets "F" straight away, and its schedules are not read.
        if (!isLiveVM) {
            setSchedulesInternal("F");
            return;
        }

        for (VirtualMachineSnapshotSchedule s : getSchedules()) {
            // The longer of source and destination retention decides, and a schedule with no
            // positive retention adds nothing.
            int minutes = Math.max(s.getRetentionSourceMinutes(), s.getRetentionDestinationMinutes());
            if (minutes <= 0) {
                continue;
            }
            // Each entry is a type letter, A to E, followed by whole hours, days, weeks, 31-day
            // months or 93-day quarters, padded to at least five digits, with truncating division.
            // Example: DAILY with 2880 and 1440 minutes gives 2880/1440 = 2, so the entry is
            // "B00002"; HOURLY with 90 minutes gives "A00001".
            if (s.getType() == VirtualMachineSnapshotScheduleType.HOURLY) {
                result.add(String.format("A%05d", (minutes / 60)));
            } else if (s.getType() == VirtualMachineSnapshotScheduleType.DAILY) {
                result.add(String.format("B%05d", (minutes / (24 * 60))));
            } else if (s.getType() == VirtualMachineSnapshotScheduleType.WEEKLY) {
                result.add(String.format("C%05d", (minutes / (7 * 24 * 60))));
            } else if (s.getType() == VirtualMachineSnapshotScheduleType.MONTHLY) {
                result.add(String.format("D%05d", (minutes / (31 * 24 * 60))));
            } else if (s.getType() == VirtualMachineSnapshotScheduleType.QUARTERLY) {
                result.add(String.format("E%05d", (minutes / (31 * 3 * 24 * 60))));
            } else {
                result.add("F");
            }
        }
        // If every schedule was skipped, the result is "F".
        if (result.isEmpty()) {
            result.add("F");
        }
        // A sort by string groups the entries by letter and then by the fixed-width count.
        // Example: ["B00002", "A00001"] joins to "A00001B00002".
        Collections.sort(result);
        StringBuilder sb = new StringBuilder();
        for (String t : result) {
            sb.append(t);
        }
        schedulesInternal = sb.toString();
    }

    /**
     * Returns an empty string unless the base and its create date exist; otherwise it joins the
     * base VM name and the date with a space.
     */
    public String getCloneFromSnapshot() {
        String ret = "";
        if (getBase() != null && getBase().getCreateDate() != null) {
            ret = getBaseVmName() + " " + getBase().getCreateDate();
        }
        return ret;
    }

    /**
     * Starts from this object's own flag and ORs in each schedule's flag, returning true at the
     * first hit. It is false only when this object and every schedule are false.
     */
    public boolean getUseDefaultSystemSchedule() {
        boolean useDefaultSchedule = getIsSystemDefaultSchedule();
        for (VirtualMachineSnapshotSchedule s : getSchedules()) {
            useDefaultSchedule |= s.getIsSystemDefaultSchedule();
            if (useDefaultSchedule) {
                return useDefaultSchedule;
            }
        }
        return useDefaultSchedule;
    }

}
