/*
 * Turns two raw replication samples into per-second rates and carries the result as a row of eight
 * columns. normalize gets the start and end raw points, either from this object in unit tests or
 * from GetPerfStatsReplRaw otherwise. It divides the growth in replicated bytes by the elapsed
 * seconds and takes bytes remaining from the end sample. The same positional column order drives
 * populatePreparedStatement and insertValues, while setDataPoint reads by name, and
 * adaptReplStatsToVmPerfSlice publishes the rates as MB figures on a VirtualMachineStat.
 */
package com.pelvemex.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.db.transactions.GetPerfStatsReplRaw;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Normalized point for Replication performance. Based on info from PerfStatsRawReplDataPoint. Can
 * be converted to PerfStats DTOs
 */
public class PerfStatsNormalizedReplDataPoint extends PerfStatsNormalizedDataPoint {
   public static final Logger logger = Logger.getLogger("transactions");

   /**
    * When true, normalize uses the start and end raw points already set on this object instead of
    * querying the database.
    */
   public static boolean FOR_UNIT_TEST = false;

   /**
    * When non-null, getReplManager returns this instead of the ReplManager singleton.
    */
   public static ReplManager TEST_REPL_MANAGER;

   public String vcenter_uuid = null;

   public String pelvemex_uuid = null;

   public long replId;

   public long replDestinationId;

   public long src_repl_total_bytes_remaining = 0;

   /**
    * Bytes per second as computed by normalize; it keeps its prior value, initially 0, when the
    * counter did not grow.
    */
   public long src_repl_logical_throughput = 0;

   public long src_repl_physical_throughput = 0;

   public static final String SAMPLE_TS_COL_NAME = "sample_ts";

   public static final String VCENTER_UUID_COL_NAME = "vcenter_uuid";

   public static final String PELVEMEX_UUID_COL_NAME = "pelvemex_uuid";

   public static final String REPL_ID_COL_NAME = "repl_id";

   public static final String REPL_DEST_ID_COL_NAME = "repl_dest_id";

   public static final String REPL_TOTAL_BYTES_REMAINING_COL_NAME = "repl_total_bytes_remaining";

   public static final String REPL_LOGICAL_THROUGHPUT_COL_NAME = "repl_logical_throughput";

   public static final String REPL_PHYSICAL_THROUGHPUT_COL_NAME = "repl_physical_throughput";

   /**
    * When set, the realtime raw stats are read instead of the latest ones.
    */
   public boolean isRealtime = false;

   /**
    * Fills every column for tests, using the same id for replId and replDestinationId and the same
    * uuid for both uuid fields. The generator is seeded from the current time, so values differ
    * between runs.
    */
   public void fillInFakeData(Date sampleTs, String uuid, long replicationId) {
      sample_ts = sampleTs;
      Random my_srand = new Random(new Date().getTime());

      replId = replicationId;
      replDestinationId = replicationId;
      vcenter_uuid = uuid;
      pelvemex_uuid = uuid;
      src_repl_total_bytes_remaining = Util.genRandomInt(my_srand, true, 10000L);
      src_repl_logical_throughput = Util.genRandomInt(my_srand, true, 10000L);
      src_repl_physical_throughput = Util.genRandomInt(my_srand, true, 10000L);
   }

   /**
    * populatePreparedStatement and insertValues write values in exactly this order, so all three
    * must change together.
    */
   private static String[] NORMALIZED_REPL_COLUMNS = {
           SAMPLE_TS_COL_NAME,
           REPL_DEST_ID_COL_NAME,
           REPL_ID_COL_NAME,
           VCENTER_UUID_COL_NAME, 
           PELVEMEX_UUID_COL_NAME,
           REPL_TOTAL_BYTES_REMAINING_COL_NAME, 
           REPL_LOGICAL_THROUGHPUT_COL_NAME, 
           REPL_PHYSICAL_THROUGHPUT_COL_NAME 
   };

   @Override
   public String[] columns() {
      Vector<String> vector = new Vector<String>();
      vector.addAll(Arrays.asList(NORMALIZED_REPL_COLUMNS));

      // A one-element array is too small for the eight names, so toArray allocates a new array and
      // callers never receive the static array itself.
      String[] stringArray = new String[1];

      return vector.toArray(stringArray);
   }

