/*
 * Carries one raw performance sample between an IPC stats message, a database row and two insert
 * formats. A sample enters through the constructor, which copies a SystemPerfStats, or through
 * setDataPoint, which reads a result-set row by column name. It leaves through
 * populatePreparedStatement as 52 bound parameters, through insertValues as a comma-separated
 * literal list, or through asSystemPerfStats as a new stats object. Both insert paths write values
 * by position, so RAW_COLUMNS, the binding sequence and the literal sequence must stay aligned.
 * sample_ts must be set before either insert path runs, since both dereference it.
 */
package com.pelvemex.db;

import com.pelvemex.ipc.generated.SystemPerfStats;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Public mutable fields hold the sample; every numeric field defaults to zero, so a value that is
 * never copied in is written as 0 rather than left out of a row.
 */
public class PerfStatsRawDataPoint implements BatchInsertableDataPoint {
    /**
     * Wall-clock time of the sample; null until the stats constructor or setDataPoint sets it, and
     * the insert paths and toString use it without a null check.
     */
    public Date sample_ts = null;
    /**
     * Copied from the stats message's timestamp field and kept as a plain long, unlike sample_ts.
     */
    public long sample_us = 0;
    public long base_us = 0;
    public long write_bytes = 0;
    public long read_bytes = 0;
    public long cache_read_bytes = 0;
    public long write_operations = 0;
    public long read_operations = 0;
    public long write_operations_extent = 0;
    public long read_operations_extent = 0;
    /**
     * Microseconds derived from the nanosecond NFS write time by integer division in the stats
     * constructor; read_latency_us below is derived the same way.
     */
    public long write_latency_us = 0;
    public long read_latency_us = 0;
    public long written_size_bytes = 0;
    public long written_size_physical_bytes = 0;
    public long written_size_mapped_bytes = 0;
    /**
     * The three factor fields are doubles, bound with setDouble and read with getDouble, unlike
     * every other numeric field.
     */
    public double clone_dedup_factor = 0;
    public double compression_factor = 0;
    public double dedup_factor = 0;
    public long logical_unique_space_used = 0;
    /**
     * The two snapshot byte fields are never set by the stats constructor, so a sample built from
     * SystemPerfStats writes 0 for them; only setDataPoint or direct assignment gives them another
     * value.
     */
    public long written_vmware_snapshot_bytes = 0;
    public long written_vmware_snapshot_physical_bytes = 0;
    public long bytes_in_flash = 0;
    public long rpc_read_ops = 0;
    public long rpc_read_ns = 0;
    public long rpc_read_wait_ns = 0;
    public long rpc_read_nfs_ns = 0;
    public long realstore_file_read_hdd_ns = 0;
    public long rpc_write_ops = 0;
    public long rpc_write_ns = 0;
    public long rpc_write_wait_ns = 0;
    public long rpc_write_nfs_ns = 0;
    public long rpc_read_recv_ops = 0;
    public long rpc_read_recv_ns = 0;
    public long rpc_read_send_ns = 0;
    public long rpc_write_recv_ops = 0;
    public long rpc_write_recv_ns = 0;
    public long rpc_write_send_ns = 0;
    public long rpc_read_admit_qns = 0;
    public long rpc_read_send_qns = 0;
    public long rpc_read_max_qns = 0;
    public long rpc_read_qns = 0;
    public long rpc_write_admit_qns = 0;
    public long rpc_write_send_qns = 0;
    public long rpc_write_max_qns = 0;
    public long rpc_write_qns = 0;
    /**
     * Normalized operation counts are copied one-to-one by the constructor, setDataPoint and
     * asSystemPerfStats.
     */
    public long rpc_read_normalized_ops = 0;
    public long rpc_write_normalized_ops = 0;

    /**
     * The five mirror fields below have their column names held in constants, which the column
     * list, the row reader and toString all share.
     */
    public long rpc_read_mirror_overhead_ns = 0;
    public long rpc_write_mirror_overhead_ns = 0;
    public long rpc_write_mirror_rtt_ns = 0;
    public long read_ops_mirrored = 0;
    public long write_ops_mirrored = 0;

