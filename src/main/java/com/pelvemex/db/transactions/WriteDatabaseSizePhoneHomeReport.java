/*
 * Writes the current database's name and its size in bytes as one JSON line for a phone-home
 * report. dumpSizeInformation stores the file name and calls execute. executeImpl first asks
 * PostgreSQL for current_database(), then puts that name into a pg_database_size query. It writes
 * the reused DatabaseSizeInfo as Gson output.
 */
package com.pelvemex.db.transactions;

import com.google.gson.Gson;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

/**
 * Class to write out database size to a file.
 */
public class WriteDatabaseSizePhoneHomeReport extends DatabaseOperation<Object> {
    private File directory;
    private String fileName;
    private DatabaseSizeInfo info;

    // Get current database name
    public static final String SQL_DB_NAME = "select current_database()";

    // Get database file size
    public static final String SQL_DB_SIZE = "select pg_database_size('";

    /**
     * The id goes into the inherited databaseId field, which the whichDatabase override below
     * returns.
     */
    public WriteDatabaseSizePhoneHomeReport(File directory, DatabaseId id) {
        assert directory != null : "directory is null";
        assert id != null : "databaseId is null";
        this.directory = directory;
        this.databaseId = id;
        info = new DatabaseSizeInfo();
    }

    @Override
    protected DatabaseId whichDatabase() {
        return databaseId;
    }

    /**
     * The file name is kept in a field for executeImpl because execute takes no arguments; the
     * result is null.
     */
    public Object dumpSizeInformation(String fileName) throws SQLException, PersistenceException {
        assert StringUtils.isNotBlank(fileName) : "fileName is blank";
        this.fileName = fileName;
        return execute();
    }

    @Override
    protected Object executeImpl() throws SQLException {
        Writer writer = null;
        FileOutputStream output = null;

        try {
            output = new FileOutputStream(new File(directory, fileName));
            writer = new OutputStreamWriter(output);

            StringBuilder statement = null;
            String sql = null;
            PreparedStatement st = null;
            ResultSet rs = null;

            // First step is to get the database name
            statement = new StringBuilder(SQL_DB_NAME);
            sql = statement.toString();
            logger.debug("Query database information for ETPH: " + sql);
            st = prepareStatement(sql);
            rs = st.executeQuery();
            // current_database() returns exactly one row, so a single next positions on it.
            rs.next();
            String databaseName = rs.getString("current_database");

            // Then use the database name to query the database size information,
            // which is pg_database_size()
            statement = new StringBuilder(SQL_DB_SIZE);
            // SQL_DB_SIZE ends inside an open quoted literal, so the name and "')" complete it;
            // for a database named app the query becomes select pg_database_size('app').
            statement.append(databaseName).append("')");
            sql = statement.toString();
            logger.debug("Query database information for ETPH: " + sql);
            st = prepareStatement(sql);
            rs = st.executeQuery();

            // The size query yields one row, so one line is written, e.g.
            // {"databaseName":"app","pg_database_size":8388608} for an 8 MB database.
            while (rs.next()) {
                // The name is set here because setDataPoint reads only the size column.
                info.setDatabaseName(databaseName);
                info.setDataPoint(rs);
                writer.write(info.toString() + "\n");
            }
            writer.close();
        } catch (IOException e) {
            throw new SQLException("FileWriter failed: " + e.getMessage());
        } finally {
            // These closes run on every path; after the close in the try block they have no
            // effect, and their failures are only logged, so they never replace an exception
            // already thrown.
            try {
                if (writer != null) {
                    writer.close();
                }
                writer = null;
            } catch (Throwable e) {
                logger.debug("Close writer failed:" + Log.backtrace(e));
            }

            try {
                if (output != null) {
                    output.close();
                }
                output = null;
            } catch (Throwable e) {
                logger.debug("Close output stream failed:" + Log.backtrace(e));
            }
        }
        return null;
    }

    /**
     * One instance is reused for each row; Gson serializes it under the field names databaseName
     * and pg_database_size.
     */
    private static class DatabaseSizeInfo {
        private String databaseName;
        private long pg_database_size;

        public String getDatabaseName() {
            return databaseName;
        }

        public void setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
        }

        public long getPg_database_size() {
            return pg_database_size;
        }

        public void setPg_database_size(long pg_database_size) {
            this.pg_database_size = pg_database_size;
        }

        public void setDataPoint(ResultSet rs) throws SQLException {
            pg_database_size = rs.getLong("pg_database_Size");
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
