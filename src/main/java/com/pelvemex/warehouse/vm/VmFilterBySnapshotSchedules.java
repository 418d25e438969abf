/*
 * Filters VMs by snapshot schedule type against a collection of wanted states. validateValue
 * rejects null, then treats the field value as a String of schedule letters and passes it to
 * matchSchedule. That method maps each wanted state name to one letter and succeeds as soon as
 * that letter appears in the value. An empty value matches only when DISABLED is among the wanted
 * states.
 */
package com.pelvemex.warehouse.vm;

import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.warehouse.FilterByEnumerateField;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VmFilterBySnapshotSchedules<T> extends FilterByEnumerateField<T> {
    public VmFilterBySnapshotSchedules(SortFilterAttribute field, Collection<T> states) {
        super(field, states);
    }

    @Override
    public boolean validateValue(Object fieldValue) {
        if (fieldValue == null) {
            return false;
        }
        // The cast expects a String, and any other type throws ClassCastException.
        return matchSchedule((String) fieldValue);
    }

    /* schedulesInternal holds one letter per configured schedule type:
     * A hourly, B daily, C weekly, D monthly, E quarterly, F disabled.
     */
    private boolean matchSchedule(String schedulesInternal) {
        boolean matched = false;
        // An empty string holds no schedule letters, so it counts as having no schedule at all.
        if (StringUtils.isEmpty(schedulesInternal)) {
            return getStates().contains("DISABLED");
        }
        for (T state : getStates()) {
            // States are compared by their toString text, so enum constants match by name. A state
            // that fits no branch leaves matched false.
            String scheduleCategory = state.toString();
            if (scheduleCategory.equals(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY.name())) {
                matched = schedulesInternal.indexOf('A') != -1;
            } else if (scheduleCategory.equals(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY.name())) {
                matched = schedulesInternal.indexOf('B') != -1;
            } else if (scheduleCategory.equals(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY.name())) {
                matched = schedulesInternal.indexOf('C') != -1;
            } else if (scheduleCategory.equals(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY.name())) {
                matched = schedulesInternal.indexOf('D') != -1;
            } else if (scheduleCategory.equals(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY.name())) {
                matched = schedulesInternal.indexOf('E') != -1;
            } else if (scheduleCategory.equals("DISABLED")) {
                matched = schedulesInternal.indexOf('F') != -1;
            }
            // Stopping at the first hit matters because each later branch overwrites matched. For
            // example, with states [DAILY, HOURLY] and value "B", DAILY sets matched to true, and
            // the loop ends before HOURLY could reset it to false.
            if (matched) {
                break;
            }
        }
        return matched;
    }

    private boolean matchSchedule(List<VirtualMachineSnapshotSchedule> schedules) {
        boolean matched = false;
        if (schedules.isEmpty()) {
            return getStates().contains("DISABLED");
        }
        for (T state : getStates()) {
            String scheduleCategory = state.toString();
            for (VirtualMachineSnapshotSchedule schedule : schedules) {
                if (schedule.getType().name().equalsIgnoreCase(scheduleCategory)) {
                    return true;
                }
            }
        }
        return matched;
    }
}
