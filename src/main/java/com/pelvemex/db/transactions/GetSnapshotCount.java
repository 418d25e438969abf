/*
 * Counts rows in the snapshots table whose is_deleted flag is false, optionally leaving out rows
 * uploaded by one filesystem id. Each public entry point stores the id to exclude in the
 * filesystemId field and then calls execute(). executeImpl reads that field to decide whether to
 * add the exclusion clause and bind its parameter, so the field must be set before execute() runs.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * GetSnapshotCount
 * Counts the snapshots that are not deleted, optionally excluding those uploaded by a given filesystem.
 *
 */
public class GetSnapshotCount extends DatabaseOperation<Long> {

    private static final Logger logger = Logger.getLogger("sql");

    private static final String COUNT_SELECTOR = " COUNT(*) AS total ";
    private DatabaseId database;
    private String filesystemId;

    public GetSnapshotCount(DatabaseId database) {
        assert (database != null) : "database is null";
        this.database = database;
    }

    @Override
    protected DatabaseId whichDatabase() {
        return database;
    }

    public long getLiveSnapshotCount() throws PersistenceException {
        filesystemId = null;
        return execute();
    }

    public long getLiveCloudSnapshotCount() throws PersistenceException {
        // Rows whose uploader_filesystem_uuid is "local" are excluded, so only snapshots uploaded
        // from elsewhere are counted.
        filesystemId = "local";
        return execute();
    }

    public long getAdoptedSnapshotCount(String filesystemId) throws PersistenceException {
        // Blank ids are rejected here because executeImpl treats blank like null and would
        // silently count every live snapshot.
        if (StringUtils.isBlank(filesystemId)) {
            throw new PersistenceException("getAdoptedSnapshotCount - filesystemId is null or empty");
        }

        this.filesystemId = filesystemId;
        return execute();
    }

    @Override
    protected Long executeImpl() throws SQLException, PersistenceException {
        int numOfSnapshots = 0;

        StringBuilder statement = new StringBuilder();
        DatabaseTransaction.appendSelect(statement, COUNT_SELECTOR, "snapshots");

        DatabaseTransaction.appendWhereAndBoolean(statement, "is_deleted", false, false);
        boolean filterByFilesystem = StringUtils.isNotBlank(filesystemId);
        if (filterByFilesystem) {
            // Under SQL comparison rules a row whose uploader_filesystem_uuid is NULL fails the !=
            // test, so such rows are not counted when this filter is on.
            statement.append(" AND ").append("uploader_filesystem_uuid").append(" != ?");
        }

        String select = statement.toString();
        logger.debug("SQL QUERY from getSnapshotCount - " + select);

        PreparedStatement st = prepareStatement(select);
        if (filterByFilesystem) {
            st.setString(1, filesystemId);
        }
        ResultSet rs = st.executeQuery();

        // COUNT(*) returns one row; the zero default only matters if no row comes back.
        if (rs.next()) {
            numOfSnapshots = rs.getInt("total");
        }
        return (long) numOfSnapshots;
    }
}