    /**
     * One string per mirror column keeps the name identical in RAW_COLUMNS, setDataPoint and
     * toString, so renaming such a column means changing it only here.
     */
    public static final String RPC_READ_MIRROR_OVERHEAD_NS = "rpc_read_mirror_overhead_ns";
    public static final String RPC_WRITE_MIRROR_OVERHEAD_NS = "rpc_write_mirror_overhead_ns";
    public static final String RPC_WRITE_MIRROR_RTT_NS = "rpc_write_mirror_rtt_ns";
    public static final String READ_OPS_MIRRORED = "read_ops_mirrored";
    public static final String WRITE_OPS_MIRRORED = "write_ops_mirrored";

    /**
     * Leaves every field at its default, including a null sample_ts; fill the sample through
     * setDataPoint or direct assignment before calling populatePreparedStatement or insertValues.
     */
    public PerfStatsRawDataPoint() {
    }

    /**
     * Routes inserts of this sample to the performance database.
     */
    @Override
    public DatabaseOperation.DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    /**
     * Column order for the insert: the name at index i is the value bound at parameter i+1 by
     * populatePreparedStatement and the value in the same slot of insertValues. dedup_factor and
     * logical_unique_space_used sit after the normalized-ops columns, not beside the other
     * factors, and both writers follow that placement. The array holds 52 names, matching the 52
     * parameters bound.
     */
    private static String[] RAW_COLUMNS = {"sample_ts", "sample_us", "base_us", "write_bytes", "read_bytes", "cache_read_bytes", "write_operations",
            "read_operations", "write_operations_extent", "read_operations_extent", "write_latency_us", "read_latency_us", "written_size_bytes",
            "written_size_physical_bytes", "written_size_mapped_bytes", "compression_factor", "clone_dedup_factor", "written_vmware_snapshot_bytes",
            "written_vmware_snapshot_physical_bytes", "bytes_in_flash", "rpc_read_ops", "rpc_read_ns", "rpc_read_wait_ns", "rpc_read_nfs_ns",
            "realstore_file_read_hdd_ns", "rpc_write_ops", "rpc_write_ns", "rpc_write_wait_ns", "rpc_write_nfs_ns", "rpc_read_recv_ops",
            "rpc_read_recv_ns", "rpc_read_send_ns", "rpc_write_recv_ops", "rpc_write_recv_ns", "rpc_write_send_ns", "rpc_read_admit_qns",
            "rpc_read_send_qns", "rpc_read_max_qns", "rpc_read_qns", "rpc_write_admit_qns", "rpc_write_send_qns", "rpc_write_max_qns",
            "rpc_write_qns", "rpc_read_normalized_ops", "rpc_write_normalized_ops", "dedup_factor", "logical_unique_space_used",
            RPC_READ_MIRROR_OVERHEAD_NS, RPC_WRITE_MIRROR_OVERHEAD_NS, RPC_WRITE_MIRROR_RTT_NS, READ_OPS_MIRRORED, WRITE_OPS_MIRRORED};

    /**
     * Last object built by asSystemPerfStats; each call replaces it.
     */
    protected SystemPerfStats sps;
    /**
     * Next JDBC parameter index while populatePreparedStatement runs; it is reset to 1 at the
     * start of each binding and left at 53 after it.
     */
    protected int pos;

    /**
     * Returns the shared static array itself rather than a copy, so every instance reports the
     * same column list.
     */
    @Override
    public String[] columns() {
        return RAW_COLUMNS;
    }

