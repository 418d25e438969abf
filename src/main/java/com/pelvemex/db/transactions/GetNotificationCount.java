/*
 * Counts rows in the notifications table that match filters set through one of two constructors.
 * appendWhereClause turns the set filters into one WHERE clause with placeholders, choosing a
 * single branch in priority order, and executeImpl then binds values in the order those
 * placeholders appear before reading the count.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Gets count of Notifications in DB for specified kind of Notifications
 * 
 * @typedef int
 * 
 * @see com.pelvemex.db.transactions
 */
public class GetNotificationCount extends DatabaseOperation<Integer> {
	private static final Logger logger = Logger.getLogger("sql");
	protected String state = null;
	protected Boolean isNotInState = false;
	protected String severity = null;
	protected Boolean isNotInSeverity = false;
	protected Timestamp timestamp = null;
	protected String message = null;
	/**
	 * Sentinel for minId meaning no id filter; an id filter adds id > ?.
	 */
	public static int NULL_SEQNUM = -2;
	public static int ALL_SEQNUM  = -1;
	protected int minId = NULL_SEQNUM;
	protected Integer emailState = null;
	protected Timestamp updateTimestamp = null;

	/**
	 * Constructs a default "count(*)" "notifications" query object
	 * @param isNotInState
	 * @param state
	 * @param isNotInSeverity
	 * @param severity
	 */
	public GetNotificationCount(Boolean isNotInState, String state,
	                            Boolean isNotInSeverity, String severity) {
		this.isNotInState = isNotInState;
		this.state = state;
		this.isNotInSeverity = isNotInSeverity;
		this.severity = severity;
	}
	
	/**
	 * Forms a query counting notifications whose message matches and that
	 * were updated since the given time
	 * 
	 * @param sinceTimestamp
	 * @param messageIdentifier 
	 * @param messageStr
	 */
	public GetNotificationCount(Date sinceTimestamp, String messageIdentifier, String messageStr) {
	    // sinceTimestamp must be non-null, since getTime is called on it. When messageStr is
	    // blank, message stays null and the count has no WHERE clause.
	    this.updateTimestamp = new Timestamp(sinceTimestamp.getTime());
	    if (StringUtils.isNotBlank(messageStr)) {
	        if (StringUtils.isNotBlank(messageIdentifier)) {
	            // Builds a LIKE pattern: identifier X and text disk full give X: [%] disk full,
	            // where % matches any run of characters in the message.
	            this.message = new StringBuffer(messageIdentifier).append(": [%] ").append(messageStr).toString();
	        }
	        else {
	            this.message = messageStr;
	        }
	    }
	}

	/**
	 * Performs "select count(*)" query on "notifications".
	 */
	@Override
	protected Integer executeImpl() throws SQLException,PersistenceException {
		StringBuffer statement = new StringBuffer("SELECT COUNT(*) FROM notifications ");
		statement = appendWhereClause(statement);

        PreparedStatement st = prepareStatement(statement.toString(),
        		    ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
        
        // Bind indices start at 1 and advance only for filters that are set, so this order must
        // match the placeholder order produced by appendWhereClause.
        int counter = 1;
        
        if (state != null && !state.isEmpty()) {
            st.setString(counter++, state);
            if (severity != null) { st.setString(counter++, severity); }
        }

        if (timestamp != null) { st.setTimestamp(counter++, timestamp); }

        if (message != null) { st.setString(counter++, message); }
        
        if (minId != NULL_SEQNUM) { st.setInt(counter++, minId); }
        
        if (emailState != null) { st.setInt(counter++, emailState); }
        
        // Traced for the second constructor with a message: the clause is message LIKE ? and
        // updatetimestamp >= ?, so message binds at 1 and updateTimestamp at 2.
        if (updateTimestamp != null && message != null) { st.setTimestamp(counter++, updateTimestamp); }
        
        logger.trace(" getNotificationCount(): " + statement);
        
        ResultSet rs = st.executeQuery();

        int theCount = 0;

        if (rs.next()) { 
            // Reads the column labelled count, the label the database gives an unaliased COUNT(*);
            // with no row the result stays 0.
            theCount = rs.getInt("count");
        }
        
        logger.trace(" getNotificationCount(), result: " + theCount);

        return theCount;
	}

	/**
	 * Appends WHERE clause to the specified filters
	 * @param statement
	 * @return
	 * @throws SQLException
	 * @throws PersistenceException
	 */
	protected StringBuffer appendWhereClause(StringBuffer statement) throws SQLException, PersistenceException {
		// Only the first matching branch applies, so a non-empty state takes precedence over the
		// timestamp, id and update-time filters; the booleans pick <> instead of =.
		if (state != null && !state.isEmpty()) {
			statement.append(" where state");
			statement.append((isNotInState ? "<>" : "="));
			statement.append("?");

			if (severity != null) {
				statement.append(" and severity");
				statement.append((isNotInSeverity ? "<>" : "="));
				statement.append("?");
			}
			
			if (emailState != null) {
				statement.append(" and email_state = ?");
			}
		}
		else if (timestamp != null && message != null) {
			statement.append(" where notifiedtimestamp = ? and message = ? ");
		}
		else if (minId != NULL_SEQNUM) {
			statement.append(" where id > ? ");
		}
		else if (updateTimestamp != null && message != null) {
			statement.append(" where message LIKE ? and updatetimestamp >= ? ");
		}
		return statement;
	}	
}
