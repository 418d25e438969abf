/*
 * Holds one sample of storage-system performance counters as public mutable fields and binds them
 * as the parameters of a JDBC statement. A caller fills the fields directly, then calls
 * populatePreparedStatement, which sets every field on consecutive parameter indexes starting at
 * 1, in the same order as the names returned by columns(). A statement whose placeholders follow
 * that name order therefore gets each value in its matching column. hashCode and equals cover the
 * same data fields, so two points are equal only when every counter matches. Adding a field, or
 * moving a column, needs matching edits in the column array and the binding method, and in
 * hashCode and equals if it should count toward equality.
 */
package com.pelvemex.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * There is no constructor and every field starts at 0, so a new instance is an all-zero sample
 * until the caller assigns fields one by one.
 */
public class SystemPerformanceDataPoint {
    /**
     * Read as milliseconds since the epoch: populatePreparedStatement wraps it in
     * java.sql.Timestamp, so 90000 is bound as one and a half minutes after the epoch, while
     * hashCode and equals use the raw long. It is column 1 and parameter 1.
     */
    public long sample_ts = 0;
    public long write_bytes_ps = 0;
    public long read_bytes_ps = 0;
    public long cache_read_bytes_ps = 0;
    /**
     * The int fields, this one included, hold only values in the int range; they are bound with
     * setInt, except norm_operations_read_ops and norm_operations_write_ops, which are widened and
     * bound with setLong.
     */
    public int write_iops = 0;
    public int read_iops = 0;
    public int write_latency_po_us = 0;
    public int read_latency_po_us = 0;
    public int tru = 0;
    public long live_bytes = 0;
    public long live_physical_bytes = 0;
    public long total_mapped_bytes = 0;
    /**
     * This field, clone_dedup_factor, dedup_factor and cache_hit_ratio are the only double fields;
     * they are bound with setDouble and compared bit for bit in equals.
     */
    public double compression_factor = 0.0;
    public double clone_dedup_factor = 0.0;
    /**
     * Declared beside the other factors but bound as column 73, after
     * qos_processing_average_latency_us; declaration order has no effect on the statement, only
     * the ALL_COLUMNS and binding order do.
     */
    public double dedup_factor = 0.0;

    /**
     * Bound as column 74, directly after dedup_factor, not near the space fields declared below.
     */
    public long logical_unique_space_used = 0;

    public long live_vmware_snapshot_bytes = 0;
    public long live_vmware_snapshot_physical_bytes = 0;
    public long snapshot_bytes = 0;
    public long snapshot_physical_bytes = 0;
    public long live_bytes_vm = 0;
    public long live_physical_bytes_vm = 0;
    /**
     * Bound as column 21, after live_physical_bytes_vm and before cache_hit_ratio.
     */
    public int total_latency_po_us = 0;

    /**
     * Bound as column 22; a NaN here equals a NaN in another point, because equals compares raw
     * bits rather than using ==.
     */
    public double cache_hit_ratio = 0.0;
    /**
     * total_iops, total_bytes_ps and the two extent counters are columns 23 to 26, with
     * bytes_in_flash at 27; nothing here derives the totals from the read and write fields, so
     * each is bound exactly as set.
     */
    public int total_iops = 0;
    public long total_bytes_ps = 0;
    public int write_iops_extent = 0;
    public int read_iops_extent = 0;
    public long bytes_in_flash = 0;

    /**
     * Column 28, followed by the five rpc fields as columns 29 to 33.
     */
    public int tru_pinned = 0;

    public int rpc_write_iops = 0;
    public int rpc_read_iops = 0;
    public int rpc_write_latency_po_us = 0;
    public int rpc_read_latency_po_us = 0;
    public int rpc_total_latency_po_us = 0;

    /**
     * The read group is bound in declaration order as columns 34 to 38, with
     * drealstore_file_read_hdd_ns last; the write group follows as 39 to 42.
     */
    public long drpc_read_ops = 0;
    public long drpc_read_ns = 0;
    public long drpc_read_wait_ns = 0;
    public long drpc_read_nfs_ns = 0;
    public long drealstore_file_read_hdd_ns = 0;

    public long drpc_write_ops = 0;
    public long drpc_write_ns = 0;
    public long drpc_write_wait_ns = 0;
    public long drpc_write_nfs_ns = 0;

