/*
 * Static helpers for the REST layer, which also inherit the static helpers of
 * com.pelvemex.util.Util. They parse metric names and extract error messages. They print beans
 * while leaving out fields whose names mark them sensitive, and move last-updated times only
 * forward. They also pick the client address, fill in default snapshot schedules, validate
 * replication links and read HA status lines. The largest block works out the longest wait between
 * snapshots of a weekly schedule. parseDaysOfWeek and dayIndex turn a cron day field into days 0
 * to 6, times of day become minutes, and the two combine into minutes of the week.
 */
package com.pelvemex.api.rest.util;

import com.google.gson.Gson;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.platform.dataTransfer.DailySnapshotSchedule;
import com.pelvemex.util.Log;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.joda.time.DateTime;

/**
 * Helpers of the REST API layer. The general helpers of com.pelvemex.util.Util are reached through
 * this class too.
 */
public class Util extends com.pelvemex.util.Util {

    /**
     * Performance metrics, named as the metric query parameter and the graphs name them.
     */
    public enum Metric {
        NONE("None"),
        ALL("All"),
        TIMESTAMP(com.pelvemex.util.Util.TIMESTAMP),
        PERFORMANCE_RESOURCE(com.pelvemex.util.Util.PERFORMANCE_RESOURCE),
        THROUGHPUT(com.pelvemex.util.Util.THROUGHPUT),
        IOPS(com.pelvemex.util.Util.IOPS),
        LATENCY(com.pelvemex.util.Util.LATENCY),
        CACHE_HIT_RATIO(com.pelvemex.util.Util.CACHE_HIT_RATIO),
        USAGE(com.pelvemex.util.Util.USAGE),
        HOST_CPU_MEMORY(com.pelvemex.util.Util.HOST_CPU_MEMORY),
        BYTES_REMAINING(com.pelvemex.util.Util.BYTES_REMAINING),
        BYTES_REMAINING_INCOMING("BytesRemainingIncoming"),
        REPLICATION_RATE(com.pelvemex.util.Util.REPLICATION_RATE),
        REPLICATION_RATE_INCOMING(com.pelvemex.util.Util.REPLICATION_RATE_INCOMING),
        MIGRATION_BYTES_REMAINING("MigrationBytesRemaining"),
        MIGRATION_RATE("MigrationRate");

        /**
         * Text used by the metric query parameter and the graphs, compared without regard to case.
         */
        private final String label;

        private Metric(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matches the label or the constant name, ignoring case; null when nothing matches.
         */
        public static Metric fromString(String name) {
            if (name != null) {
                // The name is trimmed, and constants are tried in declaration order, so the first
                // label or constant name that matches wins. Example: "cache_hit_ratio" finds
                // CACHE_HIT_RATIO through its constant name, whatever its label is.
                String n = name.trim();
                for (Metric m : values()) {
                    if (m.label.equalsIgnoreCase(n) || m.name().equalsIgnoreCase(n)) {
                        return m;
                    }
                }
            }
            return null;
        }
    }

    private static final int MINUTES_PER_WEEK = 7 * 24 * 60;
    private static final List<String> DAY_NAMES = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

    /**
     * A blank name asks for every metric; a name that is no metric gives NONE.
     */
    public static Metric toMetric(String name) {
        if (StringUtils.isBlank(name)) {
            return Metric.ALL;
        }
        Metric metric = Metric.fromString(name);
        // Callers never get null: a blank name gives ALL and an unknown name gives NONE.
        return metric == null ? Metric.NONE : metric;
    }

    /**
     * The first non-blank message along the cause chain, else the throwable's own string.
     */
    public static String getMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        // The walk stops at a throwable that is its own cause. Example: a wrapper with a null
        // message whose cause says "disk full" gives "disk full".
        for (Throwable c = t; c != null; c = (c.getCause() == c ? null : c.getCause())) {
            if (!StringUtils.isBlank(c.getMessage())) {
                return c.getMessage();
            }
        }
        // When every message along the chain is blank, the result is the throwable's own toString,
        // usually its class name.
        return t.toString();
    }

