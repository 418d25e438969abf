/*
 * Holds one sample of storage performance and capacity counters as public mutable fields, and
 * binds them as the parameters of a JDBC PreparedStatement. columns() gives the 84 column names in
 * exactly the order populatePreparedStatement binds values, so a caller can build the SQL column
 * list from columns() and then fill the statement with one call. The two lists must be kept in
 * step by hand whenever a field is added, removed or moved. equals compares every field value by
 * value, while hashCode uses only the timestamp and vcenter_uuid. The only other state is the
 * scratch parameter counter pos, which is reset on each bind.
 */
package com.pelvemex.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;

/**
 * Every field starts at zero, or at the empty string for vcenter_uuid, so an instance whose fields
 * were never set still binds a full row of zeros rather than failing.
 */
public class VxPerformanceDataPoint
{

  /**
   * Passed to the java.sql.Timestamp constructor, so it is read as milliseconds since the epoch;
   * for example a value of 1500 binds as 1.5 seconds past the epoch.
   */
  public long   sample_ts                             = 0;
  /**
   * May be set to null: equals then treats two nulls as equal and a null against a non-null value
   * as unequal, and Objects.hash in hashCode accepts the null.
   */
  public String vcenter_uuid                          = "";
  public long   write_bytes_ps                        = 0;
  public long   read_bytes_ps                         = 0;
  public long   cache_read_bytes_ps                   = 0;
  /**
   * These int counters are bound with setInt, while most other counters are long and bound with
   * setLong; changing a field's Java type also means changing its setter call in
   * populatePreparedStatement.
   */
  public int    write_iops                            = 0;
  public int    read_iops                             = 0;
  public int    write_latency_po_us                   = 0;

  public int    read_latency_po_us                    = 0;

  public int    tru                                   = 0;
  public long   live_bytes                            = 0;
  public long   live_physical_bytes                   = 0;
  public long   live_mapped_bytes                     = 0;
  /**
   * The three factor fields and cache_hit_ratio are the only doubles in the class; equals compares
   * them by bit pattern, and populatePreparedStatement binds them with setDouble.
   */
  public double compression_factor                    = 0;
  public double clone_dedup_factor                    = 0;
  /**
   * Declared beside the other factors but bound at parameter 72, after
   * qos_processing_average_latency_us, because binding follows ALL_COLUMNS rather than the order
   * of the declarations.
   */
  public double dedup_factor                          = 0;
  /**
   * This field and the next two take parameters 73 to 75, directly after dedup_factor.
   */
  public long   logical_unique_space_used             = 0;
  public long   compressed_space_used_live            = 0;
  public long   compressed_space_used_snapshot_only   = 0;
  public long   live_vmware_snapshot_bytes            = 0;
  public long   live_vmware_snapshot_physical_bytes   = 0;
  public long   provisioned_bytes                     = 0;

  public int    total_latency_po_us                   = 0;
  public double cache_hit_ratio                       = 0;
  public int    total_iops                            = 0;

  public long   total_bytes_ps                        = 0;
  public int    write_iops_extent                     = 0;
  public int    read_iops_extent                      = 0;
  public long   bytes_in_flash                        = 0;
  public int    tru_pinned                            = 0;
  public long   drpc_read_ops                         = 0;
  public long   drpc_read_ns                          = 0;
  public long   drpc_read_wait_ns                     = 0;
  public long   drpc_read_nfs_ns                      = 0;
  public long   drealstore_file_read_hdd_ns           = 0;
  public long   drpc_write_ops                        = 0;
  public long   drpc_write_ns                         = 0;
  public long   drpc_write_wait_ns                    = 0;
  public long   drpc_write_nfs_ns                     = 0;
  public long   rpc_average_latency_us                = 0;
  public long   fs_average_latency_us                 = 0;
  public long   hdd_average_latency_us                = 0;
  public long   rpc_average_read_latency_us           = 0;
  public long   fs_average_read_latency_us            = 0;
  public long   hdd_average_read_latency_us           = 0;
  public long   rpc_average_write_latency_us          = 0;
  public long   fs_average_write_latency_us           = 0;
  public long   vc_disk_read_iops                     = 0;
  public long   vc_disk_read_latency_us               = 0;
  public long   vc_disk_write_iops                    = 0;
  public long   vc_disk_write_latency_us              = 0;
  public long   vc_average_latency_us                 = 0;
  public long   vc_average_read_latency_us            = 0;
  public long   vc_average_write_latency_us           = 0;
  public long   aligned_bytes_written_ps              = 0;
  public long   aligned_bytes_read_ps                 = 0;
  public long   pinning_written_bytes                 = 0;
  public long   snapshot_only_written_bytes           = 0;
  public long   snapshot_only_written_physical_bytes  = 0;
  public long   drpc_read_admit_qns                   = 0;
  public long   drpc_read_send_qns                    = 0;
  public long   drpc_read_max_qns                     = 0;
  public long   drpc_write_admit_qns                  = 0;
  public long   drpc_write_send_qns                   = 0;
  public long   drpc_write_max_qns                    = 0;