    /**
     * None of the average fields is computed in this class; each is bound exactly as the caller
     * set it, and an unset one is written as 0. vc_average_latency_us starts this run at column
     * 43.
     */
    public long vc_average_latency_us = 0;
    public long rpc_average_latency_us = 0;
    public long fs_average_latency_us = 0;
    public long hdd_average_latency_us = 0;

    public long rpc_average_read_latency_us = 0;
    public long fs_average_read_latency_us = 0;
    public long hdd_average_read_latency_us = 0;

    public long rpc_average_write_latency_us = 0;
    public long fs_average_write_latency_us = 0;

    /**
     * Columns 52 to 56, in declaration order.
     */
    public long logical_bytes_remaining = 0;
    public long src_logical_throughput = 0;
    public long src_physical_throughput = 0;
    public long dst_logical_throughput = 0;
    public long dst_physical_throughput = 0;

    /**
     * The read and write groups here are columns 57 to 62, in declaration order.
     */
    public long drpc_read_admit_qns = 0;
    public long drpc_read_send_qns = 0;
    public long drpc_read_max_qns = 0;

    public long drpc_write_admit_qns = 0;
    public long drpc_write_send_qns = 0;
    public long drpc_write_max_qns = 0;

    // Normalized QoS performance related
    public int norm_operations_read_ops = 0;
    /**
     * This field and norm_operations_read_ops are int but bound with setLong as columns 66 and 67,
     * while norm_read_iops and norm_write_iops use setInt as columns 68 and 69.
     */
    public int norm_operations_write_ops = 0;
    public int norm_read_iops = 0;
    public int norm_write_iops = 0;
    /**
     * The three qos latencies are bound write, read, total as columns 63 to 65, before the norm
     * counters; the two settings fields and the processing latency come after those counters as
     * columns 70 to 72.
     */
    public long qos_average_write_latency_us = 0;
    public long qos_average_read_latency_us = 0;
    public long qos_average_latency_us = 0;
    public long qos_max_average_settings_us = 0;
    public long qos_min_average_settings_us = 0;
    public long qos_processing_average_latency_us = 0;

    /**
     * Unlike the fields around them, these three have no initializer, but Java defaults long
     * fields to 0, so an unset value is still bound as 0. They are columns 75 to 77.
     */
    public long migration_logical_bytes_remaining;
    public long migration_src_logical_throughput;
    public long migration_src_physical_throughput;

    // Mirror performance related
    public long drpc_read_mirror_overhead_ns = 0; // Nanoseconds of overhead
                                                  // incurred by mirror in the
                                                  // read path
    public long drpc_write_mirror_overhead_ns = 0; // Nanoseconds of overhead
                                                   // incurred by mirror in the
                                                   // write path
    public long drpc_write_mirror_rtt_ns = 0;      // RTT of writes sent to mirror
    public long dread_ops_mirrored = 0;            // Number of read ops mirrored
                                                   // over the interval
    public long dwrite_ops_mirrored = 0;           // Number of write ops mirrored
                                                   // over the interval
    public long mirror_average_latency_us = 0;     // Average time spent by a read
                                                   // or a write to mirror us
    public long mirror_average_read_latency_us = 0;
    public long mirror_average_write_latency_us = 0;
    /**
     * Stored and bound independently of drpc_write_mirror_rtt_ns; nothing in this class converts
     * between the ns and us fields. The nine mirror fields are columns 78 to 86.
     */
    public long mirror_average_write_rtt_us = 0;

    /**
     * The last column and parameter, 87; a field added after it must go at the end of ALL_COLUMNS
     * and after the final setLong so the two lists stay aligned.
     */
    public long total_mapped_bytes_with_full_snapshots = 0;

    /**
     * Returns the raw millisecond value with no conversion; a Timestamp is built only while
     * binding.
     */
    public long getSampleTime() {
        return sample_ts;
    }

