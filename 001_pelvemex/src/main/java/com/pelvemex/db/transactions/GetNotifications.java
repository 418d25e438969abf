/*
 * Reads rows from snmp_notifications into Notification objects, ordered by ascending id. Each
 * constructor sets a different key combination. executeImpl picks one of three query builders by
 * which fields are set: timestamp plus messageId, timestamp plus state, or minId; with none of
 * these it throws PersistenceException. Rows are mapped by the static toNotificationList and
 * toNotification, which other transactions call on their own result sets.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.DateFormatSystemLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GetNotifications extends DatabaseTransaction<List<Notification>> {
    private static final Logger logger = Logger.getLogger("sql");

    public static final int MAX_ALERTS_SIZE = 2000;

    public static final int HA_MAX_ALERTS_BUCKET_SIZE = 1000;
    public static final int MAX_ALERTS_BUCKET_SIZE = 1000;
    // This value is used as initializer
    public static int NULL_SEQNUM = -2;
    /**
     * Passing ALL_SEQNUM as minId makes buildQueryBySeqNum read from the first row, with no id
     * filter.
     */
    public static int ALL_SEQNUM = -1;
    /**
     * Every constructor shown replaces the default 2000 with MAX_ALERTS_BUCKET_SIZE, so the state
     * and sequence queries return at most 1000 rows through their LIMIT.
     */
    protected long maxSize = MAX_ALERTS_SIZE;
    protected Timestamp timestamp = null;
    protected String messageId = null;
    protected Integer state = null;
    protected int minId = NULL_SEQNUM;

    /**
     * Parse failures of timestring surface from the constructor as ParseException or
     * NumberFormatException, before any database access.
     */
    public GetNotifications(String timestring, int state) throws NumberFormatException, ParseException {
        this.state = new Integer(state);
        timestamp = DateFormatSystemLog.parse(timestring);
        maxSize = MAX_ALERTS_BUCKET_SIZE;
    }

    public GetNotifications(Timestamp timestamp, String messageId) {
        this.timestamp = timestamp;
        this.messageId = messageId;
        maxSize = MAX_ALERTS_BUCKET_SIZE;
    }

    /**
     * minId ALL_SEQNUM reads from the start of the table; any other value reads rows with id
     * greater than minId.
     */
    public GetNotifications(int minId) throws ParseException {
        this.minId = minId;
        maxSize = MAX_ALERTS_BUCKET_SIZE;
    }

    public GetNotifications(int minId, int state) {
        this.minId = minId;
        this.state = new Integer(state);
        maxSize = MAX_ALERTS_BUCKET_SIZE;
    }

    protected PreparedStatement buildQueryByMessageAndTs() throws SQLException {
        String statement = new String("SELECT * FROM snmp_notifications where notifiedtimestamp = ? and messageId = ? ORDER BY id ASC");
        PreparedStatement st = prepareStatement(statement);
        st.setTimestamp(1, timestamp);
        st.setString(2, messageId);

        // Each ? is swapped for %s and the bound values are formatted in, so the log shows the
        // actual timestamp and messageId; the prepared statement itself is unchanged.
        String format = statement.replace("?", "%s");
        statement = String.format(format, timestamp.toString(), messageId);
        logger.debug("SQL statement: " + statement);
        return st;
    }

    protected PreparedStatement buildQueryByStateAndTs() throws SQLException {
        String statement = new String("SELECT * FROM snmp_notifications where notifiedtimestamp >= ? and state = ? ORDER BY id ASC limit ?");
        PreparedStatement st = prepareStatement(statement);
        st.setTimestamp(1, timestamp);
        st.setInt(2, state);
        st.setLong(3, maxSize);

        logger.debug("SQL statement: " + statement);
        return st;
    }

    protected PreparedStatement buildQueryBySeqNum() throws SQLException {
        String statement;
        PreparedStatement st;

        // ALL_SEQNUM is checked first, so with minId -1 a state passed to the constructor is not
        // applied.
        if (minId == ALL_SEQNUM) {
            statement = new String("SELECT * FROM snmp_notifications ORDER BY id ASC limit ?");
            st = prepareStatement(statement);
            st.setLong(1, maxSize);
            statement = statement.replace("?", String.valueOf(maxSize));
        } else if (state != null) {
            // Example: minId 10, state 2 and maxSize 1000 return up to 1000 rows with id 11 or
            // higher and state 2.
            statement = new String("SELECT * FROM snmp_notifications where id > ? and state = ? ORDER BY id ASC limit ?");
            st = prepareStatement(statement);
            st.setInt(1, minId);
            st.setInt(2, state);
            st.setLong(3, maxSize);

            String format = statement.replace("?", "%s");
            statement = String.format(format, String.valueOf(minId), String.valueOf(state), String.valueOf(maxSize));
        } else {
            statement = new String("SELECT * FROM snmp_notifications where id > ? ORDER BY id ASC limit ?");
            st = prepareStatement(statement);
            st.setInt(1, minId);
            st.setLong(2, maxSize);

            String format = statement.replace("?", "%s");
            statement = String.format(format, String.valueOf(minId), String.valueOf(maxSize));
        }

        logger.debug("SQL statement: " + statement);
        return st;
    }

    @Override
    protected List<Notification> executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st = null;

        // Branch order matters: when timestamp, messageId and state are all set, the exact message
        // match wins. minId is consulted only when neither timestamp pair is complete, and
        // StringUtils.isEmpty treats both a null and an empty messageId as absent.
        if ((timestamp != null) && !StringUtils.isEmpty(messageId)) {
            //Query by message and timestamp
            st = buildQueryByMessageAndTs();
        } else if ((timestamp != null) && (state != null)) {
            //Query by state and timestamp
            st = buildQueryByStateAndTs();
        } else if (minId != NULL_SEQNUM) {
            //Query by sequence number
            st = buildQueryBySeqNum();
        } else {
            throw new PersistenceException("GetNotifications instance is not initialized");
        }

        ResultSet rs = st.executeQuery();
        List<Notification> notificationList = processResultSet(rs);

        logger.debug("Got " + notificationList.size() + " SNMP Notifications.");
        rs.close();

        return notificationList;
    }

    protected List<Notification> processResultSet(ResultSet rs) throws SQLException, PersistenceException {
        List<Notification> notifications = new ArrayList<>();

        // A null result set yields an empty list rather than an exception.
        if (rs == null) {
            return notifications;
        }

        notifications = toNotificationList(rs);
        return notifications;
    }

    public static List<Notification> toNotificationList(ResultSet rs) throws SQLException {
        List<Notification> notifications = new ArrayList<>();

        while (rs.next()) {
            Notification n = toNotification(rs);
            notifications.add(n);
        }
        return notifications;
    }

    /**
     * Reads only the current row, so the caller must already have moved rs forward with next();
     * the column names must match snmp_notifications.
     */
    public static Notification toNotification(ResultSet rs) throws SQLException {
        Notification n = new Notification();

        n.setSeqnum(rs.getInt("id"));
        n.setNotifiedTimestamp(rs.getTimestamp("notifiedTimestamp"));
        n.setMessageId(rs.getString("messageId"));
        n.setMessage(rs.getString("message"));
        n.setState(rs.getInt("state"));

        return n;
    }
}
