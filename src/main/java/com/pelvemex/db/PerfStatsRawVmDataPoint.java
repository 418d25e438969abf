/*
 * Holds one per-VM sample of replication byte counters and moves it between three forms: stats
 * objects from the ipc layer, a JDBC result-set row, and SQL insert data. It can be filled in one
 * of two ways. The eight-argument constructor copies five ReplBasicStats groups and adds
 * cloud-restore stats into the destination group; the no-argument constructor is followed by
 * setDataPoint, which reads every column by label. The sample can then be written as bound
 * parameters through populatePreparedStatement or as a literal value list through insertValues.
 * columns(), setDataPoint, both writers and toString all follow the same 27-column order in
 * RAW_FILE_COLUMNS, so adding or moving a column means changing all five together.
 */
package com.pelvemex.db;

import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.ReplBasicStats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class PerfStatsRawVmDataPoint extends PerfStatsRawDataPoint {

		private static Logger logger = Logger.getLogger("transactions");
		
    /**
     * Stays null when the no-argument constructor is used and setDataPoint is never called. In
     * that case insertValues writes the quoted text 'null' through String.valueOf, and toString
     * prints null.
     */
    public String vmUUID = null;
    /**
     * Outgoing replication counters. They stay zero when the constructor gets null srcData, and
     * normalizeReplDataPoints later adds per-replication totals onto them.
     */
    public long srcReplTotalBytesRemaining = 0;
    public long srcReplLogicalBytesReplicated = 0;
    public long srcReplPhysicalBytesReplicated = 0;
    public long srcReplLogicalBytesReplicatedPostDedup = 0;
    public long srcReplCompressedDataBytesReplicated = 0;
    /**
     * Incoming replication counters. The constructor first copies dstData into these and then adds
     * incomingCloudRestoreData, so each one can be a sum of two sources.
     */
    public long dstReplTotalBytesRemaining = 0;
    public long dstReplLogicalBytesReplicated = 0;
    public long dstReplPhysicalBytesReplicated = 0;
    public long dstReplLogicalBytesReplicatedPostDedup = 0;
    public long dstReplCompressedDataBytesReplicated = 0;
    /**
     * One-shot counters for both directions. No other stats are merged into them, so they only
     * ever hold the matching constructor argument or result-set column.
     */
    public long srcOneshotReplTotalBytesRemaining = 0;
    public long srcOneshotReplLogicalBytesReplicated = 0;
    public long srcOneshotReplPhysicalBytesReplicated = 0;
    public long srcOneshotReplLogicalBytesReplicatedPostDedup = 0;
    public long srcOneshotReplCompressedDataBytesReplicated = 0;
    public long dstOneshotReplTotalBytesRemaining = 0;
    public long dstOneshotReplLogicalBytesReplicated = 0;
    public long dstOneshotReplPhysicalBytesReplicated = 0;
    public long dstOneshotReplLogicalBytesReplicatedPostDedup = 0;
    public long dstOneshotReplCompressedDataBytesReplicated = 0;
    /**
     * Migration counters exist only for the source side. They have no initializer, but Java still
     * starts long fields at zero, so they behave the same as the groups above when the migration
     * stats are null.
     */
    public long src_migration_total_bytes_remaining;
    public long src_migration_logical_bytes_replicated;
    public long src_migration_physical_bytes_replicated;
    public long src_migration_logical_bytes_replicated_post_dedup;
    public long src_migration_compressed_data_bytes_replicated;
    
    /**
     * Column names for raw input data file.
     */
    public static final String SAMPLE_TS_COL_NAME = "sample_ts";
    /**
     * These labels do three jobs: they are the ResultSet column names read by setDataPoint, the
     * entries of RAW_FILE_COLUMNS, and the "name = value" keys in toString. The source replication
     * constants have no src_ prefix. For example, "repl_total_bytes_remaining" belongs to
     * srcReplTotalBytesRemaining.
     */
    public static final String VM_UUID_COL_NAME = "vm_uuid";
    public static final String TOTAL_BYTES_REMAINING_COL_NAME = "repl_total_bytes_remaining";
    public static final String LOGICAL_BYTES_REPLICATED_COL_NAME = "repl_logical_bytes_replicated";
    public static final String PHYSICAL_BYTES_REPLICATED_COL_NAME = "repl_physical_bytes_replicated";
    public static final String LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME = "repl_logical_bytes_replicated_post_dedup";
    public static final String COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME = "repl_compressed_data_bytes_replicated";
    public static final String DST_TOTAL_BYTES_REMAINING_COL_NAME = "dst_repl_total_bytes_remaining";
    public static final String DST_LOGICAL_BYTES_REPLICATED_COL_NAME = "dst_repl_logical_bytes_replicated";
    public static final String DST_PHYSICAL_BYTES_REPLICATED_COL_NAME = "dst_repl_physical_bytes_replicated";
    public static final String DST_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME = "dst_repl_logical_bytes_replicated_post_dedup";
    public static final String DST_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME = "dst_repl_compressed_data_bytes_replicated";
    public static final String SRC_ONESHOT_TOTAL_BYTES_REMAINING_COL_NAME = "src_oneshot_repl_total_bytes_remaining";
    public static final String SRC_ONESHOT_LOGICAL_BYTES_REPLICATED_COL_NAME = "src_oneshot_repl_logical_bytes_replicated";
    public static final String SRC_ONESHOT_PHYSICAL_BYTES_REPLICATED_COL_NAME = "src_oneshot_repl_physical_bytes_replicated";
    public static final String SRC_ONESHOT_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME = "src_oneshot_repl_logical_bytes_replicated_post_dedup";
    public static final String SRC_ONESHOT_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME = "src_oneshot_repl_compressed_data_bytes_replicated";
    public static final String DST_ONESHOT_TOTAL_BYTES_REMAINING_COL_NAME = "dst_oneshot_repl_total_bytes_remaining";
    public static final String DST_ONESHOT_LOGICAL_BYTES_REPLICATED_COL_NAME = "dst_oneshot_repl_logical_bytes_replicated";
    public static final String DST_ONESHOT_PHYSICAL_BYTES_REPLICATED_COL_NAME = "dst_oneshot_repl_physical_bytes_replicated";
    public static final String DST_ONESHOT_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME = "dst_oneshot_repl_logical_bytes_replicated_post_dedup";
    public static final String DST_ONESHOT_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME = "dst_oneshot_repl_compressed_data_bytes_replicated";
    /**
     * The migration constants drop the _COL_NAME suffix but play the same role as the column-name
     * constants above them.
     */
    public static final String SRC_MIGRATION_TOTAL_BYTES_REMAINING_NAME = "src_migration_total_bytes_remaining";
    public static final String SRC_MIGRATION_LOGICAL_BYTES_REPLICATED_NAME = "src_migration_logical_bytes_replicated";
    public static final String SRC_MIGRATION_PHYSICAL_BYTES_REPLICATED_NAME = "src_migration_physical_bytes_replicated";
    public static final String SRC_MIGRATION_LOGICAL_BYTES_REPLICATED_POST_DEDUP_NAME = "src_migration_logical_bytes_replicated_post_dedup";
    public static final String SRC_MIGRATION_COMPRESSED_DATA_BYTES_REPLICATED_NAME = "src_migration_compressed_data_bytes_replicated";
    
    /**
     * Raw file format:
     * <p>
     * sample_ts,
     * vm_uuid,
     * 
     * srcReplTotalBytesRemaining,
     * srcReplLogicalBytesReplicated,
     * srcReplPhysicalBytesReplicated,
     * srcReplLogicalBytesReplicatedPostDedup,
     * srcReplCompressedDataBytesReplicated,
     * 
     * dstReplTotalBytesRemaining,
     * dstReplLogicalBytesReplicated,
     * dstReplPhysicalBytesReplicated,
     * dstReplLogicalBytesReplicatedPostDedup,
     * dstReplCompressedDataBytesReplicated,
     * 
     * srcOneshotReplTotalBytesRemaining,
     * srcOneshotReplLogicalBytesReplicated,
     * srcOneshotReplPhysicalBytesReplicated,
     * srcOneshotReplLogicalBytesReplicatedPostDedup,
     * srcOneshotReplCompressedDataBytesReplicated,
     * 
     * dstOneshotReplTotalBytesRemaining,
     * dstOneshotReplLogicalBytesReplicated,
     * dstOneshotReplPhysicalBytesReplicated,
     * dstOneshotReplLogicalBytesReplicatedPostDedup,
     * dstOneshotReplCompressedDataBytesReplicated,
     * 
     * src_migration_total_bytes_remaining,
     * src_migration_logical_bytes_replicated,
     * src_migration_physical_bytes_replicated,
     * src_migration_logical_bytes_replicated_post_dedup,
     * src_migration_compressed_data_bytes_replicated
     */
    private static String[] RAW_FILE_COLUMNS = new String[] {    			    	
    	SAMPLE_TS_COL_NAME,
      VM_UUID_COL_NAME,

      TOTAL_BYTES_REMAINING_COL_NAME,
      LOGICAL_BYTES_REPLICATED_COL_NAME,
      PHYSICAL_BYTES_REPLICATED_COL_NAME,
      LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME,
      COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME,

      DST_TOTAL_BYTES_REMAINING_COL_NAME,
      DST_LOGICAL_BYTES_REPLICATED_COL_NAME,
      DST_PHYSICAL_BYTES_REPLICATED_COL_NAME,
      DST_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME,
      DST_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME,

      SRC_ONESHOT_TOTAL_BYTES_REMAINING_COL_NAME,
      SRC_ONESHOT_LOGICAL_BYTES_REPLICATED_COL_NAME,
      SRC_ONESHOT_PHYSICAL_BYTES_REPLICATED_COL_NAME,
      SRC_ONESHOT_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME,
      SRC_ONESHOT_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME,

      DST_ONESHOT_TOTAL_BYTES_REMAINING_COL_NAME,
      DST_ONESHOT_LOGICAL_BYTES_REPLICATED_COL_NAME,
      DST_ONESHOT_PHYSICAL_BYTES_REPLICATED_COL_NAME,
      DST_ONESHOT_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME,
      DST_ONESHOT_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME,
      
      SRC_MIGRATION_TOTAL_BYTES_REMAINING_NAME,
      SRC_MIGRATION_LOGICAL_BYTES_REPLICATED_NAME,
      SRC_MIGRATION_PHYSICAL_BYTES_REPLICATED_NAME,
      SRC_MIGRATION_LOGICAL_BYTES_REPLICATED_POST_DEDUP_NAME,
      SRC_MIGRATION_COMPRESSED_DATA_BYTES_REPLICATED_NAME,  
    };

    /**
     * Copies RAW_FILE_COLUMNS into a Vector and converts it back to an array. The one-slot array
     * passed to toArray is too small for the 27 names, so toArray allocates a new 27-element array
     * under the Collection contract. Callers get their own copy, and changing it leaves the static
     * array alone.
     */
    @Override
    public String[] columns() {
      Vector<String> vector = new Vector<String>();
      vector.addAll(Arrays.asList(RAW_FILE_COLUMNS));
      String[] arr = new String[1];
      return vector.toArray(arr);
    }

    /**
     * Leaves every counter at zero and vmUUID null. populatePreparedStatement, insertValues and
     * toString all call sample_ts.getTime(), so a sample_ts must be set, usually through
     * setDataPoint, before any of them is used.
     */
    public PerfStatsRawVmDataPoint () {}

    /**
     * Each of the five ReplBasicStats arguments fills its five-field group only when it is
     * non-null. Its logicalBytesRemaining goes into the matching TotalBytesRemaining field.
     * Cloud-restore stats are then added into the destination group. For example,
     * dstData.logicalBytesReplicated = 100 plus incomingCloudRestoreData.logicalBytesReplicated =
     * 40 gives dstReplLogicalBytesReplicated = 140. With dstData null the result is just 40.
     */
    public PerfStatsRawVmDataPoint(Date sample_ts,
                                   String vmUUID,
                                   ReplBasicStats srcData,
                                   ReplBasicStats dstData,
                                   ReplBasicStats srcOneshotData,
                                   ReplBasicStats dstOneshotData,
                                   ReplBasicStats srcMigrationData,
                                   CloudReplBasicStats incomingCloudRestoreData) {
      this.sample_ts = sample_ts;
      this.vmUUID = vmUUID;

      // A null argument skips its block, so those five counters keep their zero defaults instead
      // of throwing.
      if (srcData != null) {
        this.srcReplTotalBytesRemaining = srcData.logicalBytesRemaining;
        this.srcReplLogicalBytesReplicated = srcData.logicalBytesReplicated;
        this.srcReplPhysicalBytesReplicated = srcData.physicalBytesReplicated;
        this.srcReplLogicalBytesReplicatedPostDedup = srcData.logicalBytesReplicatedPostDedup;
        this.srcReplCompressedDataBytesReplicated = srcData.compressedDataBytesReplicated ;
      }
      if (dstData != null) {
        this.dstReplTotalBytesRemaining = dstData.logicalBytesRemaining;
        this.dstReplLogicalBytesReplicated = dstData.logicalBytesReplicated;
        this.dstReplPhysicalBytesReplicated = dstData.physicalBytesReplicated;
        this.dstReplLogicalBytesReplicatedPostDedup = dstData.logicalBytesReplicatedPostDedup;
        this.dstReplCompressedDataBytesReplicated = dstData.compressedDataBytesReplicated;
      }

      if (srcOneshotData != null) {
        this.srcOneshotReplTotalBytesRemaining = srcOneshotData.logicalBytesRemaining;
        this.srcOneshotReplLogicalBytesReplicated = srcOneshotData.logicalBytesReplicated;
        this.srcOneshotReplPhysicalBytesReplicated = srcOneshotData.physicalBytesReplicated;
        this.srcOneshotReplLogicalBytesReplicatedPostDedup = srcOneshotData.logicalBytesReplicatedPostDedup;
        this.srcOneshotReplCompressedDataBytesReplicated = srcOneshotData.compressedDataBytesReplicated;
      }
      if (dstOneshotData != null) {
        this.dstOneshotReplTotalBytesRemaining = dstOneshotData.logicalBytesRemaining;
        this.dstOneshotReplLogicalBytesReplicated = dstOneshotData.logicalBytesReplicated;
        this.dstOneshotReplPhysicalBytesReplicated = dstOneshotData.physicalBytesReplicated;
        this.dstOneshotReplLogicalBytesReplicatedPostDedup = dstOneshotData.logicalBytesReplicatedPostDedup;
        this.dstOneshotReplCompressedDataBytesReplicated = dstOneshotData.compressedDataBytesReplicated;
      }

      // Migration stats come only from the source side; no destination migration argument exists.
      if (srcMigrationData != null) {
        this.src_migration_total_bytes_remaining = srcMigrationData.logicalBytesRemaining;
        this.src_migration_logical_bytes_replicated = srcMigrationData.logicalBytesReplicated;
        this.src_migration_physical_bytes_replicated = srcMigrationData.physicalBytesReplicated;
        this.src_migration_logical_bytes_replicated_post_dedup = srcMigrationData.logicalBytesReplicatedPostDedup;
        this.src_migration_compressed_data_bytes_replicated = srcMigrationData.compressedDataBytesReplicated ;
      }

      // This block has to run after the dstData copy. That copy assigns with =, so running it
      // later would overwrite the cloud-restore amounts added here instead of summing with them.
      if (incomingCloudRestoreData != null) {
        this.dstReplTotalBytesRemaining += incomingCloudRestoreData.logicalBytesRemaining;
        this.dstReplLogicalBytesReplicated += incomingCloudRestoreData.logicalBytesReplicated;
        this.dstReplPhysicalBytesReplicated += incomingCloudRestoreData.physicalBytesReplicated;
        this.dstReplLogicalBytesReplicatedPostDedup += incomingCloudRestoreData.logicalBytesReplicatedPostDedup;
        this.dstReplCompressedDataBytesReplicated += incomingCloudRestoreData.compressedDataBytesReplicated;
      }
    }

    /**
     * Adds the source-side counters of each outgoing replication data point onto this VM's source
     * counters; the other groups are not touched. A null or empty list changes nothing, because
     * CollectionUtils.isNotEmpty treats both as empty. For example, srcReplLogicalBytesReplicated
     * = 10 with points holding 5 and 7 ends at 22. Calling the method twice with the same list
     * counts those points twice, and long addition wraps silently on overflow.
     */
    public void normalizeReplDataPoints (List<PerfStatsRawReplDataPoint> outgoingReplDataPoints) {
    	if (CollectionUtils.isNotEmpty(outgoingReplDataPoints)) {
    		for (PerfStatsRawReplDataPoint dp: outgoingReplDataPoints) {
    			srcReplTotalBytesRemaining += dp.srcReplTotalBytesRemaining;
    			srcReplLogicalBytesReplicated += dp.srcReplLogicalBytesReplicated;
    			srcReplPhysicalBytesReplicated += dp.srcReplPhysicalBytesReplicated;
    			srcReplLogicalBytesReplicatedPostDedup += dp.srcReplLogicalBytesReplicatedPostDedup;
    			srcReplCompressedDataBytesReplicated += dp.srcReplCompressedDataBytesReplicated;
    		}
    	}
    }
  
    @Override
    public void setDataPoint(ResultSet rs) throws SQLException {
      // rs.getTimestamp returns null for an SQL NULL, so a row without sample_ts throws
      // NullPointerException here. The Timestamp is turned into a plain Date that keeps its
      // millisecond value.
      this.sample_ts = new Date(rs.getTimestamp(SAMPLE_TS_COL_NAME).getTime());
      this.vmUUID = rs.getString(VM_UUID_COL_NAME);
      // Columns are read by label, not by position, so the query's column order does not matter,
      // but every label must be present or getLong throws SQLException. JDBC getLong returns 0 for
      // an SQL NULL, so a missing counter reads as zero.
      this.srcReplTotalBytesRemaining = rs.getLong(TOTAL_BYTES_REMAINING_COL_NAME);
      this.srcReplLogicalBytesReplicated = rs.getLong (LOGICAL_BYTES_REPLICATED_COL_NAME);
      this.srcReplPhysicalBytesReplicated = rs.getLong (PHYSICAL_BYTES_REPLICATED_COL_NAME);
      this.srcReplLogicalBytesReplicatedPostDedup = rs.getLong(LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
    	this.srcReplCompressedDataBytesReplicated = rs.getLong(COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);

    	// Destination counters read from the row replace what is there; nothing is summed here,
    	// unlike in the constructor.
    	this.dstReplTotalBytesRemaining = rs.getLong(DST_TOTAL_BYTES_REMAINING_COL_NAME);
      this.dstReplLogicalBytesReplicated =  rs.getLong (DST_LOGICAL_BYTES_REPLICATED_COL_NAME);
      this.dstReplPhysicalBytesReplicated = rs.getLong (DST_PHYSICAL_BYTES_REPLICATED_COL_NAME);
      this.dstReplLogicalBytesReplicatedPostDedup = rs.getLong(DST_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
      this.dstReplCompressedDataBytesReplicated = rs.getLong(DST_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);

      this.srcOneshotReplTotalBytesRemaining = rs.getLong(SRC_ONESHOT_TOTAL_BYTES_REMAINING_COL_NAME);
      this.srcOneshotReplLogicalBytesReplicated =  rs.getLong (SRC_ONESHOT_LOGICAL_BYTES_REPLICATED_COL_NAME);
      this.srcOneshotReplPhysicalBytesReplicated = rs.getLong (SRC_ONESHOT_PHYSICAL_BYTES_REPLICATED_COL_NAME);
      this.srcOneshotReplLogicalBytesReplicatedPostDedup = rs.getLong(SRC_ONESHOT_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
    	this.srcOneshotReplCompressedDataBytesReplicated = rs.getLong(SRC_ONESHOT_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);

    	this.dstOneshotReplTotalBytesRemaining = rs.getLong(DST_ONESHOT_TOTAL_BYTES_REMAINING_COL_NAME);
      this.dstOneshotReplLogicalBytesReplicated =  rs.getLong (DST_ONESHOT_LOGICAL_BYTES_REPLICATED_COL_NAME);
      this.dstOneshotReplPhysicalBytesReplicated = rs.getLong (DST_ONESHOT_PHYSICAL_BYTES_REPLICATED_COL_NAME);
      this.dstOneshotReplLogicalBytesReplicatedPostDedup = rs.getLong(DST_ONESHOT_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
      this.dstOneshotReplCompressedDataBytesReplicated = rs.getLong(DST_ONESHOT_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);
      
      // The migration columns close the row, matching their last place in RAW_FILE_COLUMNS.
      this.src_migration_total_bytes_remaining  = rs.getLong(SRC_MIGRATION_TOTAL_BYTES_REMAINING_NAME);
      this.src_migration_logical_bytes_replicated =  rs.getLong (SRC_MIGRATION_LOGICAL_BYTES_REPLICATED_NAME);
      this.src_migration_physical_bytes_replicated = rs.getLong (SRC_MIGRATION_PHYSICAL_BYTES_REPLICATED_NAME);
      this.src_migration_logical_bytes_replicated_post_dedup = rs.getLong(SRC_MIGRATION_LOGICAL_BYTES_REPLICATED_POST_DEDUP_NAME);
      this.src_migration_compressed_data_bytes_replicated = rs.getLong(SRC_MIGRATION_COMPRESSED_DATA_BYTES_REPLICATED_NAME);
    }

    /**
     * Add the column values into a prepared statement, to be executed elsewhere.
     * @param ps PreparedStatement containing sql to be executed
     * @param connection database connection which this sql statement uses
     * @throws SQLException
     */
    @Override
    public void populatePreparedStatement (PreparedStatement ps, Connection connection) throws SQLException {
        // pos is inherited and reset on every call because JDBC parameter indexes start at 1. The
        // SQL in ps must list its 27 placeholders in RAW_FILE_COLUMNS order, since each setter
        // takes the next index. After the call pos is 28.
        pos = 1;
        // The Date is rewrapped as java.sql.Timestamp with the same epoch milliseconds, so no
        // precision below a millisecond is added or lost.
        ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
        ps.setString(pos++, vmUUID);
        // The source group is bound as positions 3 to 7, right after the timestamp and the uuid.
        ps.setLong(pos++, srcReplTotalBytesRemaining);
        ps.setLong(pos++, srcReplLogicalBytesReplicated);
        ps.setLong(pos++, srcReplPhysicalBytesReplicated);
        ps.setLong(pos++, srcReplLogicalBytesReplicatedPostDedup);
        ps.setLong(pos++, srcReplCompressedDataBytesReplicated);
        ps.setLong(pos++, dstReplTotalBytesRemaining);
        ps.setLong(pos++, dstReplLogicalBytesReplicated);
        ps.setLong(pos++, dstReplPhysicalBytesReplicated);
        ps.setLong(pos++, dstReplLogicalBytesReplicatedPostDedup);
        ps.setLong(pos++, dstReplCompressedDataBytesReplicated);
        ps.setLong(pos++, srcOneshotReplTotalBytesRemaining);
        ps.setLong(pos++, srcOneshotReplLogicalBytesReplicated);
        ps.setLong(pos++, srcOneshotReplPhysicalBytesReplicated);
        ps.setLong(pos++, srcOneshotReplLogicalBytesReplicatedPostDedup);
        ps.setLong(pos++, srcOneshotReplCompressedDataBytesReplicated);
        ps.setLong(pos++, dstOneshotReplTotalBytesRemaining);
        ps.setLong(pos++, dstOneshotReplLogicalBytesReplicated);
        ps.setLong(pos++, dstOneshotReplPhysicalBytesReplicated);
        ps.setLong(pos++, dstOneshotReplLogicalBytesReplicatedPostDedup);
        ps.setLong(pos++, dstOneshotReplCompressedDataBytesReplicated);
        // The migration group takes the last five positions, 23 to 27.
        ps.setLong(pos++, src_migration_total_bytes_remaining);
        ps.setLong(pos++, src_migration_logical_bytes_replicated);
        ps.setLong(pos++, src_migration_physical_bytes_replicated);
        ps.setLong(pos++, src_migration_logical_bytes_replicated_post_dedup);
        ps.setLong(pos++, src_migration_compressed_data_bytes_replicated);
    }

    @Override
    public StringBuilder insertValues() {
        // The inherited builder field is replaced on every call, so repeated calls never append to
        // an earlier value list. The returned object is the one just stored in the field.
        builder = new StringBuilder();
        
        // Joda DateTime.toString prints ISO-8601 text with milliseconds and the offset of the JVM
        // default time zone. That text is quoted below as a string literal, so how the database
        // reads it depends on that format.
        DateTime ts = new DateTime(sample_ts.getTime());
        // single quotes in the uuid are doubled so the SQL literal stays closed
        builder.append("'" + ts.toString() + "',")
          .append("'" + String.valueOf(vmUUID).replace("'", "''") + "',")
          .append(srcReplTotalBytesRemaining + ",")
          .append (srcReplLogicalBytesReplicated + ",")
          .append(srcReplPhysicalBytesReplicated + ",")
          .append(srcReplLogicalBytesReplicatedPostDedup + ",")
          .append(srcReplCompressedDataBytesReplicated + ",")
          .append(dstReplTotalBytesRemaining + ",")
          .append(dstReplLogicalBytesReplicated + ",")
          .append(dstReplPhysicalBytesReplicated + ",")
          .append(dstReplLogicalBytesReplicatedPostDedup + ",")
          .append(dstReplCompressedDataBytesReplicated + ",")
          .append(srcOneshotReplTotalBytesRemaining + ",")
          .append(srcOneshotReplLogicalBytesReplicated + ",")
          .append(srcOneshotReplPhysicalBytesReplicated + ",")
          .append(srcOneshotReplLogicalBytesReplicatedPostDedup + ",")
          .append(srcOneshotReplCompressedDataBytesReplicated + ",")
          .append(dstOneshotReplTotalBytesRemaining + ",")
          .append(dstOneshotReplLogicalBytesReplicated + ",")
          .append(dstOneshotReplPhysicalBytesReplicated + ",")
          .append(dstOneshotReplLogicalBytesReplicatedPostDedup + ",")
          .append(dstOneshotReplCompressedDataBytesReplicated + ",")
          .append(src_migration_total_bytes_remaining + ",")
          .append(src_migration_logical_bytes_replicated + ",")
          .append(src_migration_physical_bytes_replicated + ",")
          .append(src_migration_logical_bytes_replicated_post_dedup + ",")
          .append(src_migration_compressed_data_bytes_replicated);
        
    		// Gives back the 27 values separated by commas with no trailing comma and no
    		// surrounding parentheses. A uuid a'b comes out as 'a''b'. Numbers are written
    		// unquoted in Java's decimal form, negatives included.
    		return(builder);
    }

    /**
     * Produces "name = value" pairs separated by ", " in the same order as RAW_FILE_COLUMNS, using
     * the column-name constants as keys. Unlike insertValues, it prints sample_ts as raw epoch
     * milliseconds. It still throws NullPointerException when sample_ts is unset.
     */
    public String toString() {
      StringBuilder sb = new StringBuilder();
        
      sb.append(SAMPLE_TS_COL_NAME);
      sb.append(" = ");
      // Epoch milliseconds rather than a formatted date, so the text stays free of time zones.
      sb.append(sample_ts.getTime());
      sb.append(", ");
      sb.append(VM_UUID_COL_NAME);
      sb.append(" = ");
      sb.append(vmUUID);
      sb.append(", ");
      // Source counters print under the repl_ labels with no src_ prefix, exactly as the
      // result-set columns are named.
      sb.append(TOTAL_BYTES_REMAINING_COL_NAME);
      sb.append(" = ");
      sb.append(srcReplTotalBytesRemaining);
      sb.append(", ");
      sb.append(LOGICAL_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(srcReplLogicalBytesReplicated);
      sb.append(", ");
      sb.append(PHYSICAL_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(srcReplPhysicalBytesReplicated);
      sb.append(", ");
      sb.append(LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
      sb.append(" = ");
      sb.append(srcReplLogicalBytesReplicatedPostDedup);
      sb.append(", ");
      sb.append(COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(srcReplCompressedDataBytesReplicated);
      sb.append(", ");
      
      // Destination counters here show any cloud-restore amounts already merged in by the
      // constructor.
      sb.append(DST_TOTAL_BYTES_REMAINING_COL_NAME);
      sb.append(" = ");
      sb.append(dstReplTotalBytesRemaining);
      sb.append(", ");
      sb.append(DST_LOGICAL_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(dstReplLogicalBytesReplicated);
      sb.append(", ");
      sb.append(DST_PHYSICAL_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(dstReplPhysicalBytesReplicated);
      sb.append(", ");
      sb.append(DST_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
      sb.append(" = ");
      sb.append(dstReplLogicalBytesReplicatedPostDedup);
      sb.append(", ");
      sb.append(DST_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(dstReplCompressedDataBytesReplicated);
      sb.append(", ");
      
      // The one-shot source group follows, in the same order as the bound parameters.
      sb.append(SRC_ONESHOT_TOTAL_BYTES_REMAINING_COL_NAME);
      sb.append(" = ");
      sb.append(srcOneshotReplTotalBytesRemaining);
      sb.append(", ");
      sb.append(SRC_ONESHOT_LOGICAL_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(srcOneshotReplLogicalBytesReplicated);
      sb.append(", ");
      sb.append(SRC_ONESHOT_PHYSICAL_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(srcOneshotReplPhysicalBytesReplicated);
      sb.append(", ");
      sb.append(SRC_ONESHOT_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
      sb.append(" = ");
      sb.append(srcOneshotReplLogicalBytesReplicatedPostDedup);
      sb.append(", ");
      sb.append(SRC_ONESHOT_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(srcOneshotReplCompressedDataBytesReplicated);
      sb.append(", ");
      
      // The one-shot destination group comes next.
      sb.append(DST_ONESHOT_TOTAL_BYTES_REMAINING_COL_NAME);
      sb.append(" = ");
      sb.append(dstOneshotReplTotalBytesRemaining);
      sb.append(", ");
      sb.append(DST_ONESHOT_LOGICAL_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(dstOneshotReplLogicalBytesReplicated);
      sb.append(", ");
      sb.append(DST_ONESHOT_PHYSICAL_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(dstOneshotReplPhysicalBytesReplicated);
      sb.append(", ");
      sb.append(DST_ONESHOT_LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
      sb.append(" = ");
      sb.append(dstOneshotReplLogicalBytesReplicatedPostDedup);
      sb.append(", ");
      sb.append(DST_ONESHOT_COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);
      sb.append(" = ");
      sb.append(dstOneshotReplCompressedDataBytesReplicated);
      sb.append(", ");
      
      // The migration group comes last, matching its place in the other serializations.
      sb.append(SRC_MIGRATION_TOTAL_BYTES_REMAINING_NAME);
      sb.append(" = ");
      sb.append(src_migration_total_bytes_remaining);
      sb.append(", ");
      sb.append(SRC_MIGRATION_LOGICAL_BYTES_REPLICATED_NAME);
      sb.append(" = ");
      sb.append(src_migration_logical_bytes_replicated);
      sb.append(", ");
      sb.append(SRC_MIGRATION_PHYSICAL_BYTES_REPLICATED_NAME);
      sb.append(" = ");
      sb.append(src_migration_physical_bytes_replicated);
      sb.append(", ");
      sb.append(SRC_MIGRATION_LOGICAL_BYTES_REPLICATED_POST_DEDUP_NAME);
      sb.append(" = ");
      sb.append(src_migration_logical_bytes_replicated_post_dedup);
      sb.append(", ");
      sb.append(SRC_MIGRATION_COMPRESSED_DATA_BYTES_REPLICATED_NAME);
      sb.append(" = ");
      // The last pair gets no trailing ", ", so the string ends with the migration
      // compressed-bytes value.
      sb.append(src_migration_compressed_data_bytes_replicated);
      
      return (sb.toString());
    }
}