    /**
     * Copies a stats message into the sample. Several fields draw on one source: read_operations
     * and rpc_read_ops both take rpcReadOps, write_operations and rpc_write_ops both take
     * rpcWriteOps, and read_bytes and write_bytes come from the rpc byte counters.
     */
    public PerfStatsRawDataPoint(SystemPerfStats data, Date sample_ts) {
        super();
        this.sample_ts = sample_ts;
        // Copied unchanged; asSystemPerfStats writes it back to timestamp, and base_us likewise
        // goes back to counter_base_timestamp.
        this.sample_us = data.timestamp;
        this.base_us = data.counter_base_timestamp;
        this.write_bytes = data.rpcWriteBytes;
        this.read_bytes = data.rpcReadBytes;
        this.cache_read_bytes = data.cache_read_bytes;
        this.write_operations = data.rpcWriteOps;
        this.read_operations = data.rpcReadOps;
        this.write_operations_extent = data.write_operations_extent;
        this.read_operations_extent = data.read_operations_extent;
        // Integer division truncates toward zero: an rpcWriteNfsNs of 1,234,999 gives 1234
        // microseconds, and any value under 1000 gives 0; the raw nanoseconds are kept separately
        // in rpc_write_nfs_ns.
        this.write_latency_us = data.rpcWriteNfsNs / 1000; // divided by 1000 so that we can have latency in
                                                           // microsecond
        this.read_latency_us = data.rpcReadNfsNs / 1000; // divided by 1000 so that we can have latency in microsecond
        // The three written_size fields take the live logical, live physical and logical mapped
        // space totals rather than similarly named fields.
        this.written_size_bytes = data.totalLiveLogicalSpaceUsed;
        this.written_size_physical_bytes = data.totalLivePhysicalSpaceUsed;
        this.written_size_mapped_bytes = data.totalLogicalMappedSpaceUsed;
        this.compression_factor = data.compressionFactor;
        this.clone_dedup_factor = data.cloneDedupFactor;
        this.dedup_factor = data.dedupFactor;
        this.logical_unique_space_used = data.totalLogicalUniqueSpaceUsed;
        // The snapshot byte fields are skipped here and stay 0.
        this.bytes_in_flash = data.bytes_in_flash;
        this.rpc_read_ops = data.rpcReadOps;
        this.rpc_read_ns = data.rpcReadNs;
        this.rpc_read_wait_ns = data.rpcReadWaitNs;
        this.rpc_read_nfs_ns = data.rpcReadNfsNs;
        this.realstore_file_read_hdd_ns = data.realstoreFileReadHddNs;
        this.rpc_write_ops = data.rpcWriteOps;
        this.rpc_write_ns = data.rpcWriteNs;
        this.rpc_write_wait_ns = data.rpcWriteWaitNs;
        this.rpc_write_nfs_ns = data.rpcWriteNfsNs;
        this.rpc_read_recv_ops = data.rpcReadRecvOps;
        this.rpc_read_recv_ns = data.rpcReadRecvNs;
        this.rpc_read_send_ns = data.rpcReadSendNs;
        this.rpc_write_recv_ops = data.rpcWriteRecvOps;
        this.rpc_write_recv_ns = data.rpcWriteRecvNs;
        this.rpc_write_send_ns = data.rpcWriteSendNs;
        this.rpc_read_admit_qns = data.rpcReadAdmitQNs;
        this.rpc_read_send_qns = data.rpcReadSendQNs;
        this.rpc_read_max_qns = data.rpcReadMaxQNs;
        this.rpc_read_qns = data.rpcReadQNs;
        this.rpc_write_admit_qns = data.rpcWriteAdmitQNs;
        this.rpc_write_send_qns = data.rpcWriteSendQNs;
        this.rpc_write_max_qns = data.rpcWriteMaxQNs;
        this.rpc_write_qns = data.rpcWriteQNs;
        this.rpc_read_normalized_ops = data.rpcReadNormalizedOps;
        this.rpc_write_normalized_ops = data.rpcWriteNormalizedOps;
        // Mirror counters are copied straight across and go back to the same stats fields in
        // asSystemPerfStats.
        this.rpc_read_mirror_overhead_ns = data.rpcReadMirrorOverheadNs;
        this.rpc_write_mirror_overhead_ns = data.rpcWriteMirrorOverheadNs;
        this.rpc_write_mirror_rtt_ns = data.rpcWriteMirrorRttNs;
        this.read_ops_mirrored = data.readOpsMirrored;
        this.write_ops_mirrored = data.writeOpsMirrored;
    }

