/*
 * Holds one system-wide performance sample: a set of capacity gauges plus per-second rates and
 * per-operation latencies derived from two raw counter snapshots. Callers set a start and an end
 * raw point, either from database rows or from live IPC stats, and then call normalize, which
 * turns counter differences over the elapsed time into rates and finally calls recalculate. A
 * normalized point can be written out through columns, populatePreparedStatement and insertValues,
 * which all follow one column order, and read back through setDataPoint. Points can be summed with
 * add. A point can also be rendered into a summary object, v1.10 or v3.10 REST datastore stats, or
 * trend data. The replication per-day figures run their own 24-hour raw-stats query when they are
 * built.
 */
package com.pelvemex.db;

import com.pelvemex.api.rest.util.Util.Metric;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.MigrationStat;
import com.pelvemex.db.transactions.GetPerfStatsSystemRaw24Hours;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.SystemPerfStats;
import com.pelvemex.platform.dataTransfer.RealstoreSummarySo;
import com.pelvemex.platform.dataTransfer.TrendDataSo;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexResourceUnits;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * PerfStats system data point from the normalized database.
 */
public class PerfStatsNormalizedSystemDataPoint extends PerfStatsNormalizedDataPoint {
    /**
     * Both replication builders log to this shared "transactions" category, at debug level only,
     * when their 24-hour lookup throws a PersistenceException.
     */
    private static final Logger logger = Logger.getLogger("transactions");

    /**
     * Logical snapshot size in bytes, copied from the end raw point's snapshot written size during
     * normalize. The physical field below is its on-disk counterpart, and summary builders add
     * that counterpart to live physical bytes to get used physical space.
     */
    public long snapshot_bytes;
    public long snapshot_physical_bytes;
    /**
     * Summary builders compare this with the inherited live_bytes: any live bytes above this value
     * are reported as orphaned ("other") space. A negative value turns that split off, so all live
     * bytes count as live.
     */
    public long live_bytes_vm;
    public long live_physical_bytes_vm;
    /**
     * Mapped bytes from the end raw point. This is the numerator of both the clone-dedup factor
     * and the dedupe factor in the v3.10 builders, and the denominator of the snapshot savings
     * factor.
     */
    public long total_mapped_bytes;

    /**
     * Holds a total and a pinned TRU count, stored as the two columns tru and tru_pinned. Every
     * builder derives the unpinned (auto-allocated) share as total minus pinned.
     */
    public PelvemexResourceUnits.TruValue tru;
    /**
     * Operations per second over the sample interval, set by normalize and summed by add. The read
     * and write values weight the per-operation latencies in recalculate and add.
     */
    public int rpc_write_iops;
    public int rpc_read_iops;
    /**
     * Average microseconds per RPC operation over the interval: the latency counter delta divided
     * by the operation count delta.
     */
    public int rpc_write_latency_po_us;
    public int rpc_read_latency_po_us;
    /**
     * IOPS-weighted mix of the read and write per-operation latencies, kept current by recalculate
     * whenever iops or latencies change.
     */
    public int rpc_total_latency_po_us;
    /**
     * Taken from the end raw point. The v3.10 summary reports it as a percentage of used physical
     * space.
     */
    public long thick_provisioned_bytes;

    /**
     * The replication fields start at zero because normalize assigns a throughput only when its
     * byte counter grew. A freshly built point therefore reports 0 for intervals with no positive
     * delta.
     */
    public long logical_bytes_remaining = 0;
    public long src_logical_throughput = 0;
    public long src_physical_throughput = 0;
    public long dst_logical_throughput = 0;
    public long dst_physical_throughput = 0;
    /**
     * Normalized operations per second. normalize clamps them at zero, so a counter that moved
     * backwards yields 0 rather than a negative rate.
     */
    public long rpc_read_normalized_ops = 0;
    public long rpc_write_normalized_ops = 0;

    /**
     * Migration drill down metrics.
     */
    public long migration_logical_bytes_remaining;
    /**
     * Migration throughput in bytes per second, derived like the replication throughputs, but only
     * the outgoing (src) side is tracked here.
     */
    public long migration_src_logical_throughput;
    public long migration_src_physical_throughput;

    /*
     * Snapshot space savings metric.
     */
    public long total_mapped_bytes_with_full_snapshots;

    /**
     * Zeroes every counter and, most importantly, creates the TruValue. setTru, addFrom and
     * totalTru are all called on tru without a null check. An instance built this way is also what
     * the summary builders substitute when the 7-day min or max point is missing, so every reading
     * from it is zero.
     */
    public PerfStatsNormalizedSystemDataPoint() {
        snapshot_bytes = 0;
        snapshot_physical_bytes = 0;
        live_bytes_vm = 0;
        live_physical_bytes_vm = 0;
        total_mapped_bytes = 0;
        tru = new PelvemexResourceUnits.TruValue();
        rpc_write_iops = 0;
        rpc_read_iops = 0;
        rpc_write_latency_po_us = 0;
        rpc_read_latency_po_us = 0;
        rpc_total_latency_po_us = 0;
        rpc_read_normalized_ops = 0;
        rpc_write_normalized_ops = 0;
        thick_provisioned_bytes = 0;
    }

    /**
     * Fills the point with random values for the given timestamp, seeding Random from the current
     * clock time so that successive calls differ. Physical sizes are copied from logical ones, so
     * the compression-style ratios of such a point come out at 1.
     */
    public void fillInFakeData(final Date sampleTs) {
        super.fillInFakeData(sampleTs, -1);
        final Random rand = new Random(new Date().getTime());
        snapshot_bytes = Util.genRandomLong(rand, true, 1000000000L);
        snapshot_physical_bytes = snapshot_bytes;
        live_bytes_vm = Util.genRandomLong(rand, true, 1000000000L);
        live_physical_bytes_vm = live_bytes_vm;
        total_mapped_bytes = live_bytes_vm;
        thick_provisioned_bytes = snapshot_bytes;

        // Both the total and the pinned TRU are drawn independently, each up to 1000.
        tru.setTru(Util.genRandomInt(rand, true, 1000L), Util.genRandomInt(rand, true, 1000L));
        rpc_write_iops = Util.genRandomInt(rand, true, 60000L);
        rpc_read_iops = Util.genRandomInt(rand, true, 60000L);
        rpc_write_latency_po_us = Util.genRandomInt(rand, true, 60000L);
        rpc_read_latency_po_us = Util.genRandomInt(rand, true, 60000L);
        // Here the total is the plain sum of read and write latency, not the IOPS-weighted mix
        // that recalculate would give.
        rpc_total_latency_po_us = rpc_write_latency_po_us + rpc_read_latency_po_us;

        // Each latency layer adds a non-negative random amount to the one below, giving hdd <= fs
        // <= rpc <= vc. The host, network and storage subtractions in the REST builders then come
        // out non-negative.
        hdd_average_latency_us = Util.genRandomInt(rand, true, 10000L);
        fs_average_latency_us = hdd_average_latency_us + Util.genRandomInt(rand, true, 10000L);
        rpc_average_latency_us = fs_average_latency_us + Util.genRandomInt(rand, true, 10000L);
        vc_average_latency_us = rpc_average_latency_us + Util.genRandomInt(rand, true, 10000L);

        logical_bytes_remaining = Util.genRandomLong(rand, true, 1000000000L);
        src_logical_throughput = Util.genRandomInt(rand, true, 60000L);
        src_physical_throughput = Util.genRandomInt(rand, true, 60000L);
        dst_logical_throughput = Util.genRandomInt(rand, true, 60000L);
        dst_physical_throughput = Util.genRandomInt(rand, true, 60000L);
        rpc_read_normalized_ops = Util.genRandomLong(rand, true, 60000L);
        rpc_write_normalized_ops = Util.genRandomLong(rand, true, 60000L);

        migration_logical_bytes_remaining = Util.genRandomLong(rand, true, 60000L);
        migration_src_logical_throughput = Util.genRandomLong(rand, true, 60000L);
        migration_src_physical_throughput = Util.genRandomLong(rand, true, 60000L);

        // Built on the base point's live_bytes plus snapshot_bytes, with an extra random amount
        // from Util.genRandomLongStartingWith on top.
        total_mapped_bytes_with_full_snapshots = live_bytes + snapshot_bytes
                + Util.genRandomLongStartingWith(rand, true, 2000000000L, 1000000000);
    }

    /**
     * Column names for this subclass, appended after the base class's columns. The same order is
     * followed by populatePreparedStatement, insertValues and the reads in setDataPoint, so a
     * column added here must be added at the same position in all three. TRU takes two columns:
     * total, then pinned.
     */
    private static String[] NORMALIZED_SYSTEM_COLUMNS = {
            // PerfStatsNormalizedSystemDataPoint
            "snapshot_bytes",
            "snapshot_physical_bytes",
            "live_bytes_vm",
            "live_physical_bytes_vm",
            "total_mapped_bytes",
            "tru",
            "tru_pinned",
            "rpc_write_iops",
            "rpc_read_iops",
            "rpc_write_latency_po_us",
            "rpc_read_latency_po_us",
            "rpc_total_latency_po_us",
            "vc_average_latency_us",
            "logical_bytes_remaining",
            "src_logical_throughput",
            "src_physical_throughput",
            "dst_logical_throughput",
            "dst_physical_throughput",
            "rpc_read_normalized_ops",
            "rpc_write_normalized_ops",
            "thick_provisioned_bytes",
            // Migration drill down metrics.
            "migration_logical_bytes_remaining",
            "migration_src_logical_throughput",
            "migration_src_physical_throughput",
            // Snapshot Space Savings metric
            "total_mapped_bytes_with_full_snapshots" };

    /**
     * Returns the base columns followed by NORMALIZED_SYSTEM_COLUMNS. The list holds more than one
     * name, so Vector.toArray finds the one-element array too short and allocates a new array of
     * the exact length.
     */
    @Override
    public String[] columns() {
        final Vector<String> vector = new Vector<>();
        vector.addAll(Arrays.asList(super.columns()));
        vector.addAll(Arrays.asList(NORMALIZED_SYSTEM_COLUMNS));
        final String[] stringArray = new String[1];
        return vector.toArray(stringArray);
    }

