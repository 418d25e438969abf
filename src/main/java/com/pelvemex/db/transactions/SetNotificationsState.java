/*
 * Replaces the stored snmp_notifications row for each given notification and returns how many
 * notifications it processed. For each notification, executeImpl deletes the existing row matched
 * by notified timestamp and message id. It then inserts the notification again and writes the
 * generated id back through setSeqnum. A notification with no existing row makes deleteExisting
 * throw PersistenceException, which stops the loop.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SetNotificationsState extends DatabaseTransaction<Integer> {
    private static final Logger logger = Logger.getLogger("sql");

    protected List<Notification> notifications;

    public SetNotificationsState(List<Notification> notifications) {
        this.notifications = notifications;
    }

    /**
     * Wraps a single notification in a new list so executeImpl can loop the same way.
     */
    public SetNotificationsState(Notification notification) {
        notifications = new ArrayList<Notification>();
        notifications.add(notification);
    }

    protected void updateState(Notification notification) throws SQLException {
        logger.debug(String.format("INSERT INTO snmp_notifications (notifiedtimestamp,messageId,message,state) VALUES (%s,%s,?,%s)",
                notification.getNotifiedTimestamp().toString(), notification.getMessageId(), notification.getState()));

        // The returning id clause makes the insert produce a result set, so it runs with
        // executeQuery and the id is read from that row.
        String statement = new String("INSERT INTO snmp_notifications (notifiedtimestamp,messageId,message,state) VALUES (?,?,?,?) returning id;");
        logger.debug("Insert notification: " + statement.toString());
        PreparedStatement ps = prepareStatement(statement);
        int pos = 1;
        ps.setTimestamp(pos++, notification.getNotifiedTimestamp());
        ps.setString(pos++, notification.getMessageId());
        ps.setString(pos++, notification.getMessage());
        ps.setString(pos++, notification.getState());
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            int seqNum = rs.getInt("id");
            logger.debug("Returned sequence ID: " + seqNum);
            notification.setSeqnum(seqNum);
        } else {
            logger.error("No sequence number returned.");
        }
    }

    protected void deleteExisting(Notification n) throws SQLException, PersistenceException {
        PreparedStatement st = prepareStatement("DELETE FROM snmp_notifications where notifiedtimestamp = ? and messageId = ? ");
        st.setTimestamp(1, n.getNotifiedTimestamp());
        st.setString(2, n.getMessageId());

        int newRows = st.executeUpdate();
        // Zero deleted rows raises an error, so each notification must already be stored before it
        // can be replaced.
        if (0 == newRows) {
            throw new PersistenceException("Cannot delete alert entry");
        }
    }

    @Override
    protected Integer executeImpl() throws SQLException, PersistenceException {
        for (Notification notification : notifications) {
            deleteExisting(notification);
            updateState(notification);
        }
        // Counts the notifications in the list, not the rows changed; an empty list does nothing
        // and returns 0.
        return notifications.size();
    }
}
