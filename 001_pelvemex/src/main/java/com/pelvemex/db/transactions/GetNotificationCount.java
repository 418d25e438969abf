/*
 * Counts rows in the notifications table that match optional filters, and returns the count as an
 * Integer from executeImpl. executeImpl starts the count query and has appendWhereClause add one
 * WHERE clause chosen from the set fields. It then binds parameters in the order in which it
 * checks those fields. Only the constructor sets state and severity; timestamp, message, minId and
 * isEmailSent are protected and keep their unset values unless a subclass assigns them.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class GetNotificationCount extends DatabaseTransaction<Integer> {
    private static final Logger logger = Logger.getLogger("sql");

    protected String state = null;
    protected Boolean isNotInState = false;
    protected String severity = null;
    protected Boolean isNotInSeverity = false;
    protected Timestamp timestamp = null;
    protected String message = null;
    /**
     * NULL_SEQNUM marks minId as unset, so no id filter is added and nothing is bound for it.
     */
    public static int NULL_SEQNUM = -2;
    public static int ALL_SEQNUM = -1;
    protected int minId = NULL_SEQNUM;
    protected Boolean isEmailSent = null;

    public GetNotificationCount(Boolean isNotInState, String state, Boolean isNotInSeverity, String severity) {
        this.isNotInState = isNotInState;
        this.state = state;
        this.isNotInSeverity = isNotInSeverity;
        this.severity = severity;
    }

    @Override
    protected Integer executeImpl() throws SQLException, PersistenceException {
        StringBuffer statement = new StringBuffer("SELECT COUNT(*) FROM notifications ");
        statement = appendWhereClause(statement);
        PreparedStatement st = prepareStatement(statement.toString(),
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);

        // Placeholders are numbered from 1, and counter advances once for each value bound; for
        // example, state plus severity fill positions 1 and 2.
        int counter = 1;
        if (state != null && !state.isEmpty()) {
            st.setString(counter++, state);
            if (severity != null) {
                st.setString(counter++, severity);
            }
        }
        if (timestamp != null) {
            st.setTimestamp(counter++, timestamp);
        }
        if (message != null) {
            st.setString(counter++, message);
        }
        if (minId != NULL_SEQNUM) {
            st.setInt(counter++, minId);
        }
        if (isEmailSent != null) {
            st.setBoolean(counter++, isEmailSent);
        }

        logger.trace(" getNotificationCount(): " + statement);

        ResultSet rs = st.executeQuery();
        // Stays 0 when the query returns no row.
        int theCount = 0;
        if (rs.next()) {
            theCount = rs.getInt("count");

        }
        logger.trace(" getNotificationCount(), result: " + theCount);

        return theCount;
    }

    protected StringBuffer appendWhereClause(StringBuffer statement) throws SQLException, PersistenceException {
        // The three filters are exclusive. A non-empty state takes precedence. Timestamp with
        // message applies only when state is null or empty, and minId applies only when neither of
        // those holds. Each isNotIn flag switches its comparison between equality and inequality.
        if (state != null && !state.isEmpty()) {
            statement.append(" where state");
            statement.append(isNotInState ? "<>" : "=");
            statement.append("?");

            // Severity is considered only inside the state branch, so a severity without a state
            // adds no filter.
            if (severity != null) {
                statement.append(" and severity");
                statement.append(isNotInSeverity ? "<>" : "=");
                statement.append("?");
            }

            if (isEmailSent != null) {
                statement.append(" and is_email_sent = ?");
            }
        } else if (timestamp != null && message != null) {
            statement.append(" where notifiedtimestamp = ? and message = ? ");
        } else if (minId != NULL_SEQNUM) {
            statement.append(" where id > ? ");
        }
        return statement;
    }
}
