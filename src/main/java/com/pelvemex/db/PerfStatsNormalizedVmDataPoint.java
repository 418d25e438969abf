/*
 * Represents one normalized VM performance row, meaning the difference between two raw VM samples,
 * and moves it between the database, API responses, the live monitor and trend charts.
 * `columns()`, `populatePreparedStatement()` and `insertValues()` each append this class's values
 * after the parent's, so all three must keep the same column order, while `setDataPoint()` reads
 * the same columns back by name. `normalize()` loads the latest start/end raw pair, turns byte
 * counters into per-second throughputs and then runs the mirror-latency `recalculate()`. The slice
 * builders and `buildVmSo()` convert the stored micro-units and byte counts into percentages,
 * milliseconds and GiB/MB, choosing which groups to fill from the requested `Metric`.
 */
package com.pelvemex.db;

import com.pelvemex.api.rest.util.Util.Metric;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.MigrationStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplRole;
import com.pelvemex.collector.Collector;
import com.pelvemex.db.transactions.GetPerfStatsVmRaw;
import com.pelvemex.ipc.generated.FilesystemSpaceAccountingMode;
import com.pelvemex.platform.dataTransfer.TrendDataSo;
import com.pelvemex.platform.dataTransfer.VmSo;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexResourceUnits;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/*
 * This row represents a normalized VM data point which is actually a delta of two raw data points. 
 */
public class PerfStatsNormalizedVmDataPoint extends PerfStatsNormalizedDataPoint {

    /**
     * Log4j logger for the "transactions" category; `getRawDataPoints()` writes lookup failures to
     * it, and `createVMPerfSlice310()` passes it to the space-accounting consistency check.
     */
    public static final Logger logger = Logger.getLogger("transactions");

    /**
     * Written into the row as a quoted string by `insertValues()`, and passed as the lookup key
     * when `getRawDataPoints()` fetches the latest raw pair.
     */
    public String vcenter_uuid;
    /**
     * Holds two estimates, one assuming the VM is auto-allocated and one assuming it is pinned;
     * they are stored in the "tru" and "tru_pinned" columns and scaled by
     * `Util.convertTRUS10Kto100` wherever they are reported.
     */
    public PelvemexResourceUnits.TruValue tru;
    /**
     * Summed across data points by `add()` and reported as provisioned GiB by the slice builders
     * and as `so.a` in the live monitor.
     */
    public long provisioned_bytes;
    public long pinning_written_bytes;
    public long snapshot_only_written_bytes;
    public long snapshot_only_written_physical_bytes;
    /**
     * Unlike the other byte counts taken in by `add()`, this is replaced rather than summed, so
     * after several calls it holds the value of the last data point added.
     */
    public long live_mapped_bytes;

    /**
     * Each of these three CPU counters is divided through `Util.convertMicroToMilliDouble` when
     * reported, both as API percentages and as live-monitor milliseconds.
     */
    public long vc_cpu_usage_1000;
    public long vc_cpu_swap_wait_us;
    public long vc_cpu_ready_us;
    /**
     * The iops and latency totals below are sums accumulated by `add()` and `addVcenterStats()`;
     * the three average-latency fields are derived from them by `recalculate(HypervisorType)`.
     */
    public long vc_disk_read_iops;
    public long vc_disk_read_latency_us;
    public long vc_disk_write_iops;
    public long vc_disk_write_latency_us;
    /**
     * Per-direction averages kept alongside the combined `vc_average_latency_us` inherited from
     * the parent; `setDataPoint()` reloads them from stored columns rather than recomputing them.
     */
    public long vc_average_read_latency_us;
    public long vc_average_write_latency_us;
    // used to calculate ioAlignedPercent
    public long aligned_bytes_written_ps;
    /**
     * Added to `aligned_bytes_written_ps` and divided by the total read plus write bytes per
     * second to give the aligned-I/O percentage, which reports 100 when there was no I/O.
     */
    public long aligned_bytes_read_ps;

    // Count of thick provisioned files.
    public long numThickProvisionedFiles;
    /**
     * Logical used space is divided by the sum of these two fields to get the v310 compression
     * factor.
     */
    public long compressed_space_used_live;
    public long compressed_space_used_snapshot_only;

    /**
     * Reported only by the v310 slice, as CPU MHz, memory MiB and memory percent; the v110 slice
     * ignores these three fields.
     */
    public long vc_cpu_usage_mhz;
    public double vc_mem_usage_mb;
    public long vc_mem_usage_1000;

    /**
     * The `src_repl_*` fields are stored under the unprefixed "repl_*" columns, while the other
     * replication and migration groups use column names that match their field names.
     */
    public long src_repl_total_bytes_remaining;
    public long src_repl_logical_throughput;
    public long src_repl_physical_throughput;
    public long dst_repl_total_bytes_remaining;
    public long dst_repl_logical_throughput;
    public long dst_repl_physical_throughput;
    public long src_oneshot_repl_total_bytes_remaining;
    public long src_oneshot_repl_logical_throughput;
    public long src_oneshot_repl_physical_throughput;
    public long dst_oneshot_repl_total_bytes_remaining;
    public long dst_oneshot_repl_logical_throughput;
    public long dst_oneshot_repl_physical_throughput;
    /**
     * `normalize()` fills these three from the raw pair, together with the replication groups
     * above.
     */
    public long src_migration_total_bytes_remaining;
    public long src_migration_logical_throughput;
    public long src_migration_physical_throughput;

    public int sync_repl_is_primary = -1; // value should correspond to SyncReplRole

    /**
     * None of the four unshared-space fields is accumulated by `add()`; they come only from the
     * database row or fake data, and the v310 slice always reports them in GiB whatever metric is
     * requested.
     */
    public long logical_space_used_live_unshared;
    public long logical_space_used_snapshot_only_unshared;
    public long physical_space_used_live_unshared;
    public long physical_space_used_snapshot_only_unshared;

    /**
     * Column names shared by `setDataPoint()` and `toString()`; the first three feed the
     * `src_repl_*` fields even though they carry no "src" prefix.
     */
    public static final String REPL_TOTAL_BYTES_REMAINING_COL_NAME = "repl_total_bytes_remaining";
    public static final String REPL_LOGICAL_THROUGHPUT_COL_NAME = "repl_logical_throughput";
    public static final String REPL_PHYSICAL_THROUGHPUT_COL_NAME = "repl_physical_throughput";
    public static final String DST_REPL_TOTAL_BYTES_REMAINING_COL_NAME = "dst_repl_total_bytes_remaining";
    public static final String DST_REPL_LOGICAL_THROUGHPUT_COL_NAME = "dst_repl_logical_throughput";
    public static final String DST_REPL_PHYSICAL_THROUGHPUT_COL_NAME = "dst_repl_physical_throughput";
    public static final String SRC_ONESHOT_REPL_TOTAL_BYTES_REMAINING_COL_NAME = "src_oneshot_repl_total_bytes_remaining";
    public static final String SRC_ONESHOT_REPL_LOGICAL_THROUGHPUT_COL_NAME = "src_oneshot_repl_logical_throughput";
    public static final String SRC_ONESHOT_REPL_PHYSICAL_THROUGHPUT_COL_NAME = "src_oneshot_repl_physical_throughput";
    public static final String DST_ONESHOT_REPL_TOTAL_BYTES_REMAINING_COL_NAME = "dst_oneshot_repl_total_bytes_remaining";
    public static final String DST_ONESHOT_REPL_LOGICAL_THROUGHPUT_COL_NAME = "dst_oneshot_repl_logical_throughput";
    public static final String DST_ONESHOT_REPL_PHYSICAL_THROUGHPUT_COL_NAME = "dst_oneshot_repl_physical_throughput";
    public static final String NUMBER_OF_THICK_PROVISIONED_FILES = "thick_provisioned_files_count";
    public static final String COMPRESSED_SPACE_USED_LIVE = "compressed_space_used_live";
    public static final String COMPRESSED_SPACE_USED_SNAPSHOT_ONLY = "compressed_space_used_snapshot_only";
    public static final String SRC_MIGRATION_TOTAL_BYTES_REMAINING = "src_migration_total_bytes_remaining";
    public static final String SRC_MIGRATION_LOGICAL_THROUGHPUT = "src_migration_logical_throughput";
    public static final String SRC_MIGRATION_PHYSICAL_THROUGHPUT = "src_migration_physical_throughput";
    /**
     * An int column rather than a boolean, so that -1 can mean no sync replication role, as mapped
     * in `createVMPerfSlice310()`.
     */
    public static final String SYNC_REPL_IS_PRIMARY_STR = "sync_repl_is_primary";
    public static final String LOGICAL_SPACE_USED_LIVE_UNSHARED = "logical_space_used_live_unshared";
    /**
     * The constant name says SHARED, but the column it names is the unshared snapshot-only column,
     * and it is read into `logical_space_used_snapshot_only_unshared`; the same pairing applies to
     * the physical constant below.
     */
    public static final String LOGICAL_SPACE_USED_SNAPSHOT_ONLY_SHARED = "logical_space_used_snapshot_only_unshared";
    public static final String PHYSICAL_SPACE_USED_LIVE_UNSHARED = "physical_space_used_live_unshared";
    public static final String PHYSICAL_SPACE_USED_SNAPSHOT_ONLY_SHARED = "physical_space_used_snapshot_only_unshared";

