/*
 * Runs one JDBC transaction per call to execute and supplies static helpers that build SQL text in
 * a StringBuilder. execute opens a connection from a DataSource found through JNDI and turns
 * auto-commit off. It then calls the subclass's executeImpl, rolls back on failure, closes each
 * statement made through prepareStatement, restores auto-commit and closes the connection. The
 * connection and the statement list are instance fields shared between execute and the
 * prepareStatement helpers, so statements can be prepared only while execute is running. Many of
 * the string helpers take and return an isWhereAdded flag, so the first condition opens with WHERE
 * and later ones chain with AND, and string literals are wrapped in dollar quotes.
 */
package com.pelvemex.db;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.transactions.perfmon.DatabaseOperationMonitor;
import com.pelvemex.db.transactions.perfmon.SimplePerformanceTimer;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class DatabaseOperation<T> {
    /**
     * Log4j logger named "transactions"; execute writes its messages here for caught SQL, runtime
     * and Error failures, while cleanup problems go to Log instead.
     */
    protected static final Logger logger = Logger.getLogger("transactions");

    /**
     * Static, so one map is shared by every instance; it maps a token string to a Conn entry, and
     * getConnectionByToken is the only method here that reads it.
     */
    protected static Map<String, Conn> connectionMap = new HashMap<>();

    /**
     * Value type of connectionMap: holds a connection in c, which getConnectionByToken hands out,
     * with a prevAutoCommit flag beside it.
     */
    protected static class Conn {
        Connection c;
        boolean prevAutoCommit;
    }

    /**
     * Selects how appendMinMaxColumn and joinColumns(String[], MinMax) write a column: wrapped in
     * MIN(...) or MAX(...), or bare for NONE.
     */
    public enum MinMax {
        NONE, MIN, MAX
    }

    /**
     * Read by appendOrderBy: NONE adds no ORDER BY clause, and the other two values add ASC or
     * DESC.
     */
    public enum Ordering {
        NONE, ASCENDING, DESCENDING
    }

    /**
     * Chooses the JNDI data source in conn(DatabaseId); PerformanceDatabase leads to a separate
     * source only when the platform reports dual databases.
     */
    public enum DatabaseId {
        ConfigurationDatabase, PerformanceDatabase
    }

    /**
     * Set by execute and read by every prepareStatement overload, so it is meaningful only while
     * execute runs; before the first execute it is null, and prepareStatement then fails with a
     * NullPointerException.
     */
    protected Connection conn = null;
    /**
     * Each statement made through prepareStatement is added here so that the finally block of
     * execute can close it; statements created directly on conn are not tracked.
     */
    protected ArrayList<PreparedStatement> statements = new ArrayList<>(2);
    /**
     * A null value means the configuration database, as whichDatabase shows.
     */
    protected DatabaseId databaseId = null;

    /**
     * Falls back to ConfigurationDatabase when setDatabase was never called or was given null, so
     * execute always passes a non-null id to conn.
     */
    protected DatabaseId whichDatabase() {
        if (databaseId != null) {
            return databaseId;
        } else {
            return DatabaseId.ConfigurationDatabase;
        }
    }

    /**
     * Must be called before execute to take effect, because execute reads the id once, when it
     * opens the connection.
     */
    protected void setDatabase(DatabaseId databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * On a single-database platform every id goes to the configuration source. With dual
     * databases, ConfigurationDatabase goes to configConn and any other id, here only
     * PerformanceDatabase, goes to perfConn.
     */
    protected static Connection conn(DatabaseId databaseId) throws SQLException {
        if (Platform.get().isDualDb()) {
            if (DatabaseId.ConfigurationDatabase == databaseId) {
                return configConn();
            } else {
                return perfConn();
            }
        } else {
            return configConn();
        }
    }

    /**
     * Looks the DataSource up through a new InitialContext on every call, under the JNDI name held
     * in the db.jndi.name constant, and asks it for a new connection.
     */
    protected static Connection configConn() throws SQLException {
        DataSource ds = null;

        try {
            ds = (DataSource) (new InitialContext()).lookup(Constants.get("db.jndi.name"));
        } catch (NamingException e) {
            Log.handleUnexpected(e);
            System.err.println(e);
            // Converting the naming failure to SQLException lets execute treat a missing data
            // source like any other database error: it is logged and rethrown wrapped in
            // PersistenceException.
            throw new SQLException("Could not locate database driver. Is tomcat misconfigured?", e);
        }

        return ds.getConnection();
    }

    /**
     * Works like configConn, but the JNDI name comes from the perf-db.jndi.name constant.
     */
    protected static Connection perfConn() throws SQLException {
        DataSource ds = null;

        try {
            ds = (DataSource) (new InitialContext()).lookup(Constants.get("perf-db.jndi.name"));
        } catch (NamingException e) {
            Log.handleUnexpected(e);
            System.err.println(e);
            throw new SQLException("Could not locate database driver. Is tomcat misconfigured?", e);
        }

        return ds.getConnection();
    }

    /**
     * Executes a database operation by doing the following:
     *
     * <ul>
     * <li>Obtains a connection for the database from {@link #whichDatabase()}.
     * <li>Sets auto-commit to false.
     * <li>Calls {@link #executeImpl()}.
     * <li>If no errors occurred, commits the transaction if required.
     * <li>Reports an error if any occurred and rolls back the transaction.
     * <li>Closes all the prepared statements.
     * <li>Closes the connection.
     * </ul>
     */

    public T execute() throws PersistenceException {
        // The timer is named after the concrete subclass, so the monitor can group timings by
        // operation type; it is stopped in finally, so failed runs are timed too.
        SimplePerformanceTimer timer = new SimplePerformanceTimer(getClass().getName());
        timer.start();

        try {
            // Assigned to the field rather than a local, so the prepareStatement helpers called
            // from executeImpl use this same connection.
            conn = conn(whichDatabase());
            // With auto-commit off, all statements run by executeImpl form one transaction, which
            // the catch blocks below can roll back.
            conn.setAutoCommit(false);

            T result = executeImpl();
            // Reached only when executeImpl returned normally; if the hook throws SQLException,
            // the catch below rolls the work back.
            doCommitIfRequired(conn);
            return result;
        } catch (SQLException e) {
            logger.error("Encountered SQLException " + e.toString());
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Throwable rollbackEx) {
                Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, rollbackEx.toString());
            }
            throw new PersistenceException(e);
        } catch (RuntimeException e) {
            logger.error("Encountered Runtime Exception " + e.toString());
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Throwable rollbackEx) {
                Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, rollbackEx.toString());
            }
            throw e;
        } catch (Error e) {
            logger.error("Encountered an error " + e.toString());
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Throwable rollbackEx) {
                Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, rollbackEx.toString());
            }
            throw e;
        } finally {
            // Statements are closed before the connection, and each close is guarded on its own,
            // so one failure does not keep the other statements or the connection open.
            for (PreparedStatement st: statements) {
                try {
                    // Closing a statement also closes its result set.
                    if (st != null) {
                        st.close();
                    }
                } catch (Throwable e) {
                    Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, e.toString());
                }
            }

            try {
                if (conn != null) {
                    // Auto-commit is restored before the connection goes back to the pool. Under
                    // JDBC, turning auto-commit on while a transaction is open commits it, so the
                    // rollbacks in the catch blocks must run before this finally block. A failure
                    // here is only logged, so the connection is still closed.
                    try {
                        conn.setAutoCommit(true);
                    } catch (Throwable e) {
                        Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, e.toString());
                    }
                    conn.close();
                }
            } catch (Throwable e) {
                Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, e.toString());
            }

            // Stopping the timer after cleanup means the measured time includes closing statements
            // and the connection.
            timer.stop();
            DatabaseOperationMonitor.getInstance().aggregate(timer);
        }
    }

    /**
     * Hook called after executeImpl succeeds; the base version does nothing and a subclass can
     * override it to commit. Without an override no commit happens here, and the open transaction
     * meets the auto-commit restore in the finally block of execute.
     */
    protected void doCommitIfRequired(Connection conn) throws SQLException {
    }

    /**
     * Executes the database operation using a pre-established JDBC connection with auto commit turned off. Derived
     * classes must implement this method to do the actual work of the operation.
     */
    protected abstract T executeImpl() throws SQLException, PersistenceException;

    /**
     * This method should be used in derived classes to prepare statements. The prepared statement gets added to an
     * internal list, from which they get closed when execute is completed.
     */
    protected PreparedStatement prepareStatement(String sql) throws SQLException {
        // Needs conn set by execute, so it is meant to be called from executeImpl; the returned
        // statement, with any result set it produced, is closed in the finally block of execute.
        PreparedStatement s = conn.prepareStatement(sql);
        statements.add(s);
        return s;
    }

    /**
     * This method should be used in derived classes to prepare statements. The prepared statement gets added to an
     * internal list, from which they get closed when execute is completed.
     */
    protected PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        PreparedStatement s = conn.prepareStatement(sql, autoGeneratedKeys);
        statements.add(s);
        return s;
    }

    /**
     * This method should be used in derived classes to prepare statements. The prepared statement gets added to an
     * internal list, from which they get closed when execute is completed.
     */
    protected PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // Same tracking; under JDBC, columnIndexes names the generated-key columns to return.
        PreparedStatement s = conn.prepareStatement(sql, columnIndexes);
        statements.add(s);
        return s;
    }

    /**
     * This method should be used in derived classes to prepare statements. The prepared statement gets added to an
     * internal list, from which they get closed when execute is completed.
     */
    protected PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        // Same tracking; here generated keys are requested by column name.
        PreparedStatement s = conn.prepareStatement(sql, columnNames);
        statements.add(s);
        return s;
    }

    /**
     * This method should be used in derived classes to prepare statements. The prepared statement gets added to an
     * internal list, from which they get closed when execute is completed.
     */
    protected PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        // Same tracking; the result set type and concurrency are passed through to the connection.
        PreparedStatement s = conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
        statements.add(s);
        return s;
    }

    /**
     * This method should be used in derived classes to prepare statements. The prepared statement gets added to an
     * internal list, from which they get closed when execute is completed.
     */
    protected PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        // Same tracking, with holdability passed through as well.
        PreparedStatement s = conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        statements.add(s);
        return s;
    }

    /*
     * ===========================================================================================================
     * Utility Methods
     * ===========================================================================================================
     */

    public static String appendMinMaxColumn(String column, MinMax minMax, String alias) {
        // A blank or null column yields an empty string even when an alias is given; ("ts", MAX,
        // "latest") gives "MAX(ts) AS latest", and ("ts", NONE, null) gives "ts". A null minMax
        // with a non-blank column throws NullPointerException from the switch.
        StringBuilder statement = new StringBuilder();
        if (StringUtils.isNotBlank(column)) {
            switch (minMax) {
            case MIN:
                statement.append("MIN(" + column + ")");
                break;
            case MAX:
                statement.append("MAX(" + column + ")");
                break;
            case NONE:
                statement.append(column);
                break;
            default:
                break;
            }
            if (StringUtils.isNotBlank(alias)) {
                statement.append(" AS " + alias);
            }
        }
        return statement.toString();
    }

    public static void appendSelect(StringBuilder statement, String columnNames, String tableName) {
        // Delegates with a null alias, so no alias is added: ("a, b", "t") appends "SELECT a, b
        // FROM t".
        appendSelectWithAlias(statement, columnNames, tableName, null);
    }

    /**
     * columnNames and tableName are inserted verbatim, so the caller supplies the comma-separated
     * list; a non-blank alias follows the table name after a space, as in "SELECT * FROM stats s".
     */
    public static void appendSelectWithAlias(StringBuilder statement, String columnNames, String tableName,
            String alias) {
        statement.append("SELECT ");
        statement.append(columnNames);
        statement.append(" FROM ");
        statement.append(tableName);
        if (StringUtils.isNotBlank(alias)) {
            statement.append(" " + alias);
        }
    }

    /**
     * Appends DELETE ... FROM tableName with no condition; any restriction on rows has to be
     * appended afterwards, for example with the WHERE helpers below.
     */
    public static void appendDelete(StringBuilder statement, String tableName) {
        statement.append("DELETE ");
        statement.append(" FROM ");
        statement.append(tableName);
    }

    /**
     * Single-row insert with both lists inserted verbatim; values can be the output of
     * generatePSPlaceholders for the same columns, so ("a, b", " ?, ?", "t") gives "INSERT INTO t
     * ( a, b ) VALUES (  ?, ? ) ".
     */
    public static void appendInsert(StringBuilder statement, String columnNames, String values, String tableName) {
        statement.append("INSERT INTO ");
        statement.append(tableName);
        statement.append(" ( ");
        statement.append(columnNames);
        statement.append(" ) ");
        statement.append("VALUES");
        statement.append(" ( ");
        statement.append(values);
        statement.append(" ) ");
    }

    /**
     * Starts a multi-row insert that stops right after VALUES; rows are then added one by one with
     * appendInsertValue.
     */
    public static void appendInsertHead(StringBuilder statement, String columnNames, String tableName) {
        statement.append("INSERT INTO ");
        statement.append(tableName);
        statement.append(" ( ");
        statement.append(columnNames);
        statement.append(" ) ");
        statement.append("VALUES");
    }

    /**
     * Each row group ends with a comma, so the last row leaves a trailing comma that must be
     * removed, for example with setLength(length() - 1), before the text is a valid statement.
     */
    public static void appendInsertValue(StringBuilder statement, StringBuilder values) {
        statement.append(" ( ");
        statement.append(values);
        statement.append(" ),");
    }

    /**
     * Builds an equality condition on each shared column name, such as a.id = b.id for aliases "a"
     * and "b"; the separator between conditions comes from DatabaseTransaction.appendWhereOrAnd,
     * which is called with true from the second column on. A null or empty list adds nothing, not
     * even ON.
     */
    public static void joinOnColumns(StringBuilder statement, String alias1, String alias2, List<String> columns) {
        if (CollectionUtils.isNotEmpty(columns)) {
            statement.append(" ON ");
            // Stays false until the first condition is written, so no separator goes before it.
            boolean and = false;
            for (String column : columns) {
                if (and) {
                    DatabaseTransaction.appendWhereOrAnd(statement, and);
                }
                statement.append(alias1 + "." + column);
                statement.append(" = ");
                statement.append(alias2 + "." + column);
                and = true;
            }
        }
    }

    public static String joinColumns(String[] columns) {
        // A null alias means the names are written bare.
        return joinColumnsWithAlias(columns, null);
    }

    /**
     * The output starts with a space and separates names with ", "; ["a", "b"] with alias "t"
     * gives " t.a, t.b", and an empty array gives just " ".
     */
    public static String joinColumnsWithAlias(String[] columns, String alias) {
        StringBuilder statement = new StringBuilder();
        statement.append(" ");
        boolean comma = false;
        for (String c : columns) {
            if (comma) {
                statement.append(", ");
            }
            if (alias == null) {
                statement.append(c);
            } else {
                statement.append(alias + "." + c);
            }
            comma = true;
        }
        return statement.toString();
    }

    /**
     * Each column is aliased back to its own name, so the result set keeps the plain column
     * labels: ["cpu", "mem"] with MAX gives " MAX(cpu) AS cpu, MAX(mem) AS mem".
     */
    public static String joinColumns(String[] columns, MinMax minMax) {
        StringBuilder statement = new StringBuilder();
        statement.append(" ");
        boolean comma = false;
        for (int i = 0; i < columns.length; i++) {
            if (comma) {
                statement.append(", ");
            }
            switch (minMax) {
            case MIN:
                statement.append("MIN(" + columns[i] + ")");
                break;
            case MAX:
                statement.append("MAX(" + columns[i] + ")");
                break;
            case NONE:
                statement.append(columns[i]);
                break;
            default:
                break;
            }
            statement.append(" AS " + columns[i]);
            comma = true;
        }
        return statement.toString();
    }

    /**
     * Only the array length matters: ["a", "b", "c"] gives " ?, ?, ?", one placeholder for each
     * name that joinColumns would write for the same array.
     */
    public static String generatePSPlaceholders(String[] columns) {
        StringBuilder statement = new StringBuilder();
        statement.append(" ");
        boolean comma = false;
        for (String c : columns) {
            if (comma) {
                statement.append(", ");
            }
            statement.append("?");
            comma = true;
        }
        return statement.toString();
    }

    /**
     * Only zero means no limit and leaves the statement untouched; any other value is appended as
     * given. The return value tells the caller whether a clause was added.
     */
    public static boolean appendLimit(StringBuilder statement, int maxCount) {
        if (maxCount == 0) {
            return false;
        }
        statement.append(" ");
        statement.append("LIMIT ");
        statement.append(maxCount);
        return true;
    }

    /**
     * Zero and negative offsets add nothing and return false; 20 adds " OFFSET 20".
     */
    public static boolean appendOffset(StringBuilder statement, int offset) {
        if (offset <= 0) {
            return false;
        }
        statement.append(" ");
        statement.append("OFFSET ");
        statement.append(offset);
        return true;
    }

    /**
     * PerfStatsSQL turns the metric into a column name before appendOrderBy runs; the three
     * variants differ only in which mapping they call.
     */
    public static boolean appendOrderByForSystem(StringBuilder statement, Ordering ordering, Util.Metric metric) {
        return appendOrderBy(statement, ordering, PerfStatsSQL.metricToColumnForSystem(metric));
    }

    public static boolean appendOrderByForVM(StringBuilder statement, Ordering ordering, Util.Metric metric) {
        return appendOrderBy(statement, ordering, PerfStatsSQL.metricToColumnForVM(metric));
    }

    public static boolean appendOrderByForVDisk(StringBuilder statement, Ordering ordering, Util.Metric metric) {
        return appendOrderBy(statement, ordering, PerfStatsSQL.metricToCommonColumn(metric));
    }

    /**
     * The column is inserted verbatim: (DESCENDING, "ts") adds " ORDER BY ts DESC". A null
     * ordering passes the NONE check, appends the ORDER BY text, then reaches the throw.
     */
    public static boolean appendOrderBy(StringBuilder statement, Ordering ordering, String column) {
        if (ordering == Ordering.NONE) {
            return false;
        }

        statement.append(" ORDER BY " + column);
        if (ordering == Ordering.ASCENDING) {
            statement.append(" ASC");
        } else if (ordering == Ordering.DESCENDING) {
            statement.append(" DESC");
        } else {
            throw new RuntimeException("orderBy: invalid ordering");
        }
        return true;
    }

    /**
     * Callers pass true once a WHERE has been written, so the first condition opens the clause and
     * later ones chain with AND.
     */
    public static void appendWhereOrAnd(StringBuilder statement, boolean and) {
        if (and) {
            statement.append(" AND ");
        } else {
            statement.append(" WHERE ");
        }
    }

    /**
     * Wraps a string as a PostgreSQL dollar-quoted literal, so quotes and backslashes inside it
     * need no escaping.
     */
    private static String dollarQuote(String value) {
        String tag = "$$";
        // indexOf on value + tag equals value.length() only when the first match is the appended
        // copy, meaning the tag neither occurs in the value nor spans its end; otherwise $q0$,
        // $q1$ and so on are tried. "ab" gives $$ab$$, while "a$$b" matches $$ at 1 and gives
        // $q0$a$$b$q0$.
        for (int i = 0; (value + tag).indexOf(tag) != value.length(); i++) {
            tag = "$q" + i + "$";
        }
        return tag + value + tag;
    }

    /**
     * Strings get a leading space and dollar quotes, Integer and Long are written bare, and other
     * types throw IllegalArgumentException after part of the clause is already appended. [7,
     * "vm1"] on column id gives " WHERE id IN (7, $$vm1$$)". A blank column or an empty list
     * appends nothing.
     */
    public static void appendWhereIn(StringBuilder statement, String column, List<?> values) {
        if (StringUtils.isNotBlank(column) && CollectionUtils.isNotEmpty(values)) {
            statement.append(" WHERE ");
            statement.append(column);
            statement.append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                if (value instanceof String) {
                    statement.append(" " + dollarQuote((String) value));
                } else if (value instanceof Integer || value instanceof Long) {
                    statement.append(value);
                } else {
                    throw new IllegalArgumentException(value.getClass().getName() + " is not supported.");
                }
                if (i != values.size() - 1) {
                    statement.append(",");
                }
            }
            statement.append(")");
        }
    }

    /**
     * Same value handling as appendWhereIn, but the clause opens with AND, for use after a WHERE
     * exists.
     */
    public static void appendAndIn(StringBuilder statement, String column, List<?> values) {
        if (StringUtils.isNotBlank(column) && CollectionUtils.isNotEmpty(values)) {
            statement.append(" AND ");
            statement.append(column);
            statement.append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                if (value instanceof String) {
                    statement.append(" " + dollarQuote((String) value));
                } else if (value instanceof Integer || value instanceof Long) {
                    statement.append(value);
                } else {
                    throw new IllegalArgumentException(value.getClass().getName() + " is not supported.");
                }
                if (i != values.size() - 1) {
                    statement.append(",");
                }
            }
            statement.append(")");
        }
    }

    /**
     * Same value handling as appendWhereIn, producing a NOT IN list.
     */
    public static void appendWhereNotIn(StringBuilder statement, String column, List<?> values) {
        if (StringUtils.isNotBlank(column) && CollectionUtils.isNotEmpty(values)) {
            statement.append(" WHERE ");
            statement.append(column);
            statement.append(" NOT IN (");
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                if (value instanceof String) {
                    statement.append(" " + dollarQuote((String) value));
                } else if (value instanceof Integer || value instanceof Long) {
                    statement.append(value);
                } else {
                    throw new IllegalArgumentException(value.getClass().getName() + " is not supported.");
                }
                if (i != values.size() - 1) {
                    statement.append(",");
                }
            }
            statement.append(")");
        }
    }

    /**
     * AND form of appendWhereNotIn, with the same value handling.
     */
    public static void appendAndNotIn(StringBuilder statement, String column, List<?> values) {
        if (StringUtils.isNotBlank(column) && CollectionUtils.isNotEmpty(values)) {
            statement.append(" AND ");
            statement.append(column);
            statement.append(" NOT IN (");
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                if (value instanceof String) {
                    statement.append(" " + dollarQuote((String) value));
                } else if (value instanceof Integer || value instanceof Long) {
                    statement.append(value);
                } else {
                    throw new IllegalArgumentException(value.getClass().getName() + " is not supported.");
                }
                if (i != values.size() - 1) {
                    statement.append(",");
                }
            }
            statement.append(")");
        }
    }

    /**
     * Each tuple is a raw SQL condition, wrapped in parentheses and joined with OR inside one
     * outer group: ["a = 1", "b = 2"] gives " WHERE  ( (a = 1) OR (b = 2))". An empty or null list
     * adds nothing.
     */
    public static void appendWhereOrTuples(StringBuilder statement, List<String> tuples) {
        if (CollectionUtils.isNotEmpty(tuples)) {
            statement.append(" WHERE ");
            statement.append(" (");

            for (int i = 0; i < tuples.size(); i++) {
                String value = tuples.get(i);
                statement.append(" (");
                statement.append(value);
                statement.append(")");

                if (i != tuples.size() - 1) {
                    statement.append(" OR ");
                }
            }
            statement.append(")");
        }
    }

    /**
     * Dates are written as epoch milliseconds from getTime. A null from adds nothing and returns
     * false, and a null to means now; from 1000 and to 5000 give " WHERE ( ts >= 1000 AND ts <=
     * 5000)". Equal dates give a single equality, and from after to throws
     * UnsupportedOperationException once " WHERE ( " is already appended.
     */
    public static boolean appendWhereFromToDates(StringBuilder statement, String column, Date from, Date to) {
        if (StringUtils.isNotBlank(column)) {
            if (from == null) {
                return false;
            }
            if (to == null) {
                to = new Date();
            }
            statement.append(" WHERE ( ");
            if (to.after(from)) {
                statement.append(column).append(" >= ").append(from.getTime());
                statement.append(" AND ").append(column).append(" <= ").append(to.getTime());
            } else if (to.equals(from)) {
                statement.append(column).append(" = ").append(to.getTime());
            } else {
                throw new UnsupportedOperationException("Start timestamp is after end timestamp ");
            }
            statement.append(")");
            return true;
        }
        return false;
    }

    /**
     * Flag-passing version of appendWhereFromToDates: it opens with WHERE or AND according to
     * isWhereAdded and returns the updated flag, which stays unchanged when the column is blank or
     * from is null.
     */
    public static boolean appendWhereAndFromToDates(StringBuilder statement,
                                                    String column,
                                                    Date from,
                                                    Date to,
                                                    boolean isWhereAdded) {
        if (StringUtils.isNotBlank(column)) {
            if (from == null) {
                return isWhereAdded;
            }
            if (to == null) {
                to = new Date();
            }
            if (isWhereAdded) {
                statement.append(" AND (");
            } else {
                statement.append(" WHERE (");
                isWhereAdded = true;
            }

            if (to.after(from)) {
                statement.append(column).append(" >= ").append(from.getTime());
                statement.append(" AND ").append(column).append(" <= ").append(to.getTime());
            } else if (to.equals(from)) {
                statement.append(column).append(" = ").append(to.getTime());
            } else {
                throw new UnsupportedOperationException("Start timestamp is after end timestamp ");
            }
            statement.append(")");
        }
        return isWhereAdded;
    }

    /**
     * The bound is inclusive, written with <=: value 100 on column ts appends "(ts <= 100)" after
     * WHERE or AND, and a blank column leaves both the statement and the flag unchanged.
     */
    public static boolean appendWhereAndLessThan(StringBuilder statement,
                                                 String column,
                                                 long value,
                                                 boolean isWhereAdded) {
        if (StringUtils.isNotBlank(column)) {
            if (isWhereAdded) {
                statement.append(" AND (");
            } else {
                statement.append(" WHERE (");
                isWhereAdded = true;
            }
            statement.append(column).append(" <= ").append(value);
            statement.append(")");
        }
        return isWhereAdded;
    }

    /**
     * Appends "(column != value)" after WHERE or AND, as the flag says; a blank column leaves both
     * the statement and the flag unchanged.
     */
    public static boolean appendWhereAndNotEqual(StringBuilder statement,
                                                 String column,
                                                 long value,
                                                 boolean isWhereAdded) {
        if (StringUtils.isNotBlank(column)) {
            if (isWhereAdded) {
                statement.append(" AND (");
            } else {
                statement.append(" WHERE (");
                isWhereAdded = true;
            }
            statement.append(column).append(" != ").append(value);
            statement.append(")");
        }
        return isWhereAdded;
    }

    /**
     * The Boolean is written as the text true or false, as in "(active = true)"; a null Boolean or
     * a blank column adds nothing, and the trailing append("") adds no characters.
     */
    public static boolean appendWhereAndBoolean(StringBuilder statement,
                                                String column,
                                                Boolean bool,
                                                boolean isWhereAdded) {
        if (StringUtils.isNotBlank(column) && bool != null) {
            if (isWhereAdded) {
                statement.append(" AND (");
            } else {
                statement.append(" WHERE (");
                isWhereAdded = true;
            }
            statement.append(column).append(" = ").append(bool).append("");
            statement.append(")");
        }
        return isWhereAdded;
    }

    /**
     * A blank string is skipped rather than matched; others are dollar-quoted, so "a'b" on column
     * name gives "(name = $$a'b$$)".
     */
    public static boolean appendWhereAndString(StringBuilder statement,
                                               String column,
                                               String string,
                                               boolean isWhereAdded) {
        if (StringUtils.isNotBlank(column) && StringUtils.isNotBlank(string)) {
            if (isWhereAdded) {
                statement.append(" AND (");
            } else {
                statement.append(" WHERE (");
                isWhereAdded = true;
            }
            statement.append(column).append(" = ").append(dollarQuote(string));
            statement.append(")");
        }
        return isWhereAdded;
    }

    /**
     * For columns holding integers: true matches any positive value, and false matches exactly
     * zero.
     */
    public static boolean appendWhereAndBooleanInt(StringBuilder statement,
                                                   String column,
                                                   Boolean bool,
                                                   boolean isWhereAdded) {
        if (StringUtils.isNotBlank(column) && bool != null) {
            if (isWhereAdded) {
                statement.append(" AND (");
            } else {
                statement.append(" WHERE (");
                isWhereAdded = true;
            }
            if (bool) {
                statement.append(column).append(" > 0");
            } else {
                statement.append(column).append(" = 0");
            }
            statement.append(")");
        }
        return isWhereAdded;
    }

    /**
     * Values are written bare inside an extra outer parenthesis: [3, 5] gives " WHERE (col IN
     * (3,5))". A null element fails with NullPointerException when it is unboxed to int.
     */
    public static boolean appendWhereAndInInts(StringBuilder statement,
                                               String column,
                                               List<Integer> values,
                                               boolean isWhereAdded) {
        if (StringUtils.isNotBlank(column) && CollectionUtils.isNotEmpty(values)) {
            if (isWhereAdded) {
                statement.append(" AND (");
            } else {
                statement.append(" WHERE (");
                isWhereAdded = true;
            }
            statement.append(column);
            statement.append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                int value = values.get(i);
                if (i == values.size() - 1) {
                    statement.append(value);
                } else {
                    statement.append(value + ",");
                }
            }
            statement.append(")");
            statement.append(")");
        }
        return isWhereAdded;
    }

    /**
     * When a WHERE already exists, the flag stays true whether or not appendAndIn wrote anything;
     * otherwise it becomes true only when appendWhereIn's own guard passed, that is, a non-blank
     * column and a non-empty list.
     */
    public static boolean appendWhereAndInStrings(StringBuilder statement,
                                                  String column,
                                                  List<String> values,
                                                  boolean isWhereAdded) {
        if (isWhereAdded) {
            DatabaseOperation.appendAndIn(statement, column, values);
        } else {
            DatabaseOperation.appendWhereIn(statement, column, values);
            isWhereAdded = StringUtils.isNotBlank(column) && CollectionUtils.isNotEmpty(values);
        }
        return isWhereAdded;
    }

    /**
     * Same flag logic as appendWhereAndInStrings, with NOT IN.
     */
    public static boolean appendWhereAndNotInStrings(StringBuilder statement,
                                                     String column,
                                                     List<String> values,
                                                     boolean isWhereAdded) {
        if (isWhereAdded) {
            DatabaseOperation.appendAndNotIn(statement, column, values);
        } else {
            DatabaseOperation.appendWhereNotIn(statement, column, values);
            isWhereAdded = StringUtils.isNotBlank(column) && CollectionUtils.isNotEmpty(values);
        }
        return isWhereAdded;
    }

    /**
     * Looks the token up in the shared static map; a token with no entry returns null, as does a
     * null token unless one was stored under the null key.
     */
    public static Connection getConnectionByToken(String token) {
        Conn connection = connectionMap.get(token);
        if (connection != null) {
            return connection.c;
        }
        return null;
    }

}