  /**
   * All four are ints, but the two norm_operations fields are bound through setLong, which widens
   * them, while norm_read_iops and norm_write_iops are bound through setInt.
   */
  public int    norm_operations_read_ops              = 0;
  public int    norm_operations_write_ops             = 0;
  public int    norm_read_iops                        = 0;
  public int    norm_write_iops                       = 0;
  public long   qos_average_write_latency_us          = 0;
  public long   qos_average_read_latency_us           = 0;
  public long   qos_average_latency_us                = 0;
  public long   qos_max_average_settings_us           = 0;
  public long   qos_min_average_settings_us           = 0;
  public long   qos_processing_average_latency_us     = 0;
  /**
   * The nine mirror fields from here down are the last columns, parameters 76 to 84, and are also
   * the last fields checked in equals.
   */
  public long   drpc_read_mirror_overhead_ns          = 0;
  public long   drpc_write_mirror_overhead_ns         = 0;
  public long   drpc_write_mirror_rtt_ns              = 0;
  public long   dread_ops_mirrored                    = 0;
  public long   dwrite_ops_mirrored                   = 0;
  public long   mirror_average_latency_us             = 0;
  public long   mirror_average_read_latency_us        = 0;
  public long   mirror_average_write_latency_us       = 0;
  public long   mirror_average_write_rtt_us           = 0;

