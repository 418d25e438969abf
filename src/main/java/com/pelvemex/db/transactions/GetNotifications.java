/*
 * Reads rows of the notifications table as Notification objects, with each constructor choosing
 * one kind of filter, ordering and row cap. executeImpl assembles the SELECT from
 * appendWhereClause, appendOrderByClause and a limit clause. It then binds parameters in the same
 * order the placeholders were written, so the clause builders and the binding code must change
 * together. When a page is requested but the total is unknown, the query runs without a limit on a
 * scrollable cursor, and processResultSet both cuts out the page and stores the total row count in
 * totalItem. Every run also refreshes totalAlertsCount and totalNoticesCount with two separate
 * count queries.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DateFormatSystemLog;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.platform.dataTransfer.IdValueSo;
import com.pelvemex.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public class GetNotifications extends DatabaseOperation<List<Notification>> {

    private static final Logger logger = Logger.getLogger("sql");
    /**
     * Default row cap for GetNotifications(int), which reads ids above minId in ascending order,
     * at most this many rows per call.
     */
    public static final int HA_MAX_ALERTS_BUCKET_SIZE = 1000;
    /**
     * Row cap set by several of the non-paging constructors; it becomes the bound value of the
     * trailing limit ?.
     */
    public static final int UI_MAX_ALERTS_SIZE = 2000;

    // select notifications with (or without) this state
    protected String state = null;
    /**
     * These Boolean flags are unboxed when SQL is built, so passing null for isNotInState throws
     * NullPointerException, and getNotificationCount reads isNotInState on every run even when
     * there is no state filter.
     */
    protected Boolean isNotInState = false;
    // select notifications with (or without) this severity
    protected String severity = null;
    /**
     * Only consulted when both state and severity are set; true turns the severity test into <>.
     */
    protected Boolean isNotInSeverity = false;
    // select notifications since UPDATE_TIME_FIELD
    protected Timestamp sinceTimestamp = null;

    // select a notification by timestamp and message
    protected Timestamp timestamp = null;
    protected String message = null;
    /**
     * Sentinel meaning no id filter: while minId holds it, appendWhereClause adds no id condition
     * and executeImpl binds no id.
     */
    public static int NULL_SEQNUM = -2;
    /**
     * Passed as minId, it yields id > -1, or id >= -1 when the range is inclusive.
     */
    public static int ALL_SEQNUM = -1;
    // select notifications with id above minId
    protected int minId = NULL_SEQNUM;
    // include minId itself in the id range
    protected boolean isInclusiveRange = false;

    // limit the amount of retrieved notifications to this number
    protected long maxSize = Long.MAX_VALUE;
    // select notifications with this value for email_state less than this int
    protected Integer emailState = null;
    // order notifications by id
    protected Boolean orderByIdAsc = null;
    /**
     * Rows to skip before the page; the paging constructors clamp a negative value to 0, and the
     * value is used only when pageSize is positive.
     */
    public long offset = 0;
    /**
     * A positive value turns paging on; -1 and 0 mean no paging.
     */
    public int pageSize = -1;
    // total number of Notifications
    public long totalItem = -1;
    // order by list
    public List<IdValueSo> orderByList = new ArrayList<IdValueSo>();
    // Total counts of notifications categorized by severity.
    public long totalAlertsCount = -1;
    /**
     * executeImpl overwrites both totals on each run; -1 remains only before the first run or when
     * a count query returns no row.
     */
    public long totalNoticesCount = -1;
    // Map column names to db column names for ordering.
    public static Hashtable columnNameMapping = initColumnNameMapping();

    /**
     * Maps both the sort field ids that callers pass and the raw column names to columns of the
     * notifications table. appendOrderByClause writes the mapped column names straight into the
     * SQL text, so only names found as keys here reach the statement, and any other name is
     * dropped from the ORDER BY. The method assigns the static field itself as well as returning
     * it.
     */
    protected static Hashtable initColumnNameMapping() {
        columnNameMapping = new Hashtable(10);
        // For VALUE_FIELD, storing id.
        columnNameMapping.put(Util.ID_FIELD, "id");
        columnNameMapping.put(Util.VALUE_FIELD, "id");
        columnNameMapping.put(Util.CREATION_TIME_FIELD, "notifiedtimestamp");
        columnNameMapping.put(Util.SOURCE_FIELD, "source");
        columnNameMapping.put(Util.MSG_FIELD, "message");
        columnNameMapping.put(Util.COMMENT_FIELD, "comment");
        columnNameMapping.put(Util.SEVERITY_FIELD, "severity");
        columnNameMapping.put(Util.STATE_FIELD, "state");
        columnNameMapping.put(Util.UPDATE_TIME_FIELD, "updatetimestamp");
        // DB column names as keys.
        columnNameMapping.put("notifiedtimestamp", "notifiedtimestamp");
        columnNameMapping.put("source", "source");
        columnNameMapping.put("message", "message");
        columnNameMapping.put("comment", "comment");
        columnNameMapping.put("severity", "severity");
        columnNameMapping.put("state", "state");
        columnNameMapping.put("updatetimestamp", "updatetimestamp");

        return columnNameMapping;
    }

    /**
     * Paged query filtered on state only. A totalItem below 0 asks for the total to be counted on
     * this run. orderByList replaces the default empty list and may be null.
     */
    public GetNotifications(Boolean isNotInState, String state, long offset, int pageSize,
            long totalItem, List<IdValueSo> orderByList) {
        this.isNotInState = isNotInState;
        this.state = state;
        this.offset = offset < 0 ? 0 : offset;
        this.pageSize = pageSize;
        this.totalItem = totalItem;
        this.orderByList = orderByList;
    }

    /**
     * Like the paged state constructor, plus an equality test on severity. The severity is
     * compared only when state is non-empty, because appendWhereClause nests it under the state
     * branch.
     */
    public GetNotifications(Boolean isNotInState, String state,
            String ofSeverity, long offset, int pageSize, long totalItem,
            List<IdValueSo> orderByList) {
        this.isNotInState = isNotInState;
        this.state = state;
        this.isNotInSeverity = false;
        this.severity = ofSeverity;
        this.offset = offset < 0 ? 0 : offset;
        this.pageSize = pageSize;
        this.totalItem = totalItem;
        this.orderByList = orderByList;
    }

    /**
     * Selects rows whose updatetimestamp is at or after the given date, oldest update first,
     * capped at maxSize. The Date is converted to a Timestamp, so a null argument throws
     * NullPointerException.
     */
    public GetNotifications(Date sinceTimestamp, int maxSize) {
        this.sinceTimestamp = new Timestamp(sinceTimestamp.getTime());
        this.maxSize = maxSize;
        // Order by UPDATE_TIME_FIELD ASC by default.
        IdValueSo sortField = new IdValueSo();
        sortField.id = Util.UPDATE_TIME_FIELD;
        sortField.n = BaseComparator.Sort.ASC.name();
        orderByList.add(sortField);
    }

    /**
     * Non-paged state filter, newest creation time first, capped at UI_MAX_ALERTS_SIZE rows.
     */
    public GetNotifications(Boolean isNotInState, String state) {
        this.isNotInState = isNotInState;
        this.state = state;
        // Limit to UI_MAX_ALERTS_SIZE.
        this.maxSize = UI_MAX_ALERTS_SIZE;
        // Order by CREATION_TIME_FIELD DESC by default.
        IdValueSo sortField = new IdValueSo();
        sortField.id = Util.CREATION_TIME_FIELD;
        sortField.n = BaseComparator.Sort.DESC.name();
        orderByList.add(sortField);
    }

    /**
     * The two comparisons can be negated independently; for example, isNotInState false with
     * isNotInSeverity true gives where state=? and severity<>?. The severity is ignored when state
     * is null or empty.
     */
    public GetNotifications(Boolean isNotInState, String state,
            Boolean isNotInSeverity, String severity, List<IdValueSo> orderByList) {
        this.isNotInState = isNotInState;
        this.state = state;
        this.isNotInSeverity = isNotInSeverity;
        this.severity = severity;
        // Limit to UI_MAX_ALERTS_SIZE.
        this.maxSize = UI_MAX_ALERTS_SIZE;
        this.orderByList = orderByList;
    }

    /**
     * Adds email_state < ? to the state filter and orders by id ascending. If state is null or
     * empty, neither the email_state condition nor its binding is emitted, and the query has no
     * where clause at all.
     */
    public GetNotifications(int emailState, boolean isNotInState, String state) {
        this.emailState = emailState;
        this.isNotInState = isNotInState;
        this.state = state;
        orderByIdAsc = true;
        this.maxSize = UI_MAX_ALERTS_SIZE;
    }

    /**
     * Finds notifications whose notifiedtimestamp and message both match exactly. The time text is
     * parsed by DateFormatSystemLog, and its ParseException or NumberFormatException reaches the
     * caller.
     */
    public GetNotifications(String timestring, String message)
            throws ParseException, NumberFormatException {
        Timestamp timestamp = DateFormatSystemLog.parse(timestring);
        this.timestamp = timestamp;
        this.message = message;
        this.maxSize = UI_MAX_ALERTS_SIZE;
    }

    /**
     * Reads ids strictly greater than minId in ascending id order, at most
     * HA_MAX_ALERTS_BUCKET_SIZE rows per call.
     */
    public GetNotifications(int minId) throws ParseException {
        this(minId, HA_MAX_ALERTS_BUCKET_SIZE);
    }

    /**
     * With inclusive true, the row whose id equals minId is returned too, because the condition
     * becomes id >= ?.
     */
    public GetNotifications(int minId, boolean inclusive, int limit) throws ParseException {
        this.minId = minId;
        this.orderByIdAsc = true;
        this.maxSize = limit;
        this.isInclusiveRange = inclusive;
    }

    /**
     * Exclusive id range with a caller-chosen cap; isInclusiveRange keeps its default of false.
     */
    public GetNotifications(int minId, int limit) throws ParseException {
        this.minId = minId;
        this.orderByIdAsc = true;
        this.maxSize = limit;
    }

    /**
     * Choice of limit: when a page is wanted and the total is already known, offset ? limit ? is
     * appended; otherwise a plain limit ? is added only if maxSize differs from Long.MAX_VALUE. In
     * the counting case neither offset nor the page size goes into the SQL, because
     * processResultSet skips rows and counts the full result itself.
     */
    @Override
    protected List<Notification> executeImpl() throws SQLException, PersistenceException {
        ////////////////////////////////////////
        // build select statement
        ////////////////////////////////////////
        StringBuilder statement = new StringBuilder("SELECT * FROM notifications ");
        statement = appendWhereClause(statement);
        statement = appendOrderByClause(statement);
        if (doPaging() && getTotalCount() == false) {
            statement = appendOffsetLimitClause(statement);
        } else {
            if (maxSize != Long.MAX_VALUE) {
                statement = appendGeneralLimitClause(statement);
            }
        }

        // A scroll-insensitive cursor is requested only in the counting case, because
        // processResultSet then calls absolute and last, which a forward-only result set does not
        // support.
        PreparedStatement st = prepareStatement(statement.toString(),
                getTotalCount() ?
                        ResultSet.TYPE_SCROLL_INSENSITIVE
                        : ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
        // Placeholders are numbered from 1 and must be bound in the order the clauses above wrote
        // them: the state group, or one of the other single where branches, then offset and limit
        // or the plain limit. The email_state value is bound after the other filters yet still
        // gets the right index, because it is bound only together with the state branch.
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
        if (sinceTimestamp != null) {
            st.setTimestamp(counter++, sinceTimestamp);
        }
        if (emailState != null && state != null && !state.isEmpty()) {
            st.setInt(counter++, emailState);
        }
        // This test must match the one used when building the statement; otherwise the number of
        // bound values would differ from the placeholders. Example: totalItem 57, offset 50 and
        // pageSize 10 bind offset 50 and limit 7.
        if (doPaging() && getTotalCount() == false) {
            st.setLong(counter++, offset);
            st.setLong(counter++, calculateLimit());
        } else {
            if (maxSize != Long.MAX_VALUE) {
                st.setLong(counter++, maxSize);
            }
        }
        // Get the totals categorized by severity.
        totalAlertsCount = getNotificationCount(true);
        totalNoticesCount = getNotificationCount(false);
        logger.trace("calling GetNotification(): " + statement);
        // execute statement
        ResultSet rs = st.executeQuery();

        // process result set
        List<Notification> notificationList = processResultSet(rs);
        logger.trace("  got GetNotification(): " + notificationList.size());
        return notificationList;
    }

    // Get the total count of alerts or notices in the selected state.
    private int getNotificationCount(boolean aIsAlert) throws SQLException, PersistenceException {
        // Severity is fixed to a or n depending on aIsAlert. The state falls back to ac when none
        // was set, so a query without state still counts ac rows; an empty state string is used as
        // given.
        String theSeverity = aIsAlert ? "a" : "n";
        String theState = "ac";
        if (this.state != null) {
            theState = this.state;
        }
        StringBuffer countStatement = new StringBuffer("SELECT count(*) FROM notifications ");
        countStatement.append(" where state");
        countStatement.append(isNotInState ? "<>" : "=");
        countStatement.append("?");
        countStatement.append(" and severity");
        countStatement.append("=");
        countStatement.append("?");
        PreparedStatement countSt = prepareStatement(countStatement.toString(),
                getTotalCount() ?
                        ResultSet.TYPE_SCROLL_INSENSITIVE
                        : ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
        int counter = 1;
        countSt.setString(counter++, theState);
        countSt.setString(counter++, theSeverity);
        ResultSet countRs = countSt.executeQuery();
        // Stays -1 if the query returns no row. The value is read by the column label count, so it
        // relies on the database labelling the count(*) result that way.
        int theCount = -1;
        if (countRs.next()) {
            theCount = countRs.getInt("count");
        }
        return theCount;
    }

    private boolean doPaging() {
        return pageSize > 0;
    }

    /**
     * True when a page is requested but the caller passed no known total (totalItem below 0). One
     * unlimited query then both returns the page and yields the total.
     */
    private boolean getTotalCount() {
        return (doPaging() && totalItem < 0);
    }

    /**
     * Shrinks the last page to what remains once the total is known. Example: totalItem 57, offset
     * 50 and pageSize 10 give remainingItems 7 and a limit of 7; with offset 40 the limit stays
     * 10.
     */
    private long calculateLimit() {
        // default the limit to be the pageSize
        long limit = pageSize;
        if (totalItem > -1) {
            long remainingItems = totalItem - offset;
            // the remainingItems are less than one page so we will get the rest of the items only
            if (remainingItems < pageSize) {
                limit = remainingItems;
            }
        }
        return limit;
    }

    /**
     * Writes at most one filter group, chosen by precedence: a non-empty state with optional
     * severity and email_state, else sinceTimestamp, else timestamp together with message, else a
     * minId range. executeImpl binds the values through separate null checks in a matching order,
     * so a new filter field has to be added in both places.
     */
    StringBuilder appendWhereClause(StringBuilder statement) throws SQLException,
            PersistenceException {
        if (state != null && !state.isEmpty()) {
            statement.append(" where state");
            statement.append(isNotInState ? "<>" : "=");
            statement.append("?");
            if (severity != null) {
                statement.append(" and ");
                statement.append("severity");
                statement.append(isNotInSeverity ? "<>" : "=");
                statement.append("?");
            }
            if (emailState != null) {
                statement.append(" and ");
                statement.append("email_state < ?");
            }
        } else if (sinceTimestamp != null) {
            statement.append(" where ");
            statement.append("updatetimestamp >= ?");
        } else if (timestamp != null && message != null) {
            statement.append(" where ");
            statement.append("notifiedtimestamp = ? and message = ? ");
        } else if (minId != NULL_SEQNUM) {
            if (!isInclusiveRange) {
                statement.append(" where ");
                statement.append("id > ? ");
            } else {
                statement.append(" where ");
                statement.append("id >= ? ");
            }
        }
        return statement;
    }

    /**
     * orderByIdAsc, set by the email-state and minId constructors, takes precedence and ignores
     * orderByList. Otherwise each listed field that maps through columnNameMapping is appended in
     * list order, descending only when n equals DESC in any letter case. Example:
     * {CREATION_TIME_FIELD, desc}, {unknown}, {source, ASC} gives ORDER BY notifiedtimestamp DESC,
     * source. If no item maps, no ORDER BY is written.
     */
    StringBuilder appendOrderByClause(StringBuilder statement) {
        if (orderByIdAsc != null && orderByIdAsc) {
            appendOrderBy(statement, Ordering.ASCENDING, Util.ID_FIELD);
            return statement;
        } else if (orderByList != null && !orderByList.isEmpty()) {
            boolean firstFieldAppended = false;
            for (IdValueSo item : orderByList) {
                // If the field is not valid, skip ordering by that.
                if (item != null && item.id != null && !item.id.isEmpty()
                        && columnNameMapping.containsKey(item.id)) {
                    if (!firstFieldAppended) {
                        statement.append(" ORDER BY ");
                        firstFieldAppended = true;
                    } else {
                        statement.append(", ");
                    }
                    statement.append((String) columnNameMapping.get(item.id));
                    // Default sort order is asc
                    if (BaseComparator.Sort.DESC.name().equalsIgnoreCase(item.n)) {
                        statement.append(" ").append(BaseComparator.Sort.DESC.name());
                    }
                }
            }
            return statement;
        } else {
            return statement;
        }
    }

    /**
     * Offset comes before limit in the text, matching the bind order in executeImpl.
     */
    private StringBuilder appendOffsetLimitClause(StringBuilder statement) throws SQLException,
            PersistenceException {
        return statement.append(" offset ? limit ? ");
    }

    private StringBuilder appendGeneralLimitClause(StringBuilder statement) throws SQLException,
            PersistenceException {
        return statement.append(" limit ? ");
    }

    protected List<Notification> processResultSet(ResultSet rs) throws SQLException,
            PersistenceException {
        List<Notification> notifications = new ArrayList<Notification>();
        // A null result set yields an empty list instead of an exception.
        if (rs == null) {
            return notifications;
        }
        // Counting path: up to pageSize rows after the first offset rows become the page. The
        // cursor then jumps to the last row, whose number is the total.
        if (getTotalCount()) {
            // Example: offset 20 and pageSize 10 put the cursor on row 20, so next reads rows 21
            // to 30; last then moves to the final row, and its number, say 57, becomes totalItem.
            // If offset is past the end, the page is empty but the total is still counted. With an
            // empty result, getRow returns 0.
            if (offset > 0) {
                rs.absolute((int) offset);
            }
            for (long i = 0; i < pageSize && rs.next(); i++) {
                Notification n = toNotification(rs);
                notifications.add(n);
            }
            rs.setFetchSize(pageSize);
            rs.last();
            totalItem = rs.getRow();
        } else {
            notifications = toNotificationList(rs);
        }

        return notifications;
    }

    /**
     * Consumes the cursor from its current position to the end, adding one Notification per row.
     */
    public static List<Notification> toNotificationList(ResultSet rs) throws SQLException {
        List<Notification> notifications = new ArrayList<Notification>();
        while (rs.next()) {
            Notification n = toNotification(rs);
            notifications.add(n);
        }
        return notifications;
    }

    /**
     * Reads only the current row and does not move the cursor. A null comment becomes an empty
     * string, and a NULL email_state reads as 0 because getInt returns 0 for SQL NULL. JDBC
     * matches column labels without regard to case, so notifiedTimestamp finds the
     * notifiedtimestamp column.
     */
    public static Notification toNotification(ResultSet rs) throws SQLException {
        Notification n = new Notification();

        n.setSeqnum(rs.getInt("id"));
        n.setComment(rs.getString("comment"));
        if (n.getComment() == null) {
            n.setComment("");
        }
        n.setSource(rs.getString("source"));
        n.setState(rs.getString("state"));
        n.setNotifiedTimestamp(rs.getTimestamp("notifiedTimestamp"));
        n.setSeverity(rs.getString("severity"));
        n.setMessage(rs.getString("message"));
        // fall back to the notified timestamp when no update timestamp is stored
        Timestamp updatetimestamp = rs.getTimestamp("updatetimestamp");
        if (updatetimestamp == null) {
            n.setUpdateTimestamp(rs.getTimestamp("notifiedTimestamp"));
        } else {
            n.setUpdateTimestamp(rs.getTimestamp("updatetimestamp"));
        }
        int emailState = rs.getInt("email_state");
        n.setEmailState(emailState);
        return n;
    }

}