    /**
     * Builds a fresh SystemPerfStats from the sample and keeps it in sps. The mapping back does
     * not invert the constructor: byte, operation and latency values go to write_bytes,
     * read_operations, write_latency_us and similar stats fields, whereas the constructor read
     * rpcWriteBytes, rpcReadOps and rpcWriteNfsNs; the rpc fields fill the rpc-named stats fields
     * separately. The snapshot byte fields are not carried over, and sample_ts is not copied; only
     * sample_us goes to timestamp.
     */
    public SystemPerfStats asSystemPerfStats() {
        this.sps = new SystemPerfStats();
        this.sps.timestamp = this.sample_us;
        this.sps.counter_base_timestamp = this.base_us;
        this.sps.write_bytes = this.write_bytes;
        this.sps.read_bytes = this.read_bytes;
        this.sps.cache_read_bytes = this.cache_read_bytes;
        this.sps.write_operations = this.write_operations;
        this.sps.read_operations = this.read_operations;
        this.sps.write_operations_extent = this.write_operations_extent;
        this.sps.read_operations_extent = this.read_operations_extent;
        // Stays in microseconds here; the nanosecond value travels separately through
        // rpcWriteNfsNs below.
        this.sps.write_latency_us = this.write_latency_us;
        this.sps.read_latency_us = this.read_latency_us;
        // The written_size fields go back to the same space totals the constructor read them from.
        this.sps.totalLiveLogicalSpaceUsed = this.written_size_bytes;
        this.sps.totalLivePhysicalSpaceUsed = this.written_size_physical_bytes;
        this.sps.totalLogicalMappedSpaceUsed = this.written_size_mapped_bytes;
        this.sps.compressionFactor = this.compression_factor;
        this.sps.cloneDedupFactor = this.clone_dedup_factor;
        this.sps.dedupFactor = this.dedup_factor;
        this.sps.totalLogicalUniqueSpaceUsed = this.logical_unique_space_used;
        this.sps.bytes_in_flash = this.bytes_in_flash;
        this.sps.rpcReadOps = this.rpc_read_ops;
        this.sps.rpcReadNs = this.rpc_read_ns;
        this.sps.rpcReadWaitNs = this.rpc_read_wait_ns;
        this.sps.rpcReadNfsNs = this.rpc_read_nfs_ns;
        this.sps.realstoreFileReadHddNs = this.realstore_file_read_hdd_ns;
        this.sps.rpcWriteOps = this.rpc_write_ops;
        this.sps.rpcWriteNs = this.rpc_write_ns;
        this.sps.rpcWriteWaitNs = this.rpc_write_wait_ns;
        this.sps.rpcWriteNfsNs = this.rpc_write_nfs_ns;
        this.sps.rpcReadRecvOps = this.rpc_read_recv_ops;
        this.sps.rpcReadRecvNs = this.rpc_read_recv_ns;
        this.sps.rpcReadSendNs = this.rpc_read_send_ns;
        this.sps.rpcWriteRecvOps = this.rpc_write_recv_ops;
        this.sps.rpcWriteRecvNs = this.rpc_write_recv_ns;
        this.sps.rpcWriteSendNs = this.rpc_write_send_ns;
        this.sps.rpcReadAdmitQNs = this.rpc_read_admit_qns;
        this.sps.rpcReadSendQNs = this.rpc_read_send_qns;
        this.sps.rpcReadMaxQNs = this.rpc_read_max_qns;
        this.sps.rpcReadQNs = this.rpc_read_qns;
        this.sps.rpcWriteAdmitQNs = this.rpc_write_admit_qns;
        this.sps.rpcWriteSendQNs = this.rpc_write_send_qns;
        this.sps.rpcWriteMaxQNs = this.rpc_write_max_qns;
        this.sps.rpcWriteQNs = this.rpc_write_qns;
        this.sps.rpcReadNormalizedOps = this.rpc_read_normalized_ops;
        this.sps.rpcWriteNormalizedOps = this.rpc_write_normalized_ops;
        this.sps.rpcReadMirrorOverheadNs = this.rpc_read_mirror_overhead_ns;
        this.sps.rpcWriteMirrorOverheadNs = this.rpc_write_mirror_overhead_ns;
        this.sps.rpcWriteMirrorRttNs = this.rpc_write_mirror_rtt_ns;
        this.sps.readOpsMirrored = this.read_ops_mirrored;
        this.sps.writeOpsMirrored = this.write_ops_mirrored;
        // Returns the same object now held in sps, so later changes through either reference are
        // seen by both.
        return this.sps;
    }

