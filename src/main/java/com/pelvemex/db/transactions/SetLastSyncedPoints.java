/*
 * Records, per host, how far one kind of data has been synced, in the last_synced_points table of
 * a database the caller chooses. Each SyncedObjectType names its own column, so one row per
 * hostname holds every sync point. executeImpl checks whether the host already has a row and then
 * either updates that one column or inserts a new row setting only that column and the hostname.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class SetLastSyncedPoints extends DatabaseTransaction<Object> {
   /**
    * Each column name is concatenated straight into the SQL, so these strings must match the
    * table's column names.
    */
   public enum SyncedObjectType {
      DB_GENERATION ("db_generation"),
      ALERTS ("notifications_seqnum"),
      SYSTEM_STATS ("system_stats_time"),
      VM_STATS ("vm_stats_time"),
      REPL_STATS ("repl_stats_time"),
      VD_STATS ("vd_stats_time"),
      VM_CHANGE_RATE_STATS ("vm_change_rate_time"),
      VM_DELETED ("vm_deleted_time"),
      SNAPSHOT_DELETED ("snapshot_deleted_time"),
      PERSISTENT_VM ("persistent_vm_seqnum"),
      OLD_VM_STATS ("vm_old_perf_stats_time"),
      OLD_VD_STATS ("vd_old_perf_stats_time"),
      SNAPSHOTS ("snapshots_time"),
      STORAGE_OBJECTS ("storage_objects_time"),
      JOB_PROGRESS ("job_progress_time"),
      PHASETIMERS ("phasetimers_seqnum"),
      PHASETIMER_STATS ("phasetimer_stats_seqnum"),
      SVG_STATS ("svg_stats_time"),
      GLOBAL_VARS ("global_vars_time"),
      HOST_STATS ("host_stats_time"),
      ;

      private String columnName;

      private SyncedObjectType(String columnName) {
         this.columnName = columnName;
      }

      public String getColumnName() {
         return columnName;
      }

      /**
       * Matches the column name ignoring case, not the constant name. "Job_Progress_Time" gives
       * JOB_PROGRESS, while "JOB_PROGRESS" gives null, as does any unknown string.
       */
      public static SyncedObjectType fromString(String s) {
         for (SyncedObjectType type : SyncedObjectType.values()) {
            if (type.columnName.equalsIgnoreCase(s)) {
               return type;
            }
         }
         return null;
      }
   }
   String hostname = null;
   SyncedObjectType syncedObjectType = null;
   long syncValue = -1;

   /**
    * Constructor that requires a specific DB be passed.
    */
   public SetLastSyncedPoints(String hostname, SyncedObjectType syncedObjectType, long syncValue, DatabaseOperation.DatabaseId databaseId) {
      // These checks run only when assertions are enabled; otherwise blank or null arguments reach
      // executeImpl unchecked.
      assert StringUtils.isNotBlank(hostname) : "hostname is blank";
      assert syncedObjectType != null : "syncedObjectType is null";
      assert databaseId != null : "databaseId is null";
      this.hostname = hostname;
      this.syncedObjectType = syncedObjectType;
      this.syncValue = syncValue;
      setDatabase(databaseId);
   }

   @Override
   protected Object executeImpl() throws SQLException, PersistenceException {
      PreparedStatement st = prepareStatement("SELECT * FROM last_synced_points where hostname = ?");
      st.setString(1, hostname);

      ResultSet rs = st.executeQuery();
      String sql;
      if (rs.next()) {
         sql = "UPDATE last_synced_points SET " + syncedObjectType.getColumnName() + " = ? WHERE hostname = ?";
      } else {
         // A new row sets only this type's column and the hostname; the host's other columns are
         // not written here.
         sql = "INSERT INTO last_synced_points ( " + syncedObjectType.getColumnName() + " , hostname) values ( ? , ? )";
      }
      st = prepareStatement(sql);
      int counter = 1;

      // Only ALERTS is bound with setInt, after casting the long to int; every other type binds
      // the full long.
      if (isInteger(syncedObjectType)) {
         st.setInt(counter++, (int) syncValue);
      } else {
         st.setLong(counter++, syncValue);
      }
      st.setString(counter++, hostname);
      // Zero affected rows, from either the update or the insert, is reported as a
      // PersistenceException carrying the SQL text.
      if (0 == st.executeUpdate()) {
         throw new PersistenceException("UPDATE failed: " + sql);
      }
      return null;
   }

   private boolean isInteger(SyncedObjectType syncedObjectType) {
      return SyncedObjectType.ALERTS == syncedObjectType;
   }

}
