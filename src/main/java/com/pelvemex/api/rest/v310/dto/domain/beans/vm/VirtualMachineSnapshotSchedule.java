/*
 * Describes a VM snapshot schedule: its type, consistency level, cron expressions and how long
 * snapshots are kept at source and destination, exposed to XML through JAXB attribute getters. The
 * schedule type drives the defaults. getInitialDefaultCronExpression and
 * getInitialDefaultRetentionMinutes switch on it, and the initializeDefaultCron and retention
 * initializers copy those results into the fields, so the type must be set before they are called.
 * equals, hashCode and toString read the same set of fields, so equal schedules produce equal hash
 * codes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * The snapshot schedule object.
 */
@XmlRootElement
public class VirtualMachineSnapshotSchedule extends PelvemexObject {

    /**
     * The two constant strings below are written by hand, not derived from values(), so adding or
     * renaming a constant means editing them too; allNonCustomValues differs from allValues only
     * by leaving out CUSTOM.
     */
    @XmlEnum(String.class)
    public enum VirtualMachineSnapshotScheduleType {
        HOURLY,
        DAILY,
        WEEKLY,
        MONTHLY,
        QUARTERLY,
        CUSTOM;
        public static final String allValues = "HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY, CUSTOM";
        public static final String allNonCustomValues = "HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY";
    }

    /**
     * Each constant carries an integer code from 1 to 3, which toSnapshotConsistencyFromCode maps
     * back; the XML form is the constant name.
     */
    @XmlEnum(String.class)
    public enum SnapshotConsistency {
        CRASH_CONSISTENT(1),
        VM_CONSISTENT(2),
        APP_CONSISTENT(3);
        private int code;
        public static final String allValues = "CRASH_CONSISTENT, VM_CONSISTENT, APP_CONSISTENT";

        SnapshotConsistency(int c) { code = c; }

