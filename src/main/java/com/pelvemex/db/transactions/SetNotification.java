/*
 * Writes one notification to the notifications table, inserting it or replacing the stored copy,
 * and returns what was written, or null when nothing changed. getExisting finds the stored row by
 * notified timestamp and message, or else by id. executeImpl then merges any requested state or
 * comment change, optionally keeps the old comment and the latest states, and returns early when
 * the result matches the stored row. A change is written as a delete followed by an insert, with
 * the old processed flag read first and copied onto the new row. A null notification clears the
 * whole table.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class SetNotification extends DatabaseTransaction<Notification> {

   Notification notification;

   String tableName = "notifications";

   boolean keepExistingComment = false;

   boolean takeLatestStates = false;

   boolean updateExistingState = false;
   boolean updateExistingComment = false;

   /**
    * Set by the id-based constructor: when no stored row has that id, executeImpl returns null
    * without inserting.
    */
   boolean updateOnly = false;

   /**
    * Leaves notification null. A subclass using this constructor must set the field or override
    * executeImpl, because the base executeImpl would otherwise delete every row.
    */
   protected SetNotification() {
   }

   public SetNotification(String timestring, String source, String message, String severity,
         int emailState, String updatetimestring) throws PersistenceException {
      this.notification = new Notification(timestring, source, message, severity, emailState,
            updatetimestring);
   }

   /**
    * Builds a partial notification carrying only the id and the fields to change, and flags which
    * fields those are. Passing both state and comment as null throws at construction.
    */
   public SetNotification(int id, String state, String comment) throws PersistenceException {
      this.notification = new Notification();
      this.notification.setSeqnum(id);

      updateOnly = true;

      if (state != null) {
         notification.setState(state);
         updateExistingState = true;
      }

      if (comment != null) {
         notification.setComment(comment);
         updateExistingComment = true;
      }
      if (!updateExistingState && !updateExistingComment) {
         throw new PersistenceException("Nothing to update");
      }
   }

   public SetNotification(Notification notification, boolean keepExistingComment,
         boolean takeLatestStates) {
      this.notification = notification;
      this.keepExistingComment = keepExistingComment;
      this.takeLatestStates = takeLatestStates;
   }

   public SetNotification(Notification notification) {
      this.notification = notification;
   }

   @Override
   protected Notification executeImpl() throws SQLException, PersistenceException {
      if (notification == null) {
         // this resets the table
         deleteAll();
         return null;
      }

      Notification existingNotification = getExisting(notification);
      boolean processed = false;

      if (existingNotification == null && updateOnly) {
         return null;
      }

      if (existingNotification != null) {

         // if the fields being updated are already equal, do nothing
         boolean skipUpdate = updateExistingState || updateExistingComment;
         // The whole call returns without writing only when every requested field already equals
         // the stored value.
         if (updateExistingState
               && !existingNotification.getState().equals(notification.getState())) {
            skipUpdate = false;
         }
         if (updateExistingComment
               && !existingNotification.getComment().equals(notification.getComment())) {
            skipUpdate = false;
         }
         // Example: only state "ack" was requested and the stored state is "ack", so skipUpdate
         // stays true and nothing is written.
         if (skipUpdate || notification.equals(existingNotification)) {
            return null;
         } else {
            // otherwise create the base notification for final update operation
            Notification baseNotification = existingNotification.clone();
            if (updateExistingState) {
               baseNotification.setState(notification.getState());
            }
            if (updateExistingComment) {
               baseNotification.setComment(notification.getComment());
            }
            // With neither flag set, as with the other constructors, the caller's full
            // notification is kept.
            if (updateExistingState || updateExistingComment) {
               notification = baseNotification;
            }
         }
      }

      if (existingNotification != null) {

         if (keepExistingComment) {
            notification.setComment(existingNotification.getComment());
         }

         if (takeLatestStates) {
            notification.takeLatestState(existingNotification);
            notification.takeLatestEmailFlag(existingNotification);
         }

         // Compared ignoring update time, so a resend with identical content leaves the row and
         // its timestamp untouched.
         if (notification.equalsIgnoreUpdateTime(existingNotification)) {
            // don't do anything if the notification has not changed at all
            return null;
         }

         // the notification has changed. remove old state and re-insert
         notification.setUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
         // Read before deleteExisting because the flag exists only on the stored row, which is
         // looked up by its id.
         processed = isProcessed(existingNotification);
         // Deletes by the stored row's timestamp and message; if no row is deleted it throws, and
         // the insert never runs.
         deleteExisting(existingNotification);
      }

      insertNew(notification);
      // processed is not among the columns: the new row keeps what the alert service recorded
      setProcessed(notification, processed);

      return notification;
   }

   protected Notification getExisting(Notification notification) throws SQLException,
         PersistenceException {
      PreparedStatement st;
      // Timestamp and message take precedence. The id is used only when either of them is missing,
      // and a lookup with neither throws. When several rows match, only the first in the list is
      // returned.
      if (notification.getMessage() != null
            && (notification.getNotifiedTimestamp(false) != null)) {
         // look up by notified timestamp and message
         st = prepareStatement("SELECT * FROM notifications where notifiedtimestamp = ? and message = ? ");
         int counter = 1;
         st.setTimestamp(counter++, notification.getNotifiedTimestamp(false));
         st.setString(counter++, notification.getMessage());
      } else if (notification.getSeqnum() != GetNotifications.NULL_SEQNUM) {
         // look up by the row primary key
         st = prepareStatement("SELECT * FROM notifications where id = ? ");
         int counter = 1;
         st.setInt(counter++, notification.getSeqnum());
      } else {
         // none of the identifying keys present
         throw new PersistenceException("Key identifiers cannot be null");
      }

      ResultSet rs = st.executeQuery();
      List<Notification> currentList = GetNotifications.toNotificationList(rs);
      if (currentList.size() == 0) {
         return null;
      }
      return currentList.iterator().next();
   }

   protected void deleteExisting(Notification n) throws SQLException, PersistenceException {
      PreparedStatement st = prepareStatement("DELETE FROM notifications where notifiedtimestamp = ? and message = ? ");
      int counter = 1;
      st.setTimestamp(counter++, n.getNotifiedTimestamp(false));
      st.setString(counter++, n.getMessage());
      if (0 == st.executeUpdate()) {
         throw new PersistenceException("Cannot delete stale alerts");
      }
   }

   private boolean isProcessed(Notification n) throws SQLException {
      PreparedStatement st = prepareStatement("SELECT processed FROM notifications where id = ? ");
      st.setInt(1, n.getSeqnum());
      ResultSet rs = st.executeQuery();
      // False both when no row has the id and when the column is false or SQL NULL, since
      // getBoolean returns false for NULL.
      return rs.next() && rs.getBoolean(1);
   }

   /**
    * Matches the freshly inserted row by timestamp and message; the affected-row count is not
    * checked.
    */
   private void setProcessed(Notification n, boolean processed) throws SQLException {
      PreparedStatement st = prepareStatement("UPDATE notifications SET processed = ? where notifiedtimestamp = ? and message = ? ");
      int counter = 1;
      st.setBoolean(counter++, processed);
      st.setTimestamp(counter++, n.getNotifiedTimestamp(false));
      st.setString(counter++, n.getMessage());
      st.executeUpdate();
   }

   private void deleteAll() throws SQLException {
      // CAVEAT : do not use this without either synchronizing or a
      // guarantee of a single call
      PreparedStatement st = prepareStatement("DELETE FROM notifications");
      st.executeUpdate();
   }

   /**
    * Column names and placeholders both come from notification.columns(), and
    * populatePreparedStatement binds the values. If no row is inserted it throws, with the SQL and
    * the notification text in the message.
    */
   protected void insertNew(Notification notification) throws SQLException, PersistenceException {
      StringBuilder statement = new StringBuilder();
      appendInsert(statement, joinColumns(notification.columns()),
                   generatePSPlaceholders(notification.columns()), tableName);
      String insert = statement.toString();
      PreparedStatement ps = prepareStatement(insert);
      notification.populatePreparedStatement(ps);
      if (ps.executeUpdate() == 0) {
         throw new PersistenceException("INSERT failed: " + insert + notification.toString());
      }
   }
}