  @Override
  public boolean equals(Object obj)
  {
    // Identity shortcut; it also makes an instance equal to itself even when a double field holds
    // NaN.
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // an instance of this class, which keeps equals symmetric in both directions.
    if (getClass() != obj.getClass())
      return false;
    // From here every field except pos is compared, in an order that follows neither the
    // declarations nor the columns; the first mismatch returns false at once.
    VxPerformanceDataPoint other = (VxPerformanceDataPoint) obj;
    if (aligned_bytes_read_ps != other.aligned_bytes_read_ps)
      return false;
    if (aligned_bytes_written_ps != other.aligned_bytes_written_ps)
      return false;
    if (bytes_in_flash != other.bytes_in_flash)
      return false;
    // doubleToLongBits makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==; for example two
    // samples whose cache_hit_ratio are both 0.0/0.0 still compare as equal.
    if (Double.doubleToLongBits(cache_hit_ratio) != Double.doubleToLongBits(other.cache_hit_ratio))
      return false;
    if (cache_read_bytes_ps != other.cache_read_bytes_ps)
      return false;
    if (Double.doubleToLongBits(clone_dedup_factor) != Double.doubleToLongBits(other.clone_dedup_factor))
      return false;
    if (Double.doubleToLongBits(dedup_factor) != Double.doubleToLongBits(other.dedup_factor))
      return false;
    if (Double.doubleToLongBits(compression_factor) != Double.doubleToLongBits(other.compression_factor))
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
    if (live_mapped_bytes != other.live_mapped_bytes)
      return false;
    if (live_physical_bytes != other.live_physical_bytes)
      return false;
    if (live_vmware_snapshot_bytes != other.live_vmware_snapshot_bytes)
      return false;
    if (logical_unique_space_used != other.logical_unique_space_used)
      return false;
    if (compressed_space_used_live != other.compressed_space_used_live)
      return false;
    if (compressed_space_used_snapshot_only != other.compressed_space_used_snapshot_only)
      return false;
    if (live_vmware_snapshot_physical_bytes != other.live_vmware_snapshot_physical_bytes)
      return false;
    if (norm_operations_read_ops != other.norm_operations_read_ops)
      return false;
    if (norm_operations_write_ops != other.norm_operations_write_ops)
      return false;
    if (norm_read_iops != other.norm_read_iops)
      return false;
    if (norm_write_iops != other.norm_write_iops)
      return false;
    if (pinning_written_bytes != other.pinning_written_bytes)
      return false;
    if (provisioned_bytes != other.provisioned_bytes)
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
    if (sample_ts != other.sample_ts)
      return false;
    if (snapshot_only_written_bytes != other.snapshot_only_written_bytes)
      return false;
    if (snapshot_only_written_physical_bytes != other.snapshot_only_written_physical_bytes)
      return false;
    if (total_bytes_ps != other.total_bytes_ps)
      return false;
    if (total_iops != other.total_iops)
      return false;
    if (total_latency_po_us != other.total_latency_po_us)
      return false;
    if (tru != other.tru)
      return false;
    if (tru_pinned != other.tru_pinned)
      return false;
    if (vc_average_latency_us != other.vc_average_latency_us)
      return false;
    if (vc_average_read_latency_us != other.vc_average_read_latency_us)
      return false;
    if (vc_average_write_latency_us != other.vc_average_write_latency_us)
      return false;
    if (vc_disk_read_iops != other.vc_disk_read_iops)
      return false;
    if (vc_disk_read_latency_us != other.vc_disk_read_latency_us)
      return false;
    if (vc_disk_write_iops != other.vc_disk_write_iops)
      return false;
    if (vc_disk_write_latency_us != other.vc_disk_write_latency_us)
      return false;
    // vcenter_uuid is the only reference field, so it alone needs a null check before calling
    // equals on it.
    if (vcenter_uuid == null)
    {
      if (other.vcenter_uuid != null)
        return false;
    }
    else if (!vcenter_uuid.equals(other.vcenter_uuid))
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
    // Reached only when all the compared fields match.
    return true;
  }

  // Uses a subset of the fields compared by equals, so equal instances always hash alike.
  @Override
  public int hashCode()
  {
    // Samples that differ only in their metric fields share a hash code, which hash tables allow
    // but then resolve through the full equals.
    return Objects.hash(sample_ts, vcenter_uuid);
  }

  /**
   * Index i is bound as JDBC parameter i+1; for example index 0, sample_ts, is parameter 1, and
   * index 83, mirror_average_write_rtt_us, is parameter 84. The array is static and not final, so
   * one array is shared by every instance.
   */
  protected static String[] ALL_COLUMNS = new String[] { "sample_ts", "vcenter_uuid", "write_bytes_ps",
      "read_bytes_ps", "cache_read_bytes_ps", "write_iops", "read_iops", "write_latency_po_us", "read_latency_po_us",
      "tru", "live_bytes", "live_physical_bytes", "live_mapped_bytes", "compression_factor", "clone_dedup_factor",
      "live_vmware_snapshot_bytes", "live_vmware_snapshot_physical_bytes", "provisioned_bytes", "total_latency_po_us",
      "cache_hit_ratio", "total_iops", "total_bytes_ps", "write_iops_extent", "read_iops_extent", "bytes_in_flash",
      "tru_pinned", "drpc_read_ops", "drpc_read_ns", "drpc_read_wait_ns", "drpc_read_nfs_ns",
      "drealstore_file_read_hdd_ns", "drpc_write_ops", "drpc_write_ns", "drpc_write_wait_ns", "drpc_write_nfs_ns",
      "rpc_average_latency_us", "fs_average_latency_us", "hdd_average_latency_us", "rpc_average_read_latency_us",
      "fs_average_read_latency_us", "hdd_average_read_latency_us", "rpc_average_write_latency_us",
      "fs_average_write_latency_us", "vc_disk_read_iops", "vc_disk_read_latency_us", "vc_disk_write_iops",
      "vc_disk_write_latency_us", "vc_average_latency_us", "vc_average_read_latency_us", "vc_average_write_latency_us",
      "aligned_bytes_written_ps", "aligned_bytes_read_ps", "pinning_written_bytes", "snapshot_only_written_bytes",
      "snapshot_only_written_physical_bytes", "drpc_read_admit_qns", "drpc_read_send_qns", "drpc_read_max_qns",
      "drpc_write_admit_qns", "drpc_write_send_qns", "drpc_write_max_qns", "qos_average_write_latency_us",
      "qos_average_read_latency_us", "qos_average_latency_us", "norm_operations_read_ops", "norm_operations_write_ops",
      "norm_read_iops", "norm_write_iops", "qos_max_average_settings_us", "qos_min_average_settings_us",
      "qos_processing_average_latency_us", "dedup_factor", "logical_unique_space_used",
      "compressed_space_used_live", "compressed_space_used_snapshot_only", "drpc_read_mirror_overhead_ns",
      "drpc_write_mirror_overhead_ns", "drpc_write_mirror_rtt_ns", "dread_ops_mirrored", "dwrite_ops_mirrored",
      "mirror_average_latency_us", "mirror_average_read_latency_us", "mirror_average_write_latency_us",
      "mirror_average_write_rtt_us" };