    /**
     * Starts every counter at zero except two sentinels: `numThickProvisionedFiles` at -1 and
     * `sync_repl_is_primary` at -1, which maps to no sync-replication role.
     */
    public PerfStatsNormalizedVmDataPoint()
    {
        super();
        vcenter_uuid = null;
        tru = new PelvemexResourceUnits.TruValue();
        provisioned_bytes = 0;
        pinning_written_bytes = 0;
        snapshot_only_written_bytes = 0;
        snapshot_only_written_physical_bytes = 0;
        live_mapped_bytes = 0;

        vc_cpu_usage_1000 = 0;
        vc_cpu_swap_wait_us = 0;
        vc_cpu_ready_us = 0;
        vc_disk_read_iops = 0;
        vc_disk_read_latency_us = 0;
        vc_disk_write_iops = 0;
        vc_disk_write_latency_us = 0;
        vc_average_read_latency_us = 0;
        vc_average_write_latency_us = 0;
        aligned_bytes_written_ps = 0;
        aligned_bytes_read_ps = 0;
        // -1 keeps a row that never received a count apart from a VM that really has zero
        // thick-provisioned files.
        numThickProvisionedFiles = -1;

        compressed_space_used_live = 0;
        compressed_space_used_snapshot_only = 0;

        vc_cpu_usage_mhz = 0;
        vc_mem_usage_mb = 0.0;
        vc_mem_usage_1000 = 0;

        src_repl_total_bytes_remaining = 0;
        src_repl_logical_throughput = 0;
        src_repl_physical_throughput = 0;
        dst_repl_total_bytes_remaining = 0;
        dst_repl_logical_throughput = 0;
        dst_repl_physical_throughput = 0;
        src_oneshot_repl_total_bytes_remaining = 0;
        src_oneshot_repl_logical_throughput = 0;
        src_oneshot_repl_physical_throughput = 0;
        dst_oneshot_repl_total_bytes_remaining = 0;
        dst_oneshot_repl_logical_throughput = 0;
        dst_oneshot_repl_physical_throughput = 0;

        src_migration_total_bytes_remaining = 0;
        src_migration_logical_throughput = 0;
        src_migration_physical_throughput = 0;

        // Repeats the field initializer, so a new instance always reports `SyncReplRole.NONE`
        // until a row or caller sets 0 or 1.
        sync_repl_is_primary = -1;

        logical_space_used_live_unshared = 0;
        logical_space_used_snapshot_only_unshared = 0;
        physical_space_used_live_unshared = 0;
        physical_space_used_snapshot_only_unshared = 0;

    }

    /**
     * Fills every VM column with random values so that rows can be generated without a collector;
     * it passes -1 to the parent's fake-data filler along with the timestamp.
     */
    public void fillInFakeData(Date sampleTs, String vcenterUuid)
    {
        super.fillInFakeData(sampleTs, -1);

        // Seeded from the current time, so two calls in the same millisecond produce identical
        // rows.
        Random randomGenerator = new Random(new Date().getTime());
        this.vcenter_uuid = vcenterUuid;
        this.tru.setEstimates(Util.genRandomInt(randomGenerator, true, 1000),
                Util.genRandomInt(randomGenerator, true, 1000));
        this.provisioned_bytes = Util.genRandomLong(randomGenerator, true, 1000000000);

        // HostStats
        hdd_average_latency_us = Util.genRandomInt(randomGenerator, true, 1000);
        // Each latency layer is built on the previous one plus a random increment, which gives the
        // chain hdd, fs, rpc and vCenter latency values that build on one another rather than
        // independent numbers.
        fs_average_latency_us = hdd_average_latency_us
                + Util.genRandomInt(randomGenerator, true, 1000);
        rpc_average_latency_us = fs_average_latency_us
                + Util.genRandomInt(randomGenerator, true, 1000);
        vc_average_latency_us = rpc_average_latency_us
                + Util.genRandomInt(randomGenerator, true, 1000);

        // Per-direction latencies are drawn independently of the combined chain above, so they are
        // not consistent with it.
        rpc_average_read_latency_us = Util.genRandomInt(randomGenerator, true, 100_000);
        fs_average_read_latency_us = Util.genRandomInt(randomGenerator, true, 100_000);
        rpc_average_write_latency_us = Util.genRandomInt(randomGenerator, true, 100_000);
        fs_average_write_latency_us = Util.genRandomInt(randomGenerator, true, 100_000);

        // VCStats
        vc_cpu_usage_1000 = Util.genRandomInt(randomGenerator, true, 100_000);
        vc_cpu_swap_wait_us = Util.genRandomInt(randomGenerator, true, 100_000);
        vc_cpu_ready_us = Util.genRandomInt(randomGenerator, true, 100_000);
        vc_disk_read_iops = Util.genRandomInt(randomGenerator, true, 1000);
        vc_disk_read_latency_us = Util.genRandomInt(randomGenerator, true, 100_000);
        vc_disk_write_iops = Util.genRandomInt(randomGenerator, true, 1000);
        vc_disk_write_latency_us = Util.genRandomInt(randomGenerator, true, 100_000);
        vc_average_read_latency_us = Util.genRandomInt(randomGenerator, true, 10_000);
        vc_average_write_latency_us = Util.genRandomInt(randomGenerator, true, 10_000);
        vc_cpu_usage_mhz = Util.genRandomInt(randomGenerator, true, 1000);
        vc_mem_usage_mb = Util.genRandomFloat(randomGenerator, true);
        vc_mem_usage_1000 = Util.genRandomInt(randomGenerator, true, 100_000);

        // Aligned byte rates are random and not tied to the parent's read/write byte rates, so the
        // derived aligned percentage from fake data can exceed 100.
        aligned_bytes_written_ps = Util.genRandomInt(randomGenerator, true, 10_000);
        aligned_bytes_read_ps = Util.genRandomInt(randomGenerator, true, 10_000);

        // Replication
        src_repl_total_bytes_remaining = Util.genRandomInt(randomGenerator, true, 10_000);
        src_repl_logical_throughput = Util.genRandomInt(randomGenerator, true, 10_000);
        src_repl_physical_throughput = Util.genRandomInt(randomGenerator, true, 10_000);
        dst_repl_total_bytes_remaining = Util.genRandomInt(randomGenerator, true, 10_000);
        dst_repl_logical_throughput = Util.genRandomInt(randomGenerator, true, 10_000);
        dst_repl_physical_throughput = Util.genRandomInt(randomGenerator, true, 10_000);
        src_oneshot_repl_total_bytes_remaining = Util.genRandomInt(randomGenerator, true, 10_000);
        src_oneshot_repl_logical_throughput = Util.genRandomInt(randomGenerator, true, 10_000);
        src_oneshot_repl_physical_throughput = Util.genRandomInt(randomGenerator, true, 10_000);
        dst_oneshot_repl_total_bytes_remaining = Util.genRandomInt(randomGenerator, true, 10_000);
        dst_oneshot_repl_logical_throughput = Util.genRandomInt(randomGenerator, true, 10_000);
        dst_oneshot_repl_physical_throughput = Util.genRandomInt(randomGenerator, true, 10_000);

        // Thick provisioned file count
        numThickProvisionedFiles = 1;
        // Compression ratio
        compressed_space_used_live = Util.genRandomInt(randomGenerator, true, 10_000);
        compressed_space_used_snapshot_only = Util.genRandomInt(randomGenerator, true, 10_000);

        // sync replication
        sync_repl_is_primary = -1;

        // `genRandomLong` is used here, as for `provisioned_bytes`, giving a wider range than the
        // int-sized values used for the other counters.
        logical_space_used_live_unshared = Util.genRandomLong(randomGenerator, true, 10_000_000);
        logical_space_used_snapshot_only_unshared = Util.genRandomLong(randomGenerator, true, 10_000_000);
        physical_space_used_live_unshared = Util.genRandomLong(randomGenerator, true, 10_000_000);
        physical_space_used_snapshot_only_unshared = Util.genRandomLong(randomGenerator, true, 10_000_000);        
    }

    /**
     * Order is significant: `populatePreparedStatement()` and `insertValues()` emit values in
     * exactly this sequence after the parent's columns, so a new column must be added at the same
     * position in all three places.
     */
    private static String[] NORMALIZED_VM_COLUMNS = new String[] {
            "vcenter_uuid", "tru", "tru_pinned", "provisioned_bytes", "vc_cpu_usage_1000",
            "vc_cpu_swap_wait_us", "vc_cpu_ready_us", "vc_cpu_usage_mhz", "vc_mem_usage_mb",
            "vc_mem_usage_1000", "vc_disk_read_iops", "vc_disk_read_latency_us",
            "vc_disk_write_iops", "vc_disk_write_latency_us", "vc_average_latency_us",
            "vc_average_read_latency_us", "vc_average_write_latency_us",
            "aligned_bytes_written_ps", "aligned_bytes_read_ps", "pinning_written_bytes",
            "snapshot_only_written_bytes", "snapshot_only_written_physical_bytes",
            "live_mapped_bytes", "repl_total_bytes_remaining", "repl_logical_throughput",
            "repl_physical_throughput", "dst_repl_total_bytes_remaining",
            "dst_repl_logical_throughput", "dst_repl_physical_throughput",
            "src_oneshot_repl_total_bytes_remaining", "src_oneshot_repl_logical_throughput",
            "src_oneshot_repl_physical_throughput", "dst_oneshot_repl_total_bytes_remaining",
            "dst_oneshot_repl_logical_throughput", "dst_oneshot_repl_physical_throughput",
            "thick_provisioned_files_count", "compressed_space_used_live",
            "compressed_space_used_snapshot_only", "src_migration_total_bytes_remaining",
            "src_migration_logical_throughput", "src_migration_physical_throughput",
            "logical_space_used_live_unshared",
            "logical_space_used_snapshot_only_unshared",
            "physical_space_used_live_unshared",
            "physical_space_used_snapshot_only_unshared",
            "sync_repl_is_primary"
    };

