/*
 * Marks each given notification as emailed by replacing its stored row. It looks the row up with
 * the inherited getExisting, deletes it, and re-inserts it with email state 1 in maintenance mode
 * or 2 otherwise.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;

import java.sql.SQLException;
import java.util.List;

public class SetNotificationsEmailSent extends SetNotification {

   List<Notification> notifications;

   boolean inMaintenanceMode;

   public SetNotificationsEmailSent(List<Notification> notifications, boolean inMaintenanceMode) {
      this.notifications = notifications;
      this.inMaintenanceMode = inMaintenanceMode;
   }

   @Override
   protected Notification executeImpl() throws SQLException, PersistenceException {
      // Each notification needs a timestamp and message, or an id, for the lookup to run.
      for (Notification notification : notifications) {
         Notification existing = getExisting(notification);
         deleteExisting(existing);
         if (inMaintenanceMode)
            existing.setEmailState(1);
         else
            existing.setEmailState(2);
         insertNew(existing);
      }
      return null;

   }
}
