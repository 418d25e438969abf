/*
 * Builds canned and randomly generated data for the web service layer. Instance methods, reached
 * through the shared singleton, fill transfer objects such as VM lists, trend series, a system
 * summary, snapshot progress and a replication config from fixed values, modulo rules and
 * java.util.Random. Static methods either write fake pinning, performance statistics and
 * notifications through the persistence transactions, or return fixed identifiers. Each populate
 * method reads and clears its own flag on Util before doing any work, so it runs at most once per
 * time the flag is set. The snapshot helpers key on one fixed pairing: id 28 goes with the first
 * filesystem UUID and the first VM, and id 30 goes with the second of each.
 */
package com.pelvemex;

import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.collector.Collector;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.SetNotification;
import com.pelvemex.db.transactions.SetPerfStatsNormalized;
import com.pelvemex.db.transactions.SetPinned;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.management.FakeStub;
import com.pelvemex.platform.dataTransfer.DailySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.HourlySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.platform.dataTransfer.OperationInfoListSo;
import com.pelvemex.platform.dataTransfer.OperationInfoSo;
import com.pelvemex.platform.dataTransfer.RealstoreSummarySo;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.TrendDataListSo;
import com.pelvemex.platform.dataTransfer.TrendDataSo;
import com.pelvemex.platform.dataTransfer.VmListSo;
import com.pelvemex.platform.dataTransfer.VmSo;
import com.pelvemex.platform.dataTransfer.WeeklySnapshotSchedule;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Return fake data
 */
public class FakeStubs {
    public static int VM_FACTOR = 10000;
    private static final Logger logger = Logger.getLogger("webservice");

    /**
     * The instance methods read and write no instance fields, so this one shared instance is
     * enough for all callers.
     */
    public static FakeStubs singleton = new FakeStubs();