    /**
     * Returns the parent's columns followed by this class's, matching the order in which the
     * statement builders append values.
     */
    @Override
    public String[] columns()
    {
        Vector<String> cols = new Vector<String>();
        cols.addAll(Arrays.asList(super.columns()));
        cols.addAll(Arrays.asList(NORMALIZED_VM_COLUMNS));
        // Passing a zero-length array makes `toArray` allocate a correctly sized `String[]`.
        String[] dummy = {};
        return cols.toArray(dummy);
    }

    /**
     * Computes per-direction and combined vCenter latency averages from the accumulated sums after
     * the parent's own recalculation; each average is reset to 0 first, so zero iops gives 0
     * instead of a division by zero.
     */
    public void recalculate(HypervisorType hvType)
    {
        super.recalculate();

        vc_average_read_latency_us = 0;
        // Example: 12,000 µs of summed read latency over 40 read iops gives 300 µs.
        if (vc_disk_read_iops > 0) {
            vc_average_read_latency_us = (long) (vc_disk_read_latency_us / (double) vc_disk_read_iops);
        }
        vc_average_write_latency_us = 0;
        if (vc_disk_write_iops > 0) {
            vc_average_write_latency_us = (long) (vc_disk_write_latency_us / (double) vc_disk_write_iops);
        }
        vc_average_latency_us = 0;
        // The combined value is weighted by operation count, not the mean of the two averages:
        // with 12,000 µs over 40 reads and 8,000 µs over 10 writes it is 20,000 / 50 = 400 µs,
        // while averaging 300 and 800 would give 550.
        if (vc_disk_read_iops + vc_disk_write_iops > 0) {
            vc_average_latency_us = (long) ((vc_disk_read_latency_us + vc_disk_write_latency_us) / ((double) vc_disk_read_iops + vc_disk_write_iops));
        }
    }

    /**
     * Loads the parent's fields, then this class's by column name, so the order here need not
     * match `columns()`; the "tru" and "tru_pinned" columns are recombined into one estimate
     * object.
     */
    @Override
    public void setDataPoint(ResultSet rs) throws SQLException
    {
        super.setDataPoint(rs);

        vcenter_uuid = rs.getString("vcenter_uuid");
        tru.setEstimates(rs.getInt("tru"), rs.getInt("tru_pinned"));
        provisioned_bytes = rs.getLong("provisioned_bytes");
        pinning_written_bytes = rs.getLong("pinning_written_bytes");

        vc_cpu_usage_1000 = rs.getLong("vc_cpu_usage_1000");
        vc_cpu_swap_wait_us = rs.getLong("vc_cpu_swap_wait_us");
        vc_cpu_ready_us = rs.getLong("vc_cpu_ready_us");
        vc_cpu_usage_mhz = rs.getLong("vc_cpu_usage_mhz");
        vc_mem_usage_mb = rs.getDouble("vc_mem_usage_mb");
        vc_mem_usage_1000 = rs.getLong("vc_mem_usage_1000");

        vc_disk_read_iops = rs.getLong("vc_disk_read_iops");
        vc_disk_read_latency_us = rs.getLong("vc_disk_read_latency_us");
        vc_disk_write_iops = rs.getLong("vc_disk_write_iops");
        vc_disk_write_latency_us = rs.getLong("vc_disk_write_latency_us");
        vc_average_latency_us = rs.getLong("vc_average_latency_us");
        vc_average_read_latency_us = rs.getLong("vc_average_read_latency_us");
        vc_average_write_latency_us = rs.getLong("vc_average_write_latency_us");
        aligned_bytes_written_ps = rs.getLong("aligned_bytes_written_ps");
        aligned_bytes_read_ps = rs.getLong("aligned_bytes_read_ps");

        snapshot_only_written_bytes = rs.getLong("snapshot_only_written_bytes");
        snapshot_only_written_physical_bytes = rs.getLong("snapshot_only_written_physical_bytes");

        live_mapped_bytes = rs.getLong("live_mapped_bytes");

        // The unprefixed replication columns feed the `src_repl_*` fields, which mirrors how
        // `populatePreparedStatement()` writes them back.
        src_repl_total_bytes_remaining = rs.getLong("repl_total_bytes_remaining");
        src_repl_logical_throughput = rs.getLong("repl_logical_throughput");
        src_repl_physical_throughput = rs.getLong("repl_physical_throughput");
        dst_repl_total_bytes_remaining = rs.getLong("dst_repl_total_bytes_remaining");
        dst_repl_logical_throughput = rs.getLong("dst_repl_logical_throughput");
        dst_repl_physical_throughput = rs.getLong("dst_repl_physical_throughput");
        src_oneshot_repl_total_bytes_remaining = rs.getLong("src_oneshot_repl_total_bytes_remaining");
        src_oneshot_repl_logical_throughput = rs.getLong("src_oneshot_repl_logical_throughput");
        src_oneshot_repl_physical_throughput = rs.getLong("src_oneshot_repl_physical_throughput");
        dst_oneshot_repl_total_bytes_remaining = rs.getLong("dst_oneshot_repl_total_bytes_remaining");
        dst_oneshot_repl_logical_throughput = rs.getLong("dst_oneshot_repl_logical_throughput");
        dst_oneshot_repl_physical_throughput = rs.getLong("dst_oneshot_repl_physical_throughput");

        // Thick provisioned file count
        numThickProvisionedFiles = rs.getLong(NUMBER_OF_THICK_PROVISIONED_FILES);

        // Compression ratio
        compressed_space_used_live = rs.getLong(COMPRESSED_SPACE_USED_LIVE);
        compressed_space_used_snapshot_only = rs.getLong(COMPRESSED_SPACE_USED_SNAPSHOT_ONLY);

        // vm migration stats
        src_migration_total_bytes_remaining = rs.getLong(SRC_MIGRATION_TOTAL_BYTES_REMAINING);
        src_migration_logical_throughput = rs.getLong(SRC_MIGRATION_LOGICAL_THROUGHPUT);
        src_migration_physical_throughput = rs.getLong(SRC_MIGRATION_PHYSICAL_THROUGHPUT);

        // space
        logical_space_used_live_unshared = rs.getLong(LOGICAL_SPACE_USED_LIVE_UNSHARED);
        logical_space_used_snapshot_only_unshared = rs.getLong(LOGICAL_SPACE_USED_SNAPSHOT_ONLY_SHARED);
        physical_space_used_live_unshared = rs.getLong(PHYSICAL_SPACE_USED_LIVE_UNSHARED);
        physical_space_used_snapshot_only_unshared = rs.getLong(PHYSICAL_SPACE_USED_SNAPSHOT_ONLY_SHARED);
        // sync repl role
        sync_repl_is_primary = rs.getInt(SYNC_REPL_IS_PRIMARY_STR);
    }

    /**
     * Binds this class's values at the shared `pos` index that the parent call has already
     * advanced past its own columns, so the call to super must come first and the binding order
     * must follow `NORMALIZED_VM_COLUMNS`.
     */
    @Override
    public void populatePreparedStatement(PreparedStatement stmt, Connection conn)
            throws SQLException
    {
        super.populatePreparedStatement(stmt, conn);

        // Enforced only when the JVM runs with assertions enabled; physical snapshot-only bytes
        // are expected never to exceed logical ones.
        assert snapshot_only_written_bytes >= snapshot_only_written_physical_bytes
                : "Snapshot only written logical bytes less than physical written bytes";

        // Each bind uses `pos++`, so inserting, removing or reordering a single line shifts every
        // later value into the wrong column.
        stmt.setString(pos++, vcenter_uuid);
        // The unpinned estimate goes into "tru" and the pinned one into "tru_pinned", the same
        // pair that `setDataPoint()` reads into `setEstimates`.
        stmt.setInt(pos++, tru.truIfUnpinned());
        stmt.setInt(pos++, tru.truIfPinned());
        stmt.setLong(pos++, provisioned_bytes);

        stmt.setLong(pos++, vc_cpu_usage_1000);
        stmt.setLong(pos++, vc_cpu_swap_wait_us);
        stmt.setLong(pos++, vc_cpu_ready_us);
        stmt.setLong(pos++, vc_cpu_usage_mhz);
        stmt.setDouble(pos++, vc_mem_usage_mb);
        stmt.setLong(pos++, vc_mem_usage_1000);

        stmt.setLong(pos++, vc_disk_read_iops);
        stmt.setLong(pos++, vc_disk_read_latency_us);
        stmt.setLong(pos++, vc_disk_write_iops);
        stmt.setLong(pos++, vc_disk_write_latency_us);
        stmt.setLong(pos++, vc_average_latency_us);
        stmt.setLong(pos++, vc_average_read_latency_us);
        stmt.setLong(pos++, vc_average_write_latency_us);
        stmt.setLong(pos++, aligned_bytes_written_ps);
        stmt.setLong(pos++, aligned_bytes_read_ps);
        stmt.setLong(pos++, pinning_written_bytes);
        stmt.setLong(pos++, snapshot_only_written_bytes);
        stmt.setLong(pos++, snapshot_only_written_physical_bytes);

        stmt.setLong(pos++, live_mapped_bytes);

        stmt.setLong(pos++, src_repl_total_bytes_remaining);
        stmt.setLong(pos++, src_repl_logical_throughput);
        stmt.setLong(pos++, src_repl_physical_throughput);
        stmt.setLong(pos++, dst_repl_total_bytes_remaining);
        stmt.setLong(pos++, dst_repl_logical_throughput);
        stmt.setLong(pos++, dst_repl_physical_throughput);
        stmt.setLong(pos++, src_oneshot_repl_total_bytes_remaining);
        stmt.setLong(pos++, src_oneshot_repl_logical_throughput);
        stmt.setLong(pos++, src_oneshot_repl_physical_throughput);
        stmt.setLong(pos++, dst_oneshot_repl_total_bytes_remaining);
        stmt.setLong(pos++, dst_oneshot_repl_logical_throughput);
        stmt.setLong(pos++, dst_oneshot_repl_physical_throughput);

        // Thick provisioned file count
        stmt.setLong(pos++, numThickProvisionedFiles);

        // Compression ratio
        stmt.setLong(pos++, compressed_space_used_live);
        stmt.setLong(pos++, compressed_space_used_snapshot_only);

        // vm migration stats
        stmt.setLong(pos++, src_migration_total_bytes_remaining);
        stmt.setLong(pos++, src_migration_logical_throughput);
        stmt.setLong(pos++, src_migration_physical_throughput);

        // unshared metrics
        stmt.setLong(pos++, logical_space_used_live_unshared);
        stmt.setLong(pos++, logical_space_used_snapshot_only_unshared);
        stmt.setLong(pos++, physical_space_used_live_unshared);
        stmt.setLong(pos++, physical_space_used_snapshot_only_unshared);

        // sync replication metrics
        stmt.setInt(pos++, sync_repl_is_primary);
    }

