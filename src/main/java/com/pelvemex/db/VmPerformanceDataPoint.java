/*
 * Extends the shared performance sample with per-VM CPU, memory, replication, migration, space and
 * sync-replication fields. columns appends eighteen names after the superclass's ALL_COLUMNS, and
 * populatePreparedStatement binds the same eighteen values in the same order after the
 * superclass's parameters. Adding or moving a field therefore means changing both lists, and
 * equals, together.
 */
package com.pelvemex.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang.ArrayUtils;

public class VmPerformanceDataPoint extends VxPerformanceDataPoint {
	public long vc_cpu_usage_1000 = 0;
	public long vc_cpu_swap_wait_us = 0;
	public long vc_cpu_ready_us = 0;
	public long vc_cpu_usage_mhz = 0;
	public double vc_mem_usage_mb = 0;
	public long vc_mem_usage_1000 = 0;
	public long replTotalBytesRemaining = 0;
	public long replLogicalThroughput = 0;
	public long replPhysicalThroughput = 0;
	/**
	 * Defaults to -1, while every other numeric field here starts at 0.
	 */
	public long numThickProvisionedFiles = -1;
	public long src_migration_total_bytes_remaining;
	public long src_migration_logical_throughput;
	public long src_migration_physical_throughput;
	public long logical_space_used_live_unshared;
	public long logical_space_used_snapshot_only_unshared;
	public long physical_space_used_live_unshared;
	public long physical_space_used_snapshot_only_unshared;
	/**
	 * Bound with setInt because it is the only int field; the others bind as long, except
	 * vc_mem_usage_mb, which binds as a double.
	 */
	public int sync_repl_is_primary;
	
    /**
     * Parameter cursor, reset from the superclass's return value on each populate call; transient
     * keeps it out of Java serialization.
     */
    protected transient int pos;

	/**
	 * Overloads rather than overrides equals(Object), so Java picks it only when the argument's
	 * static type is VmPerformanceDataPoint. It requires the superclass check and all eighteen
	 * fields here to match.
	 */
	public boolean equals(VmPerformanceDataPoint dp) {
		return (super.equals(dp)) 
				&& (vc_cpu_usage_1000 == dp.vc_cpu_usage_1000)
				&& (vc_cpu_swap_wait_us == dp.vc_cpu_swap_wait_us)
				&& (vc_cpu_ready_us == dp.vc_cpu_ready_us)
				&& (vc_cpu_usage_mhz == dp.vc_cpu_usage_mhz)
				&& (vc_mem_usage_1000 == dp.vc_mem_usage_1000)
				&& (vc_mem_usage_mb == dp.vc_mem_usage_mb)
				&& (replTotalBytesRemaining == dp.replTotalBytesRemaining)
				&& (replLogicalThroughput == dp.replLogicalThroughput)
				&& (replPhysicalThroughput == dp.replPhysicalThroughput)
				&& (numThickProvisionedFiles == dp.numThickProvisionedFiles)
				&& (src_migration_total_bytes_remaining == dp.src_migration_total_bytes_remaining)
				&& (src_migration_logical_throughput== dp.src_migration_logical_throughput)
				&& (src_migration_physical_throughput == dp.src_migration_physical_throughput)
				&& (logical_space_used_live_unshared == dp.logical_space_used_live_unshared)
				&& (logical_space_used_snapshot_only_unshared == dp.logical_space_used_snapshot_only_unshared)
				&& (physical_space_used_live_unshared == dp.physical_space_used_live_unshared)
				&& (physical_space_used_snapshot_only_unshared == dp.physical_space_used_snapshot_only_unshared)
				&& (sync_repl_is_primary == dp.sync_repl_is_primary);
	}

	@Override
	public String[] columns() {
		String[] VM_COLUMNS = { "vc_cpu_usage_1000", "vc_cpu_swap_wait_us", "vc_cpu_ready_us", "vc_cpu_usage_mhz",
		        "vc_mem_usage_mb", "vc_mem_usage_1000", "repl_total_bytes_remaining", "repl_logical_throughput",
                "repl_physical_throughput", "thick_provisioned_files_count",
                "src_migration_total_bytes_remaining", "src_migration_logical_throughput", "src_migration_physical_throughput",
                "logical_space_used_live_unshared", "logical_space_used_snapshot_only_unshared", "physical_space_used_live_unshared",
                "physical_space_used_snapshot_only_unshared", "sync_repl_is_primary"};
		
		// Builds a new array on each call, with the superclass columns first, matching the order
		// in which populatePreparedStatement binds the values.
		return (String[])ArrayUtils.addAll(ALL_COLUMNS, VM_COLUMNS);
	}	
	
   @Override
   public int populatePreparedStatement(PreparedStatement ps) throws SQLException {
        // If the superclass returns k, these eighteen values take indexes k through k+17 and the
        // method returns k+18. With k = 10, sync_repl_is_primary lands at index 27 and 28 is
        // returned.
        pos = super.populatePreparedStatement(ps);
        ps.setLong(pos++, vc_cpu_usage_1000);
        ps.setLong(pos++, vc_cpu_swap_wait_us);
        ps.setLong(pos++, vc_cpu_ready_us);
        ps.setLong(pos++, vc_cpu_usage_mhz);
        ps.setDouble(pos++, vc_mem_usage_mb);
        ps.setLong(pos++, vc_mem_usage_1000);
        ps.setLong(pos++, replTotalBytesRemaining);
        ps.setLong(pos++, replLogicalThroughput);
        ps.setLong(pos++, replPhysicalThroughput);
        ps.setLong(pos++, numThickProvisionedFiles);
        ps.setLong(pos++, src_migration_total_bytes_remaining);
        ps.setLong(pos++, src_migration_logical_throughput);
        ps.setLong(pos++, src_migration_physical_throughput);
        ps.setLong(pos++, logical_space_used_live_unshared);
        ps.setLong(pos++, logical_space_used_snapshot_only_unshared);
        ps.setLong(pos++, physical_space_used_live_unshared);
        ps.setLong(pos++, physical_space_used_snapshot_only_unshared);
        ps.setInt(pos++, sync_repl_is_primary);
        return pos;
    }
}
