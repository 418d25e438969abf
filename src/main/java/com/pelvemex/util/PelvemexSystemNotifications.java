package com.pelvemex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.db.transactions.SetNotification;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * This class contains the implementation needed to handle system notification management.
 */
public class PelvemexSystemNotifications
{
    /**
     * Serializes updateNotifications so two batches are never written interleaved.
     */
    protected Object notificationsLock = new Object();

    private static final Logger logger = Logger.getLogger("management");

    /**
     * Optionally push the updated notification information to the standby vmstore.
     */
    private void pushNotificationChange(int minId)
        throws ParseException, PersistenceException, PelvemexThriftException, TException
    {
        // A minId of 0 means there is nothing to push.
        if (minId == 0) {
            return;
        }

        // Push the updates to the standby node (High Availability).
        List<Notification> l = new GetNotifications(minId).execute();
        // The standby gets generation 0 instead of the real database generation.
        String jsonNotification = new NotificationList(l, 0/* this information won't be needed on the standby */)
                .toJson();
        HaManager.get().pushNotificationChange(jsonNotification);
    }

    /**
     * Helper class for conversion to/from JSON.
     */
    public static class NotificationList
    {
        List<Notification> list;
        /**
         * Gson serializes these fields by name, so renaming them changes the JSON that peers
         * exchange.
         */
        long databaseGenerationNumber = 0;

        public NotificationList()
        {
        }

        public NotificationList(List<Notification> list, long databaseGenerationNumber)
        {
            this.list = list;
            this.databaseGenerationNumber = databaseGenerationNumber;
        }

        /**
         * Ignores this instance and returns a newly parsed object.
         */
        public NotificationList fromJson(String json)
        {
            // Must use the same date format as toJson, or dates will not round-trip.
            Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
            return gson.fromJson(json, NotificationList.class);
        }

        public String toJson()
        {
            Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
            return gson.toJson(this);
        }

        public long getDatabaseGenerationNumber()
        {
            return this.databaseGenerationNumber;
        }
    }

    /**
     * Return all notifications with seqnum >= minSeqnum. If databaseGeneration is not up to date, send everything.
     */
    @SuppressWarnings("unchecked")
    public String getNotifications(int minSeqnum, long databaseGeneration)
            throws ParseException, PersistenceException
    {
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
        // After a generation change, the caller's sequence number is meaningless, so every
        // notification is sent.
        if (databaseGeneration != currentDatabaseGeneration) {
            minSeqnum = GetNotifications.ALL_SEQNUM;
        }

        List<Notification> l = new GetNotifications(minSeqnum).execute();

        // Returns the current generation so the caller can send it back on its next request.
        return new NotificationList(l, currentDatabaseGeneration).toJson();
    }

    /**
     * Update the underlying dataset with the passed in notifications.
     *
     * @return the sequence number of the last notification updated.
     */
    public int updateNotifications(NotificationList notificationList, boolean keepExistingComment)
        throws PersistenceException
    {
        // Stays -1 when the list is empty. Otherwise it is the sequence number of the last
        // notification in list order, which need not be the highest.
        int currentSeqnum = -1;

        synchronized (notificationsLock) {
            for (Notification notification : notificationList.list) {
                new SetNotification(notification).execute();
                currentSeqnum = notification.getSeqnum();
            }
        }

        return currentSeqnum;
    }

    public int pushNotifications(String json)
            throws PersistenceException
    {
        return updateNotifications(new NotificationList().fromJson(json), false /* keepExistingComment */);
    }
}
