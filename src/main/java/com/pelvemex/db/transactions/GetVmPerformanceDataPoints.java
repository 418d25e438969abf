/*
 * Reads rows of vm_perf_stats from the performance database whose sample_ts lies after beginTime
 * and at or before endTime. Rows come back oldest first, and at most limit of them are returned.
 * Each row is turned into a VmPerformanceDataPoint. The constructor turns epoch-millisecond bounds
 * into Timestamps. executeImpl binds those bounds and the limit to the query, then passes the
 * ResultSet to the static mapper. Because the mapper is public and static, it can turn any
 * ResultSet that has these columns into data points.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.VmPerformanceDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Query that given a begin and end time returns up to limit rows in the database
 * after the begin time and up to (and including) the end time, oldest first.
 */
public class GetVmPerformanceDataPoints extends DatabaseOperation<List<VmPerformanceDataPoint>> {

    /**
     * Exclusive lower bound of the window. It is built from epoch milliseconds in the constructor
     * and never changes after that.
     */
    Timestamp beginTime;
    Timestamp endTime;
    /**
     * Bound as the SQL LIMIT parameter. It is not checked here, so whatever value is given reaches
     * the database as is.
     */
    int limit;

    /**
     * Both bounds are epoch milliseconds. For example, beginTime 1000 and endTime 61000 select
     * samples with 1000 < sample_ts <= 61000.
     */
    public GetVmPerformanceDataPoints(long beginTime, long endTime, int limit) {
        this.beginTime = new Timestamp(beginTime);
        this.endTime = new Timestamp(endTime);
        this.limit = limit;
    }

    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    @Override
    protected List<VmPerformanceDataPoint> executeImpl() throws SQLException,
            PersistenceException {
        // Begin is strict and end is inclusive, so the windows (a,b] and (b,c] never return the
        // same sample twice. Ascending order plus LIMIT means that when more rows match, only the
        // oldest limit rows are returned.
        PreparedStatement st = prepareStatement("SELECT * FROM vm_perf_stats where sample_ts > ? and sample_ts <= ? order by sample_ts asc limit ?");

        // Post-increment binds placeholders 1, 2 and 3 in the same order as the three ? marks in
        // the SQL. Reordering either the set calls or the placeholders must be done in step.
        int counter = 1;
        st.setTimestamp(counter++, beginTime);
        st.setTimestamp(counter++, endTime);
        st.setInt(counter++, limit);
        ResultSet rs = st.executeQuery();

        // Returns an empty list, not null, when no row falls in the window.
        return toVmPerformanceDataPointList(rs);
    }