    /**
     * Reads each value by column label, so the query's column order does not matter, but every
     * label here must exist in the result set or the driver throws SQLException. Under JDBC,
     * getLong and getDouble return 0 for SQL NULL.
     */
    @Override
    public void setDataPoint(ResultSet rs) throws SQLException {
        // getTimestamp returns null for a NULL column, which would throw NullPointerException
        // here; only the millisecond value is copied into a plain Date, so the Timestamp's
        // sub-millisecond nanos are dropped.
        this.sample_ts = new Date(rs.getTimestamp("sample_ts").getTime());
        this.sample_us = rs.getLong("sample_us");
        this.base_us = rs.getLong("base_us");
        this.write_bytes = rs.getLong("write_bytes");
        this.read_bytes = rs.getLong("read_bytes");
        this.cache_read_bytes = rs.getLong("cache_read_bytes");
        this.write_operations = rs.getLong("write_operations");
        this.read_operations = rs.getLong("read_operations");
        this.write_operations_extent = rs.getLong("write_operations_extent");
        this.read_operations_extent = rs.getLong("read_operations_extent");
        this.write_latency_us = rs.getLong("write_latency_us");
        this.read_latency_us = rs.getLong("read_latency_us");
        this.written_size_bytes = rs.getLong("written_size_bytes");
        this.written_size_physical_bytes = rs.getLong("written_size_physical_bytes");
        this.written_size_mapped_bytes = rs.getLong("written_size_mapped_bytes");
        // The three factor columns are the only ones read as doubles.
        this.compression_factor = rs.getDouble("compression_factor");
        this.clone_dedup_factor = rs.getDouble("clone_dedup_factor");
        this.dedup_factor = rs.getDouble("dedup_factor");
        this.logical_unique_space_used = rs.getLong("logical_unique_space_used");
        // Snapshot byte columns are read here although the stats constructor never fills them.
        this.written_vmware_snapshot_bytes = rs.getLong("written_vmware_snapshot_bytes");
        this.written_vmware_snapshot_physical_bytes = rs.getLong("written_vmware_snapshot_physical_bytes");
        this.bytes_in_flash = rs.getLong("bytes_in_flash");
        this.rpc_read_ops = rs.getLong("rpc_read_ops");
        this.rpc_read_ns = rs.getLong("rpc_read_ns");
        this.rpc_read_wait_ns = rs.getLong("rpc_read_wait_ns");
        this.rpc_read_nfs_ns = rs.getLong("rpc_read_nfs_ns");
        this.realstore_file_read_hdd_ns = rs.getLong("realstore_file_read_hdd_ns");
        this.rpc_write_ops = rs.getLong("rpc_write_ops");
        this.rpc_write_ns = rs.getLong("rpc_write_ns");
        this.rpc_write_wait_ns = rs.getLong("rpc_write_wait_ns");
        this.rpc_write_nfs_ns = rs.getLong("rpc_write_nfs_ns");
        this.rpc_read_recv_ops = rs.getLong("rpc_read_recv_ops");
        this.rpc_read_recv_ns = rs.getLong("rpc_read_recv_ns");
        this.rpc_read_send_ns = rs.getLong("rpc_read_send_ns");
        this.rpc_write_recv_ops = rs.getLong("rpc_write_recv_ops");
        this.rpc_write_recv_ns = rs.getLong("rpc_write_recv_ns");
        this.rpc_write_send_ns = rs.getLong("rpc_write_send_ns");
        this.rpc_read_admit_qns = rs.getLong("rpc_read_admit_qns");
        this.rpc_read_send_qns = rs.getLong("rpc_read_send_qns");
        this.rpc_read_max_qns = rs.getLong("rpc_read_max_qns");
        this.rpc_read_qns = rs.getLong("rpc_read_qns");
        this.rpc_write_admit_qns = rs.getLong("rpc_write_admit_qns");
        this.rpc_write_send_qns = rs.getLong("rpc_write_send_qns");
        this.rpc_write_max_qns = rs.getLong("rpc_write_max_qns");
        this.rpc_write_qns = rs.getLong("rpc_write_qns");
        this.rpc_read_normalized_ops = rs.getLong("rpc_read_normalized_ops");
        this.rpc_write_normalized_ops = rs.getLong("rpc_write_normalized_ops");
        // Mirror columns are read through the shared name constants.
        this.rpc_read_mirror_overhead_ns = rs.getLong(RPC_READ_MIRROR_OVERHEAD_NS);
        this.rpc_write_mirror_overhead_ns = rs.getLong(RPC_WRITE_MIRROR_OVERHEAD_NS);
        this.rpc_write_mirror_rtt_ns = rs.getLong(RPC_WRITE_MIRROR_RTT_NS);
        this.read_ops_mirrored = rs.getLong(READ_OPS_MIRRORED);
        this.write_ops_mirrored = rs.getLong(WRITE_OPS_MIRRORED);
    }