    /**
     * Returns pageSize + 10 rows, numbered from 0, whose values follow from the row index i. For
     * example, pageSize 20 gives rows with ids "0" through "29". inParam must not be null, because
     * its pageSize is read at once.
     */
    public VmListSo getVmList(InParamSo inParam) {
        // Always ten more rows than the requested page size, starting at index 0.
        int TOTAL_COUNT = inParam.pageSize + 10;
        int startingIndex = 0;

        VmListSo vmList = new VmListSo();
        vmList.inParam = inParam;

        for (int i = startingIndex; i < TOTAL_COUNT + startingIndex; i++) {
            VmSo so = new VmSo();

            so.id = "" + i;

            // A fresh unseeded Random picks one of several schedule variants for each row. Values
            // 0 through 5 each replace one or two of the default schedules below, and any other
            // value keeps all three defaults.
            int randomVMSchedulesType = Util.genRandomInt(new Random(), true,
                    6L);
            HourlySnapshotSchedule hourlySchedule = new HourlySnapshotSchedule(
                    "5", "Mon-Fri", -1, -1, SnapshotConsistency.CRASH_CONSISTENT);
            DailySnapshotSchedule dailySchedule = new DailySnapshotSchedule(
                    "2:30pm", "Mon-Fri", -1, -1, SnapshotConsistency.VM_CONSISTENT);
            WeeklySnapshotSchedule weeklySchedule = new WeeklySnapshotSchedule(
                    "2:30pm", "Sat", -1, -1, SnapshotConsistency.CRASH_CONSISTENT);

            if (randomVMSchedulesType == 0) {
                // The integer arguments are written as products; for example, 7 * 24 * 60 is 10080
                // and 6 * 60 is 360.
                dailySchedule = new DailySnapshotSchedule("6:00am, 12:00pm, 8:00pm", "Mon-Fri", 7 * 24 * 60, 7 * 24 * 60, SnapshotConsistency.CRASH_CONSISTENT);
            } else if (randomVMSchedulesType == 1) {
                dailySchedule = new DailySnapshotSchedule("3:00pm", "Wed-Fri", 5 * 24 * 60, 5 * 24 * 60, SnapshotConsistency.VM_CONSISTENT);
                weeklySchedule = new WeeklySnapshotSchedule("12:30pm, 8:30pm", "Sat", 14 * 24 * 60, 14 * 24 * 60, SnapshotConsistency.CRASH_CONSISTENT);
            } else if (randomVMSchedulesType == 2) {
                dailySchedule = new DailySnapshotSchedule("3:30pm, 5:35pm", "Sat,Sun-Tue", 12 * 24 * 60, 7 * 24 * 60, SnapshotConsistency.CRASH_CONSISTENT);
                hourlySchedule = new HourlySnapshotSchedule("10, 40", "Tue,Thu", 6 * 60, 6 * 60, SnapshotConsistency.CRASH_CONSISTENT);
            } else if (randomVMSchedulesType == 3) {
                hourlySchedule = new HourlySnapshotSchedule("5, 20, 35, 50", "Wed", 12 * 60, 12 * 60, SnapshotConsistency.CRASH_CONSISTENT);
            } else if (randomVMSchedulesType == 4) {
                weeklySchedule = new WeeklySnapshotSchedule("6:30am, 6:30pm", "Thu-Sun", 7 * 24 * 60, 7 * 24 * 60, SnapshotConsistency.CRASH_CONSISTENT);
            } else if (randomVMSchedulesType == 5) {
                weeklySchedule = new WeeklySnapshotSchedule("12:30pm, 4:15pm", "Sun", 21 * 24 * 60, 21 * 24 * 60, SnapshotConsistency.CRASH_CONSISTENT);
                hourlySchedule = new HourlySnapshotSchedule("0", "Mon,Wed,Sat", 18 * 60, 18 * 60, SnapshotConsistency.CRASH_CONSISTENT);
            }

            so.weeklySchedule = weeklySchedule;
            so.dailySchedule = dailySchedule;
            so.hourlySchedule = hourlySchedule;

            so.n = "vm" + i;
            so.h = "host" + i;

            // The three modulo tests give sparse patterns. Rows 0, 15 and 30 get "poweredOff",
            // only multiples of 60 set tt, and every fifth row sets e to 1.
            so.w = (i % 15) == 0 ? "poweredOff" : "poweredOn";
            so.tt = (i % 60) == 0 ? true : false;
            so.e = (i % 5) == 0 ? 1 : 0;

            // Each float is the row index plus a fixed fraction, so rows stay easy to tell apart.
            // For example, row 7 gets p = 7.1, d = 7.11 and s = 7.12.
            so.p = i + (float) 0.1;
            so.d = i + (float) 0.11;
            so.s = i + (float) 0.12;

            // Even rows negate d, s, dm and sm, and rows that are multiples of 3 negate r and g.
            // Row 6 meets both rules, so it gets d = -6.11 and r = -6.31. Row 0 also meets both,
            // giving -0.11 and -0.31.
            if (i % 2 == 0) {
                so.d = so.d * (-1);
                so.s = so.s * (-1);
            }

            so.pm = i + (float) 0.9;
            so.dm = i + (float) 0.91;
            so.sm = i + (float) 0.92;

            if (i % 2 == 0) {
                so.dm = so.dm * (-1);
                so.sm = so.sm * (-1);
            }

            so.u = i + (float) 0.3;
            so.r = i + (float) 0.31;
            so.g = i + (float) 0.32;

            if (i % 3 == 0) {
                so.r = so.r * (-1);
                so.g = so.g * (-1);
            }

            so.a = i + (float) 0.5;
            so.i = i + (float) 0.66;
            so.t = i + (float) 0.77;
            so.fsLatencyMs = i;
            so.c = i + (float) 0.99;

            vmList.list.add(so);
        }

        return vmList;
    }

    /**
     * Returns a fixed config on the source side that starts paused. No inputs are read and a new
     * object is built on each call.
     */
    public VirtualMachineReplicationConfig getReplConfig() {
        DatastoreReplicationPath replLink = new DatastoreReplicationPath();
        replLink.setSourceIp("10.12.23.160");
        replLink.setDestinationIp("10.12.23.30");
        replLink.setDestinationPassphrase("PASSPHRASE_PLACEHOLDER");
        replLink.setDisplayName("Data3");

        VirtualMachineReplicationConfig config = new VirtualMachineReplicationConfig();
        config.setIsSource(true);
        config.setPath(replLink);
        // 24 * 60 gives an alert threshold of 1440 minutes.
        config.setAlertThresholdMinutes(24 * 60);
        config.setIsPaused(true);

        return config;
    }


