/*
 * Writes one notification into snmp_notifications, keeping only the higher state for each
 * notification key. executeImpl looks up a stored row with getExisting. If that row's state is
 * equal or higher, the new notification is dropped; otherwise deleteExisting removes the old row
 * and insertNew adds the new one. A null notification instead clears the whole table.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Update list of SNMP notifications but ignore an entry if its state is not higher than the existing one
 *
 */
public class SetNotification extends DatabaseTransaction<Notification> {
    private static final Logger logger = Logger.getLogger("sql");

    Notification notification;

    /**
     * Leaves notification null, which makes executeImpl delete every row.
     */
    protected SetNotification() {
    }

    public SetNotification(String timestring, String messageId, String message, int state) throws PersistenceException {
        notification = new Notification(timestring, messageId, message, state);
    }

    public SetNotification(Notification notification) {
        this.notification = notification;
    }

    protected void deleteExisting(Notification n) throws SQLException, PersistenceException {
        String statement = "DELETE FROM snmp_notifications where notifiedtimestamp = ? and messageId = ? ";
        PreparedStatement st = prepareStatement(statement);
        st.setTimestamp(1, n.getNotifiedTimestamp());
        st.setString(2, n.getMessageId());

        // If no row is deleted, PersistenceException is thrown, so executeImpl stops before it
        // inserts.
        int newRows = st.executeUpdate();
        if (0 == newRows) {
            throw new PersistenceException("Cannot delete alert entry");
        }
    }

    @Override
    protected Notification executeImpl() throws SQLException, PersistenceException {
        if (notification == null) {
            //Clear previous SNMP alerts by specifying NULL object
            deleteAll();
            return null;
        }

        Notification existingNotification = getExisting(notification);

        if (existingNotification != null) {
            logger.debug("Found entry in database.");
            // Example: with stored state 3, an incoming state of 2 or 3 is ignored and null is
            // returned, while 4 replaces the row; a null return is how callers can tell that an
            // event was ignored.
            if (existingNotification.getState() >= notification.getState()) {
                //Ignore an event
                logger.debug("Existing entry has the latest state: " + notification.getState());
                return null;
            }

            // State has changed
            deleteExisting(existingNotification);
        }

        insertNew(notification);

        return notification;
    }

    protected Notification getExisting(Notification notification) throws SQLException, PersistenceException {
        String statement;
        PreparedStatement st;

        // The lookup key is chosen in order: with a message and timestamp, the match is on
        // timestamp plus messageId; otherwise any seqnum other than NULL_SEQNUM matches by id; the
        // last branch reads the whole table.
        if (notification.getMessage() != null && notification.getNotifiedTimestamp() != null) {
            statement = new String("SELECT * FROM snmp_notifications where notifiedtimestamp = ? and messageId = ?");
            st = prepareStatement(statement);
            st.setTimestamp(1, notification.getNotifiedTimestamp());
            st.setString(2, notification.getMessageId());

            String strFormat = statement.replace("?", "%s");
            logger.debug("Statement: " + String.format(strFormat, notification.getNotifiedTimestamp(), notification.getMessageId()));
        } else if (notification.getSeqnum() != GetNotifications.NULL_SEQNUM) {
            statement = new String("SELECT * FROM snmp_notifications where id = ? ");
            st = prepareStatement(statement);
            st.setInt(1, notification.getSeqnum());
        } else if (notification.getSeqnum() == GetNotifications.ALL_SEQNUM) {
            throw new PersistenceException("Key identifiers cannot be null");
        } else { //Get all entries
            statement = new String("SELECT * FROM snmp_notifications");
            st = prepareStatement(statement);
        }

        ResultSet rs = st.executeQuery();
        List<Notification> currentList = GetNotifications.toNotificationList(rs);
        rs.close();

        if (currentList.size() == 0) { //new entry
            return null;
        }

        // Only the first matching row is returned, and only its state is compared in executeImpl.
        return currentList.iterator().next();
    }

    private void deleteAll() throws SQLException {
        PreparedStatement st = prepareStatement("DELETE FROM snmp_notifications");
        st.executeUpdate();
    }

    protected void insertNew(Notification notification) throws SQLException, PersistenceException {
        logger.debug(String.format("INSERT INTO snmp_notifications (notifiedtimestamp,messageId,message,state) VALUES (%s,%s,?,%d)",
                notification.getNotifiedTimestamp().toString(), notification.getMessageId(), notification.getState()));

        // RETURNING id makes the insert produce a result set, hence executeQuery; the id is only
        // logged here and is not stored on the notification.
        PreparedStatement ps = prepareStatement(
                "INSERT INTO snmp_notifications (notifiedtimestamp,messageId,message,state) VALUES (?,?,?,?) returning id;");
        int pos = 1;
        ps.setTimestamp(pos++, notification.getNotifiedTimestamp());
        ps.setString(pos++, notification.getMessageId());
        ps.setString(pos++, notification.getMessage());
        ps.setInt(pos++, notification.getState());
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            int seqNum = rs.getInt("id");
            logger.debug("Returned sequence ID: " + seqNum);
        } else {
            logger.error("No sequence number returned.");
        }
    }
}
