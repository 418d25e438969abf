/*
 * Stores one snapshot of per-disk performance stats as a JSON array in vmvd_old_perf_stats of the
 * performance database, under type 1. The records are either normalized data points, converted to
 * OldVdPerfStat first, or OldVdPerfStat objects serialized as given. executeImpl deletes every
 * stored type-1 row before inserting the new one, so only the latest snapshot of this type
 * remains; SetOldVmPerfStats shares the table under type 0.
 */
package com.pelvemex.db.transactions;

import com.google.gson.Gson;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.OldVdPerfStat;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Set old vd perf stats to the perf database.
 */
public class SetOldVdPerfStats extends DatabaseTransaction<Object> {
   private static final Logger logger = Logger.getLogger("sql");

   long timestamp;

   Collection<PerfStatsNormalizedVdDataPoint> records;

   Collection<OldVdPerfStat> rawRecords;

   /**
    * Set by the constructor: true makes executeImpl serialize rawRecords, false makes it serialize
    * records.
    */
   boolean isRaw = false;

   public SetOldVdPerfStats(long timestamp, Collection<PerfStatsNormalizedVdDataPoint> records) {
      this.timestamp = timestamp;
      this.records = records;
      assert (records != null);
   }

   public SetOldVdPerfStats(long timestamp, ArrayList<OldVdPerfStat> records) {
      this.timestamp = timestamp;
      this.rawRecords = records;
      isRaw = true;
      assert (rawRecords != null);
   }

   @Override
   public DatabaseOperation.DatabaseId whichDatabase() {
      return DatabaseOperation.DatabaseId.PerformanceDatabase;
   }

   @Override
   protected Object executeImpl() throws SQLException, PersistenceException {

      // Type 1 limits the delete to disk rows and leaves type-0 rows alone.
      PreparedStatement statement = prepareStatement(" DELETE from vmvd_old_perf_stats where type = '1'");

      statement.execute();

      statement = prepareStatement("INSERT INTO vmvd_old_perf_stats (sample_ts, type, objects) VALUES (? , ?, ?)");
      statement.setTimestamp(1, new Timestamp(timestamp));
      statement.setInt(2, 1);
      if (isRaw) {
         statement.setString(3, toJsonFromRaw());
      } else {
         statement.setString(3, toJson());
      }

      statement.executeUpdate();

      return null;
   }

   /**
    * Converts the normalized records to old vd perf stats.
    * @return Json Object as String
    */
   private String toJson() {
      logger.debug("# of records: " + records.size());
      Collection<OldVdPerfStat> result = new ArrayList<>();
      for (PerfStatsNormalizedVdDataPoint rec : records) {
         // Each point keeps its sample time, both uuids and its live byte counts, and its tru
         // object is reduced to the total and pinned values.
         OldVdPerfStat oldRec = new OldVdPerfStat(rec.sample_ts, rec.vcenter_uuid, rec.vdisk_uuid,
               rec.live_bytes, rec.live_physical_bytes, rec.tru.totalTru(), rec.tru.pinnedTru());
         result.add(oldRec);
      }
      // An empty collection serializes to the JSON text [].
      return new Gson().toJson(result);
   }

   private String toJsonFromRaw() {
      logger.debug("# of raw records: "+ rawRecords.size());
      return new Gson().toJson(rawRecords);
   }
}