    /**
     * Builds the end raw point from a raw-table row and copies its sample_ts here, so a normalized
     * point is stamped with the end of its interval.
     */
    public void setEndData(final ResultSet rsRaw) throws SQLException {
        final PerfStatsRawSystemDataPoint dp = new PerfStatsRawSystemDataPoint();
        dp.setDataPoint(rsRaw);
        endRawData = dp;
        sample_ts = endRawData.sample_ts;
    }

    /**
     * Loads the start raw point from a raw-table row. Unlike setEndData, it leaves sample_ts
     * alone, because only the interval end stamps the point.
     */
    public void setStartData(final ResultSet rsRaw) throws SQLException {
        final PerfStatsRawSystemDataPoint dp = new PerfStatsRawSystemDataPoint();
        dp.setDataPoint(rsRaw);
        startRawData = dp;
    }

    /**
     * Live counterpart of the ResultSet version: it wraps the IPC system, replication and
     * migration counters taken at time as the end raw point and stamps this point with that time.
     */
    public void setEndData(SystemPerfStats stats, Date time, ReplBasicStats sysReplStats,
            ReplBasicStats sysMigrationStats) {
        sample_ts = time;
        endRawData = new PerfStatsRawSystemDataPoint(stats, time, sysReplStats, sysMigrationStats);
    }

    /**
     * Wraps live IPC counters as the start raw point. Call it together with the matching
     * setEndData before normalize.
     */
    public void setStartData(SystemPerfStats stats, Date time, ReplBasicStats sysReplStats,
            ReplBasicStats sysMigrationStats) {
        startRawData = new PerfStatsRawSystemDataPoint(stats, time, sysReplStats, sysMigrationStats);
    }

    /**
     * Converts the start/end raw counters into rates and latencies. If the base normalize returns
     * false, it returns false at once and leaves this subclass's fields as they were. Both raw
     * points are cast to PerfStatsRawSystemDataPoint, which is what every setter in this class
     * stores.
     */
    @Override
    public boolean normalize() {
        if (!super.normalize()) {
            return false;
        }

        // Divide the difference by sample time
        final double durationSeconds = (endRawData.sample_us - startRawData.sample_us) * 1.0 / 1e6;

        PerfStatsRawSystemDataPoint startRSDP = (PerfStatsRawSystemDataPoint) startRawData;
        PerfStatsRawSystemDataPoint endRSDP = (PerfStatsRawSystemDataPoint) endRawData;

        // Example: write operations going from 1,000 to 4,000 over 10 s gives 3,000 / 10 = 300
        // IOPS. The double cast is truncated back to int.
        rpc_write_iops = (int) (((endRSDP.rpc_write_operations - startRSDP.rpc_write_operations) * 1.0) / durationSeconds);
        rpc_read_iops = (int) (((endRSDP.rpc_read_operations - startRSDP.rpc_read_operations) * 1.0) / durationSeconds);

        // Normalized ops use the same delta-over-time formula, but negative results are clamped to
        // 0 just below.
        rpc_read_normalized_ops = (long) (((endRSDP.rpc_read_normalized_ops - startRSDP.rpc_read_normalized_ops) * 1.0) / durationSeconds);
        if (rpc_read_normalized_ops < 0) {
            rpc_read_normalized_ops = 0;
        }
        rpc_write_normalized_ops = (long) (((endRSDP.rpc_write_normalized_ops - startRSDP.rpc_write_normalized_ops) * 1.0) / durationSeconds);
        if (rpc_write_normalized_ops < 0) {
            rpc_write_normalized_ops = 0;
        }

        // When no operations completed there is nothing to average over, so latency is set to 0
        // rather than divided by zero. Example: latency counter up 1,500,000 us over 3,000 writes
        // gives 500 us per operation.
        if ((endRSDP.rpc_write_operations - startRSDP.rpc_write_operations) > 0) {
            rpc_write_latency_po_us = (int) ((endRSDP.rpc_write_latency_us - startRSDP.rpc_write_latency_us) * 1.0 / (endRSDP.rpc_write_operations - startRSDP.rpc_write_operations));
        } else {
            rpc_write_latency_po_us = 0;
        }
        if ((endRSDP.rpc_read_operations - startRSDP.rpc_read_operations) > 0) {
            rpc_read_latency_po_us = (int) ((endRSDP.rpc_read_latency_us - startRSDP.rpc_read_latency_us) * 1.0 / (endRSDP.rpc_read_operations - startRSDP.rpc_read_operations));
        } else {
            rpc_read_latency_po_us = 0;
        }

        // These are gauges rather than counters, so they come from the end point alone and the
        // start point is not consulted.
        snapshot_bytes = endRSDP.snapshot_written_size_bytes;
        snapshot_physical_bytes = endRSDP.snapshot_written_size_physical_bytes;
        total_mapped_bytes = endRSDP.written_size_mapped_bytes;
        logical_bytes_remaining = endRSDP.logical_bytes_remaining;
        thick_provisioned_bytes = endRSDP.thick_provisioned_written_size_bytes;

        // Throughput is assigned only when the replicated-byte counter grew. Otherwise the field
        // keeps its current value, which is 0 on a new point. Example: 50,000,000 bytes over 10 s
        // gives 5,000,000 bytes per second.
        long bytesDiff = endRSDP.src_logical_bytes_replicated - startRSDP.src_logical_bytes_replicated;
        if (bytesDiff > 0) {
            src_logical_throughput = (long) (bytesDiff / durationSeconds);
        }

        bytesDiff = endRSDP.src_physical_bytes_replicated - startRSDP.src_physical_bytes_replicated;
        if (bytesDiff > 0) {
            src_physical_throughput = (long) (bytesDiff / durationSeconds);
        }

        bytesDiff = endRSDP.dst_logical_bytes_replicated - startRSDP.dst_logical_bytes_replicated;
        if (bytesDiff > 0) {
            dst_logical_throughput = (long) (bytesDiff / durationSeconds);
        }

        bytesDiff = endRSDP.dst_physical_bytes_replicated - startRSDP.dst_physical_bytes_replicated;
        if (bytesDiff > 0) {
            dst_physical_throughput = (long) (bytesDiff / durationSeconds);
        }

        // Migration bytes remaining is a gauge, so it is copied from the end point like the sizes
        // above.
        migration_logical_bytes_remaining = endRSDP.migration_logical_bytes_remaining;

        bytesDiff = endRSDP.migration_src_logical_bytes_replicated - startRSDP.migration_src_logical_bytes_replicated;
        if (bytesDiff > 0) {
            migration_src_logical_throughput = (long) (bytesDiff / durationSeconds);
        }

        bytesDiff = endRSDP.migration_src_physical_bytes_replicated
                - startRSDP.migration_src_physical_bytes_replicated;
        if (bytesDiff > 0) {
            migration_src_physical_throughput = (long) (bytesDiff / durationSeconds);
        }

        // Taken as-is from the end point. computeSnapshotSpaceSavingParams divides it by
        // total_mapped_bytes.
        total_mapped_bytes_with_full_snapshots = endRSDP.total_mapped_bytes_with_full_snapshots;

        // Must run last, because the total latency it recomputes depends on the iops and latencies
        // set above.
        recalculate();
        return true;
    }

    /**
     * After the base recalculation, sets the total RPC latency as the IOPS-weighted mean of read
     * and write latency, or 0 when there were no operations. Example: 300 write IOPS at 500 us and
     * 100 read IOPS at 200 us give 0.75 * 500 + 0.25 * 200 = 425 us.
     */
    @Override
    protected void recalculate() {
        super.recalculate();
        if (rpc_write_iops + rpc_read_iops > 0) {
            rpc_total_latency_po_us = (int) ((rpc_write_iops * 1.0) / (rpc_write_iops + rpc_read_iops)
                    * rpc_write_latency_po_us + (rpc_read_iops * 1.0) / (rpc_write_iops + rpc_read_iops)
                    * rpc_read_latency_po_us);
        } else {
            rpc_total_latency_po_us = 0;
        }
    }

    /**
     * Reads back a row written by populatePreparedStatement or insertValues, using the
     * NORMALIZED_SYSTEM_COLUMNS names. TRU is rebuilt from its two columns. vc_average_latency_us
     * is an inherited field, but it is persisted in this subclass's column set.
     */
    @Override
    public void setDataPoint(final ResultSet rs) throws SQLException {
        super.setDataPoint(rs);
        snapshot_bytes = rs.getLong("snapshot_bytes");
        snapshot_physical_bytes = rs.getLong("snapshot_physical_bytes");
        live_bytes_vm = rs.getLong("live_bytes_vm");
        live_physical_bytes_vm = rs.getLong("live_physical_bytes_vm");
        total_mapped_bytes = rs.getLong("total_mapped_bytes");
        // The two columns rebuild one TruValue: total first, pinned second.
        tru.setTru(rs.getInt("tru"), rs.getInt("tru_pinned"));
        rpc_write_iops = rs.getInt("rpc_write_iops");
        rpc_read_iops = rs.getInt("rpc_read_iops");
        rpc_write_latency_po_us = rs.getInt("rpc_write_latency_po_us");
        rpc_read_latency_po_us = rs.getInt("rpc_read_latency_po_us");
        rpc_total_latency_po_us = rs.getInt("rpc_total_latency_po_us");

        // Read here rather than by the base class, matching where populatePreparedStatement writes
        // it.
        vc_average_latency_us = rs.getLong("vc_average_latency_us");

        logical_bytes_remaining = rs.getLong("logical_bytes_remaining");
        src_logical_throughput = rs.getLong("src_logical_throughput");
        src_physical_throughput = rs.getLong("src_physical_throughput");
        dst_logical_throughput = rs.getLong("dst_logical_throughput");
        dst_physical_throughput = rs.getLong("dst_physical_throughput");
        rpc_read_normalized_ops = rs.getLong("rpc_read_normalized_ops");
        rpc_write_normalized_ops = rs.getLong("rpc_write_normalized_ops");
        thick_provisioned_bytes = rs.getLong("thick_provisioned_bytes");

        migration_logical_bytes_remaining = rs.getLong("migration_logical_bytes_remaining");
        migration_src_logical_throughput = rs.getLong("migration_src_logical_throughput");
        migration_src_physical_throughput = rs.getLong("migration_src_physical_throughput");
        total_mapped_bytes_with_full_snapshots = rs.getLong("total_mapped_bytes_with_full_snapshots");
    }