    /**
     * Combines every data field except pos in a 31-multiplier chain: result starts at 1 and each
     * step computes 31 * result + h, with int overflow wrapping silently. Field order here differs
     * from the column order and only changes the hash value, not which objects are equal. Because
     * all fields are public and mutable, a point changed after being put in a HashSet or used as a
     * HashMap key keeps its old bucket, so lookups for it will miss.
     */
    @Override
    public int hashCode() {
        // 31 is an odd prime, so each multiply spreads the earlier bits, and it can be computed as
        // (result << 5) - result.
        final int prime = 31;
        int result = 1;
        // A long is folded to an int by xoring its high and low 32 bits: for 0x1_0000_0002 the
        // shift gives 1, the xor gives 0x1_0000_0003, and the cast keeps 3.
        result = prime * result + (int) (bytes_in_flash ^ (bytes_in_flash >>> 32));
        long temp;
        // doubleToLongBits turns the double into its bit pattern before the same fold, matching
        // equals: every NaN maps to one pattern, while 0.0 and -0.0 have different bits.
        temp = Double.doubleToLongBits(cache_hit_ratio);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (int) (cache_read_bytes_ps ^ (cache_read_bytes_ps >>> 32));
        temp = Double.doubleToLongBits(clone_dedup_factor);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(compression_factor);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(dedup_factor);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (int) (drealstore_file_read_hdd_ns ^ (drealstore_file_read_hdd_ns >>> 32));
        result = prime * result + (int) (drpc_read_admit_qns ^ (drpc_read_admit_qns >>> 32));
        result = prime * result + (int) (drpc_read_max_qns ^ (drpc_read_max_qns >>> 32));
        result = prime * result + (int) (drpc_read_nfs_ns ^ (drpc_read_nfs_ns >>> 32));
        result = prime * result + (int) (drpc_read_ns ^ (drpc_read_ns >>> 32));
        result = prime * result + (int) (drpc_read_ops ^ (drpc_read_ops >>> 32));
        result = prime * result + (int) (drpc_read_send_qns ^ (drpc_read_send_qns >>> 32));
        result = prime * result + (int) (drpc_read_wait_ns ^ (drpc_read_wait_ns >>> 32));
        result = prime * result + (int) (drpc_write_admit_qns ^ (drpc_write_admit_qns >>> 32));
        result = prime * result + (int) (drpc_write_max_qns ^ (drpc_write_max_qns >>> 32));
        result = prime * result + (int) (drpc_write_nfs_ns ^ (drpc_write_nfs_ns >>> 32));
        result = prime * result + (int) (drpc_write_ns ^ (drpc_write_ns >>> 32));
        result = prime * result + (int) (drpc_write_ops ^ (drpc_write_ops >>> 32));
        result = prime * result + (int) (drpc_write_send_qns ^ (drpc_write_send_qns >>> 32));
        result = prime * result + (int) (drpc_write_wait_ns ^ (drpc_write_wait_ns >>> 32));
        result = prime * result + (int) (dst_logical_throughput ^ (dst_logical_throughput >>> 32));
        result = prime * result + (int) (dst_physical_throughput ^ (dst_physical_throughput >>> 32));
        result = prime * result + (int) (fs_average_latency_us ^ (fs_average_latency_us >>> 32));
        result = prime * result + (int) (fs_average_read_latency_us ^ (fs_average_read_latency_us >>> 32));
        result = prime * result + (int) (fs_average_write_latency_us ^ (fs_average_write_latency_us >>> 32));
        result = prime * result + (int) (hdd_average_latency_us ^ (hdd_average_latency_us >>> 32));
        result = prime * result + (int) (hdd_average_read_latency_us ^ (hdd_average_read_latency_us >>> 32));
        result = prime * result + (int) (live_bytes ^ (live_bytes >>> 32));
        result = prime * result + (int) (live_bytes_vm ^ (live_bytes_vm >>> 32));
        result = prime * result + (int) (live_physical_bytes ^ (live_physical_bytes >>> 32));
        result = prime * result + (int) (live_physical_bytes_vm ^ (live_physical_bytes_vm >>> 32));
        result = prime * result + (int) (live_vmware_snapshot_bytes ^ (live_vmware_snapshot_bytes >>> 32));
        result =
                prime * result + (int) (live_vmware_snapshot_physical_bytes ^ (live_vmware_snapshot_physical_bytes >>> 32));
        result = prime * result + (int) (logical_bytes_remaining ^ (logical_bytes_remaining >>> 32));
        result = prime * result + (int) (logical_unique_space_used ^ (logical_unique_space_used >>> 32));
        result =
                prime * result + (int) (migration_logical_bytes_remaining ^ (migration_logical_bytes_remaining >>> 32));
        result =
                prime * result + (int) (migration_src_logical_throughput ^ (migration_src_logical_throughput >>> 32));
        result =
                prime * result + (int) (migration_src_physical_throughput ^ (migration_src_physical_throughput >>> 32));
        // Int fields are added directly, since they already fit in the int result and need no
        // folding.
        result = prime * result + norm_operations_read_ops;
        result = prime * result + norm_operations_write_ops;
        result = prime * result + norm_read_iops;
        result = prime * result + norm_write_iops;
        result = prime * result + (int) (qos_average_latency_us ^ (qos_average_latency_us >>> 32));
        result = prime * result + (int) (qos_average_read_latency_us ^ (qos_average_read_latency_us >>> 32));
        result = prime * result + (int) (qos_average_write_latency_us ^ (qos_average_write_latency_us >>> 32));
        result = prime * result + (int) (qos_max_average_settings_us ^ (qos_max_average_settings_us >>> 32));
        result = prime * result + (int) (qos_min_average_settings_us ^ (qos_min_average_settings_us >>> 32));
        result =
                prime * result + (int) (qos_processing_average_latency_us ^ (qos_processing_average_latency_us >>> 32));
        result = prime * result + (int) (read_bytes_ps ^ (read_bytes_ps >>> 32));
        result = prime * result + read_iops;
        result = prime * result + read_iops_extent;
        result = prime * result + read_latency_po_us;
        result = prime * result + (int) (rpc_average_latency_us ^ (rpc_average_latency_us >>> 32));
        result = prime * result + (int) (rpc_average_read_latency_us ^ (rpc_average_read_latency_us >>> 32));
        result = prime * result + (int) (rpc_average_write_latency_us ^ (rpc_average_write_latency_us >>> 32));
        result = prime * result + rpc_read_iops;
        result = prime * result + rpc_read_latency_po_us;
        result = prime * result + rpc_total_latency_po_us;
        result = prime * result + rpc_write_iops;
        result = prime * result + rpc_write_latency_po_us;
        result = prime * result + (int) (sample_ts ^ (sample_ts >>> 32));
        result = prime * result + (int) (snapshot_bytes ^ (snapshot_bytes >>> 32));
        result = prime * result + (int) (snapshot_physical_bytes ^ (snapshot_physical_bytes >>> 32));
        result = prime * result + (int) (src_logical_throughput ^ (src_logical_throughput >>> 32));
        result = prime * result + (int) (src_physical_throughput ^ (src_physical_throughput >>> 32));
        result = prime * result + (int) (total_bytes_ps ^ (total_bytes_ps >>> 32));
        result = prime * result + total_iops;
        result = prime * result + total_latency_po_us;
        result = prime * result + (int) (total_mapped_bytes ^ (total_mapped_bytes >>> 32));
        result = prime * result + tru;
        result = prime * result + tru_pinned;
        result = prime * result + (int) (vc_average_latency_us ^ (vc_average_latency_us >>> 32));
        result = prime * result + (int) (write_bytes_ps ^ (write_bytes_ps >>> 32));
        result = prime * result + write_iops;
        result = prime * result + write_iops_extent;
        result = prime * result + write_latency_po_us;
        result = prime * result + (int) (drpc_read_mirror_overhead_ns ^ (drpc_read_mirror_overhead_ns >>> 32));
        result = prime * result + (int) (drpc_write_mirror_overhead_ns ^ (drpc_write_mirror_overhead_ns >>> 32));
        result = prime * result + (int) (drpc_write_mirror_rtt_ns ^ (drpc_write_mirror_rtt_ns >>> 32));
        result = prime * result + (int) (dread_ops_mirrored ^ (dread_ops_mirrored >>> 32));
        result = prime * result + (int) (dwrite_ops_mirrored ^ (dwrite_ops_mirrored >>> 32));
        result = prime * result + (int) (mirror_average_latency_us ^ (mirror_average_latency_us >>> 32));
        result = prime * result + (int) (mirror_average_read_latency_us ^ (mirror_average_read_latency_us >>> 32));
        result = prime * result + (int) (mirror_average_write_latency_us ^ (mirror_average_write_latency_us >>> 32));
        result = prime * result + (int) (mirror_average_write_rtt_us ^ (mirror_average_write_rtt_us >>> 32));
        // Last term of the chain; any new field meant to affect equality needs a term here as well
        // as a check in equals.
        result = prime * result + (int) (total_mapped_bytes_with_full_snapshots ^ (total_mapped_bytes_with_full_snapshots >>> 32));
        return result;
    }

