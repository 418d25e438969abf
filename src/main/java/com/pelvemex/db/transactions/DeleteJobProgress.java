/*
 * Builds and runs a DELETE on job_progress. The constructor starts the statement, then a caller
 * appends a filter with buildWhereIn or buildExpiredQuery before execution. The count of deleted
 * rows is kept for getRowUpdated to read afterward.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Delete current job progresses that are stored in job_progress table.
 */
public class DeleteJobProgress extends DatabaseTransaction<Object> {
    private StringBuilder statementBuilder = new StringBuilder();
    private int rowUpdated = 0;

    public DeleteJobProgress() {
        DatabaseOperation.appendDelete(statementBuilder, "job_progress");
    }

    public DeleteJobProgress buildWhereIn(List<String> ids) {
        DatabaseOperation.appendWhereIn(statementBuilder, "id", ids);
        return this;
    }

    public DeleteJobProgress buildExpiredQuery() {
        // A row expires when lastUpdatedTime plus timeToLiveInMs, both read from the JSON data
        // column as bigint, is below the time taken here, not at execution: for example, 1000 +
        // 500 = 1500 < 2000 deletes it.
        String expiredClause = " where cast(data ->> 'lastUpdatedTime' as bigint)  + cast(data ->> 'timeToLiveInMs' as bigint) < "
                + System.currentTimeMillis();
        statementBuilder.append(expiredClause);

        return this;
    }

    @Override
    protected Object executeImpl() throws SQLException, PersistenceException {
        // The number of rows updated is recorded in rowUpdated;
        PreparedStatement st = prepareStatement(statementBuilder.toString());
        rowUpdated = st.executeUpdate();
        return null;
    }

    public int getRowUpdated() {
        return rowUpdated;
    }
}