    /**
     * Extends the parent's literal VALUES text in the shared `builder` with this class's values,
     * in column order, and returns that same builder.
     */
    @Override
    public StringBuilder insertValues()
    {
        super.insertValues();
        // The leading comma separates these values from the parent's; the uuid is the only value
        // wrapped in quotes, and the numbers are written through string concatenation.
        builder.append(",").append("'" + vcenter_uuid + "',").append(tru.truIfUnpinned() + ",").append(tru.truIfPinned() + ",").
        append(provisioned_bytes + ",").append(vc_cpu_usage_1000 + ",").
        append(vc_cpu_swap_wait_us + ",").append(vc_cpu_ready_us + ",").
        append(vc_cpu_usage_mhz + ",").append(vc_mem_usage_mb + ",").append(vc_mem_usage_1000 + ",").
        append(vc_disk_read_iops + ",").
        append(vc_disk_read_latency_us + ",").append(vc_disk_write_iops + ",").
        append(vc_disk_write_latency_us + ",").append(vc_average_latency_us + ",").
        append(vc_average_read_latency_us + ",").append(vc_average_write_latency_us + ",").
        append(aligned_bytes_written_ps + ",").append(aligned_bytes_read_ps + ",").
        append(pinning_written_bytes + ",").
        append(snapshot_only_written_bytes + ",").
        append(snapshot_only_written_physical_bytes + ",").
        append(live_mapped_bytes + ",").
        append(src_repl_total_bytes_remaining + ",").
        append(src_repl_logical_throughput + ",").
        append(src_repl_physical_throughput + ",").
        append(dst_repl_total_bytes_remaining + ",").
        append(dst_repl_logical_throughput + ",").
        append(dst_repl_physical_throughput + ",").
        append(src_oneshot_repl_total_bytes_remaining + ",").
        append(src_oneshot_repl_logical_throughput + ",").
        append(src_oneshot_repl_physical_throughput + ",").
        append(dst_oneshot_repl_total_bytes_remaining + ",").
        append(dst_oneshot_repl_logical_throughput + ",").
        append(dst_oneshot_repl_physical_throughput + ",").
        append(numThickProvisionedFiles + ",").
        append(compressed_space_used_live + ",").
        append(compressed_space_used_snapshot_only + ",").
        // vm migration stats
        append(src_migration_total_bytes_remaining + ",").
        append(src_migration_logical_throughput + ",").
        append(src_migration_physical_throughput + ",").
        // unshared metrics
        append(logical_space_used_live_unshared + ",").
        append(logical_space_used_snapshot_only_unshared + ",").
        append(physical_space_used_live_unshared + ",").
        append(physical_space_used_snapshot_only_unshared + ", ").
        // sync repl role
        append(sync_repl_is_primary);
        return builder;
    }

    /**
     * Folds another data point into this VM total: it sums space, aligned-byte and vCenter disk
     * counters, replaces `live_mapped_bytes`, and then recalculates the latency averages from the
     * new sums.
     */
    public void add(PerfStatsNormalizedVdDataPoint other, HypervisorType hvType) {
        super.add(other, hvType);
        provisioned_bytes += other.provisioned_bytes;
        pinning_written_bytes += other.pinning_written_bytes;
        snapshot_only_written_bytes += other.snapshot_only_written_bytes;
        snapshot_only_written_physical_bytes += other.snapshot_only_written_physical_bytes;

        // live mapped bytes are not summed; the value of the last vd is taken.
        live_mapped_bytes = other.live_mapped_bytes;
        aligned_bytes_written_ps += other.aligned_bytes_written_ps;
        aligned_bytes_read_ps += other.aligned_bytes_read_ps;

        // The other point's op counts are added into this point's iops fields, so both latency sum
        // and op count grow together and the averages stay weighted correctly.
        vc_disk_read_iops += other.vc_disk_read_ops;
        vc_disk_read_latency_us += other.vc_disk_read_latency_us;
        vc_disk_write_iops += other.vc_disk_write_ops;
        vc_disk_write_latency_us += other.vc_disk_write_latency_us;
        // Recomputes only after all sums are updated, so the averages reflect the combined totals
        // rather than any single data point.
        recalculate(hvType);
    }

    /*
     * Adds only the vCenter disk stats of a vd and recalculates the averages.
     */
    public void addVcenterStats(PerfStatsNormalizedVdDataPoint dp, HypervisorType hvType)
    {
        // Takes only the four disk counters, leaving space and aligned-byte totals unchanged,
        // which is the difference from `add()`.
        vc_disk_read_iops += dp.vc_disk_read_ops; 
        vc_disk_read_latency_us += dp.vc_disk_read_latency_us;
        vc_disk_write_iops += dp.vc_disk_write_ops;
        vc_disk_write_latency_us += dp.vc_disk_write_latency_us;
        recalculate(hvType);
    }

    /**
     * Overwrites the six CPU and memory counters with the given values without any unit
     * conversion; the swap-wait and ready arguments are stored directly into the `_us` fields.
     */
    public void setVCenterStats(long cpu_usage_1000, long cpu_swap_wait_1000, long cpu_ready_1000,
            long cpu_usage_mhz, double mem_usage_mb, long mem_usage_1000)
    {
        vc_cpu_usage_1000 = cpu_usage_1000;
        vc_cpu_swap_wait_us = cpu_swap_wait_1000;
        vc_cpu_ready_us = cpu_ready_1000;
        vc_cpu_usage_mhz = cpu_usage_mhz;
        vc_mem_usage_mb = mem_usage_mb;
        vc_mem_usage_1000 =  mem_usage_1000;
    }