    /**
     * Returns true only when every field checked below matches, and the set of fields is the same
     * one hashCode uses, so equal points always have equal hash codes. It stops at the first
     * mismatch. pos is not compared, so binding a point does not change whether it equals another.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also accepts an instance of a subclass, which compares equal when all the
        // fields declared here match.
        if (!(obj instanceof SystemPerformanceDataPoint))
            return false;
        SystemPerformanceDataPoint other = (SystemPerformanceDataPoint) obj;
        if (bytes_in_flash != other.bytes_in_flash)
            return false;
        // Doubles are compared by bit pattern rather than ==, so NaN equals NaN and 0.0 differs
        // from -0.0; hashCode uses the same bits, keeping the two methods consistent.
        if (Double.doubleToLongBits(cache_hit_ratio) != Double.doubleToLongBits(other.cache_hit_ratio))
            return false;
        if (cache_read_bytes_ps != other.cache_read_bytes_ps)
            return false;
        if (Double.doubleToLongBits(clone_dedup_factor) != Double.doubleToLongBits(other.clone_dedup_factor))
            return false;
        if (Double.doubleToLongBits(compression_factor) != Double.doubleToLongBits(other.compression_factor))
            return false;
        if (Double.doubleToLongBits(dedup_factor) != Double.doubleToLongBits(other.dedup_factor))
            return false;
        if (drealstore_file_read_hdd_ns != other.drealstore_file_read_hdd_ns)
            return false;
        if (drpc_read_admit_qns != other.drpc_read_admit_qns)
            return false;
        if (drpc_read_max_qns != other.drpc_read_max_qns)
            return false;
        if (drpc_read_nfs_ns != other.drpc_read_nfs_ns)
            return false;
        if (drpc_read_ns != other.drpc_read_ns)
            return false;
        if (drpc_read_ops != other.drpc_read_ops)
            return false;
        if (drpc_read_send_qns != other.drpc_read_send_qns)
            return false;
        if (drpc_read_wait_ns != other.drpc_read_wait_ns)
            return false;
        if (drpc_write_admit_qns != other.drpc_write_admit_qns)
            return false;
        if (drpc_write_max_qns != other.drpc_write_max_qns)
            return false;
        if (drpc_write_nfs_ns != other.drpc_write_nfs_ns)
            return false;
        if (drpc_write_ns != other.drpc_write_ns)
            return false;
        if (drpc_write_ops != other.drpc_write_ops)
            return false;
        if (drpc_write_send_qns != other.drpc_write_send_qns)
            return false;
        if (drpc_write_wait_ns != other.drpc_write_wait_ns)
            return false;
        if (dst_logical_throughput != other.dst_logical_throughput)
            return false;
        if (dst_physical_throughput != other.dst_physical_throughput)
            return false;
        if (fs_average_latency_us != other.fs_average_latency_us)
            return false;
        if (fs_average_read_latency_us != other.fs_average_read_latency_us)
            return false;
        if (fs_average_write_latency_us != other.fs_average_write_latency_us)
            return false;
        if (hdd_average_latency_us != other.hdd_average_latency_us)
            return false;
        if (hdd_average_read_latency_us != other.hdd_average_read_latency_us)
            return false;
        if (live_bytes != other.live_bytes)
            return false;
        if (live_bytes_vm != other.live_bytes_vm)
            return false;
        if (live_physical_bytes != other.live_physical_bytes)
            return false;
        if (live_physical_bytes_vm != other.live_physical_bytes_vm)
            return false;
        if (live_vmware_snapshot_bytes != other.live_vmware_snapshot_bytes)
            return false;
        if (live_vmware_snapshot_physical_bytes != other.live_vmware_snapshot_physical_bytes)
            return false;
        if (logical_bytes_remaining != other.logical_bytes_remaining)
            return false;
        if (logical_unique_space_used != other.logical_unique_space_used)
            return false;
        if (migration_logical_bytes_remaining != other.migration_logical_bytes_remaining)
            return false;
        if (migration_src_logical_throughput != other.migration_src_logical_throughput)
            return false;
        if (migration_src_physical_throughput != other.migration_src_physical_throughput)
            return false;
        if (norm_operations_read_ops != other.norm_operations_read_ops)
            return false;
        if (norm_operations_write_ops != other.norm_operations_write_ops)
            return false;
        if (norm_read_iops != other.norm_read_iops)
            return false;
        if (norm_write_iops != other.norm_write_iops)
            return false;
        if (qos_average_latency_us != other.qos_average_latency_us)
            return false;
        if (qos_average_read_latency_us != other.qos_average_read_latency_us)
            return false;
        if (qos_average_write_latency_us != other.qos_average_write_latency_us)
            return false;
        if (qos_max_average_settings_us != other.qos_max_average_settings_us)
            return false;
        if (qos_min_average_settings_us != other.qos_min_average_settings_us)
            return false;
        if (qos_processing_average_latency_us != other.qos_processing_average_latency_us)
            return false;
        if (read_bytes_ps != other.read_bytes_ps)
            return false;
        if (read_iops != other.read_iops)
            return false;
        if (read_iops_extent != other.read_iops_extent)
            return false;
        if (read_latency_po_us != other.read_latency_po_us)
            return false;
        if (rpc_average_latency_us != other.rpc_average_latency_us)
            return false;
        if (rpc_average_read_latency_us != other.rpc_average_read_latency_us)
            return false;
        if (rpc_average_write_latency_us != other.rpc_average_write_latency_us)
            return false;
        if (rpc_read_iops != other.rpc_read_iops)
            return false;
        if (rpc_read_latency_po_us != other.rpc_read_latency_po_us)
            return false;
        if (rpc_total_latency_po_us != other.rpc_total_latency_po_us)
            return false;
        if (rpc_write_iops != other.rpc_write_iops)
            return false;
        if (rpc_write_latency_po_us != other.rpc_write_latency_po_us)
            return false;
        // Two samples with identical counters but different sample_ts values are unequal.
        if (sample_ts != other.sample_ts)
            return false;
        if (snapshot_bytes != other.snapshot_bytes)
            return false;
        if (snapshot_physical_bytes != other.snapshot_physical_bytes)
            return false;
        if (src_logical_throughput != other.src_logical_throughput)
            return false;
        if (src_physical_throughput != other.src_physical_throughput)
            return false;
        if (total_bytes_ps != other.total_bytes_ps)
            return false;
        if (total_iops != other.total_iops)
            return false;
        if (total_latency_po_us != other.total_latency_po_us)
            return false;
        if (total_mapped_bytes != other.total_mapped_bytes)
            return false;
        if (tru != other.tru)
            return false;
        if (tru_pinned != other.tru_pinned)
            return false;
        if (vc_average_latency_us != other.vc_average_latency_us)
            return false;
        if (write_bytes_ps != other.write_bytes_ps)
            return false;
        if (write_iops != other.write_iops)
            return false;
        if (write_iops_extent != other.write_iops_extent)
            return false;
        if (write_latency_po_us != other.write_latency_po_us)
            return false;
        if (drpc_read_mirror_overhead_ns != other.drpc_read_mirror_overhead_ns)
            return false;
        if (drpc_write_mirror_overhead_ns != other.drpc_write_mirror_overhead_ns)
            return false;
        if (drpc_write_mirror_rtt_ns != other.drpc_write_mirror_rtt_ns)
            return false;
        if (dread_ops_mirrored != other.dread_ops_mirrored)
            return false;
        if (dwrite_ops_mirrored != other.dwrite_ops_mirrored)
            return false;
        if (mirror_average_latency_us != other.mirror_average_latency_us)
            return false;
        if (mirror_average_read_latency_us != other.mirror_average_read_latency_us)
            return false;
        if (mirror_average_write_latency_us != other.mirror_average_write_latency_us)
            return false;
        if (mirror_average_write_rtt_us != other.mirror_average_write_rtt_us)
            return false;
        if (total_mapped_bytes_with_full_snapshots != other.total_mapped_bytes_with_full_snapshots)
            return false;
        // Reached only after all 87 fields have matched.
        return true;
    }

    /**
     * Column names in the exact order populatePreparedStatement binds them, so the name at array
     * index i receives parameter i + 1; with 87 names, sample_ts is parameter 1 and
     * total_mapped_bytes_with_full_snapshots is parameter 87. The order differs from the field
     * declarations, for example dedup_factor sits near the end, so it must be kept in step with
     * the binding method rather than with the fields. The array is static and not final, so
     * reassigning or editing it changes the column list for every instance.
     */
    protected static String[] ALL_COLUMNS = {
            "sample_ts", "write_bytes_ps", "read_bytes_ps", "cache_read_bytes_ps", "write_iops", "read_iops",
            "write_latency_po_us", "read_latency_po_us", "tru", "live_bytes", "live_physical_bytes", "total_mapped_bytes",
            "compression_factor", "clone_dedup_factor", "live_vmware_snapshot_bytes", "live_vmware_snapshot_physical_bytes",
            "snapshot_bytes", "snapshot_physical_bytes", "live_bytes_vm", "live_physical_bytes_vm", "total_latency_po_us",
            "cache_hit_ratio", "total_iops", "total_bytes_ps", "write_iops_extent", "read_iops_extent", "bytes_in_flash",
            "tru_pinned", "rpc_write_iops", "rpc_read_iops", "rpc_write_latency_po_us", "rpc_read_latency_po_us",
            "rpc_total_latency_po_us", "drpc_read_ops", "drpc_read_ns", "drpc_read_wait_ns", "drpc_read_nfs_ns",
            "drealstore_file_read_hdd_ns", "drpc_write_ops", "drpc_write_ns", "drpc_write_wait_ns", "drpc_write_nfs_ns",
            "vc_average_latency_us", "rpc_average_latency_us", "fs_average_latency_us", "hdd_average_latency_us",
            "rpc_average_read_latency_us", "fs_average_read_latency_us", "hdd_average_read_latency_us",
            "rpc_average_write_latency_us", "fs_average_write_latency_us", "logical_bytes_remaining",
            "src_logical_throughput", "src_physical_throughput", "dst_logical_throughput", "dst_physical_throughput",
            "drpc_read_admit_qns", "drpc_read_send_qns", "drpc_read_max_qns",
            "drpc_write_admit_qns", "drpc_write_send_qns", "drpc_write_max_qns",
            "qos_average_write_latency_us", "qos_average_read_latency_us", "qos_average_latency_us",
            "norm_operations_read_ops", "norm_operations_write_ops", "norm_read_iops", "norm_write_iops",
            "qos_max_average_settings_us", "qos_min_average_settings_us", "qos_processing_average_latency_us",
            "dedup_factor", "logical_unique_space_used", "migration_logical_bytes_remaining", "migration_src_logical_throughput", "migration_src_physical_throughput",
            "drpc_read_mirror_overhead_ns", "drpc_write_mirror_overhead_ns", "drpc_write_mirror_rtt_ns",
            "dread_ops_mirrored", "dwrite_ops_mirrored", "mirror_average_latency_us",
            "mirror_average_read_latency_us", "mirror_average_write_latency_us",
            "mirror_average_write_rtt_us",
            "total_mapped_bytes_with_full_snapshots"
    };