   @Override
   public void setDataPoint(ResultSet rs) throws SQLException {
      sample_ts = new Date(rs.getTimestamp(SAMPLE_TS_COL_NAME).getTime());
      replDestinationId = rs.getLong(REPL_DEST_ID_COL_NAME);
      replId = rs.getLong(REPL_ID_COL_NAME);
      vcenter_uuid = rs.getString(VCENTER_UUID_COL_NAME);
      pelvemex_uuid = rs.getString(PELVEMEX_UUID_COL_NAME);
      src_repl_total_bytes_remaining = rs.getLong(REPL_TOTAL_BYTES_REMAINING_COL_NAME);
      src_repl_logical_throughput = rs.getLong(REPL_LOGICAL_THROUGHPUT_COL_NAME);
      src_repl_physical_throughput = rs.getLong(REPL_PHYSICAL_THROUGHPUT_COL_NAME);
   }

   @Override
   public void populatePreparedStatement(PreparedStatement ps, Connection con)
         throws SQLException {
      // pos is an inherited field, not a local, so it is reset to 1 before the eight parameters
      // are bound in column order.
      pos = 1;

      ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
      ps.setLong(pos++, replDestinationId);
      ps.setLong(pos++, replId);
      ps.setString(pos++, vcenter_uuid);
      ps.setString(pos++, pelvemex_uuid);
      ps.setLong(pos++, src_repl_total_bytes_remaining);
      ps.setLong(pos++, src_repl_logical_throughput);
      ps.setLong(pos++, src_repl_physical_throughput);
   }

   @Override
   public StringBuilder insertValues() {
      // builder is likewise an inherited field, replaced on each call; the tuple quotes the
      // timestamp and both uuids and leaves the numbers bare.
      builder = new StringBuilder();

      DateTime ts = new DateTime(sample_ts.getTime());
      builder.append("'" + ts.toString() + "',")
             .append(replDestinationId + ",")
             .append(replId + ",")
             .append("'" + vcenter_uuid + "',")
             .append("'" + pelvemex_uuid + "',")
             .append(src_repl_total_bytes_remaining + ",")
             .append(src_repl_logical_throughput + ",")
             .append(src_repl_physical_throughput);
      return builder;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(SAMPLE_TS_COL_NAME).append(" = ").append(DateFormatISO8601.format(sample_ts)).append(", ");
      sb.append(REPL_DEST_ID_COL_NAME).append(" = ").append(replDestinationId).append(", ");
      sb.append(REPL_ID_COL_NAME).append(" = ").append(replId).append(", ");
      sb.append(VCENTER_UUID_COL_NAME).append(" = ").append(vcenter_uuid).append(", ");
      sb.append(PELVEMEX_UUID_COL_NAME).append(" = ").append(pelvemex_uuid).append(", ");
      sb.append(REPL_TOTAL_BYTES_REMAINING_COL_NAME).append(" = ").append(src_repl_total_bytes_remaining).append(", ");
      sb.append(REPL_LOGICAL_THROUGHPUT_COL_NAME).append(" = ").append(src_repl_logical_throughput).append(", ");
      sb.append(REPL_PHYSICAL_THROUGHPUT_COL_NAME).append(" = ").append(src_repl_physical_throughput);

      return sb.toString();
   }

   /**
    * Besides storing the end raw point, this takes its timestamp as sample_ts, so a normalized
    * point is stamped with the end of its interval; setStartData leaves sample_ts alone.
    */
   public void setEndData(ResultSet rsRaw) throws SQLException {
      PerfStatsRawReplDataPoint dp = new PerfStatsRawReplDataPoint();
      dp.setDataPoint(rsRaw);
      endRawData = dp;
      sample_ts = endRawData.sample_ts;
   }

   public void setStartData(ResultSet rsRaw) throws SQLException {
      PerfStatsRawReplDataPoint dp = new PerfStatsRawReplDataPoint();
      dp.setDataPoint(rsRaw);
      startRawData = dp;
   }

   /**
    * Returns a separate object holding the start and end raw points for this vcenter_uuid and
    * replId, read from the realtime or the latest stats according to isRealtime. A persistence
    * error is logged and turned into null, which normalize reports as a failure.
    */
   public PerfStatsNormalizedReplDataPoint getRawDataPoints() {
      PerfStatsNormalizedReplDataPoint rawVmData;

      try {
         if (isRealtime) {
            rawVmData = new GetPerfStatsReplRaw().latestRealtime(vcenter_uuid, replId);
         } else {
            rawVmData = new GetPerfStatsReplRaw().latest(vcenter_uuid, replId);
         }
      } catch (PersistenceException ex) {
         logger.error("Got error while new GetPerfStatsVmRaw().latest()", ex);
         return null;
      }
      return rawVmData;
   }