    @Override
    public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException {
        // JDBC parameter indexes start at 1; each setter below post-increments, so after the last
        // one pos is 53.
        pos = 1;

        // Converts the Date to a Timestamp by milliseconds; throws NullPointerException if
        // sample_ts was never set.
        ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
        ps.setLong(pos++, sample_us);
        ps.setLong(pos++, base_us);
        ps.setLong(pos++, write_bytes);
        ps.setLong(pos++, read_bytes);
        ps.setLong(pos++, cache_read_bytes);
        ps.setLong(pos++, write_operations);
        ps.setLong(pos++, read_operations);
        ps.setLong(pos++, write_operations_extent);
        ps.setLong(pos++, read_operations_extent);
        ps.setLong(pos++, write_latency_us);
        ps.setLong(pos++, read_latency_us);
        ps.setLong(pos++, written_size_bytes);
        ps.setLong(pos++, written_size_physical_bytes);
        ps.setLong(pos++, written_size_mapped_bytes);
        // Factors are bound as doubles; dedup_factor is bound later, at its own RAW_COLUMNS slot.
        ps.setDouble(pos++, compression_factor);
        ps.setDouble(pos++, clone_dedup_factor);
        ps.setLong(pos++, written_vmware_snapshot_bytes);
        ps.setLong(pos++, written_vmware_snapshot_physical_bytes);
        ps.setLong(pos++, bytes_in_flash);
        ps.setLong(pos++, rpc_read_ops);
        ps.setLong(pos++, rpc_read_ns);
        ps.setLong(pos++, rpc_read_wait_ns);
        ps.setLong(pos++, rpc_read_nfs_ns);
        ps.setLong(pos++, realstore_file_read_hdd_ns);
        ps.setLong(pos++, rpc_write_ops);
        ps.setLong(pos++, rpc_write_ns);
        ps.setLong(pos++, rpc_write_wait_ns);
        ps.setLong(pos++, rpc_write_nfs_ns);
        ps.setLong(pos++, rpc_read_recv_ops);
        ps.setLong(pos++, rpc_read_recv_ns);
        ps.setLong(pos++, rpc_read_send_ns);
        ps.setLong(pos++, rpc_write_recv_ops);
        ps.setLong(pos++, rpc_write_recv_ns);
        ps.setLong(pos++, rpc_write_send_ns);
        ps.setLong(pos++, rpc_read_admit_qns);
        ps.setLong(pos++, rpc_read_send_qns);
        ps.setLong(pos++, rpc_read_max_qns);
        ps.setLong(pos++, rpc_read_qns);
        ps.setLong(pos++, rpc_write_admit_qns);
        ps.setLong(pos++, rpc_write_send_qns);
        ps.setLong(pos++, rpc_write_max_qns);
        ps.setLong(pos++, rpc_write_qns);
        ps.setLong(pos++, rpc_read_normalized_ops);
        ps.setLong(pos++, rpc_write_normalized_ops);
        // Parameter 46, after the normalized-ops pair, matching where dedup_factor sits in
        // RAW_COLUMNS.
        ps.setDouble(pos++, dedup_factor);
        ps.setLong(pos++, logical_unique_space_used);
        // The mirror columns close the list; a new column has to be added to RAW_COLUMNS, here,
        // insertValues and setDataPoint at the same position.
        ps.setLong(pos++, rpc_read_mirror_overhead_ns);
        ps.setLong(pos++, rpc_write_mirror_overhead_ns);
        ps.setLong(pos++, rpc_write_mirror_rtt_ns);
        ps.setLong(pos++, read_ops_mirrored);
        ps.setLong(pos++, write_ops_mirrored);
    }

    /**
     * Last builder produced by insertValues; each call replaces it.
     */
    protected StringBuilder builder = null;

