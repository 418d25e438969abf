/*
 * Holds one raw replication sample for a VM and moves it between replication stats messages, JDBC
 * rows, prepared statements, SQL value lists and log text. The constructors fill it from either
 * ReplBasicStats or CloudReplBasicStats and resolve the pelvemex UUID, while setDataPoint refills
 * it from a result row. Every output path writes the same ten values in the same order: timestamp,
 * destination id, replication id, the two UUIDs, then five byte counters.
 */
package com.pelvemex.db;

import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

public class PerfStatsRawReplDataPoint extends PerfStatsRawDataPoint {
  // INPUT
  // The VM
  public String vmUUID = null;
  public String pelvemexUuid = null;
  // The replication instance ID - src or destination
  public long replId;
  /**
   * Both ids are primitives, so a row or a no-arg instance leaves them at 0 rather than null.
   */
  public long replDestinationId;
  /**
   * The five counters start at 0 and stay 0 when a constructor receives null stats with assertions
   * off.
   */
  public long srcReplTotalBytesRemaining = 0;
  public long srcReplLogicalBytesReplicated = 0;
  public long srcReplPhysicalBytesReplicated = 0;
  public long srcReplLogicalBytesReplicatedPostDedup = 0;
  public long srcReplCompressedDataBytesReplicated = 0;

  // File parsing specific member variables
  // These are the names used in the file for the column names
  public static final String SAMPLE_TS_COL_NAME = "sample_ts";
  /**
   * These names are shared by setDataPoint as row labels, by columns() and by toString, so
   * renaming one changes all three.
   */
  public static final String VM_UUID_COL_NAME = "vm_uuid";
  public static final String PELVEMEX_UUID_COL_NAME = "pelvemex_uuid";
  public static final String REPL_ID_COL_NAME = "repl_id";
  public static final String REPL_DEST_ID_COL_NAME = "repl_dest_id";
  // New repliation specific fields
  public static final String TOTAL_BYTES_REMAINING_COL_NAME = "repl_total_bytes_remaining";
  public static final String LOGICAL_BYTES_REPLICATED_COL_NAME = "repl_logical_bytes_replicated";
  public static final String PHYSICAL_BYTES_REPLICATED_COL_NAME = "repl_physical_bytes_replicated";
  public static final String LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME = "repl_logical_bytes_replicated_post_dedup";
  public static final String COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME = "repl_compressed_data_bytes_replicated";

  
  // Parameter less constructor for convenience
  public PerfStatsRawReplDataPoint() {
    // Leaves every field at its default; setDataPoint is the usual way to fill such an instance.
    super();
  }

  /**
   * This order must match the parameter order in populatePreparedStatement and the value order in
   * insertValues, or values land in the wrong columns.
   */
  private static String[] RAW_FILE_COLUMNS = { SAMPLE_TS_COL_NAME,
      REPL_DEST_ID_COL_NAME, REPL_ID_COL_NAME, 
      VM_UUID_COL_NAME, PELVEMEX_UUID_COL_NAME, 
      TOTAL_BYTES_REMAINING_COL_NAME,
      LOGICAL_BYTES_REPLICATED_COL_NAME,
      PHYSICAL_BYTES_REPLICATED_COL_NAME,
      LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME,
      COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME};

  @Override
  public String[] columns() {
    Vector<String> vector = new Vector<String>();
    vector.addAll(Arrays.asList(RAW_FILE_COLUMNS));
    // A one-slot array is too small for ten names, so toArray allocates a new ten-element array;
    // callers get a copy and cannot alter RAW_FILE_COLUMNS.
    String[] stringArray = new String[1];
    return vector.toArray(stringArray);
  }