    /**
     * The next JDBC parameter index while binding. It is reset to 1 on each call and ends at 88,
     * one past the last index set. Because it lives on the object, two bindings of the same point
     * must not overlap. transient marks it as excluded from default Java serialization, and equals
     * and hashCode ignore it.
     */
    protected transient int pos;

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * the names every instance reports; the index i to parameter i + 1 mapping of ALL_COLUMNS
     * applies to the result.
     */
    public String[] columns() {
        return ALL_COLUMNS;
    }

    /**
     * Sets parameters 1 to 87 on ps from this object's fields in ALL_COLUMNS order, choosing
     * setTimestamp, setLong, setInt or setDouble by field type; it does not execute the statement.
     * ps must have at least 87 parameters. An SQLException from any setter propagates at once,
     * leaving the earlier parameters set and pos at the failing index plus one, because pos++ runs
     * before each setter is called.
     */
    public void populatePreparedStatement(PreparedStatement ps) throws SQLException {
        // Restarts at 1 because JDBC parameter indexes are 1-based and a previous call on this
        // object leaves pos at 88.
        pos = 1;
        // A new Timestamp is built from the millisecond value, so a sample_ts of 0 binds the epoch
        // instant itself rather than SQL NULL.
        ps.setTimestamp(pos++, new Timestamp(sample_ts));
        ps.setLong(pos++, write_bytes_ps);
        ps.setLong(pos++, read_bytes_ps);
        ps.setLong(pos++, cache_read_bytes_ps);
        ps.setInt(pos++, write_iops);
        ps.setInt(pos++, read_iops);
        ps.setInt(pos++, write_latency_po_us);
        ps.setInt(pos++, read_latency_po_us);
        ps.setInt(pos++, tru);
        ps.setLong(pos++, live_bytes);
        ps.setLong(pos++, live_physical_bytes);
        ps.setLong(pos++, total_mapped_bytes);
        // Both factors go through setDouble, which passes the double unchanged.
        ps.setDouble(pos++, compression_factor);
        ps.setDouble(pos++, clone_dedup_factor);
        ps.setLong(pos++, live_vmware_snapshot_bytes);
        ps.setLong(pos++, live_vmware_snapshot_physical_bytes);
        ps.setLong(pos++, snapshot_bytes);
        ps.setLong(pos++, snapshot_physical_bytes);
        ps.setLong(pos++, live_bytes_vm);
        ps.setLong(pos++, live_physical_bytes_vm);
        ps.setInt(pos++, total_latency_po_us);
        ps.setDouble(pos++, cache_hit_ratio);
        ps.setInt(pos++, total_iops);
        ps.setLong(pos++, total_bytes_ps);
        ps.setInt(pos++, write_iops_extent);
        ps.setInt(pos++, read_iops_extent);
        ps.setLong(pos++, bytes_in_flash);
        ps.setInt(pos++, tru_pinned);
        ps.setInt(pos++, rpc_write_iops);
        ps.setInt(pos++, rpc_read_iops);
        ps.setInt(pos++, rpc_write_latency_po_us);
        ps.setInt(pos++, rpc_read_latency_po_us);
        ps.setInt(pos++, rpc_total_latency_po_us);
        ps.setLong(pos++, drpc_read_ops);
        ps.setLong(pos++, drpc_read_ns);
        ps.setLong(pos++, drpc_read_wait_ns);
        ps.setLong(pos++, drpc_read_nfs_ns);
        ps.setLong(pos++, drealstore_file_read_hdd_ns);
        ps.setLong(pos++, drpc_write_ops);
        ps.setLong(pos++, drpc_write_ns);
        ps.setLong(pos++, drpc_write_wait_ns);
        ps.setLong(pos++, drpc_write_nfs_ns);
        ps.setLong(pos++, vc_average_latency_us);
        ps.setLong(pos++, rpc_average_latency_us);
        ps.setLong(pos++, fs_average_latency_us);
        ps.setLong(pos++, hdd_average_latency_us);
        ps.setLong(pos++, rpc_average_read_latency_us);
        ps.setLong(pos++, fs_average_read_latency_us);
        ps.setLong(pos++, hdd_average_read_latency_us);
        ps.setLong(pos++, rpc_average_write_latency_us);
        ps.setLong(pos++, fs_average_write_latency_us);
        ps.setLong(pos++, logical_bytes_remaining);
        ps.setLong(pos++, src_logical_throughput);
        ps.setLong(pos++, src_physical_throughput);
        ps.setLong(pos++, dst_logical_throughput);
        ps.setLong(pos++, dst_physical_throughput);
        ps.setLong(pos++, drpc_read_admit_qns);
        ps.setLong(pos++, drpc_read_send_qns);
        ps.setLong(pos++, drpc_read_max_qns);
        ps.setLong(pos++, drpc_write_admit_qns);
        ps.setLong(pos++, drpc_write_send_qns);
        ps.setLong(pos++, drpc_write_max_qns);
        ps.setLong(pos++, qos_average_write_latency_us);
        ps.setLong(pos++, qos_average_read_latency_us);
        ps.setLong(pos++, qos_average_latency_us);
        // Widened from int to long for binding; the numeric value does not change.
        ps.setLong(pos++, norm_operations_read_ops);
        ps.setLong(pos++, norm_operations_write_ops);
        // Unlike the two operation counters above, norm_read_iops and norm_write_iops are bound
        // with setInt.
        ps.setInt(pos++, norm_read_iops);
        ps.setInt(pos++, norm_write_iops);
        ps.setLong(pos++, qos_max_average_settings_us);
        ps.setLong(pos++, qos_min_average_settings_us);
        ps.setLong(pos++, qos_processing_average_latency_us);
        // dedup_factor is bound here as parameter 73, far from where it is declared next to
        // compression_factor.
        ps.setDouble(pos++, dedup_factor);
        ps.setLong(pos++, logical_unique_space_used);
        // The migration fields are parameters 75 to 77 and are bound as 0 if never assigned.
        ps.setLong(pos++, migration_logical_bytes_remaining);
        ps.setLong(pos++, migration_src_logical_throughput);
        ps.setLong(pos++, migration_src_physical_throughput);
        ps.setLong(pos++, drpc_read_mirror_overhead_ns);
        ps.setLong(pos++, drpc_write_mirror_overhead_ns);
        ps.setLong(pos++, drpc_write_mirror_rtt_ns);
        ps.setLong(pos++, dread_ops_mirrored);
        ps.setLong(pos++, dwrite_ops_mirrored);
        ps.setLong(pos++, mirror_average_latency_us);
        ps.setLong(pos++, mirror_average_read_latency_us);
        ps.setLong(pos++, mirror_average_write_latency_us);
        ps.setLong(pos++, mirror_average_write_rtt_us);
        // The last parameter, 87; after this line pos is 88. A name added to ALL_COLUMNS needs a
        // setter appended here at the same position.
        ps.setLong(pos++, total_mapped_bytes_with_full_snapshots);
    }
}