    /**
     * Field-by-field text of a bean, leaving out the fields whose names carry secrets.
     */
    public static String toString(Object obj) {
        if (obj == null) {
            return "null";
        }
        return new ReflectionToStringBuilder(obj, ToStringStyle.SHORT_PREFIX_STYLE) {
            @Override
            protected boolean accept(Field field) {
                // super.accept keeps the builder's default exclusions, such as static and
                // transient fields. The field name is lowercased before the inherited
                // containsSensitiveInfo check.
                return super.accept(field) && !containsSensitiveInfo(field.getName().toLowerCase());
            }
        }.toString();
    }

    /**
     * A bare String returned by a JSON resource method must itself be a JSON value.
     */
    public static String returnValidJsonString(String value) {
        // Gson quotes and escapes the text, so abc becomes "abc" with its quotes, and null becomes
        // the literal null.
        return new Gson().toJson(value);
    }

    public static Double roundToTwoDecimalPlaces(Double value) {
        if (value == null) {
            return null;
        }
        // Null passes through. Other values are rounded by the inherited roundToDecimalPlace.
        return roundToDecimalPlace(value, 2);
    }

    /**
     * Moves the last updated time forward to the given time; an earlier time is ignored.
     */
    public static void calulateAndSetLastUpdateTime(LastUpdatedTime obj, long newTimestampInMs) {
        DateTime current = obj.getLastUpdatedTime();
        // Only a strictly later time replaces the stored one. Example: with 1000 ms stored, 900 ms
        // or 1000 ms leaves it unchanged, and 1100 ms replaces it.
        if (current == null || newTimestampInMs > current.getMillis()) {
            obj.setLastUpdatedTime(new DateTime(newTimestampInMs));
        }
    }

    public static void calulateAndSetLastUpdateTime(LastUpdatedTime obj, DateTime time) {
        if (time != null) {
            calulateAndSetLastUpdateTime(obj, time.getMillis());
        }
    }

    public static void calulateAndSetLastUpdateTime(ManagedEntity entity, long newTimestampInMs) {
        // A ManagedEntity keeps its own time, so the update is handed to the entity itself.
        entity.calulateAndSetLastUpdateTime(newTimestampInMs);
    }

    public static void calculateAndSetLastUpdateTime(ManagedEntity entity, DateTime time) {
        if (time != null) {
            entity.calulateAndSetLastUpdateTime(time.getMillis());
        }
    }