        /**
         * Matches the name ignoring case, so "vm_consistent" returns VM_CONSISTENT; null, empty or
         * any unmatched text throws IllegalArgumentException rather than returning null.
         */
        public static SnapshotConsistency toSnapshotConsistency(String consistency) {
            if (StringUtils.isEmpty(consistency)) {
                throw new IllegalArgumentException("unknown code");
            }

            for (SnapshotConsistency k : values()) {
                if (k.name().equalsIgnoreCase(consistency)) {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }

        /**
         * Negative codes are rejected up front; 0 and anything above 3 pass that check but match
         * no constant and throw after the loop, while 2, for example, returns VM_CONSISTENT.
         */
        public static SnapshotConsistency toSnapshotConsistencyFromCode(int c) {
            if (c < 0) {
                throw new IllegalArgumentException("unknown code");
            }

            for (SnapshotConsistency k : values()) {
                if (k.code == c) {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }
    }

    private String name;
    private String version = "1.0";
    private VirtualMachineSnapshotScheduleType type;
    private SnapshotConsistency consistency;
    private List<String> cronExpressions;
    private int retentionSourceMinutes;
    private int retentionDestinationMinutes;
    private boolean isTgcServiceGroupDefault;

    public VirtualMachineSnapshotSchedule() {}
    public VirtualMachineSnapshotSchedule(VirtualMachineSnapshotScheduleType t) {
        this();
        type = t;
    }

    /**
     * Sets the fallback state: crash-consistent snapshots, an empty mutable cron list, and -1 for
     * both retention fields until initializeSnapshotRetentionInMin or
     * initializeReplicaRetentionPeriodInMin overwrites them.
     */
    @Override
    protected void initialize() {
        super.initialize();
        consistency = SnapshotConsistency.CRASH_CONSISTENT;
        cronExpressions = new ArrayList<>();
        retentionDestinationMinutes = -1;
        retentionSourceMinutes = -1;
    }

    /**
     * Replaces the list with a one-element list from Collections.singletonList, which cannot be
     * added to or removed from, so code that later changes the list through getCronExpressions
     * must first call setCronExpressions with a mutable list.
     */
    public void initializeDefaultCron() {
        cronExpressions = Collections.singletonList(getInitialDefaultCronExpression());
    }

    /**
     * Reads type at call time, so setType must come first; with no type the one-day default of
     * 1440 minutes is stored.
     */
    public void initializeSnapshotRetentionInMin() {
        retentionSourceMinutes = getInitialDefaultRetentionMinutes();
    }

    public void initializeReplicaRetentionPeriodInMin() {
        retentionDestinationMinutes = getInitialDefaultRetentionMinutes();
    }

    @XmlAttribute
    public String getInitialDefaultCronExpression() {
        // A null type and CUSTOM both leave the switch without returning and get the final
        // expression below.
        if (type != null) {
            switch (type) {
            case HOURLY:
                return "0 5 * ? * sun-sat";
            case DAILY:
                return "0 30 14 ? * sun-sat";
            case WEEKLY:
                return "0 30 7 ? * sat";
            case MONTHLY:
                return "0 30 4 1 * ?";
            case QUARTERLY:
                return "0 30 6 1 1/3 ?";
            default:
                // FALL THROUGH TO BOTTOM
                break;
            }
        }
        return "0 30 15 ? * sat";
    }

    @XmlAttribute
    public int getInitialDefaultRetentionMinutes() {
        // Minutes per type: 180 is 3 hours, 2880 is 2 days, 11520 is 8 days, 46080 is 32 days and
        // 144000 is 100 days; a null type or CUSTOM falls out of the switch to 1440, one day.
        if (type != null) {
            switch (type) {
            case HOURLY:
                return 180;
            case DAILY:
                return 2880;
            case WEEKLY:
                return 11520;
            case MONTHLY:
                return 46080;
            case QUARTERLY:
                return 144000;
            default:
                // FALL THROUGH TO BOTTOM
                break;
            }
        }
        return 1440;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getVersion() {
        return version;
    }

    @XmlAttribute
    public List<String> getCronExpressions() {
        return cronExpressions;
    }

    public void setCronExpressions(List<String> cronExpressions) {
        this.cronExpressions = cronExpressions;
    }

    @XmlAttribute
    public VirtualMachineSnapshotScheduleType getType() {
        return type;
    }

    public void setType(VirtualMachineSnapshotScheduleType type) {
        this.type = type;
    }

    @XmlAttribute
    public SnapshotConsistency getConsistency() {
        return consistency;
    }

    public void setConsistency(SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    @XmlAttribute
    public int getRetentionSourceMinutes() {
        return retentionSourceMinutes;
    }

    public void setRetentionSourceMinutes(int retentionSourceMinutes) {
        this.retentionSourceMinutes = retentionSourceMinutes;
    }

    @XmlAttribute
    public int getRetentionDestinationMinutes() {
        return retentionDestinationMinutes;
    }

    public void setRetentionDestinationMinutes(int retentionDestinationMinutes) {
        this.retentionDestinationMinutes = retentionDestinationMinutes;
    }

    public boolean isTgcServiceGroupDefault() {
        return isTgcServiceGroupDefault;
    }

    public void setTgcServiceGroupDefault(boolean isTgcServiceGroupDefault) {
        this.isTgcServiceGroupDefault = isTgcServiceGroupDefault;
    }

    @XmlAttribute
    public boolean getIsSystemDefaultSchedule() {
        // Null or empty names count as not system defaults; otherwise only these five exact,
        // case-sensitive names do, so "hourly_default" returns false.
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        return (name.equals("Hourly_default") ||
                name.equals("Daily_default") ||
                name.equals("Weekly_default") ||
                name.equals("Monthly_default") ||
                name.equals("Quarterly_default"));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof VirtualMachineSnapshotSchedule)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        VirtualMachineSnapshotSchedule schedule = (VirtualMachineSnapshotSchedule) obj;
        // Scalar fields are compared first: name through StringUtils.equals, so two null names
        // match, and the enums by reference, since each enum constant is a single instance.
        if (!(StringUtils.equals(name, schedule.getName()) &&
                version.equals(schedule.getVersion()) &&
                type == schedule.getType() &&
                consistency == schedule.getConsistency() &&
                retentionSourceMinutes == schedule.getRetentionSourceMinutes() &&
                retentionDestinationMinutes == schedule.getRetentionDestinationMinutes() &&
                isTgcServiceGroupDefault == schedule.isTgcServiceGroupDefault())) {
            return false;
        }

        // Cron lists must match in length and then element by element in order, so the same
        // expressions in a different order make the schedules unequal.
        List<String> cronExpressions2 = schedule.getCronExpressions();
        if (cronExpressions2.size() != cronExpressions.size()) {
            return false;
        }

        for (int i = 0; i < cronExpressions.size(); i++) {
            String cron1 = cronExpressions.get(i);
            String cron2 = cronExpressions2.get(i);
            if (!cron1.equals(cron2)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the toString text, which includes every field that equals compares, so equal
        // schedules give equal hash codes.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name=").append(name).append(";")
        .append("version=").append(version).append(";")
        .append("type=").append(getType()).append(";")
        .append("consistency=").append(getConsistency().name()).append(";")
        .append("retentionSourceMinutes=").append(String.valueOf(retentionSourceMinutes)).append(";")
        .append("retentionDestionMinutes=").append(String.valueOf(retentionDestinationMinutes)).append(";")
        .append("isTgcServiceGroupDefault=").append(isTgcServiceGroupDefault ? "True" : "False").append(";")
        .append("cronExpressions=").append("[");

        // Each expression is followed by a comma, including the last, so a list of "a" and "b"
        // renders as cronExpressions=[a,b,] and an empty list as cronExpressions=[].
        for (String cron : cronExpressions) {
            sb.append(cron).append(",");
        }
        sb.append("]");

        return sb.toString();
    }
}