    /**
     * A null inParam returns an empty list, and so does any metric that matches none of the
     * branches. The metric itself must be non-null, since equals is called on it. The page size
     * sets how many points each generator produces.
     */
    public TrendDataListSo getTrendDataListFake(InParamSo inParam) {
        int maxCount = (inParam == null ? 0 : inParam.pageSize);
        TrendDataListSo soList = new TrendDataListSo();
        if (inParam == null) {
            return soList;
        } else if (inParam.metric.equals(Util.PERFORMANCE_RESOURCE)) {
            // The flat generators are used for three metrics with fixed levels. For example,
            // LATENCY yields a = b = 6.3 and c = 12.6 at every point.
            soList = getFlatTrendList(0.5f, maxCount);
        } else if (inParam.metric.equals(Util.THROUGHPUT)) {
            soList = genRandomList(maxCount);
        } else if (inParam.metric.equals(Util.IOPS)) {
            soList = genRandomList(maxCount);
        } else if (inParam.metric.equals(Util.LATENCY)) {
            soList = getFlatTrendList(6.3f, maxCount);
        } else if (inParam.metric.equals(Util.CACHE_HIT_RATIO)) {
            soList = getFlatTrendList(26.6f, maxCount);
        } else if (inParam.metric.equals(Util.USAGE)) {
            // Only USAGE gets a steadily rising series. The other listed metrics get independent
            // random points.
            soList = genTrendingUpList(maxCount);
        } else if (inParam.metric.equals(Util.HOST_CPU_MEMORY)) {
            soList = genRandomList(maxCount);
        } else if (inParam.metric.equals(Util.BYTES_REMAINING)) {
            soList = genRandomList(maxCount);
        } else if (inParam.metric.equals(Util.REPLICATION_RATE)) {
            soList = genRandomList(maxCount);
        }

        return soList;
    }

    /**
     * Always returns a single entry with fixed progress values. Its id is the given snapshot id
     * turned into a decimal string, so 42 becomes "42".
     */
    public OperationInfoListSo getProgressForSnapshot(long snapshotId) throws PelvemexThriftException, TException
    {
        OperationInfoListSo operationInfoListSo = new OperationInfoListSo();
        OperationInfoSo so = new OperationInfoSo();
        so.opCode="snapshotCopyOut";
        so.percentageCompleted = 73.6;
        so.sequenceNumber = 57;
        so.id = ""+snapshotId;
        operationInfoListSo.list.add(so);
        return operationInfoListSo;
    }

    /**
     * Most fields are fixed constants. Only the date, the uptime and the four latency fields
     * change from one call to the next.
     */
    public RealstoreSummarySo getRealstoreSummary() {
        RealstoreSummarySo so = new RealstoreSummarySo();
        so.date = new Date();
        // The Random is seeded with the timestamp just stored in date. The random int is passed to
        // Util.convertSecondsToDays, and its result becomes the uptime.
        so.uptime = Util.convertSecondsToDays(Util.genRandomInt(
                new Random(so.date.getTime()), true, 20000L));
        so.mrp = 3f;
        so.arp = 34f;
        so.os = 9f;
        so.ss = 14f;
        so.vmwareSnapshot = 6f;
        so.ls = 4624f;
        so.rs = 4342f;
        so.provisionedPercent = 140;

        so.c = 99;
        so.cl = 55;
        so.ch = 57;

        so.i = 32546;
        so.il = 2985;
        so.ih = 50153;

        so.ll = 78f;
        so.lh = 392f;
        // Math.random() is in [0, 1), so the cast adds 0 through 9. Host latency therefore lands
        // in 260–269, network in 160–169, filesystem in 60–69 and disk in 20–29.
        so.hostLatencyMs = 260 + (int) (Math.random() * 10);
        so.networkLatencyMs = 160 + (int) (Math.random() * 10);
        so.fsLatencyMs = 60 + (int) (Math.random() * 10);
        so.diskLatencyMs = 20 + (int) (Math.random() * 10);
        // l reuses the host latency drawn on the line above instead of making a separate draw.
        so.l = so.hostLatencyMs;
        so.t = 3.62f;
        so.tl = 4;
        so.th = 17;

        so.replBytesRemainingInMB = 26.4f;
        so.replDstLogicalReplicatedPerDayInMB = 3456.2f;
        so.replDstLogicalThroughputInMBps = 18.2f;
        so.replDstPhysicalReplicatedPerDayInMB = 2933.8f;
        so.replDstPhysicalThroughputInMBps = 16.5f;
        so.replSrcLogicalReplicatedPerDayInMB = 4293.4f;
        so.replSrcLogicalThroughputInMBps = 32.6f;
        so.replSrcPhysicalReplicatedPerDayInMB = 2688.7f;
        so.replSrcPhysicalThroughputInMBps = 15.7f;

        return so;
    }