    /**
     * Continues binding from the shared pos index left by the base class, so each setter here must
     * line up one-for-one with NORMALIZED_SYSTEM_COLUMNS. Twenty-five parameters are bound, and
     * the two TRU values take two of them.
     */
    @Override
    public void populatePreparedStatement(final PreparedStatement ps, final Connection con) throws SQLException {
        super.populatePreparedStatement(ps, con);
        ps.setLong(pos++, snapshot_bytes);
        ps.setLong(pos++, snapshot_physical_bytes);
        ps.setLong(pos++, live_bytes_vm);
        ps.setLong(pos++, live_physical_bytes_vm);
        ps.setLong(pos++, total_mapped_bytes);
        ps.setInt(pos++, tru.totalTru());
        ps.setInt(pos++, tru.pinnedTru());
        ps.setInt(pos++, rpc_write_iops);
        ps.setInt(pos++, rpc_read_iops);
        ps.setInt(pos++, rpc_write_latency_po_us);
        ps.setInt(pos++, rpc_read_latency_po_us);
        ps.setInt(pos++, rpc_total_latency_po_us);

        ps.setLong(pos++, vc_average_latency_us);

        ps.setLong(pos++, logical_bytes_remaining);
        ps.setLong(pos++, src_logical_throughput);
        ps.setLong(pos++, src_physical_throughput);
        ps.setLong(pos++, dst_logical_throughput);
        ps.setLong(pos++, dst_physical_throughput);
        ps.setLong(pos++, rpc_read_normalized_ops);
        ps.setLong(pos++, rpc_write_normalized_ops);
        ps.setLong(pos++, thick_provisioned_bytes);

        ps.setLong(pos++, migration_logical_bytes_remaining);
        ps.setLong(pos++, migration_src_logical_throughput);
        ps.setLong(pos++, migration_src_physical_throughput);

        ps.setLong(pos++, total_mapped_bytes_with_full_snapshots);
    }

    /**
     * Appends this subclass's values to the builder the base class filled. The leading comma joins
     * them onto the base values, and the last value has no trailing comma. The order is the same
     * as NORMALIZED_SYSTEM_COLUMNS.
     */
    @Override
    public StringBuilder insertValues() {
        super.insertValues();
        builder.append(",").append(snapshot_bytes + ",").append(snapshot_physical_bytes + ",")
                .append(live_bytes_vm + ",").append(live_physical_bytes_vm + ",").append(total_mapped_bytes + ",")
                .append(tru.totalTru() + ",").append(tru.pinnedTru() + ",").append(rpc_write_iops + ",")
                .append(rpc_read_iops + ",").append(rpc_write_latency_po_us + ",")
                .append(rpc_read_latency_po_us + ",").append(rpc_total_latency_po_us + ",")
                .append(vc_average_latency_us + ",").append(logical_bytes_remaining + ",")
                .append(src_logical_throughput + ",").append(src_physical_throughput + ",")
                .append(dst_logical_throughput + ",").append(dst_physical_throughput + ",")
                .append(rpc_read_normalized_ops + ",").append(rpc_write_normalized_ops + ",")
                .append(thick_provisioned_bytes + ",").append(migration_logical_bytes_remaining + ",")
                .append(migration_src_logical_throughput + ",").append(migration_src_physical_throughput + ",")
                .append(total_mapped_bytes_with_full_snapshots);
        return builder;
    }

    /**
     * Merges another point into this one: sizes and operation rates are summed and TRU is merged
     * through addFrom. Fields not touched here, such as total_mapped_bytes and the throughputs,
     * keep this point's values.
     */
    public void add(PerfStatsNormalizedSystemDataPoint nsdp, HypervisorType hvType) {
        super.add(nsdp, hvType);

        snapshot_bytes += nsdp.snapshot_bytes;
        snapshot_physical_bytes += nsdp.snapshot_physical_bytes;
        live_bytes_vm += nsdp.live_bytes_vm;
        live_physical_bytes_vm += nsdp.live_physical_bytes_vm;

        tru.addFrom(nsdp.tru);

        // weighted average of latency
        if (rpc_write_iops + nsdp.rpc_write_iops > 0) {
            // Weights each latency by its IOPS before the IOPS themselves are summed below;
            // swapping the order would weight by the merged totals. Example: 300 IOPS at 500 us
            // merged with 100 IOPS at 200 us gives (150,000 + 20,000) / 400 = 425 us, in integer
            // arithmetic. If both sides have zero IOPS, this point's latency is kept.
            rpc_write_latency_po_us = (rpc_write_iops * rpc_write_latency_po_us + nsdp.rpc_write_iops
                    * nsdp.rpc_write_latency_po_us) / (rpc_write_iops + nsdp.rpc_write_iops);
        }

        if (rpc_read_iops + nsdp.rpc_read_iops > 0) {
            rpc_read_latency_po_us = (rpc_read_iops * rpc_read_latency_po_us + nsdp.rpc_read_iops
                    * nsdp.rpc_read_latency_po_us) / (rpc_read_iops + nsdp.rpc_read_iops);
        }

        // Summed only after the weighted latencies above have used the old values. recalculate
        // then refreshes the total latency from the merged figures.
        rpc_write_iops += nsdp.rpc_write_iops;
        rpc_read_iops += nsdp.rpc_read_iops;
        rpc_read_normalized_ops += nsdp.rpc_read_normalized_ops;
        rpc_write_normalized_ops += nsdp.rpc_write_normalized_ops;
        recalculate();
    }

    /**
     * Reports the whole TRU total, pinned share included, through Util.convertTRUS10Kto100.
     */
    public float getPerformanceCapacityPercent() {
        return (float) Util.convertTRUS10Kto100(tru.totalTru());
    }

    /**
     * Used physical space (live plus snapshot) as a percentage of usable disk. Example: 40 GB live
     * plus 10 GB snapshot on 100 GB usable gives 50.0. A usable size of 0 returns 0 instead of
     * dividing.
     */
    public float getSpaceCapacityPercent(long usableDiskSize) {
        float percent = 0.0f;
        if (usableDiskSize != 0) {
            double total = live_physical_bytes + snapshot_physical_bytes;
            double ratio = total / usableDiskSize;
            percent = new Float(ratio * 100);
        }
        return percent;
    }

    /**
     * Fills the summary object from this point and from the 7-day max/min points. If either
     * extreme is null, both are replaced with all-zero points, so the min and max readings come
     * out as 0.
     */
    public void buildRealstoreSummarySo(RealstoreSummarySo so, long usableDiskSize, // VMstore summary
            PerfStatsNormalizedSystemDataPoint dp7DayMax, // Min/Max values over specified period in prior week
            PerfStatsNormalizedSystemDataPoint dp7DayMin) {
        // If no min/max, just return defaults - all zeros...
        if (dp7DayMax == null || dp7DayMin == null) {
            dp7DayMax = new PerfStatsNormalizedSystemDataPoint();
            dp7DayMin = new PerfStatsNormalizedSystemDataPoint();
        }

        // Unpinned share is total minus pinned TRU. Example: total 3,000 with 1,000 pinned leaves
        // 2,000 for the first field and 1,000 for the second.
        so.arp = (float) Util.convertTRUS10Kto100(tru.totalTru() - tru.pinnedTru());
        so.mrp = (float) Util.convertTRUS10Kto100(tru.pinnedTru());

        // Example: live_bytes 120 GB against live_bytes_vm 100 GB gives 20 GB orphaned, and live
        // space below is reported as 120 - 20 = 100 GB.
        long orphanedBytes = 0;
        // live bytes beyond live_bytes_vm are counted as orphaned
        if (live_bytes_vm >= 0 && live_bytes > live_bytes_vm)
            orphanedBytes = (live_bytes - live_bytes_vm);

        // Must bound remainingUsableDiskSize by 0 so doesn't go negative
        long remainingUsableDiskSize = usableDiskSize - (live_physical_bytes + snapshot_physical_bytes);
        if (remainingUsableDiskSize < 0)
            remainingUsableDiskSize = 0L;

        so.ss = (float) Util.convertBytesToGB(snapshot_bytes);
        so.ss1 = (float) Util.convertBytesToGB(snapshot_physical_bytes);
        so.ls = (float) Util.convertBytesToGB(live_bytes - orphanedBytes);
        so.os = (float) Util.convertBytesToGB(orphanedBytes);
        so.rs = (float) Util.convertBytesToGB(remainingUsableDiskSize);

        // Hypervisor snapshot sizes are only set when live bytes exceed them
        if (live_bytes > live_vmware_snapshot_bytes) {
            so.vmwareSnapshot = (float) Util.convertBytesToGB(live_vmware_snapshot_bytes);
            so.vmwareSnapshotPhysical = (float) Util.convertBytesToGB(live_vmware_snapshot_physical_bytes);
        }

        // Each metric here is written as a triple: this point's value, then the 7-day minimum,
        // then the 7-day maximum.
        so.c = (float) Util.convertRealToPercent(cache_hit_ratio);
        so.cl = (float) Util.convertRealToPercent(dp7DayMin.cache_hit_ratio);
        so.ch = (float) Util.convertRealToPercent(dp7DayMax.cache_hit_ratio);

        so.i = total_iops;
        so.il = dp7DayMin.total_iops;
        so.ih = dp7DayMax.total_iops;

        // The current latency is the larger of the host-side and RPC averages, while the min/max
        // pair below uses the file-system average of the extreme points.
        so.l = (float) Util.convertMicroToMilliDouble(Math.max(vc_average_latency_us, rpc_average_latency_us));
        so.ll = (float) Util.convertMicroToMilliDouble(dp7DayMin.fs_average_latency_us);
        so.lh = (float) Util.convertMicroToMilliDouble(dp7DayMax.fs_average_latency_us);

        // The four latency layers are also exported separately, each converted from microseconds
        // to milliseconds.
        so.hostLatencyMs = (float) Util.convertMicroToMilliDouble(vc_average_latency_us);
        so.networkLatencyMs = (float) Util.convertMicroToMilliDouble(rpc_average_latency_us);
        so.fsLatencyMs = (float) Util.convertMicroToMilliDouble(fs_average_latency_us);
        so.diskLatencyMs = (float) Util.convertMicroToMilliDouble(hdd_average_latency_us);

        so.t = (float) Util.convertBytesToMB(total_bytes_ps);
        so.tl = (float) Util.convertBytesToMB(dp7DayMin.total_bytes_ps);
        so.th = (float) Util.convertBytesToMB(dp7DayMax.total_bytes_ps);
    }

