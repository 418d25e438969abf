/*
 * Reads system-wide performance samples for a time window from the performance database and turns
 * each row into a SystemPerformanceDataPoint. The constructor fixes the window and row cap,
 * executeImpl binds them into one query and hands the result set to the static mapper. The mapper
 * is public and takes any ResultSet, so a caller holding rows with the same column names can reuse
 * it without going through executeImpl. The list keeps the query's oldest-first order.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemPerformanceDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The three fields are set by the constructor and read when executeImpl binds the query.
 */
public class GetSystemPerformanceDataPoints extends DatabaseOperation<List<SystemPerformanceDataPoint>> {

    /**
     * Exclusive lower bound: a row whose sample_ts equals it is left out.
     */
    Timestamp beginTime;
    /**
     * Inclusive upper bound: a row stamped exactly at endTime is returned.
     */
    Timestamp endTime;
    /**
     * Row cap, applied after sorting, so the earliest rows in the window are the ones kept.
     */
    int limit;

    /**
     * Both bounds are epoch milliseconds, as Timestamp(long) expects; beginTime 1000 and endTime
     * 5000 select rows with 1000 < sample_ts <= 5000, at most limit of them.
     */
    public GetSystemPerformanceDataPoints(long beginTime, long endTime, int limit) {
        this.beginTime = new Timestamp(beginTime);
        this.endTime = new Timestamp(endTime);
        this.limit = limit;
    }

    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    @Override
    protected List<SystemPerformanceDataPoint> executeImpl() throws SQLException, PersistenceException {

        // Sorting ascending before LIMIT means a cap of 3 over a window holding 10 samples returns
        // the 3 oldest, not an arbitrary 3.
        PreparedStatement st = prepareStatement("SELECT * FROM system_perf_stats "
                + "where sample_ts > ? and sample_ts <= ? order by sample_ts asc limit ?");
        // JDBC parameter indexes start at 1; the post-increment binds 1, 2 and 3 in the order the
        // placeholders appear, so the set calls must keep that order if the SQL changes.
        int counter = 1;
        st.setTimestamp(counter++, beginTime);
        st.setTimestamp(counter++, endTime);
        st.setInt(counter++, limit);

        ResultSet rs = st.executeQuery();

        // The mapper reads the result set through to its last row.
        return toSystemPerformanceDataPointList(rs);
    }

