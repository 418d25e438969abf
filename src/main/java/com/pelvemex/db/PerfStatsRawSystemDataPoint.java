/*
 * Holds one raw system-wide performance sample as sixteen long counters on top of the fields of
 * PerfStatsRawDataPoint, and moves it between several forms: an IPC SystemPerfStats message plus
 * optional replication and migration stats, a database row read from a ResultSet, bound
 * PreparedStatement parameters, a comma-separated insert value list, and a SystemPerfStats again.
 * Each conversion calls the superclass first and then handles this class's counters, using the
 * inherited pos, builder and sps members shared with that superclass step. The names in
 * RAW_FILE_COLUMNS, the setLong order and the insertValues order all follow one sequence, so
 * adding a counter means adding it at the same position in each place.
 */
package com.pelvemex.db;

import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.SystemPerfStats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PerfStatsRawSystemDataPoint extends PerfStatsRawDataPoint
{
    private static Logger logger = Logger.getLogger("transactions");
    /**
     * Sixteen counters, one per entry of RAW_FILE_COLUMNS; any counter a constructor does not set
     * keeps Java's default of 0.
     */
    public long snapshot_written_size_bytes;
    public long snapshot_written_size_physical_bytes;
    public long rpc_write_operations;
    public long rpc_read_operations;
    public long rpc_write_latency_us;
    public long rpc_read_latency_us;
    public long logical_bytes_remaining;
    public long src_logical_bytes_replicated;
    public long src_physical_bytes_replicated;
    public long dst_logical_bytes_replicated;
    public long dst_physical_bytes_replicated;
    public long thick_provisioned_written_size_bytes;
    public long migration_logical_bytes_remaining;
    public long migration_src_logical_bytes_replicated;
    public long migration_src_physical_bytes_replicated;
    public long total_mapped_bytes_with_full_snapshots;

    // file column names
    public static final String SNAPSHOT_WRITTEN_SIZE_BYTES_STR = "snapshot_written_size_bytes";
    public static final String SNAPSHOT_WRITTEN_SIZE_PHYSICAL_BYTES_STR = "snapshot_written_size_physical_bytes";
    public static final String RPC_WRITE_OPERATIONS_STR = "rpc_write_operations";
    public static final String RPC_READ_OPERATIONS_STR = "rpc_read_operations";
    public static final String RPC_WRITE_LATENCY_US_STR = "rpc_write_latency_us";
    public static final String RPC_READ_LATENCY_US_STR = "rpc_read_latency_us";
    public static final String LOGICAL_BYTES_REMAINING_STR = "logical_bytes_remaining";
    public static final String SRC_LOGICAL_BYTES_REPLICATED_STR = "src_logical_bytes_replicated";
    public static final String SRC_PHYSICAL_BYTES_REPLICATED_STR = "src_physical_bytes_replicated";
    public static final String DST_LOGICAL_BYTES_REPLICATED_STR = "dst_logical_bytes_replicated";
    public static final String DST_PHYSICAL_BYTES_REPLICATED_STR = "dst_physical_bytes_replicated";
    /**
     * These constants work like the _STR ones above: each is both the database column name that
     * setDataPoint looks up and the label toString prints, so renaming one changes which column is
     * read.
     */
    public static final String THICK_PROVISIONED_WRITTEN_SIZE_BYTES = "thick_provisioned_written_size_bytes";
    public static final String MIGRATION_LOGICAL_BYTES_REMAINING = "migration_logical_bytes_remaining";
    public static final String MIGRATION_SRC_LOGICAL_BYTES_REPLICATED = "migration_src_logical_bytes_replicated";
    public static final String MIGRATION_SRC_PHYSICAL_BYTES_REPLICATED = "migration_src_physical_bytes_replicated";
    public static final String TOTAL_MAPPED_BYTES_WITH_FULL_SNAPSHOTS = "total_mapped_bytes_with_full_snapshots";

    /**
     * Eight counters are zeroed explicitly and the other eight are already 0 by Java default, so a
     * fresh instance reads 0 in every counter until setDataPoint fills it.
     */
    public PerfStatsRawSystemDataPoint() {
        snapshot_written_size_bytes = 0;
        snapshot_written_size_physical_bytes = 0;
        rpc_write_operations = 0;
        rpc_read_operations = 0;
        rpc_write_latency_us = 0;
        rpc_read_latency_us = 0;
        thick_provisioned_written_size_bytes = 0;
        total_mapped_bytes_with_full_snapshots = 0;
    }

    /**
     * This order fixes where this class's columns sit after the superclass columns;
     * populatePreparedStatement and insertValues write values in exactly this order, so the three
     * lists must change together.
     */
    private static String[] RAW_FILE_COLUMNS = new String[]{
        SNAPSHOT_WRITTEN_SIZE_BYTES_STR, SNAPSHOT_WRITTEN_SIZE_PHYSICAL_BYTES_STR, RPC_WRITE_OPERATIONS_STR,
        RPC_READ_OPERATIONS_STR, RPC_WRITE_LATENCY_US_STR, RPC_READ_LATENCY_US_STR,
        LOGICAL_BYTES_REMAINING_STR, SRC_LOGICAL_BYTES_REPLICATED_STR, SRC_PHYSICAL_BYTES_REPLICATED_STR,
        DST_LOGICAL_BYTES_REPLICATED_STR, DST_PHYSICAL_BYTES_REPLICATED_STR, THICK_PROVISIONED_WRITTEN_SIZE_BYTES,
        MIGRATION_LOGICAL_BYTES_REMAINING, MIGRATION_SRC_LOGICAL_BYTES_REPLICATED, MIGRATION_SRC_PHYSICAL_BYTES_REPLICATED,
        TOTAL_MAPPED_BYTES_WITH_FULL_SNAPSHOTS
    };

    /*
     * Methods to support composed file columns
     */
    public String[] columns()
    {
        // Superclass columns come first, then RAW_FILE_COLUMNS; with sixteen entries added here
        // the total always exceeds the length-1 array passed to toArray, so Vector allocates a new
        // array of the exact size and the seed array only fixes the element type.
        Vector<String> vector = new Vector<>();
        vector.addAll(Arrays.asList(super.columns()));
        vector.addAll(Arrays.asList(RAW_FILE_COLUMNS));
        String[] stringArray = new String[1];
        return vector.toArray(stringArray);
    }

    /*
     * Constructor from system stats, timestamp and replication/migration stats
     */
    public PerfStatsRawSystemDataPoint(SystemPerfStats data, Date sample_ts, ReplBasicStats sysReplStats,
                                       ReplBasicStats sysMigrationStats)
    {
        // data must be non-null: it is passed to the superclass and read for ten counters below.
        super(data, sample_ts);
        this.snapshot_written_size_bytes = data.totalSnapshotLogicalSpaceUsed;
        this.snapshot_written_size_physical_bytes = data.totalSnapshotPhysicalSpaceUsed;
        this.rpc_write_operations = data.rpc_write_operations;
        this.rpc_read_operations = data.rpc_read_operations;
        this.rpc_write_latency_us = data.rpc_write_latency_us;
        this.rpc_read_latency_us = data.rpc_read_latency_us;
        this.dst_logical_bytes_replicated = data.dstLogicalBytesReplicated;
        this.dst_physical_bytes_replicated = data.dstPhysicalBytesReplicated;
        this.thick_provisioned_written_size_bytes = data.totalLiveThickProvisionedSpaceUsed;
        // Replication and migration stats are optional; when either is null its three counters
        // stay at Java's default 0, because this constructor does not run the no-argument one.
        if (sysReplStats != null)
        {
            this.logical_bytes_remaining = sysReplStats.logicalBytesRemaining;
            this.src_logical_bytes_replicated = sysReplStats.logicalBytesReplicated;
            this.src_physical_bytes_replicated = sysReplStats.physicalBytesReplicated;
        }
        if (sysMigrationStats != null)
        {
            this.migration_logical_bytes_remaining = sysMigrationStats.logicalBytesRemaining;
            this.migration_src_logical_bytes_replicated = sysMigrationStats.logicalBytesReplicated;
            this.migration_src_physical_bytes_replicated = sysMigrationStats.physicalBytesReplicated;
        }
        this.total_mapped_bytes_with_full_snapshots = data.totalLogicalMappedSpaceUsedWithFullSnapshots;
    }

    public SystemPerfStats asSystemPerfStats() {
        // The superclass conversion is called for its effect on the inherited sps and its return
        // value is ignored; the lines below then set this class's counters on that same sps and
        // return it.
        super.asSystemPerfStats();
        sps.totalSnapshotLogicalSpaceUsed = this.snapshot_written_size_bytes;
        sps.totalSnapshotPhysicalSpaceUsed = this.snapshot_written_size_physical_bytes;
        sps.rpc_write_operations = this.rpc_write_operations;
        sps.rpc_read_operations = this.rpc_read_operations;
        sps.rpc_write_latency_us = this.rpc_write_latency_us;
        sps.rpc_read_latency_us = this.rpc_read_latency_us;
        // The remaining and src counters taken from ReplBasicStats in the constructor are written
        // here into SystemPerfStats fields with different names.
        sps.logicalBytesRemaining = this.logical_bytes_remaining;
        sps.srcLogicalBytesReplicated = this.src_logical_bytes_replicated;
        sps.srcPhysicalBytesReplicated = this.src_physical_bytes_replicated;
        sps.dstLogicalBytesReplicated = this.dst_logical_bytes_replicated;
        sps.dstPhysicalBytesReplicated = this.dst_physical_bytes_replicated;
        sps.totalLiveThickProvisionedSpaceUsed = this.thick_provisioned_written_size_bytes;
        sps.totalLogicalMappedSpaceUsedWithFullSnapshots = this.total_mapped_bytes_with_full_snapshots;
        return sps;
    }

    /*
     * Overriding methods
     */
    public void setDataPoint(ResultSet rs) throws SQLException
    {
        // Superclass columns are read first; each getLong below looks its column up by name, so
        // the query must select every name in RAW_FILE_COLUMNS or JDBC throws an SQLException, and
        // a SQL NULL comes back as 0.
        super.setDataPoint(rs);
        this.snapshot_written_size_bytes = rs.getLong(SNAPSHOT_WRITTEN_SIZE_BYTES_STR);
        this.snapshot_written_size_physical_bytes = rs.getLong(SNAPSHOT_WRITTEN_SIZE_PHYSICAL_BYTES_STR);
        this.rpc_write_operations = rs.getLong(RPC_WRITE_OPERATIONS_STR);
        this.rpc_read_operations = rs.getLong(RPC_READ_OPERATIONS_STR);
        this.rpc_write_latency_us = rs.getLong(RPC_WRITE_LATENCY_US_STR);
        this.rpc_read_latency_us = rs.getLong(RPC_READ_LATENCY_US_STR);
        this.logical_bytes_remaining = rs.getLong(LOGICAL_BYTES_REMAINING_STR);
        this.src_logical_bytes_replicated = rs.getLong(SRC_LOGICAL_BYTES_REPLICATED_STR);
        this.src_physical_bytes_replicated = rs.getLong(SRC_PHYSICAL_BYTES_REPLICATED_STR);
        this.dst_logical_bytes_replicated = rs.getLong(DST_LOGICAL_BYTES_REPLICATED_STR);
        this.dst_physical_bytes_replicated = rs.getLong(DST_PHYSICAL_BYTES_REPLICATED_STR);
        this.thick_provisioned_written_size_bytes = rs.getLong(THICK_PROVISIONED_WRITTEN_SIZE_BYTES);
        this.migration_logical_bytes_remaining = rs.getLong(MIGRATION_LOGICAL_BYTES_REMAINING);
        this.migration_src_logical_bytes_replicated = rs.getLong(MIGRATION_SRC_LOGICAL_BYTES_REPLICATED);
        this.migration_src_physical_bytes_replicated = rs.getLong(MIGRATION_SRC_PHYSICAL_BYTES_REPLICATED);
        this.total_mapped_bytes_with_full_snapshots = rs.getLong(TOTAL_MAPPED_BYTES_WITH_FULL_SNAPSHOTS);
    }
    
    public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException
    {
        // pos is an inherited parameter index shared with the superclass call, which must run
        // first; each pos++ binds one value and moves to the next placeholder, so the sixteen
        // calls fill sixteen consecutive parameters in RAW_FILE_COLUMNS order.
        super.populatePreparedStatement(ps, con);
        ps.setLong(pos++, this.snapshot_written_size_bytes);
        ps.setLong(pos++, this.snapshot_written_size_physical_bytes);
        ps.setLong(pos++, this.rpc_write_operations);
        ps.setLong(pos++, this.rpc_read_operations);
        ps.setLong(pos++, this.rpc_write_latency_us);
        ps.setLong(pos++, this.rpc_read_latency_us);
        ps.setLong(pos++, this.logical_bytes_remaining);
        ps.setLong(pos++, this.src_logical_bytes_replicated);
        ps.setLong(pos++, this.src_physical_bytes_replicated);
        ps.setLong(pos++, this.dst_logical_bytes_replicated);
        ps.setLong(pos++, this.dst_physical_bytes_replicated);
        ps.setLong(pos++, this.thick_provisioned_written_size_bytes);
        ps.setLong(pos++, this.migration_logical_bytes_remaining);
        ps.setLong(pos++, this.migration_src_logical_bytes_replicated);
        ps.setLong(pos++, this.migration_src_physical_bytes_replicated);
        ps.setLong(pos++, this.total_mapped_bytes_with_full_snapshots);
    }

    public StringBuilder insertValues() 
    {
        // Appends to the inherited builder after the superclass values, so this part begins with a
        // comma and ends without one; with snapshot sizes 5 and 7 the text continues as ,5,7, and
        // the last counter closes the list with no trailing comma.
        super.insertValues();
        builder.append(",").append(this.snapshot_written_size_bytes + ",")
               .append(this.snapshot_written_size_physical_bytes + ",")
               .append(this.rpc_write_operations + ",")
               .append(this.rpc_read_operations + ",")
               .append(this.rpc_write_latency_us + ",")
               .append(this.rpc_read_latency_us + ",")
               .append(this.logical_bytes_remaining + ",")
               .append(this.src_logical_bytes_replicated + ",")
               .append(this.src_physical_bytes_replicated + ",")
               .append(this.dst_logical_bytes_replicated + ",")
               .append(this.dst_physical_bytes_replicated + ",")
               .append(this.thick_provisioned_written_size_bytes + ",")
               .append(this.migration_logical_bytes_remaining + ",")
               .append(this.migration_src_logical_bytes_replicated + ",")
               .append(this.migration_src_physical_bytes_replicated + ",")
               .append(this.total_mapped_bytes_with_full_snapshots);
        // Returns the inherited builder itself, holding both the superclass values and these
        // sixteen.
        return builder;
    }    

    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        // Extends the superclass text with a name = value pair per counter, each preceded by a
        // comma and space, e.g. ", snapshot_written_size_bytes = 4096".
        sb.append(super.toString()).append(", ").append(SNAPSHOT_WRITTEN_SIZE_BYTES_STR).append(" = " + this.snapshot_written_size_bytes)
          .append(", ").append(SNAPSHOT_WRITTEN_SIZE_PHYSICAL_BYTES_STR).append(" = " + this.snapshot_written_size_physical_bytes)
          .append(", ").append(RPC_WRITE_OPERATIONS_STR).append(" = " + this.rpc_write_operations)
          .append(", ").append(RPC_READ_OPERATIONS_STR).append(" = " + this.rpc_read_operations)
          .append(", ").append(RPC_WRITE_LATENCY_US_STR).append(" = " + this.rpc_write_latency_us)
          .append(", ").append(RPC_READ_LATENCY_US_STR).append(" = " + this.rpc_read_latency_us)
          .append(", ").append(LOGICAL_BYTES_REMAINING_STR).append(" = " + this.logical_bytes_remaining)
          .append(", ").append(SRC_LOGICAL_BYTES_REPLICATED_STR).append(" = " + this.src_logical_bytes_replicated)
          .append(", ").append(SRC_PHYSICAL_BYTES_REPLICATED_STR).append(" = " + this.src_physical_bytes_replicated)
          .append(", ").append(DST_LOGICAL_BYTES_REPLICATED_STR).append(" = " + this.dst_logical_bytes_replicated)
          .append(", ").append(DST_PHYSICAL_BYTES_REPLICATED_STR).append(" = " + this.dst_physical_bytes_replicated)
          .append(", ").append(THICK_PROVISIONED_WRITTEN_SIZE_BYTES).append(" = " + this.thick_provisioned_written_size_bytes)
          .append(", ").append(MIGRATION_LOGICAL_BYTES_REMAINING).append(" = " + this.migration_logical_bytes_remaining)
          .append(", ").append(MIGRATION_SRC_LOGICAL_BYTES_REPLICATED).append(" = " + this.migration_src_logical_bytes_replicated)
          .append(", ").append(MIGRATION_SRC_PHYSICAL_BYTES_REPLICATED).append(" = " + this.migration_src_physical_bytes_replicated)
          .append(", ").append(TOTAL_MAPPED_BYTES_WITH_FULL_SNAPSHOTS).append(" = " + this.total_mapped_bytes_with_full_snapshots);
        return sb.toString();
    }

}
