/*
 * Describes a snapshot schedule for JAXB binding: its name, cadence type, consistency level, cron
 * triggers and source and destination retention in minutes. The type drives the derived defaults,
 * so getInitialDefaultCronExpression and getInitialDefaultRetentionMinutes return different values
 * once setType or the one-argument constructor has set it. The initialize... methods copy those
 * defaults into the stored fields and should run after the type is set; with a null type they
 * store the fallback values. The two nested enums are bound as strings, and SnapshotConsistency
 * also maps to and from an integer code.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class VirtualMachineSnapshotSchedule extends PelvemexObject {

    @XmlEnum(String.class)
    public enum VirtualMachineSnapshotScheduleType {
        HOURLY,
        DAILY,
        WEEKLY,
        MONTHLY,
        QUARTERLY
    }

    /**
     * Bound to XML by constant name, while the integer code gives a separate numeric form that
     * toSnapshotConsistencyFromCode reverses.
     */
    @XmlEnum(String.class)
    public enum SnapshotConsistency {
        CRASH_CONSISTENT(1),
        VM_CONSISTENT(2),
        APP_CONSISTENT(3);

        private int code;

        private SnapshotConsistency(int c) {
            this.code = c;
        }

        /**
         * Matches the constant name without regard to case, so "vm_consistent" gives
         * VM_CONSISTENT. A null or empty input throws before the loop, and any other unmatched
         * text throws after it.
         */
        public static SnapshotConsistency toSnapshotConsistency(String consistency) {
            if (StringUtils.isEmpty(consistency)) {
                throw new IllegalArgumentException("unknown code");
            }
            for (SnapshotConsistency k : SnapshotConsistency.values()) {
                if (k.name().equalsIgnoreCase(consistency)) {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }

        /**
         * Valid codes are 1 to 3, so 2 gives VM_CONSISTENT. A negative code throws at once, while
         * 0 or any code above 3 throws only after no constant matches.
         */
        public static SnapshotConsistency toSnapshotConsistencyFromCode(int c) {
            if (c < 0) {
                throw new IllegalArgumentException("unknown code");
            }
            for (SnapshotConsistency k : SnapshotConsistency.values()) {
                if (k.code == c) {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }
    }

    private String name;
    private VirtualMachineSnapshotScheduleType type;
    private SnapshotConsistency consistency;
    /**
     * Deprecated start time, which initialize sets to the moment it runs.
     */
    @Deprecated private Date timeStart;
    @Deprecated private Date timeEnd;
    private List<String> cronExpressions;
    /**
     * Both retention fields hold -1 after initialize until a setter or an initialize...InMin
     * method replaces the value.
     */
    private int retentionSourceMinutes;
    private int retentionDestinationMinutes;

    public VirtualMachineSnapshotSchedule() {
        // Required for jaxb
    }

    public VirtualMachineSnapshotSchedule(VirtualMachineSnapshotScheduleType t) {
        this();
        this.type = t;
    }

    /**
     * Sets the defaults: crash-consistent snapshots, an empty mutable cron list, both retentions
     * at -1, and a start time of now.
     */
    @Override
    protected void initialize() {
        super.initialize();
        this.timeStart = new Date();
        this.consistency = SnapshotConsistency.CRASH_CONSISTENT;
        this.cronExpressions = new ArrayList<String>();
        this.retentionDestinationMinutes = -1;
        this.retentionSourceMinutes = -1;
    }

    public void initializeDefaultCron() {
        // Collections.singletonList is immutable, so a caller that adds to the list returned by
        // getCronExpressions will get UnsupportedOperationException until setCronExpressions
        // replaces it.
        this.cronExpressions = Collections.singletonList(getInitialDefaultCronExpression());
    }

    public void initializeSnapshotRetentionInMin() {
        this.retentionSourceMinutes = getInitialDefaultRetentionMinutes();
    }

    public void initializeReplicaRetentionPeriodInMin() {
        this.retentionDestinationMinutes = getInitialDefaultRetentionMinutes();
    }

    @XmlAttribute
    public String getInitialDefaultCronExpression() {
        // Every enum constant has a case, so the fallback below is reached only when type is null.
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
                break;
            }
        }

        // Default to Saturday at 15:30.
        return "0 30 15 ? * sat";
    }

    @XmlAttribute
    public int getInitialDefaultRetentionMinutes() {
        if (type != null) {
            switch (type) {
            // Returns minutes, for example DAILY 2*24*60 = 2880, WEEKLY 11520, MONTHLY 46080 and
            // QUARTERLY 144000. The fallback for a null type is 1440.
            case HOURLY:
                return 3 * 60;
            case DAILY:
                return 2 * 24 * 60;
            case WEEKLY:
                return 8 * 24 * 60;
            case MONTHLY:
                return 32 * 24 * 60;
            case QUARTERLY:
                return 100 * 24 * 60;
            default:
                break;
            }
        }

        // Default to 1 day.
        return 1 * 24 * 60;
    }

    @Deprecated
    @XmlAttribute
    public Date getTimeStart() {
        return this.timeStart;
    }

    @Deprecated
    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    @Deprecated
    @XmlAttribute
    public Date getTimeEnd() {
        return this.timeEnd;
    }

    @Deprecated
    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    @XmlAttribute
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public List<String>  getCronExpressions() {
        return this.cronExpressions;
    }

    public void setCronExpressions(List<String>  cronExpressions) {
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
        return this.consistency;
    }

    public void setConsistency(SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    @XmlAttribute
    public int getRetentionSourceMinutes() {
        return this.retentionSourceMinutes;
    }

    public void setRetentionSourceMinutes(int retentionSourceMinutes) {
        this.retentionSourceMinutes = retentionSourceMinutes;
    }

    @XmlAttribute
    public int getRetentionDestinationMinutes() {
        return this.retentionDestinationMinutes;
    }

    public void setRetentionDestinationMinutes(int retentionDestinationMinutes) {
        this.retentionDestinationMinutes = retentionDestinationMinutes;
    }

    @XmlAttribute
    public boolean getIsSystemDefaultSchedule() {
        // StringUtils.isEmpty covers both null and "", so an unnamed schedule is never a system
        // default.
        if (StringUtils.isEmpty(this.name)) {
            return false;
        }
        // The comparison is exact and case-sensitive, so only these five names count and
        // "daily_default" does not.
        return (name.equals("Hourly_default") || name.equals("Daily_default") || name.equals("Weekly_default") || name.equals("Monthly_default") || name.equals("Quarterly_default"));
    }
}