  // Replication specific constructor
  public PerfStatsRawReplDataPoint(Date sample_ts, String vmInstanceUuid, String pelvemexUuid, Long replId,
      Long replDestinationId, ReplBasicStats srcData)
  {
    this.sample_ts = sample_ts;
    // The Long arguments are unboxed here, so a null replId or replDestinationId throws
    // NullPointerException.
    this.replDestinationId = replDestinationId;
    this.replId = replId;
    this.vmUUID = vmInstanceUuid;
    this.pelvemexUuid = pelvemexUuid;
    // Fallback order is the given value, then the association lookup, then the instance UUID
    // itself. pelvemexUuid ends up blank only when vmInstanceUuid is blank too.
    if (StringUtils.isBlank(this.pelvemexUuid)) {
      // Try to fill it in in some manner
      this.pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmInstanceUuid);
    }
    if (StringUtils.isBlank(this.pelvemexUuid)) {
      // Worst case fill in the instance UUID
      this.pelvemexUuid = vmInstanceUuid;
    }
    // The assert only fires when assertions are enabled; otherwise null stats fall through to the
    // check below and the counters remain 0.
    assert srcData != null : "Cannot create a replication dataPoing, with null data";
    if (srcData != null) {
      // The total-remaining field takes the message's logicalBytesRemaining value.
      this.srcReplTotalBytesRemaining = srcData.logicalBytesRemaining;
      this.srcReplLogicalBytesReplicated = srcData.logicalBytesReplicated;
      this.srcReplPhysicalBytesReplicated = srcData.physicalBytesReplicated;
      this.srcReplLogicalBytesReplicatedPostDedup = srcData.logicalBytesReplicatedPostDedup;
      this.srcReplCompressedDataBytesReplicated = srcData.compressedDataBytesReplicated;
    }
  }

  
  // Replication specific constructor
  public PerfStatsRawReplDataPoint(Date sample_ts, String vmInstanceUuid, String pelvemexUuid, Long replId,
      Long replDestinationId, CloudReplBasicStats srcData)
  {
    this.sample_ts = sample_ts;
    this.replDestinationId = replDestinationId;
    this.replId = replId;
    this.vmUUID = vmInstanceUuid;
    this.pelvemexUuid = pelvemexUuid;
    // Same three-step UUID fallback as the ReplBasicStats constructor.
    if (StringUtils.isBlank(this.pelvemexUuid)) {
      // Try to fill it in in some manner
      this.pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmInstanceUuid);
    }
    if (StringUtils.isBlank(this.pelvemexUuid)) {
      // Worst case fill in the instance UUID
      this.pelvemexUuid = vmInstanceUuid;
    }
    assert srcData != null : "Cannot create a cloud replication dataPoing, with null data";
    if (srcData != null) {
      this.srcReplTotalBytesRemaining = srcData.logicalBytesRemaining;
      this.srcReplLogicalBytesReplicated = srcData.logicalBytesReplicated;
      this.srcReplPhysicalBytesReplicated = srcData.physicalBytesReplicated;
      this.srcReplLogicalBytesReplicatedPostDedup = srcData.logicalBytesReplicatedPostDedup;
      this.srcReplCompressedDataBytesReplicated = srcData.compressedDataBytesReplicated;
    }
  }
  
  /**
   * Values are read by column name, so the row's column order does not matter, and the pelvemex
   * UUID is kept as stored without the constructors' fallback.
   */
  @Override
  public void setDataPoint(ResultSet rs) throws SQLException {
    // A SQL NULL timestamp makes getTimestamp return null, and getTime then throws
    // NullPointerException.
    this.sample_ts = new Date(rs.getTimestamp("sample_ts").getTime());
    // JDBC getLong returns 0 for SQL NULL, so a missing id or counter reads as 0.
    this.replDestinationId = rs.getLong(REPL_DEST_ID_COL_NAME);
    this.replId = rs.getLong(REPL_ID_COL_NAME);
    this.vmUUID = rs.getString(VM_UUID_COL_NAME);
    this.pelvemexUuid = rs.getString(PELVEMEX_UUID_COL_NAME);
    this.srcReplTotalBytesRemaining = rs.getLong(TOTAL_BYTES_REMAINING_COL_NAME);
    this.srcReplLogicalBytesReplicated = rs.getLong(LOGICAL_BYTES_REPLICATED_COL_NAME);
    this.srcReplPhysicalBytesReplicated = rs.getLong(PHYSICAL_BYTES_REPLICATED_COL_NAME);
    this.srcReplLogicalBytesReplicatedPostDedup = rs.getLong(LOGICAL_BYTES_REPLICATED_POSTDEDUP_COL_NAME);
    this.srcReplCompressedDataBytesReplicated = rs.getLong(COMPRESSED_DATA_BYTES_REPLICATED_COL_NAME);
  }

  @Override
  public void populatePreparedStatement(PreparedStatement ps, Connection con)
      throws SQLException {
    // pos is an inherited field reset for each call because JDBC parameters are 1-based; the ten
    // setters use positions 1 to 10 and leave pos at 11.
    pos = 1;
    // sample_ts must be set before this call or getTime throws.
    ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
    ps.setLong(pos++, this.replDestinationId);
    ps.setLong(pos++, this.replId);
    ps.setString(pos++, this.vmUUID);
    ps.setString(pos++, this.pelvemexUuid);
    ps.setLong(pos++, this.srcReplTotalBytesRemaining);
    ps.setLong(pos++, this.srcReplLogicalBytesReplicated);
    ps.setLong(pos++, this.srcReplPhysicalBytesReplicated);
    ps.setLong(pos++, this.srcReplLogicalBytesReplicatedPostDedup);
    ps.setLong(pos++, this.srcReplCompressedDataBytesReplicated);
  }

  @Override
  public StringBuilder insertValues() {
    // The inherited builder is replaced on each call, so repeated calls never append to an earlier
    // result.
    builder = new StringBuilder();
    // Joda's DateTime.toString gives ISO 8601 text with the default time zone's offset, which is
    // then quoted as a literal.
    DateTime ts = new DateTime(sample_ts.getTime());
    // Add the timestamp
    builder.append("'" + ts.toString() + "',");
    // Add the replication elements
    // Add the replication Destination ID
    builder.append(replDestinationId + ",");
    // Add the replication ID
    builder.append(replId + ",");
    // Add the VM uuid elements, with quotes escaped for the SQL literal
    builder.append("'" + StringUtils.replace(vmUUID, "'", "''") + "',");
    // Doubling quotes keeps the literal intact, for example O'Neil becomes 'O''Neil'; a null UUID
    // is passed through by replace and appears as the quoted text null.
    builder.append("'" + StringUtils.replace(pelvemexUuid, "'", "''") + "',");
    // Add the replication related data fields
    builder.append(srcReplTotalBytesRemaining +",");
    builder.append(srcReplLogicalBytesReplicated +",");
    builder.append(srcReplPhysicalBytesReplicated +",");
    builder.append(srcReplLogicalBytesReplicatedPostDedup +",");
    // The last counter has no trailing comma, giving a bare list of ten values without
    // parentheses.
    builder.append(srcReplCompressedDataBytesReplicated);
    
    return builder;
  }

  @Override
  public String toString() {
    // Unlike insertValues, the timestamp is written as epoch milliseconds and UUIDs are not
    // quoted, so this text is for logging only.
    StringBuilder sb = new StringBuilder();
    sb.append(SAMPLE_TS_COL_NAME);
    sb.append(" = ");
    sb.append(sample_ts.getTime());
    sb.append(", ");
    // Replication related elements
    sb.append(REPL_DEST_ID_COL_NAME);
    sb.append(" = ");
    sb.append(replDestinationId);
    sb.append(", ");
    sb.append(REPL_ID_COL_NAME);
    sb.append(" = ");
    sb.append(replId);
    sb.append(", ");
    // VM elements
    sb.append(VM_UUID_COL_NAME);
    sb.append(" = ");
    sb.append(vmUUID);
    sb.append(", ");
    sb.append(PELVEMEX_UUID_COL_NAME);
    sb.append(" = ");
    sb.append(pelvemexUuid);
    sb.append(", ");
    // Replication elements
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
    return sb.toString();
  }
}