   @Override
   public boolean normalize() {
      PerfStatsNormalizedReplDataPoint rawVmData = null;

      if (FOR_UNIT_TEST) {
         rawVmData = this;
      } else {
         rawVmData = this.getRawDataPoints();
      }

      // Without both raw points there is no interval; the failure message is logged at most
      // hourly.
      if (rawVmData == null || rawVmData.startRawData == null || rawVmData.endRawData == null) {
         LogThrottler.logHourly(Log.Message.STATS_CALCULATE_REPL_STATS_FAILED, vcenter_uuid);
         return false;
      }

      this.endRawData = rawVmData.endRawData;
      this.startRawData = rawVmData.startRawData;

      PerfStatsRawReplDataPoint endRawVmData = (PerfStatsRawReplDataPoint)endRawData;
      PerfStatsRawReplDataPoint startRawVmData = (PerfStatsRawReplDataPoint)startRawData;
      // Elapsed seconds between the samples; for example, samples 20000 ms apart give 20.0.
      double durationSeconds = (endRawVmData.sample_ts.getTime() - startRawVmData.sample_ts.getTime()) / 1000.0d;
      // A zero or negative span would divide by zero or give negative rates, so both points are
      // logged and normalization fails.
      if (durationSeconds <= 0.0) {
         Log.log(Log.Message.STATS_INCONSISTENT_TIME, new Object[] { endRawData.toString(), startRawData.toString() });
         return false;
      }

      src_repl_total_bytes_remaining = endRawVmData.srcReplTotalBytesRemaining;

      // Example: 1,000,000 then 3,000,000 logical bytes over 20.0 s gives 100,000 bytes per
      // second. A zero or negative difference leaves the field unchanged.
      long logicalBytesDiff = endRawVmData.srcReplLogicalBytesReplicated - startRawVmData.srcReplLogicalBytesReplicated;
      if (logicalBytesDiff > 0) {
         src_repl_logical_throughput = (long)(logicalBytesDiff / durationSeconds);
      }

      long physicalBytesDiff = endRawVmData.srcReplPhysicalBytesReplicated -
            startRawVmData.srcReplPhysicalBytesReplicated;
      if (physicalBytesDiff > 0) {
         src_repl_physical_throughput = (long)(physicalBytesDiff / durationSeconds);
      }

      return true;
   }

   /**
    * Appends one ReplicationStat to the slice only when a replication link exists for
    * replDestinationId; otherwise the slice is left as it was.
    */
   public void adaptReplStatsToVmPerfSlice(VirtualMachineStat vmPerfSlice) {
      ReplLink link = getReplManager().findReplLinkByReplDestId(replDestinationId);
      if (link != null) {
         if (vmPerfSlice.getOutgoingReplications() == null) {
            vmPerfSlice.setOutgoingReplications(Lists.<ReplicationStat>newArrayList());
         }

         ReplicationStat replStat = new ReplicationStat();
         // The stat is added before it is filled; since the list holds the same object, the
         // setters below still show up in the slice.
         vmPerfSlice.getOutgoingReplications().add(replStat);
         replStat.setReplicationPathId(link.getId());
         replStat.setBytesRemainingMB(Util.convertBytesToMB(src_repl_total_bytes_remaining));
         replStat.setThroughputLogicalMBps(Util.convertBytesToMB(src_repl_logical_throughput));
         replStat.setThroughputPhysicalMBps(Util.convertBytesToMB(src_repl_physical_throughput));

         // Integer division of bytes remaining by logical bytes per second, for example 5,000,000
         // / 100,000 = 50 seconds. It is skipped at zero throughput to avoid dividing by zero,
         // which leaves the time unset.
         if (src_repl_logical_throughput > 0) {
            replStat.setTimeRemainingSeconds(src_repl_total_bytes_remaining / src_repl_logical_throughput);
         }
      }
   }

   @VisibleForTesting
   public ReplManager getReplManager() {
      if (TEST_REPL_MANAGER != null) {
         return TEST_REPL_MANAGER;
      }
      return ReplManager.getInstance();
   }
}