    /**
     * Produces a readable "name = value" list after the parent's text; the field order here is
     * independent of `columns()`, and the `src_repl_*` fields are labelled with the unprefixed
     * column names.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());

        sb.append(", vcenter_uuid = ");
        sb.append(vcenter_uuid);

        sb.append(", tru = ");
        sb.append(tru.truIfUnpinned());

        sb.append(", tru_pinned = ");
        sb.append(tru.truIfPinned());

        sb.append(", provisioned_bytes = ");
        sb.append(provisioned_bytes);

        sb.append(", pinning_written_bytes = ");
        sb.append(pinning_written_bytes);

        sb.append(", snapshot_only_written_bytes = ");
        sb.append(snapshot_only_written_bytes);

        sb.append(", snapshot_only_written_physical_bytes = ");
        sb.append(snapshot_only_written_physical_bytes);

        sb.append(", live_mapped_bytes = ");
        sb.append(live_mapped_bytes);

        sb.append(", vc_cpu_usage_1000 = ");
        sb.append(vc_cpu_usage_1000);

        sb.append(", vc_cpu_swap_wait_us = ");
        sb.append(vc_cpu_swap_wait_us);

        sb.append(", vc_cpu_ready_us = ");
        sb.append(vc_cpu_ready_us);

        sb.append(", vc_cpu_usage_mhz = ");
        sb.append(vc_cpu_usage_mhz);

        sb.append(", vc_mem_usage_mb = ");
        sb.append(vc_mem_usage_mb);

        sb.append(", vc_mem_usage_1000 = ");
        sb.append(vc_mem_usage_1000);

        sb.append(", vc_disk_read_iops = ");
        sb.append(vc_disk_read_iops);

        sb.append(", vc_disk_read_latency_us = ");
        sb.append(vc_disk_read_latency_us);

        sb.append(", vc_disk_write_iops = ");
        sb.append(vc_disk_write_iops);

        sb.append(", vc_disk_write_latency_us = ");
        sb.append(vc_disk_write_latency_us);

        sb.append(", vc_average_latency_us = ");
        sb.append(vc_average_latency_us);

        sb.append(", vc_average_read_latency_us = ");
        sb.append(vc_average_read_latency_us);

        sb.append(", vc_average_write_latency_us = ");
        sb.append(vc_average_write_latency_us);

        sb.append(", aligned_bytes_written_ps = ");
        sb.append(aligned_bytes_written_ps);

        sb.append(", aligned_bytes_read_ps = ");
        sb.append(aligned_bytes_read_ps);

        // Labels come from the column-name constants, so the printed names match the database
        // columns.
        sb.append(", ");
        sb.append(REPL_TOTAL_BYTES_REMAINING_COL_NAME);
        sb.append(" = ");
        sb.append(src_repl_total_bytes_remaining);

        sb.append(", ");
        sb.append(REPL_LOGICAL_THROUGHPUT_COL_NAME);
        sb.append(" = ");
        sb.append(src_repl_logical_throughput);

        sb.append(", ");
        sb.append(REPL_PHYSICAL_THROUGHPUT_COL_NAME);
        sb.append(" = ");
        sb.append(src_repl_physical_throughput);

        sb.append(", ");
        sb.append(DST_REPL_TOTAL_BYTES_REMAINING_COL_NAME);
        sb.append(" = ");
        sb.append(dst_repl_total_bytes_remaining);

        sb.append(", ");
        sb.append(DST_REPL_LOGICAL_THROUGHPUT_COL_NAME);
        sb.append(" = ");
        sb.append(dst_repl_logical_throughput);

        sb.append(", ");
        sb.append(DST_REPL_PHYSICAL_THROUGHPUT_COL_NAME);
        sb.append(" = ");
        sb.append(dst_repl_physical_throughput);

        sb.append(", ");
        sb.append(SRC_ONESHOT_REPL_TOTAL_BYTES_REMAINING_COL_NAME);
        sb.append(" = ");
        sb.append(src_oneshot_repl_total_bytes_remaining);

        sb.append(", ");
        sb.append(SRC_ONESHOT_REPL_LOGICAL_THROUGHPUT_COL_NAME);
        sb.append(" = ");
        sb.append(src_oneshot_repl_logical_throughput);

        sb.append(", ");
        sb.append(SRC_ONESHOT_REPL_PHYSICAL_THROUGHPUT_COL_NAME);
        sb.append(" = ");
        sb.append(src_oneshot_repl_physical_throughput);

        sb.append(", ");
        sb.append(DST_ONESHOT_REPL_TOTAL_BYTES_REMAINING_COL_NAME);
        sb.append(" = ");
        sb.append(dst_oneshot_repl_total_bytes_remaining);

        sb.append(", ");
        sb.append(DST_ONESHOT_REPL_LOGICAL_THROUGHPUT_COL_NAME);
        sb.append(" = ");
        sb.append(dst_oneshot_repl_logical_throughput);

        sb.append(", ");
        sb.append(DST_ONESHOT_REPL_PHYSICAL_THROUGHPUT_COL_NAME);
        sb.append(" = ");
        sb.append(dst_oneshot_repl_physical_throughput);

        // Thick provisioned file count metric.
        sb.append(", ");
        sb.append(NUMBER_OF_THICK_PROVISIONED_FILES);
        sb.append(" = ");
        sb.append(numThickProvisionedFiles);

        // Compression ratio metrics
        sb.append(", ");
        sb.append(COMPRESSED_SPACE_USED_LIVE);
        sb.append(" = ");
        sb.append(compressed_space_used_live);

        sb.append(", ");
        sb.append(COMPRESSED_SPACE_USED_SNAPSHOT_ONLY);
        sb.append(" = ");
        sb.append(compressed_space_used_snapshot_only);

        // Migration stats
        sb.append(", ");
        sb.append(SRC_MIGRATION_TOTAL_BYTES_REMAINING);
        sb.append(" = ");
        sb.append(src_migration_total_bytes_remaining);

        sb.append(", ");
        sb.append(SRC_MIGRATION_LOGICAL_THROUGHPUT);
        sb.append(" = ");
        sb.append(src_migration_logical_throughput);

        sb.append(", ");
        sb.append(SRC_MIGRATION_PHYSICAL_THROUGHPUT);
        sb.append(" = ");
        sb.append(src_migration_physical_throughput);

        // sync repl role
        sb.append(", ");
        // The raw -1/0/1 code is printed, not the mapped `SyncReplRole`.
        sb.append(SYNC_REPL_IS_PRIMARY_STR);
        sb.append(" = ");
        sb.append(sync_repl_is_primary);

        sb.append(", ");
        sb.append(LOGICAL_SPACE_USED_LIVE_UNSHARED);
        sb.append(" = ");
        sb.append(logical_space_used_live_unshared);

        sb.append(", ");
        sb.append(LOGICAL_SPACE_USED_SNAPSHOT_ONLY_SHARED);
        sb.append(" = ");
        sb.append(logical_space_used_snapshot_only_unshared);

        sb.append(", ");
        sb.append(PHYSICAL_SPACE_USED_LIVE_UNSHARED);
        sb.append(" = ");
        sb.append(physical_space_used_live_unshared);

        sb.append(", ");
        sb.append(PHYSICAL_SPACE_USED_SNAPSHOT_ONLY_SHARED);
        sb.append(" = ");
        sb.append(physical_space_used_snapshot_only_unshared);

        return sb.toString();
    }

    /***********************************************************
     * These methods create API model VM performance stats.
     ****************************************************************/

    public void buildVMPerfSlice(VirtualMachine vm, PerfStatsNormalizedVmDataPoint dpStart,
            Metric metric, Uuid contributor)
    {
        // Builds a v110 slice without replication data points and stores it on the VM, replacing
        // any previous stat.
        vm.setStat(createVMPerfSlice(dpStart, metric, contributor, null /* replDps */));
    }