    /**
     * Makes maxCount independent points from one Random seeded with the current time. A maxCount
     * of zero or less gives an empty list.
     */
    private TrendDataListSo genRandomList(int maxCount) {
        TrendDataListSo soList = new TrendDataListSo();
        Random random = new Random(new Date().getTime());
        for (int i = 0; i < maxCount; i++) {
            TrendDataSo so = new TrendDataSo();
            // Each point gets its own new Date, so the timestamps are the creation times and are
            // nearly equal. They are not spread over a time range.
            so.timestamp = new Date();
            so.a = Util.genRandomFloat(random, true);
            so.b = Util.genRandomFloat(random, true);
            // c is always the sum of the two random values, which keeps the three series
            // consistent with each other.
            so.c = so.a + so.b;
            soList.list.add(so);
        }

        return soList;
    }

    /**
     * Makes maxCount identical points with a = b = f, so c = 2f. For example, f = 26.6 gives c =
     * 53.2.
     */
    private TrendDataListSo getFlatTrendList(float f, int maxCount) {
        TrendDataListSo soList = new TrendDataListSo();
        for (int i = 0; i < maxCount; i++) {
            TrendDataSo so = new TrendDataSo();
            so.timestamp = new Date();
            so.a = f;
            so.b = f;
            so.c = so.a + so.b;
            soList.list.add(so);
        }
        return soList;
    }

    /**
     * Returns the same value as getSecondFakeSnapshotId, which is 30.
     */
    public static Long getFakeSecondSnapshotId() {
        return (long)30;
    }

    /**
     * The random starting point is never added to the list. It only seeds the first step.
     */
    private TrendDataListSo genTrendingUpList(int maxCount) {
        TrendDataListSo soList = new TrendDataListSo();
        Random random = new Random(new Date().getTime());
        TrendDataSo previousSo = new TrendDataSo();
        previousSo.a = Util.genRandomFloat(random, true);
        previousSo.b = Util.genRandomFloat(random, true);

        for (int i = 0; i < maxCount; i++) {
            TrendDataSo so = new TrendDataSo();
            so.timestamp = new Date();
            // Each point adds 1 to both a and b of the point before it. If the start is a = r and
            // b = s, the first point is r + 1 and s + 1, the second is r + 2 and s + 2, and c
            // grows by 2 per point.
            so.a = previousSo.a + 1;
            so.b = previousSo.b + 1;
            so.c = so.a + so.b;
            soList.list.add(so);

            previousSo = so;
        }

        return soList;
    }