  /**
   * Returns the shared static array itself, so a caller that writes into the result changes the
   * column list seen by every instance.
   */
  public String[] columns()
  {
    return ALL_COLUMNS;
  }

  /**
   * Scratch counter used only by populatePreparedStatement; transient keeps it out of Java
   * serialization, and equals ignores it. Each call resets it, so between calls it holds only
   * where the last bind stopped.
   */
  protected transient int pos;
  // Binds the fields in ALL_COLUMNS order; returns the next free parameter index.
  public int populatePreparedStatement(PreparedStatement ps) throws SQLException {
    // JDBC parameter indices start at 1. The statement must have at least 84 placeholders in
    // ALL_COLUMNS order, or a setter throws SQLException partway through with earlier parameters
    // already bound.
    pos = 1;
    // The first column is bound as a timestamp rather than a number, so the epoch milliseconds in
    // sample_ts are wrapped in a Timestamp first.
    ps.setTimestamp(pos++, new Timestamp(sample_ts));
    ps.setString(pos++, vcenter_uuid);
    ps.setLong(pos++, write_bytes_ps);
    ps.setLong(pos++, read_bytes_ps);
    ps.setLong(pos++, cache_read_bytes_ps);
    // The int fields from here on are bound with setInt, each taking the next parameter index.
    ps.setInt(pos++, write_iops);
    ps.setInt(pos++, read_iops);
    ps.setInt(pos++, write_latency_po_us);
    ps.setInt(pos++, read_latency_po_us);
    ps.setInt(pos++, tru);
    ps.setLong(pos++, live_bytes);
    ps.setLong(pos++, live_physical_bytes);
    ps.setLong(pos++, live_mapped_bytes);
    // compression_factor and clone_dedup_factor are parameters 14 and 15; the other factor,
    // dedup_factor, comes much later.
    ps.setDouble(pos++, compression_factor);
    ps.setDouble(pos++, clone_dedup_factor);
    ps.setLong(pos++, live_vmware_snapshot_bytes);
    ps.setLong(pos++, live_vmware_snapshot_physical_bytes);
    ps.setLong(pos++, provisioned_bytes);
    ps.setInt(pos++, total_latency_po_us);
    // cache_hit_ratio is parameter 20, the only double outside the factor fields.
    ps.setDouble(pos++, cache_hit_ratio);
    ps.setInt(pos++, total_iops);
    ps.setLong(pos++, total_bytes_ps);
    ps.setInt(pos++, write_iops_extent);
    ps.setInt(pos++, read_iops_extent);
    ps.setLong(pos++, bytes_in_flash);
    ps.setInt(pos++, tru_pinned);
    ps.setLong(pos++, drpc_read_ops);
    ps.setLong(pos++, drpc_read_ns);
    ps.setLong(pos++, drpc_read_wait_ns);
    ps.setLong(pos++, drpc_read_nfs_ns);
    ps.setLong(pos++, drealstore_file_read_hdd_ns);
    ps.setLong(pos++, drpc_write_ops);
    ps.setLong(pos++, drpc_write_ns);
    ps.setLong(pos++, drpc_write_wait_ns);
    ps.setLong(pos++, drpc_write_nfs_ns);
    ps.setLong(pos++, rpc_average_latency_us);
    ps.setLong(pos++, fs_average_latency_us);
    ps.setLong(pos++, hdd_average_latency_us);
    ps.setLong(pos++, rpc_average_read_latency_us);
    ps.setLong(pos++, fs_average_read_latency_us);
    ps.setLong(pos++, hdd_average_read_latency_us);
    ps.setLong(pos++, rpc_average_write_latency_us);
    ps.setLong(pos++, fs_average_write_latency_us);
    ps.setLong(pos++, vc_disk_read_iops);
    ps.setLong(pos++, vc_disk_read_latency_us);
    ps.setLong(pos++, vc_disk_write_iops);
    ps.setLong(pos++, vc_disk_write_latency_us);
    ps.setLong(pos++, vc_average_latency_us);
    ps.setLong(pos++, vc_average_read_latency_us);
    ps.setLong(pos++, vc_average_write_latency_us);
    ps.setLong(pos++, aligned_bytes_written_ps);
    ps.setLong(pos++, aligned_bytes_read_ps);
    ps.setLong(pos++, pinning_written_bytes);
    ps.setLong(pos++, snapshot_only_written_bytes);
    ps.setLong(pos++, snapshot_only_written_physical_bytes);
    ps.setLong(pos++, drpc_read_admit_qns);
    ps.setLong(pos++, drpc_read_send_qns);
    ps.setLong(pos++, drpc_read_max_qns);
    ps.setLong(pos++, drpc_write_admit_qns);
    ps.setLong(pos++, drpc_write_send_qns);
    ps.setLong(pos++, drpc_write_max_qns);
    ps.setLong(pos++, qos_average_write_latency_us);
    ps.setLong(pos++, qos_average_read_latency_us);
    ps.setLong(pos++, qos_average_latency_us);
    // norm_operations_read_ops and norm_operations_write_ops are ints widened to long here, at
    // parameters 65 and 66.
    ps.setLong(pos++, norm_operations_read_ops);
    ps.setLong(pos++, norm_operations_write_ops);
    ps.setInt(pos++, norm_read_iops);
    ps.setInt(pos++, norm_write_iops);
    ps.setLong(pos++, qos_max_average_settings_us);
    ps.setLong(pos++, qos_min_average_settings_us);
    ps.setLong(pos++, qos_processing_average_latency_us);
    // dedup_factor lands at parameter 72, matching its place in ALL_COLUMNS rather than its
    // declaration beside the other factors.
    ps.setDouble(pos++, dedup_factor);
    ps.setLong(pos++, logical_unique_space_used);
    ps.setLong(pos++, compressed_space_used_live);
    ps.setLong(pos++, compressed_space_used_snapshot_only);
    ps.setLong(pos++, drpc_read_mirror_overhead_ns);
    ps.setLong(pos++, drpc_write_mirror_overhead_ns);
    ps.setLong(pos++, drpc_write_mirror_rtt_ns);
    ps.setLong(pos++, dread_ops_mirrored);
    ps.setLong(pos++, dwrite_ops_mirrored);
    ps.setLong(pos++, mirror_average_latency_us);
    ps.setLong(pos++, mirror_average_read_latency_us);
    ps.setLong(pos++, mirror_average_write_latency_us);
    // The last of the 84 binds, parameter 84, matching the final entry of ALL_COLUMNS.
    ps.setLong(pos++, mirror_average_write_rtt_us);

    // After 84 binds pos is 85, one past the last parameter, so a caller can keep binding further
    // parameters starting at the returned index.
    return pos;
  }
}