    /**
     * Builds the v1.10 REST datastore slice. It applies the same null min/max handling, TRU split,
     * orphaned-space rule and remaining-space clamp as buildRealstoreSummarySo, but converts sizes
     * through setter methods.
     */
    public void buildRealstoreSummaryForREST(com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat datastorePerfSlice, // VMstore summary
            long usableDiskSize,
            PerfStatsNormalizedSystemDataPoint dp7DayMax, // Min/Max values over specified period in prior week
            PerfStatsNormalizedSystemDataPoint dp7DayMin) {
        // If no min/max, just return defaults - all zeros...
        if (dp7DayMax == null || dp7DayMin == null) {
            dp7DayMax = new PerfStatsNormalizedSystemDataPoint();
            dp7DayMin = new PerfStatsNormalizedSystemDataPoint();
        }

        datastorePerfSlice.setPerformanceReserveAutoAllocated(
                Util.convertTRUS10Kto100(tru.totalTru() - tru.pinnedTru()));
        datastorePerfSlice.setPerformanceReservePinned(Util.convertTRUS10Kto100(tru.pinnedTru()));

        long orphanedBytes = 0;
        // live bytes beyond live_bytes_vm are counted as orphaned
        if (live_bytes_vm >= 0 && live_bytes > live_bytes_vm)
            orphanedBytes = (live_bytes - live_bytes_vm);

        // Must bound remainingUsableDiskSize by 0 so doesn't go negative
        long remainingUsableDiskSize = usableDiskSize - (live_physical_bytes + snapshot_physical_bytes);
        // Same zero floor as in the summary builder, so remaining physical space is never reported
        // as negative.
        if (remainingUsableDiskSize < 0) {
            remainingUsableDiskSize = 0L;
        }

        datastorePerfSlice.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGB(snapshot_bytes));
        datastorePerfSlice.setSpaceUsedSnapshotsPelvemexPhysicalGiB(Util.convertBytesToGB(snapshot_physical_bytes));
        datastorePerfSlice.setSpaceUsedLiveGiB(Util.convertBytesToGB(live_bytes - orphanedBytes));
        datastorePerfSlice.setSpaceUsedOtherGiB(Util.convertBytesToGB(orphanedBytes));
        datastorePerfSlice.setSpaceRemainingPhysicalGiB(Util.convertBytesToGB(remainingUsableDiskSize));

