/*
 * Stores one JobProgress as a jsonb document in the job_progress table of the configuration
 * database, keyed by its workflow id. executeImpl first reads the stored row through getRow, then
 * inserts when none exists or updates the data column otherwise. With updateNewerOnly set,
 * skipUpdate compares the stored and new last-updated times, so a progress that is older or has an
 * equal time never overwrites the stored one.
 */
package com.pelvemex.db.transactions;

import com.google.gson.GsonBuilder;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.platform.dataTransfer.JobProgress;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.postgresql.util.PGobject;

/**
 * Set job progress to the configuration database
 */
public class SetJobProgress extends DatabaseTransaction {

   public static final String TABLE_NAME = "job_progress";

   public static final String GET_ROW_QUERY = "SELECT data from "+ TABLE_NAME + " WHERE id = ?";

   protected JobProgress jobProgress;

   /**
    * When false, skipUpdate always returns false and an existing row is always overwritten.
    */
   protected boolean updateNewerOnly = false;

   protected GsonBuilder gsonBuilder;

   public SetJobProgress(JobProgress jobProgress, boolean updateNewerOnly, GsonBuilder gsonBuilder) {
      this.jobProgress = jobProgress;
      this.updateNewerOnly = updateNewerOnly;
      this.gsonBuilder = gsonBuilder;
   }

   @Override
   public DatabaseOperation.DatabaseId whichDatabase() {
      return DatabaseOperation.DatabaseId.ConfigurationDatabase;
   }

   protected String getRowQuery() {
      return GET_ROW_QUERY;
   }

   protected void populateGetRowStatement(PreparedStatement ps) throws SQLException {
      int pos = 0;
      ps.setString(++pos, jobProgress.getWorkflowId());
   }

   /**
    * Returns null when no row matches the workflow id; otherwise the data column is parsed back
    * into a JobProgress with a fresh Gson from the shared builder, so its last-updated time can be
    * compared.
    */
   protected JobProgress getRow() throws SQLException {
      PreparedStatement statement = prepareStatement(getRowQuery());
      populateGetRowStatement(statement);
      final ResultSet rs = statement.executeQuery();
      JobProgress jp = null;
      if (rs.next()) {
         String json = rs.getString("data");
         jp = gsonBuilder.create().fromJson(json, JobProgress.class);
      }
      return jp;
   }

   /**
    * Skips only when the stored time is not older: stored 200 and new 150, or both 200, give true;
    * stored 150 and new 200 give false.
    */
   protected boolean skipUpdate(long dbLastUpdatedTime, long lastUpdatedTime) {
      if(!updateNewerOnly) {
         return false;
      }
      if(dbLastUpdatedTime < lastUpdatedTime) {
         return false;
      } else {
         return true;
      }
   }

   @Override
   protected Object executeImpl() throws SQLException, PersistenceException {
      // JSON format
      String jsonString = jobProgress.toString();
      // The jsonb type makes the PostgreSQL driver send the string as jsonb rather than text, for
      // both the insert and the update.
      PGobject jsonObject = new PGobject();
      jsonObject.setType("jsonb");
      jsonObject.setValue(jsonString);
      // See what is in the DB
      JobProgress jp = getRow();
      if (jp == null) {
         // Nothing. Insert new
         PreparedStatement statement = prepareStatement("INSERT INTO " + TABLE_NAME + " VALUES (? , ?)");
         // The insert names no columns, so it relies on the table's column order being id then
         // data.
         statement.setString(1, jobProgress.getWorkflowId());
         statement.setObject(2, jsonObject);
         statement.executeUpdate();
      } else {
         // Exist already. Update
         if (!skipUpdate(jp.getLastUpdatedTime(), jobProgress.getLastUpdatedTime())) {
            PreparedStatement statement =
               prepareStatement("UPDATE " + TABLE_NAME + " SET data = ? WHERE id = ?");
            statement.setObject(1, jsonObject);
            statement.setString(2, jobProgress.getWorkflowId());
            statement.executeUpdate();
         }
      }
      return null;
   }
}
