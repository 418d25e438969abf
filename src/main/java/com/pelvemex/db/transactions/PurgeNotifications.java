/*
 * Trims the notifications table to a configured size, 10000 rows by default. It first counts the
 * rows. If the count is above recordsToKeep, it deletes the difference, picking the rows with the
 * oldest notifiedtimestamp. The count and the delete are two separate statements.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Formatter;

import org.apache.log4j.Logger;

/**
 * Purges the oldest records in notifications so that at most recordsToKeep remain.
 * By default 10000 records are kept.
 */
public class PurgeNotifications extends DatabaseTransaction<Object> {
	private static final Logger logger = Logger.getLogger("sql");
    /**
     * Example: with 10250 rows and the default 10000, recordsToDelete is 250.
     */
    private long recordsToKeep = Constants.getAsLong("database.notification.retention.size", 10000);

	/**
	 * Rows are matched by timestamp value, not by row identity. If a timestamp among the oldest N
	 * is shared by other rows, all of them are deleted, so more than N rows can go.
	 */
	private static String deleteTemplate = "DELETE FROM notifications where notifiedtimestamp "
            + "in ( SELECT notifiedtimestamp FROM notifications ORDER BY notifiedtimestamp ASC limit %d)";

	@Override
	protected Object executeImpl() throws SQLException {
        long numOfNotifications = getNotificationNum();
        // A count equal to recordsToKeep deletes nothing.
        if (numOfNotifications > this.recordsToKeep) {
            long recordsToDelete = numOfNotifications - this.recordsToKeep;
            logger.info("PurgeNotifications: start to purge " + recordsToDelete + " oldeset records");
            purgeNotifications(recordsToDelete);
        } else {
            logger.debug("PurgeNotifications: No notification to delete");
        }
        logger.debug("PurgeNotifications: the number of notifications is " + numOfNotifications + " while the recordsToKeep is " + this.recordsToKeep);

		return null;
	}

    protected long getNotificationNum () throws SQLException {
        ResultSet rs = null;
        StringBuffer query = new StringBuffer("SELECT count(*) FROM notifications");
        logger.trace(query.toString());
        PreparedStatement st = prepareStatement(query.toString());
        rs = st.executeQuery();
        if (rs != null) {
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                //Can not parse the results from db.
                logger.error("Can not get the number of rows in table notifications. Query:" + query.toString());
            }
        } else {
            //can not execute query from db
            logger.error("Can not get the number of rows in table notifications. Query:" + query.toString());
        }
        // Returning 0 when the count cannot be read makes executeImpl skip the purge.
        return 0;
    }

	/**
	 * Public, so it can be called directly with a row count. That count is formatted into the
	 * LIMIT with %d.
	 */
	public Object purgeNotifications(long recordsToDelete) throws SQLException {
		PreparedStatement ps;
		StringBuilder statement = new StringBuilder();
		// The Formatter is created before the try block, so the finally block always closes it.
		Formatter formatter = new Formatter(statement);
		formatter.format(deleteTemplate, recordsToDelete);

		try {
			ps = prepareStatement(statement.toString());
			int count = ps.executeUpdate();
			if (count > 0) {
				logger.debug("PurgeNotifications.purgeNotifications: deleted " + Long.toString(count)
						+ " rows from notifications");
			}
		} catch (SQLException e) {
			// The failure is logged with the table name and not rethrown, so the caller still gets
			// null.
			Log.log(Log.Message.STATS_PURGING_NOTIFICATIONS_ROWS_FAILED, "notifications", Log.backtrace(e));
		} finally {
			formatter.close();
		}

		return null;
	}
}
