/*
 * Reads per-vdisk performance samples for a time window from the performance database and converts
 * each row to a VdiskPerformanceDataPoint. The constructor captures the window and row cap, and
 * executeImpl binds them into one query over vd_perf_stats and passes the result set to the public
 * static mapper, which callers with matching columns can also use directly. The query does not
 * filter by vdisk, so samples from every vdisk in the window come back interleaved by time, and
 * the row cap counts rows across all of them.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.VdiskPerformanceDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class GetVdiskPerformanceDataPoints extends DatabaseOperation<List<VdiskPerformanceDataPoint>> {

    /**
     * Exclusive lower bound on sample_ts; passing a timestamp already seen leaves out rows stamped
     * exactly then.
     */
    Timestamp beginTime;
    /**
     * Inclusive upper bound on sample_ts.
     */
    Timestamp endTime;
    /**
     * Row cap shared across all vdisks: with 10 vdisks each sampled at the same instants, a limit
     * of 100 covers 10 sampling instants.
     */
    int limit;

    /**
     * Times are epoch milliseconds, wrapped by Timestamp(long) without conversion.
     */
    public GetVdiskPerformanceDataPoints(long beginTime, long endTime, int limit) {
        this.beginTime = new Timestamp(beginTime);
        this.endTime = new Timestamp(endTime);
        this.limit = limit;
    }

    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    @Override
    protected List<VdiskPerformanceDataPoint> executeImpl() throws SQLException, PersistenceException {

        // Rows sharing one sample_ts have no further sort key, so their relative order is left to
        // the database, and LIMIT may cut through such a group.
        PreparedStatement st = prepareStatement("SELECT * FROM vd_perf_stats "
                + "where sample_ts > ? and sample_ts <= ? order by sample_ts asc limit ? ");
        // Bind order follows the placeholders: index 1 is the lower bound, 2 the upper bound, 3
        // the limit.
        int counter = 1;
        st.setTimestamp(counter++, beginTime);
        st.setTimestamp(counter++, endTime);
        st.setInt(counter++, limit);

        ResultSet rs = st.executeQuery();

        return toVdiskPerformanceDataPointList(rs);
    }

    /**
     * Maps every remaining row of rs by column name, so any SELECT that includes all these columns
     * works and a missing one raises SQLException. Returns an empty list when rs has no rows.
     */
    public static List<VdiskPerformanceDataPoint> toVdiskPerformanceDataPointList(ResultSet rs)
            throws SQLException {

        List<VdiskPerformanceDataPoint> list = new ArrayList<VdiskPerformanceDataPoint>();
        while (rs.next()) {
            VdiskPerformanceDataPoint dp = new VdiskPerformanceDataPoint();

            // Epoch milliseconds, matching the constructor's unit; getTime is called directly, so
            // each row needs a non-NULL sample_ts.
            dp.sample_ts = rs.getTimestamp("sample_ts").getTime();
            // These two identifiers come from getString and stay null for SQL NULL, unlike the
            // numeric columns below, which read as 0.
            dp.vdisk_uuid = rs.getString("vdisk_uuid");
            dp.vcenter_uuid = rs.getString("vcenter_uuid");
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
            dp.live_mapped_bytes = rs.getLong("live_mapped_bytes");
            dp.compression_factor = rs.getDouble("compression_factor");
            dp.clone_dedup_factor = rs.getDouble("clone_dedup_factor");
            dp.dedup_factor = rs.getDouble("dedup_factor");
            dp.logical_unique_space_used = rs.getLong("logical_unique_space_used");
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
            dp.aligned_bytes_written_ps = rs.getLong("aligned_bytes_written_ps");
            dp.aligned_bytes_read_ps = rs.getLong("aligned_bytes_read_ps");
            dp.pinning_written_bytes = rs.getLong("pinning_written_bytes");
            dp.snapshot_only_written_bytes = rs.getLong("snapshot_only_written_bytes");
            dp.snapshot_only_written_physical_bytes = rs.getLong("snapshot_only_written_physical_bytes");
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
            dp.compressed_space_used_live = rs.getLong("compressed_space_used_live");
            dp.compressed_space_used_snapshot_only = rs.getLong("compressed_space_used_snapshot_only");
            dp.drpc_read_mirror_overhead_ns = rs.getLong("drpc_read_mirror_overhead_ns");
            dp.drpc_write_mirror_overhead_ns = rs.getLong("drpc_write_mirror_overhead_ns");
            dp.drpc_write_mirror_rtt_ns = rs.getLong("drpc_write_mirror_rtt_ns");
            dp.dread_ops_mirrored = rs.getLong("dread_ops_mirrored");
            dp.dwrite_ops_mirrored = rs.getLong("dwrite_ops_mirrored");
            dp.mirror_average_latency_us = rs.getLong("mirror_average_latency_us");
            dp.mirror_average_read_latency_us = rs.getLong("mirror_average_read_latency_us");
            dp.mirror_average_write_latency_us = rs.getLong("mirror_average_write_latency_us");
            dp.mirror_average_write_rtt_us = rs.getLong("mirror_average_write_rtt_us");

            // List order is the result set's row order, oldest first when it comes from
            // executeImpl.
            list.add(dp);
        }

        return list;
    }
}