    /**
     * Builds the v110 API stat: the parent fills its part, and this class then adds CPU,
     * alignment, performance-reserve, usage and replication groups, each only when the metric is
     * ALL or the matching value. `replDps` is not read in this version.
     */
    public VirtualMachineStat createVMPerfSlice(
            PerfStatsNormalizedVmDataPoint dpStart, Metric metric,
            Uuid contributor,
            List<PerfStatsNormalizedReplDataPoint> replDps)
    {
        // A null metric is treated as a request for every group.
        metric = (metric == null) ? Metric.ALL : metric;

        // The parent creates the stat object, so groups filled there are kept and this method only
        // adds to it.
        VirtualMachineStat ret = super.createVMPerfSlice(dpStart, metric, contributor);
        if ((metric == Metric.ALL) || (metric == Metric.HOST_CPU_MEMORY)) {
            ret.setCpuPercent(Util.convertMicroToMilliDouble(vc_cpu_usage_1000));
            ret.setReadyPercent(Util.convertMicroToMilliDouble(vc_cpu_ready_us));
            ret.setSwapWaitPercent(Util.convertMicroToMilliDouble(vc_cpu_swap_wait_us));

            // Example: 600 aligned read plus 150 aligned written bytes/s out of 1,000 total
            // bytes/s gives 75.0 percent.
            long alignedBytes = aligned_bytes_read_ps + aligned_bytes_written_ps;
            long totalBytes = read_bytes_ps + write_bytes_ps;
            // 100 percent is the value reported when nothing was read or written in the interval.
            double percentAligned = 100.0;
            // if there has been no IO in the period, avoid dividing by zero.
            if (totalBytes != 0) {
                percentAligned = ((double) alignedBytes / totalBytes) * 100.0;
            }
            ret.setIoAlignedPercent(percentAligned);
        }
        if ((metric == Metric.ALL) || (metric == Metric.PERFORMANCE_RESOURCE)) {
            // v110 reports both the auto-allocated and pinned estimates regardless of how the VM
            // is actually placed.
            ret.setPerformanceReserveAutoAllocated(Util.convertTRUS10Kto100(tru.truIfUnpinned()));
            ret.setPerformanceReservePinned(Util.convertTRUS10Kto100(tru.truIfPinned()));
        }
        if ((metric == Metric.ALL) || (metric == Metric.USAGE)) {
            ret.setSpaceUsedLiveGiB(Util.convertBytesToGB(this.live_bytes));
            ret.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGB(this.live_vmware_snapshot_bytes));
            ret.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGB(this.snapshot_only_written_bytes));
            ret.setSpaceProvisionedGiB(Util.convertBytesToGB(this.provisioned_bytes));
        }
        if ((metric == Metric.ALL) || (metric == Metric.BYTES_REMAINING)) {
            // The replication group is created lazily and shared, so the blocks below can fill it
            // in any combination without overwriting each other's object.
            if (ret.getReplication() == null) {
                ret.setReplication(new ReplicationStat());
            }
            ret.getReplication().setBytesRemainingMB(Util.convertBytesToMB(this.src_repl_total_bytes_remaining));
        }
        if ((metric == Metric.ALL) || (metric == Metric.REPLICATION_RATE)) {
            if (ret.getReplication() == null) {
                ret.setReplication(new ReplicationStat());
            }
            ret.getReplication().setThroughputLogicalMBps(Util.convertBytesToMB(this.src_repl_logical_throughput));
            ret.getReplication().setThroughputPhysicalMBps(Util.convertBytesToMB(this.src_repl_physical_throughput));
        }
        if ((metric == Metric.ALL) || (metric == Metric.REPLICATION_RATE_INCOMING)) {
            if (ret.getReplication() == null) {
                ret.setReplication(new ReplicationStat());
            }
            ret.getReplication().setThroughputIncomingLogicalMBps(
                    Util.convertBytesToMB(this.dst_repl_logical_throughput));
            ret.getReplication().setThroughputIncomingPhysicalMBps(
                    Util.convertBytesToMB(this.dst_repl_physical_throughput));
        }

        return ret;
    }


    /**
     * v310 counterpart of `buildVMPerfSlice`, using `addStat`, so repeated calls accumulate stats
     * on the VM instead of replacing one.
     */
    public void buildVMPerfSlice310(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine vm, PerfStatsNormalizedVmDataPoint dpStart,
            Metric metric, com.pelvemex.api.rest.vcommon.dto.Uuid contributor, boolean isTopContributorRequest, boolean isPinned) {
        vm.addStat(createVMPerfSlice310(dpStart, metric, contributor, isTopContributorRequest, isPinned, null /* replDps */));
    }


    /**
     * Builds the v310 API stat; compared with v110 it adds memory and MHz, picks the
     * performance-reserve figure by placement, uses GiB and thinned-VM space overrides, adds
     * compression and clone-dedup factors and migration figures, merges replication data points,
     * and always sets the sync role and unshared space.
     */
    public com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat createVMPerfSlice310(
            PerfStatsNormalizedVmDataPoint dpStart, final Metric metric,
            com.pelvemex.api.rest.vcommon.dto.Uuid contributor, boolean isTopContributorRequest,
            boolean isPinned, List<PerfStatsNormalizedReplDataPoint> replDps) {
        // A local copy is used because the parameter is final; a null metric selects all groups.
        Metric vmMetric =  (metric == null) ? Metric.ALL : metric;

        // `isTopContributorRequest` is passed only to the parent; this method's own groups do not
        // depend on it.
        com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat ret = super.createVMPerfSlice310(dpStart, vmMetric, contributor, isTopContributorRequest);
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.HOST_CPU_MEMORY)) {
            ret.setCpuPercent(Util.convertMicroToMilliDouble(vc_cpu_usage_1000));
            ret.setReadyPercent(Util.convertMicroToMilliDouble(vc_cpu_ready_us));
            ret.setSwapWaitPercent(Util.convertMicroToMilliDouble(vc_cpu_swap_wait_us));
            ret.setCpuUsageMhz((double) vc_cpu_usage_mhz);
            ret.setMemoryUsageMiB(vc_mem_usage_mb);
            ret.setMemoryUsagePercent(Util.convertMicroToMilliDouble(vc_mem_usage_1000));

            double percentAligned = 100.0;
            if (read_bytes_ps + write_bytes_ps > 0) {
                percentAligned =
                        ((double) (aligned_bytes_read_ps + aligned_bytes_written_ps)/
                            (read_bytes_ps + write_bytes_ps)) * 100.0;
            }
            ret.setIoAlignedPercent(percentAligned);
        }
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.PERFORMANCE_RESOURCE)) {
            // Both "if" figures are always reported, while only the one matching `isPinned` is
            // copied into the actual reserve, and the other is left at 0.0.
            double ifPinnedVal = Util.convertTRUS10Kto100(tru.truIfPinned());
            double ifUnpinnedVal = Util.convertTRUS10Kto100(tru.truIfUnpinned());
            ret.setPerformanceReserveIfAutoAllocated(ifUnpinnedVal);
            ret.setPerformanceReserveIfPinned(ifPinnedVal);
            ret.setPerformanceReserveAutoAllocated(0.0);
            ret.setPerformanceReservePinned(0.0);
            if (isPinned) {
                ret.setPerformanceReservePinned(ifPinnedVal);
            } else {
                ret.setPerformanceReserveAutoAllocated(ifUnpinnedVal);
            }
        }
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.USAGE)) {
            // The collector's map of thinned VMs is keyed by the contributor uuid; when it has an
            // entry, every space figure below is taken from that entry instead of from this row.
            Map<String, Collector.DefaultVmSpaceAttributes> vmThinMap = getCollector().getVmsMadeThinMap();
            // An empty map skips the lookup, leaving `updatedSpaceAttrs` null so this row's own
            // values are used.
            Collector.DefaultVmSpaceAttributes updatedSpaceAttrs = (vmThinMap.isEmpty() ? null :
                            vmThinMap.get(contributor.getUuid()));
            // for VMs that have been thinned, report the space attributes recorded for them.
            long liveBytes = (updatedSpaceAttrs != null) ? updatedSpaceAttrs.live_bytes :
                live_bytes;
            long livePhysicalBytes = (updatedSpaceAttrs != null) ? updatedSpaceAttrs.live_physical_bytes :
                live_physical_bytes;
            long snapshotOnlyWrittenBytes = (updatedSpaceAttrs != null) ? updatedSpaceAttrs.snapshot_only_written_bytes :
                snapshot_only_written_bytes;
            long snapshotOnlyWrittenPhysicalBytes = (updatedSpaceAttrs != null) ? updatedSpaceAttrs.snapshot_only_written_physical_bytes :
                snapshot_only_written_physical_bytes;
            long logicalUniqueSpaceUsed = (updatedSpaceAttrs != null) ? updatedSpaceAttrs.logical_unique_space_used :
                logical_unique_space_used;
            long liveMappedBytes = (updatedSpaceAttrs != null) ? updatedSpaceAttrs.live_mapped_bytes :
                live_mapped_bytes;
            long compressedSpaceUsedLive = (updatedSpaceAttrs != null) ?
                updatedSpaceAttrs.compressed_space_used_live : compressed_space_used_live;
            long compressedSpaceUsedSnapshotOnly = (updatedSpaceAttrs != null) ?
                updatedSpaceAttrs.compressed_space_used_snapshot_only : compressed_space_used_snapshot_only;
            ret.setSpaceUsedLiveGiB(Util.convertBytesToGiB(liveBytes));
            ret.setSpaceUsedLivePhysicalGiB(Util.convertBytesToGiB(livePhysicalBytes));

            // Used space is live plus snapshot-only written bytes, computed separately for logical
            // and physical.
            long usedSpace = liveBytes + snapshotOnlyWrittenBytes;
            ret.setSpaceUsedGiB(Util.convertBytesToGiB(usedSpace));
            long usedPhysicalSpace = livePhysicalBytes + snapshotOnlyWrittenPhysicalBytes;
            ret.setSpaceUsedPhysicalGiB(Util.convertBytesToGiB(usedPhysicalSpace));
            // The factor falls back to 1.0 when there is nothing used or nothing compressed, which
            // avoids dividing by zero; otherwise, for example, 300 GiB used over 100 GiB
            // compressed gives 3.0.
            if ((usedSpace == 0) || (compressedSpaceUsedLive + compressedSpaceUsedSnapshotOnly == 0)) {
                ret.setCompressionFactor(1.0);
            } else {
                ret.setCompressionFactor((double) usedSpace / (compressedSpaceUsedLive + compressedSpaceUsedSnapshotOnly));
            }
            ret.setLiveLogicalFootprint(Util.convertBytesToGiB(liveMappedBytes));

            // The clone-dedup factor is reported only when a mode is known and it is not
            // all-flash; a null mode or the all-flash mode reports 1.0.
            FilesystemSpaceAccountingMode spaceAccountingMode = getSpaceAccountingMode();
            if ((spaceAccountingMode != null)
                    && (spaceAccountingMode != FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_ALL_FLASH)) {
                ret.setCloneDedupFactor(clone_dedup_factor);
            } else {
                ret.setCloneDedupFactor(1.0);
            }
            ret.setCompressedSpaceUsedLive(Util.convertBytesToGiB(compressedSpaceUsedLive));
            ret.setCompressedSpaceUsedSnapshotOnly(Util.convertBytesToGiB(compressedSpaceUsedSnapshotOnly));
            ret.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGiB(live_vmware_snapshot_bytes));
            ret.setSpaceUsedSnapshotsHypervisorPhysicalGiB(Util.convertBytesToGiB(live_vmware_snapshot_physical_bytes));
            ret.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGiB(snapshotOnlyWrittenBytes));
            ret.setSpaceUsedSnapshotsPelvemexPhysicalGiB(Util.convertBytesToGiB(snapshotOnlyWrittenPhysicalBytes));
            ret.setSpaceProvisionedGiB(Util.convertBytesToGiB(provisioned_bytes));
            // Called after every space setter so that it sees a fully populated stat.
            ret.setSpaceSavingsFactor(getSpaceSavingsFactor(ret));
            // Checks that the logical, physical and compressed figures agree with each other,
            // using the possibly overridden values, and reports through this class's logger.
            Util.assertForSpaceAccountingStats(usedSpace, logicalUniqueSpaceUsed, liveBytes, livePhysicalBytes,
                    snapshotOnlyWrittenPhysicalBytes, snapshotOnlyWrittenBytes,
                    compressedSpaceUsedLive, compressedSpaceUsedSnapshotOnly,
                    logger, "PerfStatsNormalizedVmDataPoint");
        }
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.BYTES_REMAINING)) {
            if (ret.getReplication() == null) {
                ret.setReplication(new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat());
            }
            ret.getReplication().setBytesRemainingMB(Util.convertBytesToMB(this.src_repl_total_bytes_remaining));
        }
        // A BYTES_REMAINING request also fills the incoming remaining figure, and further down the
        // migration remaining figure, not just the outgoing one.
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.BYTES_REMAINING_INCOMING) || (vmMetric == Metric.BYTES_REMAINING)) {
            if (ret.getReplication() == null) {
                ret.setReplication(new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat());
            }
            ret.getReplication().setBytesRemainingIncomingMB(Util.convertBytesToMB(this.dst_repl_total_bytes_remaining));
        }
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.REPLICATION_RATE)) {
            if (ret.getReplication() == null) {
                ret.setReplication(new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat());
            }
            ret.getReplication().setThroughputLogicalMBps(Util.convertBytesToMB(this.src_repl_logical_throughput));
            ret.getReplication().setThroughputPhysicalMBps(Util.convertBytesToMB(this.src_repl_physical_throughput));
            // Integer division in seconds; for example, 600,000,000 bytes remaining at 2,000,000
            // bytes/s gives 300. When the throughput is zero or less, the time remaining is left
            // unset.
            if (src_repl_logical_throughput > 0) {
                ret.getReplication().setTimeRemainingSeconds(src_repl_total_bytes_remaining / src_repl_logical_throughput);
            }
        }
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.REPLICATION_RATE_INCOMING)) {
            if (ret.getReplication() == null) {
                ret.setReplication(new com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat());
            }
            ret.getReplication().setThroughputIncomingLogicalMBps(Util.convertBytesToMB(this.dst_repl_logical_throughput));
            ret.getReplication().setThroughputIncomingPhysicalMBps(Util.convertBytesToMB(this.dst_repl_physical_throughput));
        }

        // Migration figures get their own lazily created group, filled by the migration metrics
        // and also by the matching replication metrics.
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.MIGRATION_BYTES_REMAINING) || (vmMetric == Metric.BYTES_REMAINING)) {
            if (ret.getMigration() == null) {
                ret.setMigration(new MigrationStat());
            }
            ret.getMigration().setMigrationOutgoingDataRemainingMB(Util.convertBytesToMB(this.src_migration_total_bytes_remaining));
        }
        // REPLICATION_RATE also fills the outgoing migration rates, so a rate request covers both
        // kinds of transfer.
        if ((vmMetric == Metric.ALL) || (vmMetric == Metric.MIGRATION_RATE) || (vmMetric == Metric.REPLICATION_RATE)) {
            if (ret.getMigration() == null) {
                ret.setMigration(new MigrationStat());
            }
            ret.getMigration().setMigrationThroughputOutgoingLogicalMBps(Util.convertBytesToMB(this.src_migration_logical_throughput));
            ret.getMigration().setMigrationThroughputOutgoingPhysicalMBps(Util.convertBytesToMB(this.src_migration_physical_throughput));
        }

        // Replication data points are sorted in place in the caller's list before each one adds
        // its figures to the stat, so their application order follows the outgoing replication
        // configuration order.
        if (CollectionUtils.isNotEmpty(replDps)) {
            this.sortReplDataPointsByReplConfigs(replDps);
            for (PerfStatsNormalizedReplDataPoint repl : replDps) {
                repl.adaptReplStatsToVmPerfSlice(ret);
            }
        }

        // Maps the stored code: 0 gives SECONDARY, 1 gives PRIMARY, and -1 or any other value
        // gives NONE.
        SyncReplRole syncReplRole = SyncReplRole.NONE;
        if (this.sync_repl_is_primary == 0) {
            syncReplRole = SyncReplRole.SECONDARY;
        } else if (this.sync_repl_is_primary == 1) {
            syncReplRole = SyncReplRole.PRIMARY;
        }
        ret.setSyncReplRole(syncReplRole);
        // Set whatever the metric is, so every v310 slice carries the four unshared-space figures
        // in GiB.
        ret.setLogicalSpaceUsedLiveUnshared(Util.convertBytesToGiB(logical_space_used_live_unshared));
        ret.setLogicalSpaceUsedSnapshotUnshared(Util.convertBytesToGiB(logical_space_used_snapshot_only_unshared));
        ret.setPhysicalSpaceUsedLiveUnshared(Util.convertBytesToGiB(physical_space_used_live_unshared));
        ret.setPhysicalSpaceUsedSnapshotUnshared(Util.convertBytesToGiB(physical_space_used_snapshot_only_unshared));
        return ret;
    }

    /**
     * Orders replication data points by the creation time of their outgoing replication
     * configuration, using the filesystem creation time when both have one, and falling back to
     * ascending `replId` when either configuration cannot be found.
     */
    private void sortReplDataPointsByReplConfigs(List<PerfStatsNormalizedReplDataPoint> replDps) {
        if(CollectionUtils.isNotEmpty(replDps)) {
            // `Collections.sort` is stable, so points that compare equal keep their incoming
            // order; each comparison looks both configurations up again through `ReplManager`.
            Collections.sort(replDps, new Comparator<PerfStatsNormalizedReplDataPoint>() {
                @Override
                public int compare(PerfStatsNormalizedReplDataPoint o1, PerfStatsNormalizedReplDataPoint o2) {
                    ReplVmConfiguration vmConfig1 = ReplManager.getInstance().findReplVmConfigurationByReplId(
                            ReplManager.ReplVmConfigurationType.OUTGOING, o1.replId);
                    ReplVmConfiguration vmConfig2 = ReplManager.getInstance().findReplVmConfigurationByReplId(
                            ReplManager.ReplVmConfigurationType.OUTGOING, o2.replId);
                    // Without both configurations, the order falls back to comparing the numeric
                    // replication ids.
                    if ((vmConfig1 == null) || (vmConfig2 == null)) {
                        return o1.replId > o2.replId ? 1 : o1.replId < o2.replId ? -1 : 0;
                    }

                    // A filesystem creation time of zero or less on either side means the
                    // comparison uses the configurations' create time instead.
                    if ((vmConfig1.getFsCreationTimeInMs() > 0) && (vmConfig2.getFsCreationTimeInMs() > 0)) {
                        return vmConfig1.getFsCreationTimeInMs() > vmConfig2.getFsCreationTimeInMs() ? 1
                            : vmConfig1.getFsCreationTimeInMs() < vmConfig2.getFsCreationTimeInMs() ? -1 : 0;
                    }

                    // Each ternary returns 1, -1 or 0 instead of subtracting, which avoids
                    // overflow when two large millisecond values are compared.
                    return vmConfig1.getCreateTime().getTime() > vmConfig2.getCreateTime().getTime() ? 1
                                    : vmConfig1.getCreateTime().getTime() < vmConfig2.getCreateTime().getTime() ? -1 : 0;
                }
            });
        }
    }

    /*********************************************************
     * These methods create VmSo for live monitor.
     *********************************************************/
    public VmSo buildVmSo(VmSo so, PerfStatsNormalizedVmDataPoint dpStart)
    {
        // Fills the live-monitor object with TRU levels and deltas, CPU and latency, alignment and
        // snapshot space from this row, and returns the same object it was given.
        super.buildVmSo(so, dpStart);

        // The parent receives the original, possibly null `dpStart`; only afterwards does a null
        // start fall back to this row, which makes every delta and percentage change below zero.
        if (dpStart == null) {
            dpStart = this;
        }
        // `p` and `pm` hold the current unpinned and pinned levels, while `d` and `dm` hold their
        // change since `dpStart`, all after the same 10K-to-100 scaling.
        so.p = (float)(Util.convertTRUS10Kto100(tru.truIfUnpinned()));
        so.pm = (float)(Util.convertTRUS10Kto100(tru.truIfPinned()));
        // The delta is taken on the raw TRU values before scaling.
        so.d = (float)(Util.convertTRUS10Kto100(tru.truIfUnpinned() - dpStart.tru.truIfUnpinned()));
        so.dm = (float)(Util.convertTRUS10Kto100(tru.truIfPinned() - dpStart.tru.truIfPinned()));

        // Calculate percentage delta of unpinned and pinned TRU
        so.s = (dpStart.tru.truIfUnpinned() > 0) ? (float)(Util.roundToDecimalPlace((double)(tru.truIfUnpinned() - dpStart.tru.truIfUnpinned())/(double)dpStart.tru.truIfUnpinned() * 100.0)) : 0;
        // Percentage change against the start value, rounded by `Util.roundToDecimalPlace`; for
        // example, going from 2,000 to 2,500 gives 25.0. A start of zero or less reports 0.
        so.sm = (dpStart.tru.truIfPinned() > 0) ? (float)(Util.roundToDecimalPlace((double)(tru.truIfPinned() - dpStart.tru.truIfPinned())/(double)dpStart.tru.truIfPinned() * 100.0)) : 0;

        so.a = (float)(Util.convertBytesToGB(provisioned_bytes));
        so.cpuPercentUsage = (float)(Util.convertMicroToMilliDouble(vc_cpu_usage_1000));
        so.cpuReadyMs = (float)(Util.convertMicroToMilliDouble(vc_cpu_ready_us));
        so.cpuSwapMs = (float)(Util.convertMicroToMilliDouble(vc_cpu_swap_wait_us));
        so.hostLatencyMs = (float)(Util.convertMicroToMilliDouble(vc_average_latency_us));
        // The larger of the vCenter and RPC average latencies, converted from µs to ms and
        // multiplied by total iops; for example, 2,000 µs at 50 iops gives 100.
        so.latencyIopsPercent = (float)(Math.max(vc_average_latency_us, rpc_average_latency_us)/1000.0 * total_iops);

        // Computed as a fraction first and then multiplied by 100 on the next line, so no I/O
        // gives 1.0, which becomes 100.
        so.percentAligned = (read_bytes_ps + write_bytes_ps > 0) ? (float)((double) (aligned_bytes_read_ps + aligned_bytes_written_ps) / (read_bytes_ps + write_bytes_ps)) : 1.0f;
        so.percentAligned *= 100;
        so.pelvemexSnapshotSpace = (float)(Util.convertBytesToGB(snapshot_only_written_bytes));
        so.pelvemexSnapshotPhysicalSpace = (float)(Util.convertBytesToGB(snapshot_only_written_physical_bytes));
        so.logicalMappedSpaceUsedLive = (float)Util.convertBytesToGB(live_mapped_bytes);

        return so;
    }

    /****************************************************************
     * Trend
     ****************************************************************/

    @Override
    public void buildTrendDataSo(TrendDataSo so, Metric metric) {

        // Each case fills only the a/b/c slots it uses; metrics not handled here go to the parent.
        switch (metric) {
            case PERFORMANCE_RESOURCE:
                so.a = (float) Util.convertTRUS10Kto100(tru.truIfUnpinned());
                so.b = (float) Util.convertTRUS10Kto100(tru.truIfPinned());
                so.c = (float) 0.0;
                break;

            case HOST_CPU_MEMORY:
                so.a = (float) Util.convertMicroToMilliDouble(vc_cpu_usage_1000);
                so.b = (float) Util.convertMicroToMilliDouble(vc_cpu_ready_us);
                so.c = (float) Util.convertMicroToMilliDouble(vc_cpu_swap_wait_us);
                break;

            // In the USAGE case, `a` is the hypervisor snapshot space, `b` the remaining live
            // space, and `c` the snapshot-only written space, all in GB.
            case USAGE:

                // hypervisor snapshot space is split out of the live space.
                if (this.live_bytes > this.live_vmware_snapshot_bytes) {
                    so.a = (float) Util.convertBytesToGB(this.live_vmware_snapshot_bytes);
                    so.b = (float) (Util.convertBytesToGB(this.live_bytes - this.live_vmware_snapshot_bytes));
                }
                else {
                    // When snapshot bytes are not below live bytes, all live space goes into `b`
                    // and `a` is left as it was.
                    so.b = (float) Util.convertBytesToGB(this.live_bytes);
                }
                so.c = (float) Util.convertBytesToGB(this.snapshot_only_written_bytes);

                // Example: 10 GB live including 4 GB hypervisor snapshot, plus 2 GB snapshot-only,
                // gives a = 4, b = 6, c = 2 and total = 12.
                so.total = (float) Util.convertBytesToGB(this.live_bytes + this.snapshot_only_written_bytes);

                so.c1 = (float) Util.convertBytesToGB(this.snapshot_only_written_physical_bytes);
                so.totalPhysical = (float) Util.convertBytesToGB(this.live_physical_bytes + this.snapshot_only_written_physical_bytes);
                break;

            // Only the outgoing replication figures are charted here; migration and incoming
            // remaining bytes are not.
            case BYTES_REMAINING:
                so.a = (float) Util.convertBytesToMB(src_repl_total_bytes_remaining);
                break;

            case REPLICATION_RATE:
                so.a = (float) Util.convertBytesToMB(src_repl_logical_throughput);
                so.b = (float) Util.convertBytesToMB(src_repl_physical_throughput);
                break;

            case REPLICATION_RATE_INCOMING:
                so.a = (float) Util.convertBytesToMB(dst_repl_logical_throughput);
                so.b = (float) Util.convertBytesToMB(dst_repl_physical_throughput);
                break;

            // Metrics not specific to a VM fall through to the parent.
            default:
                super.buildTrendDataSo(so, metric);
                break;
        }

    }

    /****************************************************************
     * Methods for transactions
     ****************************************************************/

    public void setEndData(ResultSet rsRaw) throws SQLException
    {
        // Wraps the current result-set row in a raw VM point and uses its timestamp as this
        // normalized row's sample time.
        PerfStatsRawVmDataPoint eData = new PerfStatsRawVmDataPoint();
        eData.setDataPoint(rsRaw);
        this.endRawData = eData;
        // The end sample's time becomes the row time; `setStartData()` does not change
        // `sample_ts`.
        this.sample_ts = this.endRawData.sample_ts;
    }

    /**
     * Stores the start sample of the interval; normally paired with `setEndData()` on the same
     * instance.
     */
    public void setStartData(ResultSet rsRaw) throws SQLException
    {
        PerfStatsRawVmDataPoint sData = new PerfStatsRawVmDataPoint();
        sData.setDataPoint(rsRaw);
        this.startRawData = sData;
    }

    /**
     * Asks `GetPerfStatsVmRaw` for the latest stored raw pair for this row's `vcenter_uuid`; the
     * instance it returns carries only the start and end raw data that `normalize()` needs.
     */
    public PerfStatsNormalizedVmDataPoint getRawDataPoints()
    {
        try {
            PerfStatsNormalizedVmDataPoint intervalRow =
                    new GetPerfStatsVmRaw().latest(this.vcenter_uuid);
            return intervalRow;
        } catch (PersistenceException ex) {
            logger.error("Got error while new GetPerfStatsVmRaw().latest()", ex);
        }

        return null;
    }

    /**
     * Turns the latest raw start/end pair into per-second replication and migration throughputs,
     * then recomputes mirror latencies; returns false without changing the throughputs when data
     * is missing or the interval is not positive.
     */
    @Override
    public boolean normalize()
    {
        // All three checks are needed because the lookup can succeed while either end of the pair
        // is still absent.
        PerfStatsNormalizedVmDataPoint rawDp = getRawDataPoints();
        if ((rawDp == null) || (rawDp.startRawData == null) || (rawDp.endRawData == null)) {
            logger.trace("No enough data to calculate the replication stats.");
            return false;
        }

        // The raw pair is adopted onto this instance so that later calls see the same interval
        // used for the rates.
        this.endRawData = rawDp.endRawData;
        this.startRawData = rawDp.startRawData;
        PerfStatsRawVmDataPoint end = (PerfStatsRawVmDataPoint) this.endRawData;
        PerfStatsRawVmDataPoint start = (PerfStatsRawVmDataPoint) this.startRawData;

        // Interval length in seconds from the millisecond timestamps; for example, samples 30,000
        // ms apart give 30.0.
        double duration = (end.sample_ts.getTime() - start.sample_ts.getTime()) / 1000.0;
        // Equal or reversed timestamps are logged as inconsistent and abort, which avoids division
        // by zero or negative rates.
        if (duration <= 0) {
            Log.log(Log.Message.STATS_INCONSISTENT_TIME, new Object[]{ this.endRawData.toString(), this.startRawData.toString() });
            return false;
        }

        // srcRepl
        this.src_repl_total_bytes_remaining = end.srcReplTotalBytesRemaining;
        // Remaining bytes are taken from the end sample as they are, while throughput is the
        // counter increase divided by the interval; for example, 5,000,000 minus 2,000,000 over 30
        // s gives 100,000 bytes/s. A zero or negative difference, such as after a counter reset,
        // leaves the throughput unchanged.
        long diff = end.srcReplLogicalBytesReplicated - start.srcReplLogicalBytesReplicated;
        if (diff > 0) {
            this.src_repl_logical_throughput = (long)(diff / duration);
        }
        diff = end.srcReplPhysicalBytesReplicated - start.srcReplPhysicalBytesReplicated;
        if (diff > 0) {
            this.src_repl_physical_throughput = (long)(diff / duration);
        }

        // dstRepl
        this.dst_repl_total_bytes_remaining = end.dstReplTotalBytesRemaining;
        diff = end.dstReplLogicalBytesReplicated - start.dstReplLogicalBytesReplicated;
        if (diff > 0) {
            this.dst_repl_logical_throughput = (long)(diff / duration);
        }
        diff = end.dstReplPhysicalBytesReplicated - start.dstReplPhysicalBytesReplicated;
        if (diff > 0) {
            this.dst_repl_physical_throughput = (long)(diff / duration);
        }

        // srcOneshotRepl
        this.src_oneshot_repl_total_bytes_remaining = end.srcOneshotReplTotalBytesRemaining;
        diff = end.srcOneshotReplLogicalBytesReplicated - start.srcOneshotReplLogicalBytesReplicated;
        if (diff > 0){
            this.src_oneshot_repl_logical_throughput = (long)(diff / duration);
        }
        diff = end.srcOneshotReplPhysicalBytesReplicated - start.srcOneshotReplPhysicalBytesReplicated;
        if (diff > 0 ){
            this.src_oneshot_repl_physical_throughput = (long)(diff / duration);
        }

        // dstOneshotRepl
        this.dst_oneshot_repl_total_bytes_remaining = end.dstOneshotReplTotalBytesRemaining;
        diff = end.dstOneshotReplLogicalBytesReplicated - start.dstOneshotReplLogicalBytesReplicated;
        if (diff > 0) {
            this.dst_oneshot_repl_logical_throughput = (long)(diff / duration);
        }
        diff = end.dstOneshotReplPhysicalBytesReplicated - start.dstOneshotReplPhysicalBytesReplicated;
        if (diff > 0) {
            this.dst_oneshot_repl_physical_throughput = (long)(diff / duration);
        }

        // vm migration
        this.src_migration_total_bytes_remaining = end.src_migration_total_bytes_remaining;
        diff = end.src_migration_logical_bytes_replicated - start.src_migration_logical_bytes_replicated;
        if (diff > 0) {
            this.src_migration_logical_throughput = (long)(diff / duration);
        }
        diff = end.src_migration_physical_bytes_replicated - start.src_migration_physical_bytes_replicated;
        if (diff > 0) {
            this.src_migration_physical_throughput = (long)(diff / duration);
        }

        // Calls this class's no-argument override, which updates only the mirror latencies; the
        // vCenter averages from `recalculate(HypervisorType)` are not recomputed here.
        recalculate();
        return true;
    }

    /**
     * Derives mirror latencies in µs from nanosecond overhead and RTT sums and operation counts;
     * each value is zeroed first, so a zero count gives 0. This override does not call the
     * parent's version.
     */
    @Override
    protected void recalculate() {

        // The nanosecond sum is integer-divided by 1,000 before the per-operation division; for
        // example, 9,000,000 ns over 30 reads gives 9,000 / 30 = 300 µs.
        mirror_average_read_latency_us = 0;
        if (drpc_read_ops > 0) {
            // our average latencies are returned in ns, we need us.
            mirror_average_read_latency_us = (long) ((drpc_read_mirror_overhead_ns / 1000) / (double) drpc_read_ops);
        }

        // Same rule as the read average: zero write operations give 0.
        mirror_average_write_latency_us = (drpc_write_ops > 0) ? (long) ((drpc_write_mirror_overhead_ns / 1000) / (double) drpc_write_ops) : 0;

        mirror_average_latency_us = 0;
        // Weights each average by its operation count; for example, 300 µs over 30 reads and 600
        // µs over 10 writes gives (9,000 + 6,000) / 40 = 375 µs.
        long dReadWriteOps = drpc_read_ops + drpc_write_ops;
        if (dReadWriteOps > 0) {
            mirror_average_latency_us = (long) (((mirror_average_read_latency_us * drpc_read_ops) + (mirror_average_write_latency_us * drpc_write_ops)) / (double) dReadWriteOps);
        }

        // Round-trip time is averaged over mirrored write operations, not over all writes.
        mirror_average_write_rtt_us = 0;
        if (dwrite_ops_mirrored > 0) {
            mirror_average_write_rtt_us = (long) ((drpc_write_mirror_rtt_ns / 1000) / (double) dwrite_ops_mirrored);
        }
    }

    /**
     * Wraps the static `Util` lookup in an overridable method, so a subclass can supply the mode
     * that decides the clone-dedup factor.
     */
    protected FilesystemSpaceAccountingMode getSpaceAccountingMode() {
        return Util.getFileSystemSpaceAccountingMode();
    }
}