    /**
     * Advances rs until it is exhausted and builds one data point per row. Rows already consumed
     * before the call are skipped. Columns are read by name, so their order does not matter, but
     * any missing column makes its getter throw SQLException.
     */
    public static List<VmPerformanceDataPoint> toVmPerformanceDataPointList(ResultSet rs) throws SQLException {
        List<VmPerformanceDataPoint> list = new ArrayList<VmPerformanceDataPoint>();

        while (rs.next()) {
            VmPerformanceDataPoint dp = new VmPerformanceDataPoint();
            // getTimestamp gives null for SQL NULL, which would throw NullPointerException here.
            // Rows from this class's own query cannot have a NULL sample_ts, because the range
            // comparison excludes them.
            dp.sample_ts = rs.getTimestamp("sample_ts").getTime();
            // A NULL vcenter_uuid comes through as null.
            dp.vcenter_uuid = rs.getString("vcenter_uuid");
            // JDBC numeric getters return 0 for SQL NULL, so a missing metric in this and the
            // following reads looks the same as a real zero.
            dp.write_bytes_ps = rs.getLong("write_bytes_ps");
            dp.read_bytes_ps = rs.getLong("read_bytes_ps");
            dp.cache_read_bytes_ps = rs.getLong("cache_read_bytes_ps");
            // Each field is read with the getter matching its Java type (getInt, getLong or
            // getDouble), so changing a field's type also needs the getter changed.
            dp.write_iops = rs.getInt("write_iops");
            dp.read_iops = rs.getInt("read_iops");
            dp.write_latency_po_us = rs.getInt("write_latency_po_us");
            dp.read_latency_po_us = rs.getInt("read_latency_po_us");
            dp.tru = rs.getInt("tru");
            dp.live_bytes = rs.getLong("live_bytes");
            dp.live_physical_bytes = rs.getLong("live_physical_bytes");
            dp.live_mapped_bytes = rs.getLong("live_mapped_bytes");
            dp.compression_factor = rs.getDouble("compression_factor");
            dp.clone_dedup_factor = rs.getDouble("clone_dedup_factor");
            dp.dedup_factor = rs.getDouble("dedup_factor");
            dp.logical_unique_space_used = rs.getLong("logical_unique_space_used");
            dp.compressed_space_used_live = rs.getLong("compressed_space_used_live");
            dp.compressed_space_used_snapshot_only = rs.getLong("compressed_space_used_snapshot_only");
            dp.live_vmware_snapshot_bytes = rs.getLong("live_vmware_snapshot_bytes");
            dp.live_vmware_snapshot_physical_bytes = rs.getLong("live_vmware_snapshot_physical_bytes");
            dp.provisioned_bytes = rs.getLong("provisioned_bytes");
            dp.total_latency_po_us = rs.getInt("total_latency_po_us");
            dp.cache_hit_ratio = rs.getDouble("cache_hit_ratio");
            dp.total_iops = rs.getInt("total_iops");
            dp.total_bytes_ps = rs.getLong("total_bytes_ps");
            dp.write_iops_extent = rs.getInt("write_iops_extent");
            dp.read_iops_extent = rs.getInt("read_iops_extent");
            dp.bytes_in_flash = rs.getLong("bytes_in_flash");
            dp.tru_pinned = rs.getInt("tru_pinned");
            dp.drpc_read_ops = rs.getLong("drpc_read_ops");
            dp.drpc_read_ns = rs.getLong("drpc_read_ns");
            dp.drpc_read_wait_ns = rs.getLong("drpc_read_wait_ns");
            dp.drpc_read_nfs_ns = rs.getLong("drpc_read_nfs_ns");
            dp.drealstore_file_read_hdd_ns = rs.getLong("drealstore_file_read_hdd_ns");
            dp.drpc_write_ops = rs.getLong("drpc_write_ops");
            dp.drpc_write_ns = rs.getLong("drpc_write_ns");
            dp.drpc_write_wait_ns = rs.getLong("drpc_write_wait_ns");
            dp.drpc_write_nfs_ns = rs.getLong("drpc_write_nfs_ns");
            dp.rpc_average_latency_us = rs.getLong("rpc_average_latency_us");
            dp.fs_average_latency_us = rs.getLong("fs_average_latency_us");
            dp.hdd_average_latency_us = rs.getLong("hdd_average_latency_us");
            dp.rpc_average_read_latency_us = rs.getLong("rpc_average_read_latency_us");
            dp.fs_average_read_latency_us = rs.getLong("fs_average_read_latency_us");
            dp.hdd_average_read_latency_us = rs.getLong("hdd_average_read_latency_us");
            dp.rpc_average_write_latency_us = rs.getLong("rpc_average_write_latency_us");
            dp.fs_average_write_latency_us = rs.getLong("fs_average_write_latency_us");
            dp.vc_disk_read_iops = rs.getLong("vc_disk_read_iops");
            dp.vc_disk_read_latency_us = rs.getLong("vc_disk_read_latency_us");
            dp.vc_disk_write_iops = rs.getLong("vc_disk_write_iops");
            dp.vc_disk_write_latency_us = rs.getLong("vc_disk_write_latency_us");
            dp.vc_average_latency_us = rs.getLong("vc_average_latency_us");
            dp.vc_average_read_latency_us = rs.getLong("vc_average_read_latency_us");
            dp.vc_average_write_latency_us = rs.getLong("vc_average_write_latency_us");
            dp.vc_cpu_usage_1000 = rs.getLong("vc_cpu_usage_1000");
            dp.vc_cpu_swap_wait_us = rs.getLong("vc_cpu_swap_wait_us");
            dp.vc_cpu_ready_us = rs.getLong("vc_cpu_ready_us");
            dp.vc_cpu_usage_mhz = rs.getLong("vc_cpu_usage_mhz");
            // Read with getDouble, unlike the neighbouring vc_ fields, which use getLong.
            dp.vc_mem_usage_mb = rs.getDouble("vc_mem_usage_mb");
            dp.vc_mem_usage_1000 = rs.getLong("vc_mem_usage_1000");
            dp.aligned_bytes_written_ps = rs.getLong("aligned_bytes_written_ps");
            dp.aligned_bytes_read_ps = rs.getLong("aligned_bytes_read_ps");
            dp.pinning_written_bytes = rs.getLong("pinning_written_bytes");
            dp.snapshot_only_written_bytes = rs.getLong("snapshot_only_written_bytes");
            dp.snapshot_only_written_physical_bytes = rs.getLong("snapshot_only_written_physical_bytes");
            // From here the field names are camelCase while the columns are snake_case. A rename
            // on either side has to be mirrored in this mapping.
            dp.replTotalBytesRemaining = rs.getLong("repl_total_bytes_remaining");
            dp.replLogicalThroughput = rs.getLong("repl_logical_throughput");
            dp.replPhysicalThroughput = rs.getLong("repl_physical_throughput");
            // The field name and the column name differ in wording here, not just in case.
            dp.numThickProvisionedFiles = rs.getLong("thick_provisioned_files_count");
            dp.drpc_read_admit_qns = rs.getLong("drpc_read_admit_qns");
            dp.drpc_read_send_qns = rs.getLong("drpc_read_send_qns");
            dp.drpc_read_max_qns = rs.getLong("drpc_read_max_qns");
            dp.drpc_write_admit_qns = rs.getLong("drpc_write_admit_qns");
            dp.drpc_write_send_qns = rs.getLong("drpc_write_send_qns");
            dp.drpc_write_max_qns = rs.getLong("drpc_write_max_qns");
            dp.qos_average_write_latency_us = rs.getLong("qos_average_write_latency_us");
            dp.qos_average_read_latency_us = rs.getLong("qos_average_read_latency_us");
            dp.qos_average_latency_us = rs.getLong("qos_average_latency_us");
            dp.norm_operations_read_ops = rs.getInt("norm_operations_read_ops");
            dp.norm_operations_write_ops = rs.getInt("norm_operations_write_ops");
            dp.norm_read_iops = rs.getInt("norm_read_iops");
            dp.norm_write_iops = rs.getInt("norm_write_iops");
            dp.qos_max_average_settings_us = rs.getLong("qos_max_average_settings_us");
            dp.qos_min_average_settings_us = rs.getLong("qos_min_average_settings_us");
            dp.qos_processing_average_latency_us = rs.getLong("qos_processing_average_latency_us");
            dp.src_migration_total_bytes_remaining = rs.getLong("src_migration_total_bytes_remaining");
            dp.src_migration_logical_throughput = rs.getLong("src_migration_logical_throughput");
            dp.src_migration_physical_throughput = rs.getLong("src_migration_physical_throughput");
            dp.drpc_read_mirror_overhead_ns = rs.getLong("drpc_read_mirror_overhead_ns");
            dp.drpc_write_mirror_overhead_ns = rs.getLong("drpc_write_mirror_overhead_ns");
            dp.drpc_write_mirror_rtt_ns = rs.getLong("drpc_write_mirror_rtt_ns");
            dp.dread_ops_mirrored = rs.getLong("dread_ops_mirrored");
            dp.dwrite_ops_mirrored = rs.getLong("dwrite_ops_mirrored");
            dp.mirror_average_latency_us = rs.getLong("mirror_average_latency_us");
            dp.mirror_average_read_latency_us = rs.getLong("mirror_average_read_latency_us");
            dp.mirror_average_write_latency_us = rs.getLong("mirror_average_write_latency_us");
            dp.mirror_average_write_rtt_us = rs.getLong("mirror_average_write_rtt_us");
            // Read as an int, not as a boolean.
            dp.sync_repl_is_primary = rs.getInt("sync_repl_is_primary");
            dp.logical_space_used_live_unshared = rs.getLong("logical_space_used_live_unshared");
            dp.logical_space_used_snapshot_only_unshared = rs.getLong("logical_space_used_snapshot_only_unshared");
            dp.physical_space_used_live_unshared = rs.getLong("physical_space_used_live_unshared");
            dp.physical_space_used_snapshot_only_unshared = rs.getLong("physical_space_used_snapshot_only_unshared");

            // Added only after every column of the row has been read. An exception partway through
            // therefore adds no partly filled point, and the call throws instead of returning a
            // list.
            list.add(dp);
        }

        // The list keeps cursor order, which for this class's query is ascending sample_ts.
        return list;
    }

}