    /**
     * Columns are read by name, so their order in the result does not matter, but each named
     * column must be present or the getter throws SQLException. An empty result set gives an empty
     * list.
     */
    public static List<SystemPerformanceDataPoint> toSystemPerformanceDataPointList(ResultSet rs)
            throws SQLException {

        List<SystemPerformanceDataPoint> list = new ArrayList<SystemPerformanceDataPoint>();

        while (rs.next()) {
            SystemPerformanceDataPoint dp = new SystemPerformanceDataPoint();
            // Converted to epoch milliseconds, the unit the constructor takes; getTime is called
            // on the result directly, so every row needs a non-NULL sample_ts.
            dp.sample_ts = rs.getTimestamp("sample_ts").getTime();
            // getLong, getInt and getDouble return 0 for SQL NULL, so a metric with no value reads
            // as zero here and below.
            dp.write_bytes_ps = rs.getLong("write_bytes_ps");
            dp.read_bytes_ps = rs.getLong("read_bytes_ps");
            dp.cache_read_bytes_ps = rs.getLong("cache_read_bytes_ps");
            dp.write_iops = rs.getInt("write_iops");
            dp.read_iops = rs.getInt("read_iops");
            dp.write_latency_po_us = rs.getInt("write_latency_po_us");
            dp.read_latency_po_us = rs.getInt("read_latency_po_us");
            dp.tru = rs.getInt("tru");
            dp.live_bytes = rs.getLong("live_bytes");
            dp.live_physical_bytes = rs.getLong("live_physical_bytes");
            dp.total_mapped_bytes = rs.getLong("total_mapped_bytes");
            dp.compression_factor = rs.getDouble("compression_factor");
            dp.clone_dedup_factor = rs.getDouble("clone_dedup_factor");
            dp.dedup_factor = rs.getDouble("dedup_factor");
            dp.logical_unique_space_used = rs.getLong("logical_unique_space_used");
            dp.live_vmware_snapshot_bytes = rs.getLong("live_vmware_snapshot_bytes");
            dp.live_vmware_snapshot_physical_bytes = rs.getLong("live_vmware_snapshot_physical_bytes");
            dp.snapshot_bytes = rs.getLong("snapshot_bytes");
            dp.snapshot_physical_bytes = rs.getLong("snapshot_physical_bytes");
            dp.live_bytes_vm = rs.getLong("live_bytes_vm");
            dp.live_physical_bytes_vm = rs.getLong("live_physical_bytes_vm");
            dp.total_latency_po_us = rs.getInt("total_latency_po_us");
            dp.cache_hit_ratio = rs.getDouble("cache_hit_ratio");
            dp.total_iops = rs.getInt("total_iops");
            dp.total_bytes_ps = rs.getLong("total_bytes_ps");
            dp.write_iops_extent = rs.getInt("write_iops_extent");
            dp.read_iops_extent = rs.getInt("read_iops_extent");
            dp.bytes_in_flash = rs.getLong("bytes_in_flash");
            dp.tru_pinned = rs.getInt("tru_pinned");
            dp.rpc_write_iops = rs.getInt("rpc_write_iops");
            dp.rpc_read_iops = rs.getInt("rpc_read_iops");
            dp.rpc_write_latency_po_us = rs.getInt("rpc_write_latency_po_us");
            dp.rpc_read_latency_po_us = rs.getInt("rpc_read_latency_po_us");
            dp.rpc_total_latency_po_us = rs.getInt("rpc_total_latency_po_us");
            dp.drpc_read_ops = rs.getLong("drpc_read_ops");
            dp.drpc_read_ns = rs.getLong("drpc_read_ns");
            dp.drpc_read_wait_ns = rs.getLong("drpc_read_wait_ns");
            dp.drpc_read_nfs_ns = rs.getLong("drpc_read_nfs_ns");
            dp.drealstore_file_read_hdd_ns = rs.getLong("drealstore_file_read_hdd_ns");
            dp.drpc_write_ops = rs.getLong("drpc_write_ops");
            dp.drpc_write_ns = rs.getLong("drpc_write_ns");
            dp.drpc_write_wait_ns = rs.getLong("drpc_write_wait_ns");
            dp.drpc_write_nfs_ns = rs.getLong("drpc_write_nfs_ns");
            dp.vc_average_latency_us = rs.getLong("vc_average_latency_us");
            dp.rpc_average_latency_us = rs.getLong("rpc_average_latency_us");
            dp.fs_average_latency_us = rs.getLong("fs_average_latency_us");
            dp.hdd_average_latency_us = rs.getLong("hdd_average_latency_us");
            dp.rpc_average_read_latency_us = rs.getLong("rpc_average_read_latency_us");
            dp.fs_average_read_latency_us = rs.getLong("fs_average_read_latency_us");
            dp.hdd_average_read_latency_us = rs.getLong("hdd_average_read_latency_us");
            dp.rpc_average_write_latency_us = rs.getLong("rpc_average_write_latency_us");
            dp.fs_average_write_latency_us = rs.getLong("fs_average_write_latency_us");
            dp.logical_bytes_remaining = rs.getLong("logical_bytes_remaining");
            dp.src_logical_throughput = rs.getLong("src_logical_throughput");
            dp.src_physical_throughput = rs.getLong("src_physical_throughput");
            dp.dst_logical_throughput = rs.getLong("dst_logical_throughput");
            dp.dst_physical_throughput = rs.getLong("dst_physical_throughput");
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
            dp.migration_logical_bytes_remaining = rs.getLong("migration_logical_bytes_remaining");
            dp.migration_src_logical_throughput = rs.getLong("migration_src_logical_throughput");
            dp.migration_src_physical_throughput = rs.getLong("migration_src_physical_throughput");
            dp.drpc_read_mirror_overhead_ns = rs.getLong("drpc_read_mirror_overhead_ns");
            dp.drpc_write_mirror_overhead_ns = rs.getLong("drpc_write_mirror_overhead_ns");
            dp.drpc_write_mirror_rtt_ns = rs.getLong("drpc_write_mirror_rtt_ns");
            dp.dread_ops_mirrored = rs.getLong("dread_ops_mirrored");
            dp.dwrite_ops_mirrored = rs.getLong("dwrite_ops_mirrored");
            dp.mirror_average_latency_us = rs.getLong("mirror_average_latency_us");
            dp.mirror_average_read_latency_us = rs.getLong("mirror_average_read_latency_us");
            dp.mirror_average_write_latency_us = rs.getLong("mirror_average_write_latency_us");
            dp.mirror_average_write_rtt_us = rs.getLong("mirror_average_write_rtt_us");
            dp.total_mapped_bytes_with_full_snapshots = rs.getLong("total_mapped_bytes_with_full_snapshots");

            // Appended in cursor order, so the list keeps the result set's row order.
            list.add(dp);
        }

        return list;
    }
}
