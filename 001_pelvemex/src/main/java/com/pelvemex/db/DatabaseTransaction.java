/*
 * Runs a subclass's database work as one JDBC transaction and also offers static helpers that
 * build SQL text in a StringBuilder. execute gets a connection from a DataSource found through
 * JNDI, turns off auto-commit, calls executeImpl and commits if it returns; SQL, runtime and error
 * failures are rolled back and rethrown. Subclasses create statements through the prepareStatement
 * overloads, which record each statement on the instance so execute can close them afterwards.
 * Those overloads use the connection field, so they work only while execute is running
 * executeImpl.
 */
package com.pelvemex.db;

import com.pelvemex.snmp.SnmpAgentApplication;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Base class for database transactions that provides prepared statement
 * helpers as well as run logic that commits as needed or rollsback otherwise.
 */
public abstract class DatabaseTransaction<T> {

    /**
     * Chooses the aggregate that joinColumns(String[], MinMax) wraps around every column; NONE
     * leaves the columns bare.
     */
    public enum MinMax {
        NONE, MIN, MAX
    }

    public enum Ordering {
        NONE, ASCENDING, DESCENDING
    }

    private static final Logger logger = Logger.getLogger("transactions");
    /**
     * Set by execute for each run and null until the first run, so calling prepareStatement before
     * then fails.
     */
    private Connection conn = null;
    /**
     * Holds every statement created through prepareStatement so that execute's finally block can
     * close them.
     */
    private ArrayList<PreparedStatement> statements = new ArrayList<PreparedStatement>(2);

    /**
     * A naming failure is rethrown as SQLException so execute handles it on the same
     * rollback-and-wrap path as database errors; the JNDI name is read from configuration on every
     * call.
     */
    private static Connection conn() throws SQLException {
        DataSource ds = null;
        try {
            ds = (DataSource) new InitialContext().lookup(Constants.get("db.jndi.name"));
        } catch (NamingException e) {
            Log.handleUnexpected(e);
            System.err.println(e);
            throw new SQLException("Could not locate database driver. Is SNMP agent misconfigured?", e);
        }

        return ds.getConnection();
    }

    public final T execute() throws PersistenceException {
        T result = null;
        boolean shutdown = false;
        try {
            conn = conn();
            // With auto-commit off, every statement run by executeImpl is part of one transaction
            // that is committed only if executeImpl returns without throwing.
            conn.setAutoCommit(false);
            result = executeImpl();
            conn.commit();
        } catch (SQLException e) {
            logger.error("Encountered SQLException " + e.toString() + " : " + Log.backtrace(e));
            try {
                if (conn != null)
                    conn.rollback();

                // A match on either message fragment marks the connection as lost, which makes the
                // finally block call setupDataSource once this connection is closed.
                if (e.toString().contains("An I/O error occured")
                        || e.toString().contains("terminating connection"))
                    shutdown = true;
            } catch (Throwable e2) {
                Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, new Object[] { e2.toString() });
            }

            // The SQLException is wrapped, so callers see a PersistenceException whatever the
            // database cause was.
            throw new PersistenceException(e);
        } catch (RuntimeException e) {
            logger.error("Encountered Runtime Exception " + e.toString());
            try {
                if (conn != null)
                    conn.rollback();
            } catch (Throwable e2) {
                Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, new Object[] { e2.toString() });
            }