    /**
     * generate fake data between startAt and endAt. startAt defaults to endAt minus 7 days
     * and endAt defaults to now. If endAt is before startAt, startAt becomes endAt minus 7 days.
     *
     * @param vmList  VMs whose pinning and stats are faked
     * @param startAt start of the time range
     * @param endAt   end of the time range (exclusive)
     */
    public static void populateFakeVmVdAndStats(Collection<VirtualMachine> vmList, Date startAt, Date endAt) {
        // The flag is cleared right after the check and before any work. A second call therefore
        // returns at once, even if this run fails partway.
        if (!Util.generateFakeData) return;
        // only generate once
        Util.generateFakeData = false;
        logger.debug("populateFakeVmVdAndStats starts at " + new Date());

        // i counts VMs starting at 1. It picks the pin level passed for the VM and all its disks:
        // multiples of 3 get 0, other even counts get 2, and the rest get 1. For VMs 1 through 6
        // this gives 1, 2, 0, 2, 1, 0.
        int i = 0;

        try {
            for (VirtualMachine vm : vmList) {
                // The full list of disk UUIDs is collected first, because both the VM call and
                // each disk call receive it.
                ArrayList<String> vdiskUUIDs = new ArrayList<>();
                for (VirtualDisk vd : vm.disks()) {
                    vdiskUUIDs.add(vd.uuid());
                }
                i++;
                SetPinned setPinned = new SetPinned();
                try {
                    // Each pin write has its own catch, so one failed VM or disk is logged and the
                    // loop moves on to the next.
                    setPinned.pinnedVm(vm.uuid(), vdiskUUIDs, (i % 3 == 0) ? 0 : (i % 2 == 0) ? 2 : 1);
                } catch (Exception e) {
                    logger.debug("populateFakeVmVdAndStats failed: " + e.toString());
                }

                for (VirtualDisk disk : vm.disks()) {
                    setPinned = new SetPinned();
                    try {
                        setPinned.pinnedVd(disk.uuid(), vm.uuid(), vdiskUUIDs, (i % 3 == 0) ? 0 : (i % 2 == 0) ? 2 : 1);
                    } catch (Exception e) {
                        logger.debug("populateFakeVmVdAndStats failed: " + e.toString());
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("populateFakeVmVdAndStats failed: " + e.toString());
        }

        // endAt is copied into a new Date. The loop below changes endTimestamp with setTime, so
        // the caller's Date object is never modified.
        Date endTimestamp = endAt == null ? new Date() : new Date(endAt.getTime());
        long endTime = endTimestamp.getTime();
        // With both bounds null, the range is the seven days before now. For example, an endAt of
        // noon on a Monday with no startAt starts at noon on the previous Monday.
        long startTime = startAt == null ? Util.addDays(endTimestamp, -7).getTime() : startAt.getTime();
        // A start that comes after the end is replaced with seven days before the end, so the loop
        // always covers a non-empty week in that case.
        if (endTime < startTime) startTime = Util.addDays(endTimestamp, -7).getTime();

        PerfStatsNormalizedVmDataPoint stats = null;
        PerfStatsNormalizedVdDataPoint vdStats = null;

        VirtualDisk swapFile = null;
        SetPerfStatsNormalized setPerfStatsNormalized = null;
        // Steps through the range at the collector's interval. The end bound is excluded and
        // startTime is advanced in place.
        for (; startTime < endTime; startTime += Collector.CollectionIntervalMilliseconds) {
            // One shared Date is moved to the current sample time and passed to every
            // fillInFakeData call for this step.
            endTimestamp.setTime(startTime);

            // The system-wide point is written once per step, before any per-VM points for that
            // step.
            PerfStatsNormalizedSystemDataPoint pssdp = new PerfStatsNormalizedSystemDataPoint();
            try {
                pssdp.fillInFakeData(endTimestamp);
                setPerfStatsNormalized = new SetPerfStatsNormalized();
                setPerfStatsNormalized.systemStats(pssdp);
            } catch (Exception e) {
                logger.debug("populateFakeVmVdAndStats failed: " + e.toString());
            }

            for (VirtualMachine vm : vmList) {
                stats = new PerfStatsNormalizedVmDataPoint();
                // fillInFakeData for the VM and disk points is called outside the try blocks. Only
                // the database writes are caught per record, so an exception from filling in data
                // leaves this method.
                stats.fillInFakeData(endTimestamp, vm.uuid());
                setPerfStatsNormalized = new SetPerfStatsNormalized();
                try {
                    setPerfStatsNormalized.vmStats(stats);
                } catch (Exception e) {
                    logger.debug("populateFakeVmVdAndStats failed: " + e.toString());
                }

                for (VirtualDisk disk : vm.disks()) {
                    vdStats = new PerfStatsNormalizedVdDataPoint();
                    setPerfStatsNormalized = new SetPerfStatsNormalized();
                    vdStats.fillInFakeData(endTimestamp, vm.uuid(), disk.uuid());
                    try {
                        setPerfStatsNormalized.vdStats(vdStats);
                    } catch (Exception e) {
                        logger.debug("populateFakeVmVdAndStats failed: " + e.toString());
                    }
                }

                // the swap file gets its own disk stats
                swapFile = vm.swapFile();
                // A VM without a swap file gets only its regular disk points for the step.
                if (swapFile != null) {
                    vdStats = new PerfStatsNormalizedVdDataPoint();
                    setPerfStatsNormalized = new SetPerfStatsNormalized();
                    vdStats.fillInFakeData(endTimestamp, vm.uuid(), swapFile.uuid());
                    try {
                        setPerfStatsNormalized.vdStats(vdStats);
                    } catch (Exception e) {
                        logger.debug("populateFakeVmVdAndStats failed: " + e.toString());
                    }
                }
            }
        }

        logger.debug("populateFakeVmVdAndStats ends at " + new Date());
    }


    /**
     * Writes count notifications, numbered from 0. The modulo rules on the index set the casing,
     * the comment and the state. For example, alert 0 gets "test Alert 0", "comment 0" and "ac".
     * Alert 5 gets "test Alert 5", no comment and "ak". Alert 34 gets "Test alert34", "Comment 34"
     * and "n".
     */
    public static void populateFakeAlerts(int count) {
        // Works the same way as the fake-data flag, but uses the separate alerts flag, so each
        // flag gates its own method.
        if (!Util.generateFakeAlerts) return;
        // only generate once
        Util.generateFakeAlerts = false;

        Notification notification = null;
        for (int iAlert = 0; iAlert < count; iAlert++) {
            notification = new Notification();
            notification.setMessage((iAlert % 5 == 0 ? "test Alert " : "Test alert") + iAlert);
            // Only multiples of 17 get a comment; every other alert gets the empty string.
            notification.setComment(iAlert % 17 == 0 ? (iAlert % 5 == 0 ? "comment " : "Comment ") + iAlert : "");
            notification.setNotifiedTimestamp(new Timestamp(new Date().getTime()));
            notification.setSeverity("a");
            notification.setSource("source " + iAlert);
            // The 15 test comes first, so multiples of 15 get "ac" even though they are also
            // multiples of 5.
            notification.setState(iAlert % 15 == 0 ? "ac" : (iAlert % 5 == 0 ? "ak" : "n"));
            try {
                (new SetNotification(notification)).execute();
            } catch (PersistenceException e) {
                logger.debug("populateFakeAlerts failed: " + e.toString());
            }
        }
    }

    /**
     * Returns the two known pairings: the first filesystem UUID with id 28, and the second with id
     * 30.
     */
    public static List<SnapshotGlobalIdWrapper> getAllSnapshotIds()
    {
        List<SnapshotGlobalIdWrapper> ids = new ArrayList<>();
        ids.add( new SnapshotGlobalIdWrapper(getFakeSnapshotSystemFileUuid(), getFakeSnapshotId() ));
        ids.add( new SnapshotGlobalIdWrapper(getSecondFakeSnapshotSystemFileUuid(), getSecondFakeSnapshotId() ));
        return ids;
    }

    /**
     * Returns the first and second VM UUIDs in that order, matching the order of the snapshot ids
     * above.
     */
    public static List<String> getAllTestVmIds()
    {
        List<String> names = new ArrayList<>();
        names.add(getFakeFirstVmUuid());
        names.add(getFakeSecondVmUuid());
        return names;
    }

    /**
     * Keeps input order but skips any id that is neither 28 nor 30, so the result can be shorter
     * than the input. Id 28 maps to the first VM and is marked as a template; id 30 maps to the
     * second VM and is not.
     */
    public static List<SnapshotAttributes> getSnapshotAttributes(List<SnapshotGlobalIdWrapper> ids) {
        List<SnapshotAttributes> attrs = new ArrayList<>();
        for (SnapshotGlobalIdWrapper ssId : ids)
        {
            if (getFakeSnapshotId() == ssId.getCreatorSnapshotId())
            {
                attrs.add(createSnapshotAttributes(getFakeFirstVmUuid(), Long.toString(ssId.getCreatorSnapshotId()), true));
            } else if (getSecondFakeSnapshotId() == ssId.getCreatorSnapshotId()) {
                attrs.add(createSnapshotAttributes(getFakeSecondVmUuid(), Long.toString(ssId.getCreatorSnapshotId()), false));
            }
        }
        return attrs;
    }

    /**
     * Uses the same matching and skipping as getSnapshotAttributes. Every entry it does return
     * carries SNAPSHOT_NOT_FOUND, and no entry is marked as a template.
     */
    public static List<SnapshotAttributes> getBadSnapshotAttributes(List<SnapshotGlobalIdWrapper> ids) {
        List<SnapshotAttributes> attrs = new ArrayList<>();
        for (SnapshotGlobalIdWrapper ssId : ids)
        {
            if (getFakeSnapshotId() == ssId.getCreatorSnapshotId())
            {
                SnapshotAttributes snap = createSnapshotAttributes(getFakeFirstVmUuid(), Long.toString(ssId.getCreatorSnapshotId()));
                snap.errorCode = SnapshotErrorCode.SNAPSHOT_NOT_FOUND;
                attrs.add(snap);
            } else if (getSecondFakeSnapshotId() == ssId.getCreatorSnapshotId()) {
                SnapshotAttributes snap = createSnapshotAttributes(getFakeSecondVmUuid(), Long.toString(ssId.getCreatorSnapshotId()));
                snap.errorCode = SnapshotErrorCode.SNAPSHOT_NOT_FOUND;
                attrs.add(snap);
            }
        }
        return attrs;
    }

    /**
     * Defaults isTemplate to false.
     */
    public static SnapshotAttributes createSnapshotAttributes(String vmIdStr, String snapshotId)
    {
        return createSnapshotAttributes(vmIdStr, snapshotId, false);
    }

    /**
     * snapshotId must be a decimal long, or Long.parseLong throws NumberFormatException. The same
     * string also sets the name, so "30" gives "fake_snapshot_30".
     */
    public static SnapshotAttributes createSnapshotAttributes(String vmIdStr, String snapshotId, boolean isTemplate)
    {
        Date now = Calendar.getInstance().getTime();
        SnapshotAttributes attr = new SnapshotAttributes();
        // The second filesystem UUID is the default. Only id 28 switches to the first, so any
        // other id, such as 40, is paired with the second UUID.
        String filesystemUuid = getSecondFakeSnapshotSystemFileUuid();
        long ssid = Long.parseLong(snapshotId);
        if (ssid == getFakeSnapshotId())
        {
            filesystemUuid = getFakeSnapshotSystemFileUuid();
        }
        SnapshotGlobalId globalId = new SnapshotGlobalId(filesystemUuid, ssid);
        attr.snapshotGlobalId = globalId;
        attr.vmSnapshotId =  "";
        attr.snapshotName = "fake_snapshot_" + snapshotId;
        attr.snapshotCreator = "fake_creator";
        attr.vmName = "fake_vm_" + vmIdStr;
        attr.vmwareSnapshotTaken = false;
        attr.creationTimeMs = now.getTime();
        // The snapshot expires 36,000,000 ms after its creation time, which is 10 hours.
        attr.expirationTimeMs = now.getTime() + 36000000;
        attr.deletionPolicy = SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        attr.snapshotKind = SnapshotKind.USER_GENERATED_SNAPSHOT;
        attr.errorCode = SnapshotErrorCode.NO_ERROR;
        attr.totalLogicalSpaceUsed = 123123123;
        attr.totalPhysicalSpaceUsed = 111111111;
        // The VM id string is stored both as the VM id and as the vCenter instance UUID.
        attr.setVmId(vmIdStr);
        attr.snapshotFormatInfo = new SnapshotFormatInfo(SnapshotFormat.VMWARE_SNAPSHOT, new Byte("1"));
        attr.vmIsTemplate = isTemplate;
        attr.cloudreplInfoTag = "";
        attr.setVcenterInstanceUUID(vmIdStr);
        attr.snapshotId= ssid;
        return attr;
    }

    /**
     * Only an exact match on the first VM UUID yields id 28. Every other input, including null and
     * unknown ids, yields id 30.
     */
    public static List<Long> getSnapshotId(String vmId) {
        ArrayList<Long> res = new ArrayList<>();
        if (getFakeFirstVmUuid().equals(vmId)) {
            res.add(getFakeSnapshotId());
            return res;
        } else {
            res.add(getSecondFakeSnapshotId());
            return res;
        }
    }

    public static String getFakeOpenStackVmUuid() {
        return "99988a84-2e70-4311-9b01-b61b6281b999";
    }
    public static String getFakeFirstVmUuid() {
        return "72d88a84-2e70-4311-9b01-b61b6281b845";
    }

    public static String getFakeFirstVmPelvemexUuid() {
        return "pelvemex-uuid-1";
    }

    public static String getFakeTemplateVmUuid() {
        return "template-pelvemex-uuid-a";
    }

    public static String getFakeFirstVmName() {
        return "WinVM1000";
    }
    public static String getFakeSecondVmUuid() {
        return "1bb0da7d-7b60-4cbc-a869-163c8a0399e3";
    }

    public static String getFakeSecondVmPelvemexUuid() {
        return "pelvemex-uuid-2";
    }

    public static String getFakeSecondVmName() {
        return "LinuxVM2000";
    }

    public static String getFakeSyntheticVmName() {
        return "WinVM2000-synthetic1";
    }

    public static String getFakeSyntheticVmUuid() {
        return "5bb0cc7d-7b60-4abc-a869-163c4r873993";
    }

    public static String getFakeSyntheticVmPelvemexUuid() {
        return "pelvemex-uuid-synthetic-1";
    }

    public static String getSyncReplVmwareVmPelvemexUuid() {
        return "pelvemex-uuid-synrepl-1";
    }

    public static String getFakeWorkflowId() {
        return "workflow-id-one-b";
    }

    public static Long getFakeSnapshotId() {
        return (long)28;
    }
    public static String getFakeSnapshotSystemFileUuid() {
        return "snapshot-system-file-uuid-123";
    }

    public static String getSecondFakeSnapshotSystemFileUuid() {
        return "1416963C-DC02-BA90-3EB4-ECC8FDFC15A5";
    }

    public static Long getSecondFakeSnapshotId() {
        return (long)30;
    }

    public static String getFakeFirstSnapshotPelvemexUuid() {
        return "1416963C-DC02-BA90-3EB4-ECC8FDFC15A5-SST-0000000000000001";
    }

    public static String getFakeSecondSnapshotPelvemexUuid() {
        return "1416963C-DC02-BA90-3EB4-ECC8FDFC15A5-SST-0000000000000002";
    }

    public static String getFakeFirstVdUuid() {
        return "035943a9-2f07-4c4a-b83b-a9983e8e15ad";
    }

    public static String getFakeSecondVdUuid() {
        return "90907101-60cc-4ab0-8e5c-85deb1dd5c64";
    }

    /**
     * True when either the global fake switch or the replication-only switch on FakeStub is set.
     */
    public static boolean isFakeReplication(){
        return FakeStub.FAKE_ALL || FakeStub.FAKE_REPLICATION;
    }

    public static String getFakeJobId() {
        return "jobId1";
    }

    public static Long getFakeThirdSnapshotId() {
        return (long) 40;
    }

    public static Long getFakeFourthSnapshotId() {
        return (long) 50;
    }

    public static String getFakeThirdVmUuid() {
        return "1bb0cb9d-7b60-4cbc-a869-163c9br399e8";
    }

    public static String getFakeThirdVmPelvemexUuid() {
        return "pelvemex-uuid-3";
    }

    public static String getFakeFourthVmUuid() {
        return "1bb0cb9d-7b60-4cbc-a869-163c9br399fe";
    }

    public static String getFakeFourthVmPelvemexUuid() {
        return "pelvemex-uuid-4";
    }

    public static String getFakeInvalidVmPelvemexUuid() {
        return "VIM-Invalid-ID";
    }
}