    /**
     * Renders the sample as a SQL value list in RAW_COLUMNS order, comma-separated, with no
     * trailing comma and no surrounding parentheses.
     */
    @Override
    public StringBuilder insertValues() {
        builder = new StringBuilder();
        // Joda DateTime interprets the millisecond time in the JVM's default zone; its toString
        // gives ISO 8601 text with a zone offset, which is wrapped in single quotes as the only
        // quoted value.
        DateTime ts = new DateTime(sample_ts.getTime());
        // Numbers are appended through Java string conversion: longs as plain digits, doubles in
        // Double.toString form, so a compression factor of 1.5 becomes 1.5 while a factor of 1e10
        // appears as 1.0E10 and a NaN as NaN.
        builder.append("'" + ts.toString() + "',").append(sample_us + ",").append(base_us + ",").append(write_bytes + ",").append(read_bytes + ",")
                .append(cache_read_bytes + ",").append(write_operations + ",").append(read_operations + ",").append(write_operations_extent + ",")
                .append(read_operations_extent + ",").append(write_latency_us + ",").append(read_latency_us + ",").append(written_size_bytes + ",")
                .append(written_size_physical_bytes + ",").append(written_size_mapped_bytes + ",").append(compression_factor + ",")
                .append(clone_dedup_factor + ",").append(written_vmware_snapshot_bytes + ",").append(written_vmware_snapshot_physical_bytes + ",")
                .append(bytes_in_flash + ",").append(rpc_read_ops + ",").append(rpc_read_ns + ",").append(rpc_read_wait_ns + ",")
                .append(rpc_read_nfs_ns + ",").append(realstore_file_read_hdd_ns + ",").append(rpc_write_ops + ",").append(rpc_write_ns + ",")
                .append(rpc_write_wait_ns + ",").append(rpc_write_nfs_ns + ",").append(rpc_read_recv_ops + ",").append(rpc_read_recv_ns + ",")
                .append(rpc_read_send_ns + ",").append(rpc_write_recv_ops + ",").append(rpc_write_recv_ns + ",").append(rpc_write_send_ns + ",")
                .append(rpc_read_admit_qns + ",").append(rpc_read_send_qns + ",").append(rpc_read_max_qns + ",").append(rpc_read_qns + ",")
                .append(rpc_write_admit_qns + ",").append(rpc_write_send_qns + ",").append(rpc_write_max_qns + ",").append(rpc_write_qns + ",")
                .append(rpc_read_normalized_ops + ",").append(rpc_write_normalized_ops + ",").append(dedup_factor + ",")
                .append(logical_unique_space_used + ",").append(rpc_read_mirror_overhead_ns + ",").append(rpc_write_mirror_overhead_ns + ",")
                .append(rpc_write_mirror_rtt_ns + ",").append(read_ops_mirrored + ",").append(write_ops_mirrored);
        // Returns the builder also kept in the builder field, so a caller appending to it changes
        // that field's contents too.
        return builder;
    }

