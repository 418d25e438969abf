/*
 * Writes the largest tables and other non-index relations of one database, with readable total
 * sizes, as JSON lines for a phone-home report. dumpTableInformation stores the file name and an
 * optional row limit, then calls execute. executeImpl builds the query from SQL, adds the limit if
 * one was given, and writes one line per row through a reused DatabaseTableInfo.
 */
package com.pelvemex.db.transactions;

import com.google.gson.Gson;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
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
 * Class to write out table sizes to a file.
 */
public class WriteDatabaseTableStatsPhoneHomeReport extends DatabaseOperation<Object> {
    private File directory;
    private String fileName;
    private Integer limit;
    private DatabaseTableInfo info;
    /**
     * This private field hides the databaseId inherited from DatabaseOperation, so the
     * whichDatabase override below is what returns the id given to the constructor.
     */
    private DatabaseId databaseId;

    // Lists relations other than indexes by total size, largest first
    public static final String SQL = "SELECT nspname || '.' || relname AS \"relation\", "
            + "pg_size_pretty(pg_total_relation_size(C.oid)) AS \"total_size\" FROM pg_class C LEFT JOIN "
            + "pg_namespace N ON (N.oid = C.relnamespace) WHERE nspname NOT IN ('pg_catalog', 'information_schema') "
            + "AND C.relkind <> 'i' AND nspname !~ '^pg_toast' ORDER BY pg_total_relation_size(C.oid) DESC ";

    public WriteDatabaseTableStatsPhoneHomeReport(File directory, DatabaseId id) {
        assert directory != null : "directory is null";
        assert id != null : "databaseId is null";
        this.directory = directory;
        this.databaseId = id;
        info = new DatabaseTableInfo();
    }

    @Override
    protected DatabaseId whichDatabase() {
        return databaseId;
    }

    /**
     * A null limit writes every matching relation; otherwise DatabaseTransaction.appendLimit adds
     * the limit to the query.
     */
    public Object dumpTableInformation(String fileName, Integer limit) throws SQLException, PersistenceException {
        assert StringUtils.isNotBlank(fileName) : "fileName is blank";
        this.fileName = fileName;
        this.limit = limit;
        return execute();
    }

    @Override
    protected Object executeImpl() throws SQLException {
        Writer writer = null;
        FileOutputStream output = null;

        try {
            output = new FileOutputStream(new File(directory, fileName));
            writer = new OutputStreamWriter(output);

            StringBuilder statement = new StringBuilder(SQL);
            if (limit != null) {
                DatabaseTransaction.appendLimit(statement, limit);
            }
            String sql = statement.toString();
            logger.debug("Query table information for ETPH: " + sql);

            PreparedStatement st = prepareStatement(sql);
            ResultSet rs = st.executeQuery();

            // Each row overwrites both fields of the shared info before it is serialized; an empty
            // result leaves an empty file.
            while (rs.next()) {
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
     * Gson writes the fields under their own names, e.g.
     * {"relation":"public.orders","total_size":"12 MB"}.
     */
    public class DatabaseTableInfo {
        String relation;
        String total_size;

        public String getRelation() {
            return relation;
        }

        public void setRelation(String relation) {
            this.relation = relation;
        }

        public String getTotal_size() {
            return total_size;
        }

        public void setTotal_size(String total_size) {
            this.total_size = total_size;
        }

        public void setDataPoint(ResultSet rs) throws SQLException {
            relation = rs.getString("relation");
            total_size = rs.getString("total_size");
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