        // Hypervisor snapshot size is only set when live bytes exceed it
        if (live_bytes > live_vmware_snapshot_bytes) {
            // Set only when live bytes exceed the hypervisor snapshot bytes. Otherwise the slice
            // keeps its previous value.
            datastorePerfSlice.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGB(live_vmware_snapshot_bytes));
        }
        datastorePerfSlice.setFlashHitPercent(Util.convertRealToPercent(cache_hit_ratio));
        datastorePerfSlice.setThroughputCacheReadMBps(Util.convertBytesToMB(cache_read_bytes_ps));
        datastorePerfSlice.setFlashMissMBpsPercent((1 - cache_hit_ratio) * total_bytes_ps);
        datastorePerfSlice.setOperationsReadIops(read_iops);
        datastorePerfSlice.setOperationsWriteIops(write_iops);
        datastorePerfSlice.setOperationsInWeekMinimumIops(dp7DayMin.total_iops);
        datastorePerfSlice.setOperationsInWeekMaximumIops(dp7DayMax.total_iops);

        double rpcLatencyMs = Util.convertMicroToMilliDouble(rpc_average_latency_us);
        double fsLatencyMs = Util.convertMicroToMilliDouble(fs_average_latency_us);
        double vcLatencyMs = Util.convertMicroToMilliDouble(vc_average_latency_us);
        double hddLatencyMs = Util.convertMicroToMilliDouble(hdd_average_latency_us);

        // Each layer's own latency is its average minus the layer below, floored at 0. Example: vc
        // 5 ms, rpc 3 ms, fs 2 ms and hdd 1 ms give host 2, network 1, storage 1 and disk 1, with
        // total max(5, 3) = 5 ms.
        datastorePerfSlice.setLatencyHostMs((vcLatencyMs > rpcLatencyMs) ? (vcLatencyMs - rpcLatencyMs) : 0.0);
        datastorePerfSlice.setLatencyNetworkMs((rpcLatencyMs > fsLatencyMs) ? (rpcLatencyMs - fsLatencyMs) : 0.0);
        datastorePerfSlice.setLatencyStorageMs((fsLatencyMs > hddLatencyMs) ? (fsLatencyMs - hddLatencyMs) : 0.0);

        datastorePerfSlice.setLatencyDiskMs(hddLatencyMs);
        datastorePerfSlice.setLatencyTotalMs(Math.max(vcLatencyMs, rpcLatencyMs));

        datastorePerfSlice.setThroughputReadMBps(Util.convertBytesToMB(read_bytes_ps));
        datastorePerfSlice.setThroughputWriteMBps(Util.convertBytesToMB(write_bytes_ps));
        datastorePerfSlice.setThroughputInWeekMinimumMBps(Util.convertBytesToMB(dp7DayMin.total_bytes_ps));
        datastorePerfSlice.setThroughputInWeekMaximumMBps(Util.convertBytesToMB(dp7DayMax.total_bytes_ps));

        // Replication figures are added last. They depend on ReplManager path counts and a
        // separate 24-hour query.
        populateReplStatsForREST(datastorePerfSlice);
    }

    // set replication stats info for the overall datastore usage data slice.
    protected void populateReplStatsForREST(
            com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat datastorePerfSlice) {
        // Attaches fresh incoming and outgoing replication stats to the slice before anything
        // else, so both are present even when no replication path exists, carrying only their path
        // counts.
        ReplicationStat aggregateIncomingReplPerfSlice = new ReplicationStat();
        ReplicationStat aggregateOutgoingReplPerfSlice = new ReplicationStat();

        datastorePerfSlice.setReplicationIncoming(aggregateIncomingReplPerfSlice);
        datastorePerfSlice.setReplicationOutgoing(aggregateOutgoingReplPerfSlice);

        aggregateOutgoingReplPerfSlice.setPathCount(ReplManager.getInstance().getOutgoingReplConfigCount());
        aggregateIncomingReplPerfSlice.setPathCount(ReplManager.getInstance().getIncomingReplConfigCount());

        // populate values for outgoing/incoming repl only if the path counts are > 0
        if (aggregateOutgoingReplPerfSlice.getPathCount() > 0 || aggregateIncomingReplPerfSlice.getPathCount() > 0) {
            aggregateOutgoingReplPerfSlice.setThroughputLogicalMBps(Util.convertBytesToMB(src_logical_throughput));
            aggregateOutgoingReplPerfSlice.setThroughputPhysicalMBps(Util.convertBytesToMB(src_physical_throughput));
            aggregateOutgoingReplPerfSlice.setBytesRemainingMB(Util.convertBytesToMB(logical_bytes_remaining));

            aggregateIncomingReplPerfSlice.setThroughputLogicalMBps(Util.convertBytesToMB(dst_logical_throughput));
            aggregateIncomingReplPerfSlice.setThroughputPhysicalMBps(Util.convertBytesToMB(dst_physical_throughput));

            // Per-day totals start at 0.0 and are overwritten below only when the 24-hour query
            // succeeds and the counter grew.
            aggregateOutgoingReplPerfSlice.setThroughputLogicalMBpday(0.0);
            aggregateOutgoingReplPerfSlice.setThroughputPhysicalMBpday(0.0);

            aggregateIncomingReplPerfSlice.setThroughputLogicalMBpday(0.0);
            aggregateIncomingReplPerfSlice.setThroughputPhysicalMBpday(0.0);

            // compute replication total bandwidth for past one day
            Date now = Calendar.getInstance().getTime();
            Date hoursAgo24 = Util.get24HoursAgo(Calendar.getInstance().getTime());
            try {
                PerfStatsNormalizedSystemDataPoint stats = new GetPerfStatsSystemRaw24Hours()
                        .systemPerfStats(hoursAgo24, now, DatabaseOperation.Ordering.DESCENDING);
                // A null result or a missing raw end leaves the per-day values at 0.
                if (stats != null && stats.startRawData != null && stats.endRawData != null) {
                    PerfStatsRawSystemDataPoint sysStartRawData = (PerfStatsRawSystemDataPoint) stats.startRawData;
                    PerfStatsRawSystemDataPoint sysEndRawData = (PerfStatsRawSystemDataPoint) stats.endRawData;
                    // Example: 2,000,000,000 bytes replicated over the day becomes that many bytes
                    // converted to MB. A zero or negative difference is skipped.
                    long diff = sysEndRawData.src_logical_bytes_replicated
                            - sysStartRawData.src_logical_bytes_replicated;
                    if (diff > 0) {
                        aggregateOutgoingReplPerfSlice.setThroughputLogicalMBpday(Util.convertBytesToMB(diff));
                    }

                    diff = sysEndRawData.src_physical_bytes_replicated - sysStartRawData.src_physical_bytes_replicated;
                    if (diff > 0) {
                        aggregateOutgoingReplPerfSlice.setThroughputPhysicalMBpday(Util.convertBytesToMB(diff));
                    }

                    diff = sysEndRawData.dst_logical_bytes_replicated - sysStartRawData.dst_logical_bytes_replicated;
                    if (diff > 0) {
                        aggregateIncomingReplPerfSlice.setThroughputLogicalMBpday(Util.convertBytesToMB(diff));
                    }

                    diff = sysEndRawData.dst_physical_bytes_replicated - sysStartRawData.dst_physical_bytes_replicated;
                    if (diff > 0) {
                        aggregateIncomingReplPerfSlice.setThroughputPhysicalMBpday(Util.convertBytesToMB(diff));
                    }
                }
            } catch (PersistenceException ex) {
                // A persistence failure is only logged at debug level; the slice keeps the zero
                // per-day values set above.
                logger.debug("populateReplStats() failed, " + Log.backtrace(ex));
            }
        }
    }

    /**
     * Sets the snapshot savings factor, mapped bytes with full snapshots over mapped bytes.
     * Example: 900 GiB over 600 GiB gives 1.5, and if either is 0 the factor is 1.0. The combined
     * factor it then sets reads spaceUsedPhysicalGiB from the slice, so that value must already be
     * set.
     */
    public void computeSnapshotSpaceSavingParams(
            com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat datastorePerfSlice) {
        // Set total_mapped_bytes_with_full_snaps
        datastorePerfSlice.setLogicalMappedSpaceUsedWithFullSnapshotsGiB(
                Util.convertBytesToGiB(total_mapped_bytes_with_full_snapshots));

        // Checked only when the JVM runs with assertions enabled; otherwise the ratio below is
        // computed from whatever values are present.
        assert (total_mapped_bytes_with_full_snapshots >= total_mapped_bytes) : "PerfStatsNormalizedSystemDataPoint total_mapped_bytes_with_full_snapshots="
                + total_mapped_bytes_with_full_snapshots + " should always be greater than or equal to total_mapped_bytes="
                        + total_mapped_bytes;

        // default to 1 when either value is 0
        if (total_mapped_bytes_with_full_snapshots != 0L && total_mapped_bytes != 0L) {
            datastorePerfSlice.setSnapshotSavingsFactor(
                    (total_mapped_bytes_with_full_snapshots * 1.0) / (total_mapped_bytes));
        } else {
            datastorePerfSlice.setSnapshotSavingsFactor(1.0);
        }

        // Add the snapshot savings.
        datastorePerfSlice
                .setSpaceSavingsFactorIncludingSnapshotSavings(getSpaceSavingsFactorWithSnapshotSavings(datastorePerfSlice));
    }

    /**
     * Builds the v3.10 slice. It adds physical-space splits, compression, dedupe, clone-dedup and
     * snapshot savings factors, and a finer latency breakdown to the v1.10 fields, and finishes
     * with replication and migration stats.
     */
    public void buildRealstoreSummaryForREST310(
            com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat datastorePerfSlice, // VMstore summary
            long usableDiskSize, // VMstore summary
            PerfStatsNormalizedSystemDataPoint dp7DayMax, // Min/Max values over specified period in prior week
            PerfStatsNormalizedSystemDataPoint dp7DayMin) {
        // If no min/max, just return defaults - all zeros...
        if (dp7DayMax == null || dp7DayMin == null) {
            dp7DayMax = new PerfStatsNormalizedSystemDataPoint();
            dp7DayMin = new PerfStatsNormalizedSystemDataPoint();
        }

        datastorePerfSlice.setPerformanceReserveAutoAllocated(
                Util.convertTRUS10Kto100(tru.totalTru() - tru.pinnedTru()));
        datastorePerfSlice.setPerformanceReservePinned(Util.convertTRUS10Kto100(tru.pinnedTru()));

        long orphanedBytes = 0;
        // live bytes beyond live_bytes_vm are counted as orphaned
        if (live_bytes_vm >= 0 && live_bytes > live_bytes_vm) {
            orphanedBytes = (live_bytes - live_bytes_vm);
            datastorePerfSlice.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGiB(live_vmware_snapshot_bytes));
        }

        long orphanedBytesPhysical = 0;
        // live physical bytes beyond live_physical_bytes_vm are counted as orphaned
        if (live_physical_bytes_vm >= 0 && live_physical_bytes > live_physical_bytes_vm) {
            orphanedBytesPhysical = (live_physical_bytes - live_physical_bytes_vm);
            datastorePerfSlice.setSpaceUsedSnapshotsHypervisorPhysicalGiB(
                    Util.convertBytesToGiB(live_vmware_snapshot_physical_bytes));
        }

        // Must bound remainingUsableDiskSize by 0 so doesn't go negative
        long remainingUsableDiskSize = usableDiskSize - (live_physical_bytes + snapshot_physical_bytes);
        if (remainingUsableDiskSize < 0) {
            remainingUsableDiskSize = 0L;
        }

        // space used/available fields
        datastorePerfSlice.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGiB(snapshot_bytes));
        datastorePerfSlice.setSpaceUsedSnapshotsPelvemexPhysicalGiB(Util.convertBytesToGiB(snapshot_physical_bytes));
        datastorePerfSlice.setSpaceUsedLiveGiB(Util.convertBytesToGiB(live_bytes - orphanedBytes));
        datastorePerfSlice.setSpaceUsedOtherGiB(Util.convertBytesToGB(orphanedBytes));
        datastorePerfSlice
                .setSpaceUsedLivePhysicalGiB(Util.convertBytesToGiB(live_physical_bytes - orphanedBytesPhysical));

        // Set spaceUsedGiB
        long usedSpace = live_bytes + snapshot_bytes;
        datastorePerfSlice.setSpaceUsedGiB(Util.convertBytesToGiB(usedSpace));

        // Set spaceUsedPhysicalBytes
        long usedPhysicalSpace = live_physical_bytes + snapshot_physical_bytes;
        datastorePerfSlice.setSpaceUsedPhysicalGiB(Util.convertBytesToGiB(usedPhysicalSpace));

        // Set compressionFactor
        if (logical_unique_space_used != 0L && usedPhysicalSpace != 0L) {
            datastorePerfSlice.setCompressionFactor((logical_unique_space_used * 1.0) / (usedPhysicalSpace));
        } else {
            datastorePerfSlice.setCompressionFactor(1.0);
        }

        // Set spaceUsedMappedBytes
        datastorePerfSlice.setSpaceUsedMappedGiB(Util.convertBytesToGiB(total_mapped_bytes));

        // Set cloneDedupFactor
        assert (total_mapped_bytes >= usedSpace) : "PerfStatsNormalizedSystemDataPoint total_mapped_bytes="
                + total_mapped_bytes + ", usedSpace=" + usedSpace;
        // Clone-dedup factor is mapped bytes over used logical space, for example 600 / 300 = 2.0,
        // or 1.0 when either is zero.
        if (total_mapped_bytes != 0L && usedSpace != 0L) {
            datastorePerfSlice.setCloneDedupFactor((total_mapped_bytes * 1.0) / (usedSpace));
        } else {
            datastorePerfSlice.setCloneDedupFactor(1.0);
        }

        // Set dedupe factor
        if (total_mapped_bytes != 0L && logical_unique_space_used != 0) {
            datastorePerfSlice.setDedupeFactor((total_mapped_bytes * 1.0) / (logical_unique_space_used));
        } else {
            datastorePerfSlice.setDedupeFactor(1.0);
        }

        // Set space savings factor
        datastorePerfSlice.setSpaceSavingsFactor(getSpaceSavingsFactor(datastorePerfSlice));

        // Add snapshot savings parameters
        computeSnapshotSpaceSavingParams(datastorePerfSlice);

        // Set logicalUniqueSpaceUsedGiB
        datastorePerfSlice.setLogicalUniqueSpaceUsedGiB(Util.convertBytesToGiB(logical_unique_space_used));

        // Set thick space used fields
        if (usedPhysicalSpace != 0) {
            datastorePerfSlice.setThickSpaceUsedGiB(Util.convertBytesToGiB(thick_provisioned_bytes));
            double thickSpaceUsedPercent = (thick_provisioned_bytes * 1.0) / (usedPhysicalSpace);
            datastorePerfSlice.setThickSpaceUsedPercent(Util.convertRealToPercent(thickSpaceUsedPercent));
        }

        // Other, remaining and hypervisor snapshot space fields
        datastorePerfSlice.setSpaceUsedOtherGiB(Util.convertBytesToGiB(orphanedBytes));
        datastorePerfSlice.setSpaceUsedOtherPhysicalGiB(Util.convertBytesToGiB(orphanedBytesPhysical));
        datastorePerfSlice.setSpaceRemainingPhysicalGiB(Util.convertBytesToGiB(remainingUsableDiskSize));
        if (live_bytes > live_vmware_snapshot_bytes) {
            datastorePerfSlice.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGiB(live_vmware_snapshot_bytes));
            datastorePerfSlice
                    .setSpaceUsedSnapshotsHypervisorPhysicalGiB(
                            Util.convertBytesToGiB(live_vmware_snapshot_physical_bytes));
        }

        // Flash stats fields
        datastorePerfSlice.setFlashHitPercent(Util.convertRealToPercent(cache_hit_ratio));
        datastorePerfSlice.setThroughputCacheReadMBps(Util.convertBytesToMB(cache_read_bytes_ps));
        datastorePerfSlice.setThroughputFlashMissMBps((1 - cache_hit_ratio) * total_bytes_ps);

        // Operations stats fields
        datastorePerfSlice.setOperationsReadIops(read_iops);
        datastorePerfSlice.setOperationsWriteIops(write_iops);
        datastorePerfSlice.setOperationsInWeekMinimumIops(dp7DayMin.total_iops);
        datastorePerfSlice.setOperationsInWeekMaximumIops(dp7DayMax.total_iops);

        // latency fields
        double processingLatencyMs = Util.convertMicroToMilliDouble(qos_processing_average_latency_us);
        double rpcLatencyMs = Util.convertMicroToMilliDouble(rpc_average_latency_us);
        double fsLatencyMs = Util.convertMicroToMilliDouble(fs_average_latency_us);
        double vcLatencyMs = Util.convertMicroToMilliDouble(vc_average_latency_us);
        double hddLatencyMs = Util.convertMicroToMilliDouble(hdd_average_latency_us);
        double qosMaxSettingsMs = Util.convertMicroToMilliDouble(qos_max_average_settings_us);
        double qosContentionLatencyMs = Util.convertMicroToMilliDouble(qos_min_average_settings_us);
        double mirrorLatencyMs = Util.convertMicroToMilliDouble(mirror_average_latency_us);
        double mirrorReadLatencyMs = Util.convertMicroToMilliDouble(mirror_average_read_latency_us);
        double mirrorWriteLatencyMs = Util.convertMicroToMilliDouble(mirror_average_write_latency_us);
        double mirrorWriteRttMs = Util.convertMicroToMilliDouble(mirror_average_write_rtt_us);

        // Mirror latency is counted inside storage latency here, which also shrinks the network
        // share computed below.
        fsLatencyMs += mirrorLatencyMs;

        // Add Latency fields to stats value
        double hostLatencyMs = (vcLatencyMs > rpcLatencyMs) ? (vcLatencyMs - rpcLatencyMs) : 0;
        hostLatencyMs = (hostLatencyMs > qosContentionLatencyMs) ? (hostLatencyMs - qosContentionLatencyMs) : 0;
        hostLatencyMs = (hostLatencyMs > processingLatencyMs) ? (hostLatencyMs - processingLatencyMs) : 0;
        hostLatencyMs = (hostLatencyMs > qosMaxSettingsMs) ? (hostLatencyMs - qosMaxSettingsMs) : 0;
        hostLatencyMs = (hostLatencyMs > mirrorLatencyMs) ? (hostLatencyMs - mirrorLatencyMs) : 0;
        datastorePerfSlice.setLatencyHostMs(hostLatencyMs);

        // Continuing the example with fs 2 plus mirror 0.5: network is 4 - 2.5 = 1.5 ms, and
        // storage is reported as 2.5 ms.
        double networkLatencyMs = (rpcLatencyMs > fsLatencyMs) ? (rpcLatencyMs - fsLatencyMs) : 0;
        datastorePerfSlice.setLatencyNetworkMs(networkLatencyMs);
        datastorePerfSlice.setLatencyStorageMs(fsLatencyMs);
        datastorePerfSlice.setLatencyDiskMs(hddLatencyMs);
        datastorePerfSlice.setLatencyContentionMs(qosContentionLatencyMs);
        datastorePerfSlice.setLatencyThrottleMs(qosMaxSettingsMs);

        // Flash latency is the processing average above the disk average, floored at 0.
        double flashLatencyMs = (processingLatencyMs > hddLatencyMs) ? (processingLatencyMs - hddLatencyMs) : 0;
        datastorePerfSlice.setLatencyFlashMs(flashLatencyMs);

        datastorePerfSlice.setLatencyMirrorMs(mirrorLatencyMs);
        datastorePerfSlice.setLatencyMirrorReadMs(mirrorReadLatencyMs);
        datastorePerfSlice.setLatencyMirrorWriteMs(mirrorWriteLatencyMs);
        datastorePerfSlice.setLatencyMirrorWriteNetworkMs(mirrorWriteRttMs);

        // The total adds the parts back together, throttle time included. In the example, 2 + 1.5
        // + 2.5 + 0.5 gives 6.5 ms.
        double totalLatencyMs = hostLatencyMs + networkLatencyMs + fsLatencyMs + qosMaxSettingsMs;
        datastorePerfSlice.setLatencyTotalMs(totalLatencyMs);

        // Other stats Params - read+write IOPS
        datastorePerfSlice.setNormalizedTotalIops(norm_read_iops + norm_write_iops);
        datastorePerfSlice.setThroughputReadMBps(Util.convertBytesToMB(read_bytes_ps));
        datastorePerfSlice.setThroughputWriteMBps(Util.convertBytesToMB(write_bytes_ps));
        datastorePerfSlice.setThroughputInWeekMinimumMBps(Util.convertBytesToMB(dp7DayMin.total_bytes_ps));
        datastorePerfSlice.setThroughputInWeekMaximumMBps(Util.convertBytesToMB(dp7DayMax.total_bytes_ps));

        // replication and migration stats
        populateReplMigrationStatsForREST310(datastorePerfSlice);
    }

    // set replication stats info for the overall datastore usage data slice for v3.10 API.
    protected void populateReplMigrationStatsForREST310(
            com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat datastorePerfSlice) {
        // Works like populateReplStatsForREST with the v3.10 types. The migration section is also
        // attached and filled on every call, while replication throughput still depends on the
        // path counts.
        com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat aggregateIncomingReplPerfSlice = new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat();
        com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat aggregateOutgoingReplPerfSlice = new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat();

        MigrationStat outgoingMigrationPerfSlice = new MigrationStat();

        datastorePerfSlice.setReplicationIncoming(aggregateIncomingReplPerfSlice);
        datastorePerfSlice.setReplicationOutgoing(aggregateOutgoingReplPerfSlice);
        datastorePerfSlice.setMigration(outgoingMigrationPerfSlice);

        // Migration figures are filled before the path-count check, so they are present even when
        // no replication path is configured.
        outgoingMigrationPerfSlice
                .setMigrationOutgoingDataRemainingMB(Util.convertBytesToMB(migration_logical_bytes_remaining));
        outgoingMigrationPerfSlice
                .setMigrationThroughputOutgoingLogicalMBps(Util.convertBytesToMB(migration_src_logical_throughput));
        outgoingMigrationPerfSlice
                .setMigrationThroughputOutgoingPhysicalMBps(Util.convertBytesToMB(migration_src_physical_throughput));

        aggregateOutgoingReplPerfSlice.setPathCount(ReplManager.getInstance().getOutgoingReplConfigCount());
        aggregateIncomingReplPerfSlice.setPathCount(ReplManager.getInstance().getIncomingReplConfigCount());

        // populate values for outgoing/incoming repl only if the path counts are > 0
        if (aggregateOutgoingReplPerfSlice.getPathCount() > 0 || aggregateIncomingReplPerfSlice.getPathCount() > 0) {
            aggregateOutgoingReplPerfSlice.setThroughputLogicalMBps(Util.convertBytesToMB(src_logical_throughput));
            aggregateOutgoingReplPerfSlice.setThroughputPhysicalMBps(Util.convertBytesToMB(src_physical_throughput));
            aggregateOutgoingReplPerfSlice.setBytesRemainingMB(Util.convertBytesToMB(logical_bytes_remaining));

            aggregateIncomingReplPerfSlice.setThroughputLogicalMBps(Util.convertBytesToMB(dst_logical_throughput));
            aggregateIncomingReplPerfSlice.setThroughputPhysicalMBps(Util.convertBytesToMB(dst_physical_throughput));

            aggregateOutgoingReplPerfSlice.setThroughputLogicalMBpday(0.0);
            aggregateOutgoingReplPerfSlice.setThroughputPhysicalMBpday(0.0);

            aggregateIncomingReplPerfSlice.setThroughputLogicalMBpday(0.0);
            aggregateIncomingReplPerfSlice.setThroughputPhysicalMBpday(0.0);

            // compute replication total bandwidth for past one day
            Date now = Calendar.getInstance().getTime();
            Date hoursAgo24 = Util.get24HoursAgo(Calendar.getInstance().getTime());
            try {
                PerfStatsNormalizedSystemDataPoint stats = new GetPerfStatsSystemRaw24Hours()
                        .systemPerfStats(hoursAgo24, now, DatabaseOperation.Ordering.DESCENDING);
                if (stats != null && stats.startRawData != null && stats.endRawData != null) {
                    PerfStatsRawSystemDataPoint sysStartRawData = (PerfStatsRawSystemDataPoint) stats.startRawData;
                    PerfStatsRawSystemDataPoint sysEndRawData = (PerfStatsRawSystemDataPoint) stats.endRawData;

                    long diff = sysEndRawData.src_logical_bytes_replicated
                            - sysStartRawData.src_logical_bytes_replicated;
                    if (diff > 0) {
                        aggregateOutgoingReplPerfSlice.setThroughputLogicalMBpday(Util.convertBytesToMB(diff));
                    }

                    diff = sysEndRawData.src_physical_bytes_replicated - sysStartRawData.src_physical_bytes_replicated;
                    if (diff > 0) {
                        aggregateOutgoingReplPerfSlice.setThroughputPhysicalMBpday(Util.convertBytesToMB(diff));
                    }

                    diff = sysEndRawData.dst_logical_bytes_replicated - sysStartRawData.dst_logical_bytes_replicated;
                    if (diff > 0) {
                        aggregateIncomingReplPerfSlice.setThroughputLogicalMBpday(Util.convertBytesToMB(diff));
                    }

                    diff = sysEndRawData.dst_physical_bytes_replicated - sysStartRawData.dst_physical_bytes_replicated;
                    if (diff > 0) {
                        aggregateIncomingReplPerfSlice.setThroughputPhysicalMBpday(Util.convertBytesToMB(diff));
                    }
                }
            } catch (PersistenceException ex) {
                // The log text names the older method, but it is written from this v3.10 helper.
                logger.debug("populateReplStats() failed, " + Log.backtrace(ex));
            }
        }
    }

    /**
     * Builds a datastore stat slice; the metric argument selects which stats are filled in.
     *
     * @param dpStart
     *            the PerfStatsNormalizedSystemDataPoint data at the start of the interval.
     * @param metric
     *            one of com.pelvemex.api.rest.util.Util.Metric (or null, for all stats.)
     * @param uuid
     *            UUID of the datastore
     * @return com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat
     */
    public DatastoreStat createSystemPerfSlice(PerfStatsNormalizedSystemDataPoint dpStart,
            final Metric metric, final Uuid uuid) {
        // The base class builds the slice first. Each block below then runs when metric is null,
        // which fills everything, or when metric names that block.
        final DatastoreStat datastoreStat = super.createSystemPerfSlice(dpStart, metric, uuid);

        if (metric == null || metric == Metric.PERFORMANCE_RESOURCE) {
            datastoreStat.setPerformanceReserveAutoAllocated(
                    Util.convertTRUS10Kto100(tru.totalTru() - tru.pinnedTru()));
            datastoreStat.setPerformanceReservePinned(Util.convertTRUS10Kto100(tru.pinnedTru()));
        }

        // Usage converts through convertBytesToGB, unlike the v3.10 builder, which uses
        // convertBytesToGiB.
        if (metric == null || metric == Metric.USAGE) {
            long orphanedBytes = 0;
            // live bytes beyond live_bytes_vm are counted as orphaned
            if (live_bytes_vm >= 0 && live_bytes > live_bytes_vm) {
                orphanedBytes = (live_bytes - live_bytes_vm);
            }
            datastoreStat.setSpaceUsedLiveGiB(Util.convertBytesToGB(live_bytes - orphanedBytes));
            datastoreStat.setSpaceUsedOtherGiB(Util.convertBytesToGB(orphanedBytes));
            datastoreStat.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGB(live_vmware_snapshot_bytes));
            datastoreStat.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGB(snapshot_bytes));
        }

        if (metric == null || metric == Metric.BYTES_REMAINING) {
            // The outgoing replication object is created only if absent, because both
            // BYTES_REMAINING and REPLICATION_RATE write into it and may both run when metric is
            // null.
            if (datastoreStat.getReplicationOutgoing() == null) {
                datastoreStat.setReplicationOutgoing(new ReplicationStat());
            }
            datastoreStat.getReplicationOutgoing().setBytesRemainingMB(Util.convertBytesToMB(logical_bytes_remaining));
        }

        if (metric == null || metric == Metric.REPLICATION_RATE) {
            if (datastoreStat.getReplicationOutgoing() == null) {
                datastoreStat.setReplicationOutgoing(new ReplicationStat());
            }
            datastoreStat.getReplicationOutgoing()
                    .setThroughputLogicalMBps(Util.convertBytesToMB(src_logical_throughput));
            datastoreStat.getReplicationOutgoing()
                    .setThroughputPhysicalMBps(Util.convertBytesToMB(src_physical_throughput));
        }

        if (metric == null || metric == Metric.REPLICATION_RATE_INCOMING) {
            // Incoming stats get the same lazy creation before the destination-side throughputs
            // are stored.
            if (datastoreStat.getReplicationIncoming() == null) {
                datastoreStat.setReplicationIncoming(new ReplicationStat());
            }
            datastoreStat.getReplicationIncoming()
                    .setThroughputIncomingLogicalMBps(Util.convertBytesToMB(dst_logical_throughput));
            datastoreStat.getReplicationIncoming()
                    .setThroughputIncomingPhysicalMBps(Util.convertBytesToMB(dst_physical_throughput));
        }

        return datastoreStat;
    }

    /**
     * Builds a v3.10 datastore stat slice; the metric argument selects which stats are filled in.
     *
     * @param dpStart
     *            the PerfStatsNormalizedSystemDataPoint data at the start of the interval.
     * @param metric
     *            one of com.pelvemex.api.rest.util.Util.Metric (or null, for all stats.)
     * @param uuid
     *            UUID of the datastore
     * @return com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat
     */
    public com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat createSystemPerfSlice310(
            PerfStatsNormalizedSystemDataPoint dpStart, final Metric metric,
            final com.pelvemex.api.rest.vcommon.dto.Uuid uuid) {

        // first call super to fill the base class stats
        com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat datastoreStat = super.createSystemPerfSlice310(
                dpStart, metric, uuid, false);

        // Same metric gating as createSystemPerfSlice but with v3.10 types. The usage block also
        // carries the compression, dedupe and snapshot savings factors computed as in
        // buildRealstoreSummaryForREST310.
        if (metric == null || metric == Metric.PERFORMANCE_RESOURCE) {
            datastoreStat.setPerformanceReserveAutoAllocated(
                    Util.convertTRUS10Kto100(tru.totalTru() - tru.pinnedTru()));
            datastoreStat.setPerformanceReservePinned(Util.convertTRUS10Kto100(tru.pinnedTru()));
        }

        // The orphan split and the savings ratios follow the same zero guards and fallbacks of 1.0
        // as the v3.10 summary builder.
        if (metric == null || metric == Metric.USAGE) {
            long orphanedBytes = 0;
            // live bytes beyond live_bytes_vm are counted as orphaned
            if (live_bytes_vm >= 0 && live_bytes > live_bytes_vm) {
                orphanedBytes = (live_bytes - live_bytes_vm);
            }
            long orphanedPhysicalBytes = 0;
            // live physical bytes beyond live_physical_bytes_vm are counted as orphaned
            if (live_physical_bytes_vm >= 0 && live_physical_bytes > live_physical_bytes_vm) {
                orphanedPhysicalBytes = (live_physical_bytes - live_physical_bytes_vm);
            }

            datastoreStat.setSpaceUsedLiveGiB(Util.convertBytesToGiB(live_bytes - orphanedBytes));
            datastoreStat.setSpaceUsedLivePhysicalGiB(
                    Util.convertBytesToGiB(live_physical_bytes - orphanedPhysicalBytes));
            datastoreStat.setSpaceUsedOtherGiB(Util.convertBytesToGiB(orphanedBytes));
            datastoreStat.setSpaceUsedOtherPhysicalGiB(Util.convertBytesToGiB(orphanedPhysicalBytes));
            datastoreStat.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGiB(live_vmware_snapshot_bytes));
            datastoreStat
                    .setSpaceUsedSnapshotsHypervisorPhysicalGiB(
                            Util.convertBytesToGiB(live_vmware_snapshot_physical_bytes));
            datastoreStat.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGiB(snapshot_bytes));
            datastoreStat.setSpaceUsedSnapshotsPelvemexPhysicalGiB(Util.convertBytesToGiB(snapshot_physical_bytes));
            datastoreStat.setSpaceUsedOtherGiB(Util.convertBytesToGiB(orphanedBytes));
            datastoreStat.setSpaceUsedOtherPhysicalGiB(Util.convertBytesToGiB(orphanedPhysicalBytes));

            // Set spaceUsedGiB
            long usedSpace = live_bytes + snapshot_bytes;
            datastoreStat.setSpaceUsedGiB(Util.convertBytesToGiB(usedSpace));

            // Set spaceUsedPhysicalBytes
            long usedPhysicalSpace = live_physical_bytes + snapshot_physical_bytes;
            datastoreStat.setSpaceUsedPhysicalGiB(Util.convertBytesToGiB(usedPhysicalSpace));

            // Set compressionFactor
            if (logical_unique_space_used != 0L && usedPhysicalSpace != 0L) {
                datastoreStat.setCompressionFactor((logical_unique_space_used * 1.0) / (usedPhysicalSpace));
            } else {
                datastoreStat.setCompressionFactor(1.0);
            }

            // Set spaceUsedMappedBytes
            datastoreStat.setSpaceUsedMappedGiB(Util.convertBytesToGiB(total_mapped_bytes));

            // Set cloneDedupFactor
            assert (total_mapped_bytes >= usedSpace) : "PerfStatsNormalizedSystemDataPoint total_mapped_bytes="
                    + total_mapped_bytes + ", usedSpace=" + usedSpace;
            if (total_mapped_bytes != 0L && usedSpace != 0L) {
                datastoreStat.setCloneDedupFactor((total_mapped_bytes * 1.0) / (usedSpace));
            } else {
                datastoreStat.setCloneDedupFactor(1.0);
            }

            // Set dedupe factor
            if (total_mapped_bytes != 0L && logical_unique_space_used != 0) {
                datastoreStat.setDedupeFactor((total_mapped_bytes * 1.0) / (logical_unique_space_used));
            } else {
                datastoreStat.setDedupeFactor(1.0);
            }

            // Set space savings factor
            datastoreStat.setSpaceSavingsFactor(getSpaceSavingsFactor(datastoreStat));

            // Set logicalUniqueSpaceUsedGiB
            datastoreStat.setLogicalUniqueSpaceUsedGiB(Util.convertBytesToGiB(logical_unique_space_used));

            // Add snapshot savings parameters
            computeSnapshotSpaceSavingParams(datastoreStat);
        }

        // replication params.
        if (metric == null || metric == Metric.BYTES_REMAINING) {
            // Created lazily because bytes remaining and replication rate share the outgoing
            // object.
            if (datastoreStat.getReplicationOutgoing() == null) {
                datastoreStat.setReplicationOutgoing(new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat());
            }
            datastoreStat.getReplicationOutgoing()
                    .setBytesRemainingMB(Util.convertBytesToMB(logical_bytes_remaining));
        }

        if (metric == null || metric == Metric.REPLICATION_RATE) {
            if (datastoreStat.getReplicationOutgoing() == null) {
                datastoreStat.setReplicationOutgoing(new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat());
            }
            datastoreStat.getReplicationOutgoing()
                    .setThroughputLogicalMBps(Util.convertBytesToMB(src_logical_throughput));
            datastoreStat.getReplicationOutgoing()
                    .setThroughputPhysicalMBps(Util.convertBytesToMB(src_physical_throughput));
        }

        if (metric == null || metric == Metric.REPLICATION_RATE_INCOMING) {
            if (datastoreStat.getReplicationIncoming() == null) {
                datastoreStat.setReplicationIncoming(new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat());
            }
            datastoreStat.getReplicationIncoming()
                    .setThroughputIncomingLogicalMBps(Util.convertBytesToMB(dst_logical_throughput));
            datastoreStat.getReplicationIncoming()
                    .setThroughputIncomingPhysicalMBps(Util.convertBytesToMB(dst_physical_throughput));
        }

        // migration related
        if (metric == null || metric == Metric.MIGRATION_BYTES_REMAINING || metric == Metric.BYTES_REMAINING) {
            if (datastoreStat.getMigration() == null) {
                datastoreStat.setMigration(new MigrationStat());
            }
            datastoreStat.getMigration()
                    .setMigrationOutgoingDataRemainingMB(Util.convertBytesToMB(migration_logical_bytes_remaining));
        }

        // Likewise, a REPLICATION_RATE request also fills migration throughput alongside the
        // replication rates.
        if (metric == null || metric == Metric.MIGRATION_RATE || metric == Metric.REPLICATION_RATE) {
            if (datastoreStat.getMigration() == null) {
                datastoreStat.setMigration(new MigrationStat());
            }
            datastoreStat.getMigration()
                    .setMigrationThroughputOutgoingLogicalMBps(
                            Util.convertBytesToMB(migration_src_logical_throughput));
            datastoreStat.getMigration()
                    .setMigrationThroughputOutgoingPhysicalMBps(
                            Util.convertBytesToMB(migration_src_physical_throughput));
        }

        return datastoreStat;
    }

    /**
     * Product of the compression and dedupe factors already on the slice, so both setters must
     * have run. Example: 2.0 * 3.0 = 6.0.
     */
    public double getSpaceSavingsFactor(com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat stat) {
        return (stat.getCompressionFactor() * stat.getDedupeFactor());
    }

    /**
     * Ratio of logical mapped space with full snapshots to used physical space, both in GiB.
     * Example: 900 over 100 gives 9.0. Either value at zero leaves the default of 1.
     */
    public double getSpaceSavingsFactorWithSnapshotSavings(
            com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat stat) {
        double spaceSavingsFactorWithSnapshotSavings = 1;

        assert (stat.getLogicalMappedSpaceUsedWithFullSnapshotsGiB() >= stat
                .getSpaceUsedPhysicalGiB()) : "PerfStatsNormalizedSystemDataPoint LogicalMappedSpaceUsedWithFullSnapshotsGiB="
                        + stat.getLogicalMappedSpaceUsedWithFullSnapshotsGiB()
                        + " should always be greater than or equal to SpaceUsedPhysical="
                                + stat.getSpaceUsedPhysicalGiB();

        // stays 1 when either value is 0
        if (stat.getLogicalMappedSpaceUsedWithFullSnapshotsGiB() != 0 && stat.getSpaceUsedPhysicalGiB() != 0) {
            spaceSavingsFactorWithSnapshotSavings = stat.getLogicalMappedSpaceUsedWithFullSnapshotsGiB()
                    / stat.getSpaceUsedPhysicalGiB();
        }
        return spaceSavingsFactorWithSnapshotSavings;
    }

    @Override
    public void buildTrendDataSo(final TrendDataSo so, final Metric metric) {
        // A null metric would make this switch throw NullPointerException, so callers must pass a
        // concrete metric. Metrics not handled here go to the base class.
        switch (metric) {
        case PERFORMANCE_RESOURCE:
            // Gives the unpinned TRU share, the pinned share and their total, each converted by
            // convertTRUS10Kto100.
            so.a = (float) Util.convertTRUS10Kto100(tru.totalTru() - tru.pinnedTru());
            so.b = (float) Util.convertTRUS10Kto100(tru.pinnedTru());
            so.total = (float) Util.convertTRUS10Kto100(tru.totalTru());
            break;
        case USAGE:
            long live_system_bytes = live_bytes;
            long live_system_physical_bytes = live_physical_bytes;

            // Live space is split into hypervisor snapshot bytes and the rest only when live
            // exceeds the snapshot bytes. Otherwise all live bytes go to the second field and the
            // first is left as it was.
            if (live_system_bytes > live_vmware_snapshot_bytes) {
                so.a = (float) Util.convertBytesToGB(live_vmware_snapshot_bytes);
                so.b = (float) Util.convertBytesToGB(live_system_bytes - live_vmware_snapshot_bytes);
            } else {
                so.b = (float) Util.convertBytesToGB(live_system_bytes);
            }
            // The same split is applied to physical bytes independently, so one view can split
            // while the other does not.
            if (live_system_physical_bytes > live_vmware_snapshot_physical_bytes) {
                so.a1 = (float) Util.convertBytesToGB(live_vmware_snapshot_physical_bytes);
                so.b1 = (float) Util.convertBytesToGB(live_system_physical_bytes - live_vmware_snapshot_physical_bytes);
            } else {
                so.b1 = (float) Util.convertBytesToGB(live_system_physical_bytes);
            }

            so.c = (float) Util.convertBytesToGB(snapshot_bytes);
            so.c1 = (float) Util.convertBytesToGB(snapshot_physical_bytes);
            // Totals add snapshot bytes to live bytes, in logical and physical form.
            so.total = (float) Util.convertBytesToGB(live_system_bytes + snapshot_bytes);
            so.totalPhysical = (float) Util.convertBytesToGB(live_system_physical_bytes + snapshot_physical_bytes);
            break;
        // Outgoing replication trend: logical and physical throughput in MB per second, with the
        // physical value repeated as the total.
        case REPLICATION_RATE:
            so.a = (float) Util.convertBytesToMB(src_logical_throughput);
            so.b = (float) Util.convertBytesToMB(src_physical_throughput);
            so.total = (float) Util.convertBytesToMB(src_physical_throughput);
            break;
        case REPLICATION_RATE_INCOMING:
            so.a = (float) Util.convertBytesToMB(dst_logical_throughput);
            so.b = (float) Util.convertBytesToMB(dst_physical_throughput);
            so.total = (float) Util.convertBytesToMB(dst_physical_throughput);
            break;
        // Only the logical backlog is plotted, as both the value and the total.
        case BYTES_REMAINING:
            so.a = (float) Util.convertBytesToMB(logical_bytes_remaining);
            so.total = (float) Util.convertBytesToMB(logical_bytes_remaining);
            break;
        default:
            super.buildTrendDataSo(so, metric);
            break;
        }
    }

    /**
     * Appends this subclass's fields to the base text as comma-separated name = value pairs. TRU
     * is printed as its total and pinned parts.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        String delim = ", ";
        sb.append(", " + "snapshot_bytes" + " = " + snapshot_bytes);
        sb.append(delim + "snapshot_physical_bytes" + " = " + snapshot_physical_bytes);
        sb.append(delim + "live_bytes_vm" + " = " + live_bytes_vm);
        sb.append(delim + "live_physical_bytes_vm" + " = " + live_physical_bytes_vm);
        sb.append(delim + "total_mapped_bytes" + " = " + total_mapped_bytes);
        sb.append(delim + "tru" + " = " + tru.totalTru());
        sb.append(delim + "tru_pinned" + " = " + tru.pinnedTru());
        sb.append(delim + "rpc_write_iops" + " = " + rpc_write_iops);
        sb.append(delim + "rpc_read_iops" + " = " + rpc_read_iops);
        sb.append(delim + "rpc_write_latency_po_us" + " = " + rpc_write_latency_po_us);
        sb.append(delim + "rpc_read_latency_po_us" + " = " + rpc_read_latency_po_us);
        sb.append(delim + "rpc_total_latency_po_us" + " = " + rpc_total_latency_po_us);
        sb.append(delim + "vc_average_latency_us" + " = " + vc_average_latency_us);
        sb.append(delim + LOGICAL_BYTES_REMAINING_STR + " = " + logical_bytes_remaining);
        sb.append(delim + SRC_LOGICAL_THROUGHPUT_STR + " = " + src_logical_throughput);
        sb.append(delim + SRC_PHYSICAL_THROUGHPUT_STR + " = " + src_physical_throughput);
        sb.append(delim + DST_LOGICAL_THROUGHTPUT_STR + " = " + dst_logical_throughput);
        sb.append(delim + DST_PHYSICAL_THROUGHPUT_STR + " = " + dst_physical_throughput);
        sb.append(delim + MIGRATION_LOGICAL_BYTES_REMAINING + " = " + migration_logical_bytes_remaining);
        sb.append(delim + MIGRATION_SRC_LOGICAL_THROUGHPUT + " = " + migration_src_logical_throughput);
        sb.append(delim + MIGRATION_SRC_PHYSICAL_THROUGHPUT + " = " + migration_src_physical_throughput);
        sb.append(delim + TOTAL_MAPPED_BYTES_WITH_FULL_SNAPSHOTS + " = " + total_mapped_bytes_with_full_snapshots);
        return sb.toString();
    }

    /**
     * Public names that repeat the corresponding entries in NORMALIZED_SYSTEM_COLUMNS. toString
     * uses them as field labels.
     */
    public static final String LOGICAL_BYTES_REMAINING_STR = "logical_bytes_remaining";
    public static final String SRC_LOGICAL_THROUGHPUT_STR = "src_logical_throughput";
    public static final String SRC_PHYSICAL_THROUGHPUT_STR = "src_physical_throughput";
    public static final String DST_LOGICAL_THROUGHTPUT_STR = "dst_logical_throughput";
    public static final String DST_PHYSICAL_THROUGHPUT_STR = "dst_physical_throughput";
    public static final String THICK_PROVISIONED_BYTES_STR = "thick_provisioned_bytes";
    public static final String MIGRATION_LOGICAL_BYTES_REMAINING = "migration_logical_bytes_remaining";
    public static final String MIGRATION_SRC_LOGICAL_THROUGHPUT = "migration_src_logical_throughput";
    public static final String MIGRATION_SRC_PHYSICAL_THROUGHPUT = "migration_src_physical_throughput";
    public static final String TOTAL_MAPPED_BYTES_WITH_FULL_SNAPSHOTS = "total_mapped_bytes_with_full_snapshots";
}
