/*
 * Holds one sample of per-SVG metrics, keyed by a sample timestamp and an SVG UUID, and moves it
 * between in-memory sources and rows of the svg_perf_stats table in the performance database.
 * Metric fields come from a SyncReplGetStateInfo (replication counters), a QuotaStats (space
 * figures), another data point, or a ResultSet row. The two IPC sources each fill only their own
 * group of fields, so both can be applied to one instance. For writing, COLUMN_NAMES fixes a
 * column order that populatePreparedStatement and insertValues both follow, so the three must
 * change together. hasRowQuery and populateHasRowStatement work as a pair to look up an existing
 * row by the two key values.
 */
package com.pelvemex.db;

import com.pelvemex.ipc.generated.QuotaStats;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class PerfStatsRawSvgDataPoint implements BatchInsertableDataPoint {

    private static Logger logger = Logger.getLogger("transactions");

    /**
     * Together with svg_uuid this timestamp is the row key used by hasRowQuery. It is dereferenced
     * without a null check when writing or binding, so it must be set before any of those calls.
     */
    public Date sample_ts;
    public String svg_uuid;
    public long sync_repl_id;
    /**
     * Starts at -1 rather than 0, so a point never filled from replication state can be told apart
     * from a secondary (0) or a primary (1). It keeps -1 until a populate overload or setDataPoint
     * overwrites it.
     */
    public int sync_repl_is_primary = -1;
    public int sync_repl_status;
    public long sync_repl_logical_bytes_sent;
    public long sync_repl_physical_bytes_sent;
    public long sync_repl_writes_sent;
    public long sync_repl_metadata_operations_sent;
    public long sync_repl_logical_bytes_received;
    public long sync_repl_physical_bytes_received;
    public long sync_repl_writes_received;
    public long sync_repl_metadata_operations_received;
    /**
     * The quota fields are written only by the QuotaStats overload, the copy overload and
     * setDataPoint. The builder leaves them at zero.
     */
    public long quota_spaceTotal;
    public long quota_spaceUsedLiveLogical;
    public long quota_spaceUsedLivePhysical;
    public long quota_spaceUsedSnapshotsPelvemexLogical;
    public long quota_spaceUsedSnapshotsPelvemexPhysical;
    public long quota_spaceProvisioned;
    public double quota_spaceSavingsFactor;
    public double quota_compressionFactor;

    /**
     * These strings serve three roles: column labels for ResultSet lookups, column names in
     * generated SQL, and labels in toString. Renaming one changes all three.
     */
    public static final String SAMPLE_TS_STR = "sample_ts";
    public static final String SVG_UUID_STR = "svg_uuid";
    public static final String SYNC_REPL_ID_STR = "sync_repl_id";
    public static final String SYNC_REPL_IS_PRIMARY_STR = "sync_repl_is_primary";
    public static final String SYNC_REPL_STATUS_STR = "sync_repl_status";
    public static final String SYNC_REPL_LOGICAL_BYTES_SENT_STR = "sync_repl_logical_bytes_sent";
    public static final String SYNC_REPL_PHYSICAL_BYTES_SENT_STR = "sync_repl_physical_bytes_sent";
    public static final String SYNC_REPL_WRITES_SENT_STR = "sync_repl_writes_sent";
    public static final String SYNC_REPL_METADATA_OPERATIONS_SENT_STR = "sync_repl_metadata_operations_sent";
    public static final String SYNC_REPL_LOGICAL_BYTES_RECEIVED_STR = "sync_repl_logical_bytes_received";
    public static final String SYNC_REPL_PHYSICAL_BYTES_RECEIVED_STR = "sync_repl_physical_bytes_received";
    public static final String SYNC_REPL_WRITES_RECEIVED_STR = "sync_repl_writes_received";
    public static final String SYNC_REPL_METADATA_OPERATIONS_RECEIVED_STR = "sync_repl_metadata_operations_received";
    public static final String QUOTA_SPACE_TOTAL = "quota_space_total";
    public static final String QUOTA_SPACE_USED_LIVE_LOGICAL = "quota_space_used_live_logical";
    public static final String QUOTA_SPACE_USED_LIVE_PHYSICAL = "quota_space_used_live_physical";
    public static final String QUOTA_SPACE_USED_SNAPSHOT_PELVEMEX_LOGICAL = "quota_space_used_snapshot_pelvemex_logical";
    public static final String QUOTA_SPACE_USED_SNAPSHOT_PELVEMEX_PHYSICAL = "quota_space_used_snapshot_pelvemex_physical";
    public static final String QUOTA_SPACE_PROVISIONED = "quota_space_provisioned";
    public static final String QUOTA_SPACE_SAVINGS_FACTOR = "quota_space_savings_factor";
    public static final String QUOTA_COMPRESSION_FACTOR = "quota_compression_factor";

    /**
     * Leaves the key null, the counters zero and sync_repl_is_primary at -1. It is meant for
     * setDataPoint to fill from a row.
     */
    public PerfStatsRawSvgDataPoint() {
    }

    /**
     * Sets only the key; every metric keeps its default until a populate overload runs.
     */
    public PerfStatsRawSvgDataPoint(Date sample_ts, String svg_uuid) {
        this.sample_ts = sample_ts;
        this.svg_uuid = svg_uuid;
    }

    /**
     * The order here is the positional contract for populatePreparedStatement and insertValues.
     * setDataPoint reads by name, so its order does not matter.
     */
    protected static String[] COLUMN_NAMES = {
            SAMPLE_TS_STR,
            SVG_UUID_STR,
            SYNC_REPL_ID_STR,
            SYNC_REPL_IS_PRIMARY_STR,
            SYNC_REPL_STATUS_STR,
            SYNC_REPL_LOGICAL_BYTES_SENT_STR,
            SYNC_REPL_PHYSICAL_BYTES_SENT_STR,
            SYNC_REPL_WRITES_SENT_STR,
            SYNC_REPL_METADATA_OPERATIONS_SENT_STR,
            SYNC_REPL_LOGICAL_BYTES_RECEIVED_STR,
            SYNC_REPL_PHYSICAL_BYTES_RECEIVED_STR,
            SYNC_REPL_WRITES_RECEIVED_STR,
            SYNC_REPL_METADATA_OPERATIONS_RECEIVED_STR,
            QUOTA_SPACE_TOTAL,
            QUOTA_SPACE_USED_LIVE_LOGICAL,
            QUOTA_SPACE_USED_LIVE_PHYSICAL,
            QUOTA_SPACE_USED_SNAPSHOT_PELVEMEX_LOGICAL,
            QUOTA_SPACE_USED_SNAPSHOT_PELVEMEX_PHYSICAL,
            QUOTA_SPACE_PROVISIONED,
            QUOTA_SPACE_SAVINGS_FACTOR,
            QUOTA_COMPRESSION_FACTOR
    };

    @Override
    public String[] columns() {
        // Returns a copy so that a caller changing the returned array cannot reorder or rename the
        // shared static column list.
        return COLUMN_NAMES.clone();
    }

    /**
     * Builds a point with its key and, optionally, replication counters. Quota figures must be
     * added afterwards with populatePropertyValues(QuotaStats).
     */
    public static class PerfStatRawSvgDataPointBuilder {

        private Date sample_ts;
        private String svg_uuid;
        private SyncReplGetStateInfo syncReplGetStateInfo;

        public PerfStatRawSvgDataPointBuilder(Date sample_ts,
                String svg_uuid) {
            this.sample_ts = sample_ts;
            this.svg_uuid = svg_uuid;
        }

        /**
         * Returns this builder so calls can be chained. Passing null leaves the replication fields
         * at their defaults.
         */
        public PerfStatRawSvgDataPointBuilder syncReplGetStateInfo(
                SyncReplGetStateInfo syncReplGetStateInfo) {
            this.syncReplGetStateInfo = syncReplGetStateInfo;
            return this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several independent points
         * with the same key.
         */
        public PerfStatsRawSvgDataPoint createPerfStatsRawSvgDataPoint() {
            PerfStatsRawSvgDataPoint result = new PerfStatsRawSvgDataPoint();
            result.sample_ts = sample_ts;
            result.svg_uuid = svg_uuid;
            if (syncReplGetStateInfo != null) {
                result.populatePropertyValues(syncReplGetStateInfo);
            }
            return result;
        }
    }

    /**
     * A null argument leaves every field unchanged; otherwise only the eleven replication fields
     * are overwritten, and the key and quota fields stay as they were.
     */
    public void populatePropertyValues(SyncReplGetStateInfo syncReplGetStateInfo) {
        if (syncReplGetStateInfo != null) {
            sync_repl_id = syncReplGetStateInfo.replId;
            // The boolean becomes 1 for primary and 0 otherwise, which replaces the -1 default.
            sync_repl_is_primary = (syncReplGetStateInfo.isPrimary ? 1 : 0);
            // Stores the status as the integer from getValue(). A null status throws
            // NullPointerException before any later counter is copied, so earlier fields may
            // already be changed.
            sync_repl_status = syncReplGetStateInfo.status.getValue();
            sync_repl_logical_bytes_sent = syncReplGetStateInfo.logicalBytesSent;
            sync_repl_physical_bytes_sent = syncReplGetStateInfo.physicalBytesSent;
            sync_repl_writes_sent = syncReplGetStateInfo.writesSent;
            sync_repl_metadata_operations_sent = syncReplGetStateInfo.metadataOperationsSent;
            sync_repl_logical_bytes_received = syncReplGetStateInfo.logicalBytesReceived;
            sync_repl_physical_bytes_received = syncReplGetStateInfo.physicalBytesReceived;
            sync_repl_writes_received = syncReplGetStateInfo.writesReceived;
            sync_repl_metadata_operations_received = syncReplGetStateInfo.metadataOperationsReceived;
        }
    }

    /**
     * Copies only the eight quota values, so applying it after the replication overload keeps
     * those counters. A null argument changes nothing.
     */
    public void populatePropertyValues(QuotaStats quotaStats) {
        if (quotaStats != null) {
            quota_compressionFactor = quotaStats.compressionFactor;
            quota_spaceProvisioned = quotaStats.spaceProvisioned;
            quota_spaceSavingsFactor = quotaStats.spaceSavingsFactor;
            quota_spaceTotal = quotaStats.spaceTotal;
            quota_spaceUsedLiveLogical = quotaStats.spaceUsedLiveLogical;
            quota_spaceUsedLivePhysical = quotaStats.spaceUsedLivePhysical;
            quota_spaceUsedSnapshotsPelvemexLogical = quotaStats.spaceUsedSnapshotsPelvemexLogical;
            quota_spaceUsedSnapshotsPelvemexPhysical = quotaStats.spaceUsedSnapshotsPelvemexPhysical;
        }
    }

    /**
     * Copies every metric from another point but deliberately not sample_ts or svg_uuid, so the
     * receiver keeps its own key. A null argument changes nothing.
     */
    public void populatePropertyValues(PerfStatsRawSvgDataPoint rawDataPoint) {
        if (rawDataPoint != null) {
            sync_repl_id = rawDataPoint.sync_repl_id;
            sync_repl_is_primary = rawDataPoint.sync_repl_is_primary;
            sync_repl_status = rawDataPoint.sync_repl_status;
            sync_repl_logical_bytes_sent = rawDataPoint.sync_repl_logical_bytes_sent;
            sync_repl_physical_bytes_sent = rawDataPoint.sync_repl_physical_bytes_sent;
            sync_repl_writes_sent = rawDataPoint.sync_repl_writes_sent;
            sync_repl_metadata_operations_sent = rawDataPoint.sync_repl_metadata_operations_sent;
            sync_repl_logical_bytes_received = rawDataPoint.sync_repl_logical_bytes_received;
            sync_repl_physical_bytes_received = rawDataPoint.sync_repl_physical_bytes_received;
            sync_repl_writes_received = rawDataPoint.sync_repl_writes_received;
            sync_repl_metadata_operations_received = rawDataPoint.sync_repl_metadata_operations_received;
            quota_compressionFactor = rawDataPoint.quota_compressionFactor;
            quota_spaceProvisioned = rawDataPoint.quota_spaceProvisioned;
            quota_spaceSavingsFactor = rawDataPoint.quota_spaceSavingsFactor;
            quota_spaceTotal = rawDataPoint.quota_spaceTotal;
            quota_spaceUsedLiveLogical = rawDataPoint.quota_spaceUsedLiveLogical;
            quota_spaceUsedLivePhysical = rawDataPoint.quota_spaceUsedLivePhysical;
            quota_spaceUsedSnapshotsPelvemexLogical = rawDataPoint.quota_spaceUsedSnapshotsPelvemexLogical;
            quota_spaceUsedSnapshotsPelvemexPhysical = rawDataPoint.quota_spaceUsedSnapshotsPelvemexPhysical;
        }
    }

    /**
     * Running parameter index for populatePreparedStatement; transient keeps it out of Java
     * serialization. After a full bind it holds 22, one past the 21st parameter.
     */
    protected transient int pos;

    @Override
    public void setDataPoint(ResultSet rs) throws SQLException {
        // Converts the SQL timestamp to a plain Date. A NULL sample_ts makes getTimestamp return
        // null and this line throw NullPointerException.
        sample_ts = new Date(rs.getTimestamp(SAMPLE_TS_STR).getTime());
        svg_uuid = rs.getString(SVG_UUID_STR);
        // Under JDBC, getLong, getInt and getDouble return 0 for SQL NULL, so a missing metric
        // reads as zero. A NULL sync_repl_is_primary therefore becomes 0, not -1.
        sync_repl_id = rs.getLong(SYNC_REPL_ID_STR);
        sync_repl_is_primary = rs.getInt(SYNC_REPL_IS_PRIMARY_STR);
        sync_repl_status = rs.getInt(SYNC_REPL_STATUS_STR);
        sync_repl_logical_bytes_sent = rs.getLong(SYNC_REPL_LOGICAL_BYTES_SENT_STR);
        sync_repl_physical_bytes_sent = rs.getLong(SYNC_REPL_PHYSICAL_BYTES_SENT_STR);
        sync_repl_writes_sent = rs.getLong(SYNC_REPL_WRITES_SENT_STR);
        sync_repl_metadata_operations_sent = rs.getLong(SYNC_REPL_METADATA_OPERATIONS_SENT_STR);
        sync_repl_logical_bytes_received = rs.getLong(SYNC_REPL_LOGICAL_BYTES_RECEIVED_STR);
        sync_repl_physical_bytes_received = rs.getLong(SYNC_REPL_PHYSICAL_BYTES_RECEIVED_STR);
        sync_repl_writes_received = rs.getLong(SYNC_REPL_WRITES_RECEIVED_STR);
        sync_repl_metadata_operations_received = rs.getLong(SYNC_REPL_METADATA_OPERATIONS_RECEIVED_STR);
        quota_compressionFactor = rs.getDouble(QUOTA_COMPRESSION_FACTOR);
        quota_spaceProvisioned = rs.getLong(QUOTA_SPACE_PROVISIONED);
        quota_spaceSavingsFactor = rs.getDouble(QUOTA_SPACE_SAVINGS_FACTOR);
        quota_spaceTotal = rs.getLong(QUOTA_SPACE_TOTAL);
        quota_spaceUsedLiveLogical = rs.getLong(QUOTA_SPACE_USED_LIVE_LOGICAL);
        quota_spaceUsedLivePhysical = rs.getLong(QUOTA_SPACE_USED_LIVE_PHYSICAL);
        quota_spaceUsedSnapshotsPelvemexLogical = rs.getLong(QUOTA_SPACE_USED_SNAPSHOT_PELVEMEX_LOGICAL);
        quota_spaceUsedSnapshotsPelvemexPhysical = rs.getLong(QUOTA_SPACE_USED_SNAPSHOT_PELVEMEX_PHYSICAL);
    }

    @Override
    public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException {
        // Resets the index to the first placeholder so the same PreparedStatement can be rebound
        // for each point in a batch.
        pos = 1;
        // The values are bound in COLUMN_NAMES order, so the statement's placeholders must list
        // columns in that order.
        ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
        ps.setString(pos++, svg_uuid);
        ps.setLong(pos++, sync_repl_id);
        ps.setInt(pos++, sync_repl_is_primary);
        ps.setInt(pos++, sync_repl_status);
        ps.setLong(pos++, sync_repl_logical_bytes_sent);
        ps.setLong(pos++, sync_repl_physical_bytes_sent);
        ps.setLong(pos++, sync_repl_writes_sent);
        ps.setLong(pos++, sync_repl_metadata_operations_sent);
        ps.setLong(pos++, sync_repl_logical_bytes_received);
        ps.setLong(pos++, sync_repl_physical_bytes_received);
        ps.setLong(pos++, sync_repl_writes_received);
        ps.setLong(pos++, sync_repl_metadata_operations_received);
        ps.setLong(pos++, quota_spaceTotal);
        ps.setLong(pos++, quota_spaceUsedLiveLogical);
        ps.setLong(pos++, quota_spaceUsedLivePhysical);
        ps.setLong(pos++, quota_spaceUsedSnapshotsPelvemexLogical);
        ps.setLong(pos++, quota_spaceUsedSnapshotsPelvemexPhysical);
        ps.setLong(pos++, quota_spaceProvisioned);
        ps.setDouble(pos++, quota_spaceSavingsFactor);
        // This is the 21st parameter, matching the 21 entries in COLUMN_NAMES.
        ps.setDouble(pos++, quota_compressionFactor);
    }

    @Override
    public StringBuilder insertValues() {
        // Builds only the comma-separated literal values in COLUMN_NAMES order, with no
        // parentheses or column list. For example, an id of 7 from a primary gives ",7,1," after
        // the UUID.
        StringBuilder sb = new StringBuilder();
        // Joda's DateTime.toString gives an ISO-8601 string with the default zone offset, which
        // the database must parse as a timestamp.
        DateTime ts = new DateTime(sample_ts.getTime());
        // The timestamp and UUID are wrapped in single quotes while numbers stay bare. A null UUID
        // would be written as the quoted text null.
        sb.append("'");
        sb.append(ts.toString());
        sb.append("','");
        sb.append(svg_uuid);
        sb.append("',");
        sb.append(sync_repl_id);
        sb.append(",");
        sb.append(sync_repl_is_primary);
        sb.append(",");
        sb.append(sync_repl_status);
        sb.append(",");
        sb.append(sync_repl_logical_bytes_sent);
        sb.append(",");
        sb.append(sync_repl_physical_bytes_sent);
        sb.append(",");
        sb.append(sync_repl_writes_sent);
        sb.append(",");
        sb.append(sync_repl_metadata_operations_sent);
        sb.append(",");
        sb.append(sync_repl_logical_bytes_received);
        sb.append(",");
        sb.append(sync_repl_physical_bytes_received);
        sb.append(",");
        sb.append(sync_repl_writes_received);
        sb.append(",");
        sb.append(sync_repl_metadata_operations_received);
        sb.append(",");
        sb.append(quota_spaceTotal);
        sb.append(",");
        sb.append(quota_spaceUsedLiveLogical);
        sb.append(",");
        sb.append(quota_spaceUsedLivePhysical);
        sb.append(",");
        sb.append(quota_spaceUsedSnapshotsPelvemexLogical);
        sb.append(",");
        sb.append(quota_spaceUsedSnapshotsPelvemexPhysical);
        sb.append(",");
        sb.append(quota_spaceProvisioned);
        sb.append(",");
        // Doubles are appended in Java's Double.toString form, so 1.5 becomes 1.5 and a very small
        // value uses exponent form such as 1.0E-5.
        sb.append(quota_spaceSavingsFactor);
        sb.append(",");
        sb.append(quota_compressionFactor);
        // No trailing comma is added, so the last value is the compression factor.
        return sb;
    }

    @Override
    public String toString() {
        // Gives a name = value listing for logging. Its quota section starts with the compression
        // factor rather than following column order, so it is not meant to be parsed back.
        StringBuilder sb = new StringBuilder();
        sb.append(SAMPLE_TS_STR);
        sb.append(" = ");
        // Formats the timestamp through DateFormatISO8601, unlike insertValues, which uses Joda.
        // The two strings may therefore differ in form.
        sb.append(DateFormatISO8601.format(sample_ts));
        sb.append(", ");
        sb.append(SVG_UUID_STR);
        sb.append(" = ");
        sb.append(svg_uuid);
        sb.append(", ");
        sb.append(SYNC_REPL_ID_STR);
        sb.append(" = ");
        sb.append(sync_repl_id);
        sb.append(", ");
        sb.append(SYNC_REPL_IS_PRIMARY_STR);
        sb.append(" = ");
        sb.append(sync_repl_is_primary);
        sb.append(", ");
        sb.append(SYNC_REPL_STATUS_STR);
        sb.append(" = ");
        sb.append(sync_repl_status);
        sb.append(", ");
        sb.append(SYNC_REPL_LOGICAL_BYTES_SENT_STR);
        sb.append(" = ");
        sb.append(sync_repl_logical_bytes_sent);
        sb.append(", ");
        sb.append(SYNC_REPL_PHYSICAL_BYTES_SENT_STR);
        sb.append(" = ");
        sb.append(sync_repl_physical_bytes_sent);
        sb.append(", ");
        sb.append(SYNC_REPL_WRITES_SENT_STR);
        sb.append(" = ");
        sb.append(sync_repl_writes_sent);
        sb.append(", ");
        sb.append(SYNC_REPL_METADATA_OPERATIONS_SENT_STR);
        sb.append(" = ");
        sb.append(sync_repl_metadata_operations_sent);
        sb.append(", ");
        sb.append(SYNC_REPL_LOGICAL_BYTES_RECEIVED_STR);
        sb.append(" = ");
        sb.append(sync_repl_logical_bytes_received);
        sb.append(", ");
        sb.append(SYNC_REPL_PHYSICAL_BYTES_RECEIVED_STR);
        sb.append(" = ");
        sb.append(sync_repl_physical_bytes_received);
        sb.append(", ");
        sb.append(SYNC_REPL_WRITES_RECEIVED_STR);
        sb.append(" = ");
        sb.append(sync_repl_writes_received);
        sb.append(", ");
        sb.append(SYNC_REPL_METADATA_OPERATIONS_RECEIVED_STR);
        sb.append(" = ");
        sb.append(sync_repl_metadata_operations_received);
        sb.append(", ");
        sb.append(QUOTA_COMPRESSION_FACTOR);
        sb.append(" = ");
        sb.append(quota_compressionFactor);
        sb.append(", ");
        sb.append(QUOTA_SPACE_PROVISIONED);
        sb.append(" = ");
        sb.append(quota_spaceProvisioned);
        sb.append(", ");
        sb.append(QUOTA_SPACE_SAVINGS_FACTOR);
        sb.append(" = ");
        sb.append(quota_spaceSavingsFactor);
        sb.append(", ");
        sb.append(QUOTA_SPACE_TOTAL);
        sb.append(" = ");
        sb.append(quota_spaceTotal);
        sb.append(", ");
        sb.append(QUOTA_SPACE_USED_LIVE_LOGICAL);
        sb.append(" = ");
        sb.append(quota_spaceUsedLiveLogical);
        sb.append(", ");
        sb.append(QUOTA_SPACE_USED_LIVE_PHYSICAL);
        sb.append(" = ");
        sb.append(quota_spaceUsedLivePhysical);
        sb.append(", ");
        sb.append(QUOTA_SPACE_USED_SNAPSHOT_PELVEMEX_LOGICAL);
        sb.append(" = ");
        sb.append(quota_spaceUsedSnapshotsPelvemexLogical);
        sb.append(", ");
        sb.append(QUOTA_SPACE_USED_SNAPSHOT_PELVEMEX_PHYSICAL);
        sb.append(" = ");
        sb.append(quota_spaceUsedSnapshotsPelvemexPhysical);
        return sb.toString();
    }

    @Override
    public String hasRowQuery() {
        StringBuilder statement = new StringBuilder();
        // The query starts with the text appendSelect writes for all columns of svg_perf_stats,
        // then narrows it to the two key columns.
        DatabaseTransaction.appendSelect(statement, "*", "svg_perf_stats");
        statement.append(" WHERE ");
        statement.append(PerfStatsRawSvgDataPoint.SAMPLE_TS_STR);
        statement.append(" = ");
        // Two placeholders are used, the timestamp first and then the UUID, and
        // populateHasRowStatement binds them in that same order.
        statement.append("? AND ");
        statement.append(PerfStatsRawSvgDataPoint.SVG_UUID_STR);
        statement.append(" = ");
        statement.append("?");
        return statement.toString();
    }

    @Override
    public void populateHasRowStatement(PreparedStatement ps) throws SQLException {
        // A local index is used here, so this call does not touch the pos field used by
        // populatePreparedStatement.
        int pos = 1;
        ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
        ps.setString(pos++, svg_uuid);
    }

    @Override
    public DatabaseOperation.DatabaseId whichDatabase() {
        // Routes every read and write of this point to the performance database.
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }
}