    /**
     * Lists fields as name = value pairs; the order differs from RAW_COLUMNS, with dedup_factor
     * and logical_unique_space_used right after clone_dedup_factor.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("sample_ts = ");
        // Uses the project's ISO 8601 formatter, not the Joda conversion that insertValues uses.
        sb.append(DateFormatISO8601.format(sample_ts));
        sb.append(", sample_us = ");
        sb.append(sample_us);
        sb.append(", base_us = ");
        sb.append(base_us);
        sb.append(", write_bytes = ");
        sb.append(write_bytes);
        sb.append(", read_bytes = ");
        sb.append(read_bytes);
        sb.append(", cache_read_bytes = ");
        sb.append(cache_read_bytes);
        sb.append(", write_operations = ");
        sb.append(write_operations);
        sb.append(", read_operations = ");
        sb.append(read_operations);
        sb.append(", write_operations_extent = ");
        sb.append(write_operations_extent);
        sb.append(", read_operations_extent = ");
        sb.append(read_operations_extent);
        sb.append(", write_latency_us = ");
        sb.append(write_latency_us);
        sb.append(", read_latency_us = ");
        sb.append(read_latency_us);
        sb.append(", written_size_bytes = ");
        sb.append(written_size_bytes);
        sb.append(", written_size_physical_bytes = ");
        sb.append(written_size_physical_bytes);
        sb.append(", written_size_mapped_bytes = ");
        sb.append(written_size_mapped_bytes);
        sb.append(", compression_factor = ");
        sb.append(compression_factor);
        sb.append(", clone_dedup_factor = ");
        sb.append(clone_dedup_factor);
        sb.append(", dedup_factor = ");
        sb.append(dedup_factor);
        sb.append(", logical_unique_space_used = ");
        sb.append(logical_unique_space_used);
        sb.append(", written_vmware_snapshot_bytes = ");
        sb.append(written_vmware_snapshot_bytes);
        sb.append(", written_vmware_snapshot_physical_bytes = ");
        sb.append(written_vmware_snapshot_physical_bytes);
        sb.append(", bytes_in_flash = ");
        sb.append(bytes_in_flash);
        sb.append(", rpc_read_ops = ");
        sb.append(rpc_read_ops);
        sb.append(", rpc_read_ns = ");
        sb.append(rpc_read_ns);
        sb.append(", rpc_read_wait_ns = ");
        sb.append(rpc_read_wait_ns);
        sb.append(", rpc_read_nfs_ns = ");
        sb.append(rpc_read_nfs_ns);
        sb.append(", realstore_file_read_hdd_ns = ");
        sb.append(realstore_file_read_hdd_ns);
        sb.append(", rpc_write_ops = ");
        sb.append(rpc_write_ops);
        sb.append(", rpc_write_ns = ");
        sb.append(rpc_write_ns);
        sb.append(", rpc_write_wait_ns = ");
        sb.append(rpc_write_wait_ns);
        sb.append(", rpc_write_nfs_ns = ");
        sb.append(rpc_write_nfs_ns);
        sb.append(", rpc_read_recv_ops = ");
        sb.append(rpc_read_recv_ops);
        sb.append(", rpc_read_recv_ns = ");
        sb.append(rpc_read_recv_ns);
        sb.append(", rpc_read_send_ns = ");
        sb.append(rpc_read_send_ns);
        sb.append(", rpc_write_recv_ops = ");
        sb.append(rpc_write_recv_ops);
        sb.append(", rpc_write_recv_ns = ");
        sb.append(rpc_write_recv_ns);
        sb.append(", rpc_write_send_ns = ");
        sb.append(rpc_write_send_ns);
        sb.append(", rpc_read_admit_qns = ");
        sb.append(rpc_read_admit_qns);
        sb.append(", rpc_read_send_qns = ");
        sb.append(rpc_read_send_qns);
        sb.append(", rpc_read_max_qns = ");
        sb.append(rpc_read_max_qns);
        sb.append(", rpc_read_qns = ");
        sb.append(rpc_read_qns);
        sb.append(", rpc_write_admit_qns = ");
        sb.append(rpc_write_admit_qns);
        sb.append(", rpc_write_send_qns = ");
        sb.append(rpc_write_send_qns);
        sb.append(", rpc_write_max_qns = ");
        sb.append(rpc_write_max_qns);
        sb.append(", rpc_write_qns = ");
        sb.append(rpc_write_qns);
        sb.append(", rpc_read_normalized_ops = ");
        sb.append(rpc_read_normalized_ops);
        sb.append(", rpc_write_normalized_ops = ");
        sb.append(rpc_write_normalized_ops);
        // The mirror entries take their labels from the shared column-name constants, so they
        // print exactly as the column names.
        sb.append(", ");
        sb.append(RPC_READ_MIRROR_OVERHEAD_NS);
        sb.append(" = ");
        sb.append(rpc_read_mirror_overhead_ns);
        sb.append(", ");
        sb.append(RPC_WRITE_MIRROR_OVERHEAD_NS);
        sb.append(" = ");
        sb.append(rpc_write_mirror_overhead_ns);
        sb.append(", ");
        sb.append(RPC_WRITE_MIRROR_RTT_NS);
        sb.append(" = ");
        sb.append(rpc_write_mirror_rtt_ns);
        sb.append(", ");
        sb.append(READ_OPS_MIRRORED);
        sb.append(" = ");
        sb.append(read_ops_mirrored);
        sb.append(", ");
        sb.append(WRITE_OPS_MIRRORED);
        sb.append(" = ");
        sb.append(write_ops_mirrored);
        return sb.toString();
    }

    /**
     * Returns no existence-check query for this sample type.
     */
    @Override
    public String hasRowQuery() {
        return null;
    }

    /**
     * Binds nothing, matching the absent query from hasRowQuery.
     */
    @Override
    public void populateHasRowStatement(PreparedStatement ps) throws SQLException {
    }
}