    /**
     * The client's address as the first proxy saw it, else the peer address of the connection.
     */
    public static String getClientIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        // The header lists the client first and then each proxy, so "a, b" gives "a". A blank
        // header or the value "unknown" falls back to the peer address of the connection.
        if (!StringUtils.isBlank(ip) && !"unknown".equalsIgnoreCase(ip.trim())) {
            return ip.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    public static String getVmInstanceUuid(VirtualMachine vm) {
        // The first instance UUID is used. Null is returned when the VM, its vmware part or the
        // UUID list is missing, or when the list is empty.
        if (vm == null || vm.getVmware() == null || vm.getVmware().getInstanceUuids() == null
                || vm.getVmware().getInstanceUuids().isEmpty()) {
            return null;
        }
        return vm.getVmware().getInstanceUuids().get(0);
    }

    public static VirtualMachineSnapshotSchedule buildDefaultScheduleByType(
            VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type) {
        // The v110 and v310 overloads run the same steps in the same order: default cron first,
        // then snapshot retention, then replica retention.
        VirtualMachineSnapshotSchedule schedule = new VirtualMachineSnapshotSchedule(type);
        schedule.initializeDefaultCron();
        schedule.initializeSnapshotRetentionInMin();
        schedule.initializeReplicaRetentionPeriodInMin();
        return schedule;
    }

    public static com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule buildDefaultScheduleByType(
            com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type) {
        com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule schedule =
                new com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule(type);
        schedule.initializeDefaultCron();
        schedule.initializeSnapshotRetentionInMin();
        schedule.initializeReplicaRetentionPeriodInMin();
        return schedule;
    }

    /**
     * Appends a default schedule for each non-custom type that the list lacks.
     */
    public static List<com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule> addMissingDefaultSchedules(
            List<com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule> schedules) {
        // The input list is copied, so the caller's list is never changed. Existing entries keep
        // their order, including any duplicate types. Defaults are appended in enum order for each
        // non-CUSTOM type that is missing. A null input gives a default for every non-CUSTOM type.
        List<com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule> result =
                schedules == null ? new ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule>()
                        : new ArrayList<>(schedules);
        for (com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type
                : com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.values()) {
            if (type == com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.CUSTOM) {
                continue;
            }
            boolean found = false;
            for (com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule s : result) {
                if (s.getType() == type) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(buildDefaultScheduleByType(type));
            }
        }
        return result;
    }

    /**
     * Times of day ("2:30pm,8:00pm") of the cron expressions.
     */
    public static String getTimesOfDayFromCronList(List<String> cronList) {
        if (cronList == null || cronList.isEmpty()) {
            return "";
        }
        // Parsing of the cron strings is left to DailySnapshotSchedule, which also formats the
        // result.
        DailySnapshotSchedule schedule = new DailySnapshotSchedule();
        schedule.fromCronStrings(cronList);
        return schedule.getTimesOfDay();
    }

    /**
     * Day-of-week field ("MON-FRI") of the cron expressions.
     */
    public static String getDaysOfWeekFromCronList(List<String> cronList) {
        if (cronList == null || cronList.isEmpty()) {
            return "";
        }
        DailySnapshotSchedule schedule = new DailySnapshotSchedule();
        schedule.fromCronStrings(cronList);
        return schedule.getDaysOfWeek();
    }

    /**
     * The longest time in whole hours (rounded up) between two snapshots of a weekly repeating
     * schedule of the given days ("Mon-Fri", "SAT,SUN", "*") and times ("2:30pm,8:00pm"); 0 when
     * either names nothing.
     */
    public static int findBiggestGapInScheduleInHours(String daysOfWeek, String timesOfDay) {
        // Example: "MON-FRI" with "2:30pm,8:00pm" gives days 1 to 5 and minutes 870 and 1200, so
        // Monday's snapshots fall at week minutes 2310 and 2640. The largest gap is the wrap from
        // Friday 8:00pm at minute 8400 to Monday 2:30pm, which is 10080 - 8400 + 2310 = 3990
        // minutes, or 67 hours after rounding up.
        TreeSet<Integer> days = parseDaysOfWeek(daysOfWeek);
        List<Integer> minutesOfDay = new ArrayList<>();
        if (timesOfDay != null) {
            // Spaces are removed, so "2:30 pm" also parses. Text that cannot be parsed is skipped.
            // A new format is made on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("hh:mmaa");
            for (String t : timesOfDay.split(",")) {
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTime(format.parse(t.replace(" ", "")));
                    minutesOfDay.add(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
                } catch (ParseException e) {
                    // not a time of day, skipped
                }
            }
        }
        // The TreeSet sorts the week minutes and drops duplicates, so a day that appears twice
        // adds nothing.
        TreeSet<Integer> instants = new TreeSet<>();
        for (int day : days) {
            for (int m : minutesOfDay) {
                instants.add(day * 24 * 60 + m);
            }
        }
        if (instants.isEmpty()) {
            return 0;
        }
        // Starts with the wrap-around gap from the week's last snapshot to the first one of the
        // next week. With a single snapshot this is the whole week, 10080 minutes, which gives 168
        // hours.
        int biggest = MINUTES_PER_WEEK - instants.last() + instants.first();
        Integer previous = null;
        for (int i : instants) {
            if (previous != null) {
                biggest = Math.max(biggest, i - previous);
            }
            previous = i;
        }
        // Integer division rounded up: 3990 minutes gives 4049 / 60 = 67 hours.
        return (biggest + 59) / 60;
    }

    /** Days 0 (Sunday) to 6 of a cron day-of-week field; numbers count from 1 (Sunday). */
    private static TreeSet<Integer> parseDaysOfWeek(String daysOfWeek) {
        TreeSet<Integer> days = new TreeSet<>();
        if (StringUtils.isBlank(daysOfWeek)) {
            return days;
        }
        for (String part : daysOfWeek.replace(" ", "").split(",")) {
            // "*" and "?" both mean every day of the week.
            if (part.equals("*") || part.equals("?")) {
                for (int d = 0; d < 7; d++) {
                    days.add(d);
                }
                continue;
            }
            String[] range = part.split("-");
            // Parts that cannot be read are skipped instead of failing the whole field.
            int from = dayIndex(range[0]);
            int to = range.length > 1 ? dayIndex(range[1]) : from;
            if (from < 0 || to < 0) {
                continue;
            }
            // Ranges wrap around the week, so "FRI-MON" gives days 5, 6, 0 and 1. The loop always
            // ends, because to is between 0 and 6 and d passes through every day.
            for (int d = from; ; d = (d + 1) % 7) {
                days.add(d);
                if (d == to) {
                    break;
                }
            }
        }
        return days;
    }

    private static int dayIndex(String day) {
        // The isEmpty check is needed because commons-lang's isNumeric returns true for an empty
        // string. Numbers 1 to 7 map to 0 to 6, and any other number gives -1.
        if (StringUtils.isNumeric(day) && !day.isEmpty()) {
            int n = Integer.parseInt(day);
            return (n >= 1 && n <= 7) ? n - 1 : -1;
        }
        // Names are matched on their first three letters, so "Monday" and "mon" both give 1, and
        // an unknown name gives -1.
        return DAY_NAMES.indexOf(day.length() >= 3 ? day.substring(0, 3).toUpperCase() : day.toUpperCase());
    }

    /**
     * The alert threshold is raised to the schedule's longest gap between snapshots, when larger.
     */
    public static int getAlertThresholdLargestGapInMin(
            com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule schedule, int largestGapThresholdInMin) {
        // The inherited gap is in hours and is converted to minutes. Example: a 120-minute
        // threshold with a 5-hour gap gives 300.
        return Math.max(largestGapThresholdInMin, getBiggestv310LagGap(schedule) * 60);
    }

    /**
     * A new link needs its ends: a cloud destination, or source and destination addresses with a
     * throttle.
     */
    public static void validateReplLinkForCreate(DatastoreReplicationPath link) throws ValidationException {
        if (link == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "No replication link given");
        }
        // A cloud destination needs nothing else. Otherwise both addresses must be non-blank and a
        // throttle must be set.
        if (link.getCloudReplDestination() == null) {
            if (StringUtils.isBlank(link.getSourceIp()) || StringUtils.isBlank(link.getDestinationIp())) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                        "A replication link needs a source IP and a destination IP");
            }
            if (link.getThrottle() == null) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "A replication link needs a throttle");
            }
        }
    }

    /**
     * The trimmed text after the separator, or "" without one.
     */
    public static String parseHaStatusValue(String line, String separator) {
        // Only the first separator counts. Example: "State: active" with ":" gives "active".
        int i = line.indexOf(separator);
        if (i < 0) {
            return "";
        }
        return line.substring(i + separator.length()).trim();
    }

    /**
     * The pair state is the value of the first non-blank line of the HA status.
     */
    public static String getRedundancyDescriptionFromHaStatusLines(List<String> lines) throws PelvemexException {
        for (String line : lines) {
            if (line != null && !line.trim().isEmpty()) {
                // Only the first non-blank line is read, and the lines after it are ignored.
                return parseHaStatusValue(line, ":");
            }
        }
        // A list with no non-blank line raises PelvemexException, carrying the message returned by
        // Log.log.
        throw new PelvemexException(Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED,
                "get more hardware information failed"));
    }
}