            // After the rollback attempt, runtime exceptions and errors are rethrown unchanged
            // rather than wrapped.
            throw e;
        } catch (Error e) {
            logger.error("Encountered an error " + e.toString());
            try {
                if (conn != null)
                    conn.rollback();
            } catch (Throwable e2) {
                Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, new Object[] { e2.toString() });
            }

            throw e;
        } finally {
            // Runs on success and on failure alike; each close failure is only logged, so the
            // remaining statements and the connection are still closed.
            for (PreparedStatement st : statements) {
                try {
                    if (st != null)
                        st.close();
                } catch (Throwable e) {
                    Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, new Object[] { e.toString() });
                }
            }
            try {
                if (conn != null) {
                    try {
                        // Auto-commit is switched back on before close so the connection is left
                        // in the JDBC default mode; if this fails it is logged and close still
                        // runs.
                        conn.setAutoCommit(true);
                    } catch (Throwable e2) {
                        Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, new Object[] { e2.toString() });
                    }
                    conn.close();

                    // Recreate the data source after a lost connection.
                    if (shutdown)
                        SnmpAgentApplication.setupDataSource();
                }
            } catch (Throwable e) {
                Log.log(Log.Message.UNEXPECTED_DB_CLEANUP_HICCUP, new Object[] { e.toString() });
            }
        }

        return result;
    }

    /**
     * Runs with the connection open and auto-commit off; statements created here through
     * prepareStatement are closed by execute.
     */
    protected abstract T executeImpl() throws SQLException, PersistenceException;

    /**
     * Every overload delegates to the matching Connection.prepareStatement and registers the
     * result, so callers need not close the returned statement.
     */
    protected PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement s = conn.prepareStatement(sql);
        statements.add(s);
        return s;
    }

    protected PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        PreparedStatement s = conn.prepareStatement(sql, autoGeneratedKeys);
        statements.add(s);
        return s;
    }

    protected PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        PreparedStatement s = conn.prepareStatement(sql, columnIndexes);
        statements.add(s);
        return s;
    }

    protected PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        PreparedStatement s = conn.prepareStatement(sql, columnNames);
        statements.add(s);
        return s;
    }

    protected PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        PreparedStatement s = conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
        statements.add(s);
        return s;
    }

    protected PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        PreparedStatement s = conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        statements.add(s);
        return s;
    }

    /**
     * Adds no space before or after the clause, e.g. ("id, name", "t") appends "SELECT id, name
     * FROM t"; callers add WHERE or other clauses afterwards.
     */
    public static void appendSelect(StringBuilder statement, String columnNames, String tableName) {
        statement.append("SELECT ");
        statement.append(columnNames);
        statement.append(" FROM ");
        statement.append(tableName);
    }

    /**
     * Column list and values are inserted exactly as given, e.g. ("a, b", "?, ?", "t") appends
     * "INSERT INTO t ( a, b ) VALUES ( ?, ? ) ".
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
     * The result starts with a space so it can follow a keyword directly; {"a","b"} gives " a, b",
     * and an empty array gives " ".
     */
    public static String joinColumns(String[] columns) {
        StringBuilder statement = new StringBuilder();
        statement.append(" ");
        boolean comma = false;
        for (String c : columns) {
            if (comma)
                statement.append(", ");
            statement.append(c);
            comma = true;
        }
        return statement.toString();
    }

    /**
     * Each column is aliased to its own name so the result column keeps the plain name, e.g.
     * {"ts"} with MAX gives " MAX(ts) AS ts" and with NONE gives " ts AS ts".
     */
    public static String joinColumns(String[] columns, MinMax minMax) {
        StringBuilder statement = new StringBuilder();
        statement.append(" ");
        boolean comma = false;
        for (int i = 0; i < columns.length; i++) {
            if (comma)
                statement.append(", ");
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
            }
            statement.append(" AS " + columns[i]);
            comma = true;
        }
        return statement.toString();
    }

    // One "?" placeholder per column, comma separated.
    public static String generatePSPlaceholders(String[] columns) {
        // Only the array length matters: {"a","b","c"} gives " ?, ?, ?", which lines up by
        // position with a column list built from the same array.
        StringBuilder statement = new StringBuilder();
        statement.append(" ");
        boolean comma = false;
        for (String c : columns) {
            if (comma)
                statement.append(", ");
            statement.append("?");
            comma = true;
        }
        return statement.toString();
    }

    /**
     * Zero means no limit, so nothing is appended and false is returned; any other value,
     * negatives included, is appended as given, e.g. 10 gives " LIMIT 10".
     */
    public static boolean appendLimit(StringBuilder statement, int maxCount) {
        if (maxCount == 0)
            return false;

        statement.append(" ");
        statement.append("LIMIT ");
        statement.append(maxCount);
        return true;
    }

    /**
     * Returns whether a clause was appended. A null ordering gets past the NONE check, appends "
     * ORDER BY column" and then reaches the exception branch.
     */
    public static boolean appendOrderBy(StringBuilder statement, Ordering ordering, String column) {
        if (ordering == Ordering.NONE)
            return false;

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
     * Pass false for the first condition and true for each later one, so the text reads " WHERE x
     * AND y".
     */
    public static void appendWhereOrAnd(StringBuilder statement, boolean and) {
        if (and) {
            statement.append(" AND ");
        } else {
            statement.append(" WHERE ");
        }
    }
}
