/*
 * Loads vm_change_rate rows from the performance database for a set of VM uuids: every row, or,
 * when all is false, only each VM's row at its latest snapshot_creation_time. executeImpl
 * assembles the SQL from appendWhereClause and appendOrderClause and binds the uuids to the
 * placeholders in list order. It then maps each row through toChangeRateHistory. Subclasses can
 * override the clause, result and mapping methods.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.ChangeRateHistory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GetChangeRateHistoryForVm extends DatabaseOperation<List<ChangeRateHistory>> {
    protected List<String> vmUuids;
    protected boolean mostRecentEstimateOnly;

    public GetChangeRateHistoryForVm(String vmUuid, boolean all) {
        vmUuids = Collections.singletonList(vmUuid);
        mostRecentEstimateOnly = !all;
    }

    public GetChangeRateHistoryForVm(List<String> vmUuids, boolean all) {
        this.vmUuids = vmUuids;
        mostRecentEstimateOnly = !all;
    }

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    protected void appendWhereClause(StringBuilder statement) {
        statement.append(" WHERE vm_uuid IN (");
        // One placeholder per uuid: for 3 uuids this appends "?,?," then "?)", giving IN (?,?,?).
        // executeImpl returns early on an empty list, so size is at least 1 here.
        String arguments = StringUtils.repeat("?,", vmUuids.size() - 1);
        statement.append(arguments);
        statement.append("?)");
    }

    protected void appendOrderClause(StringBuilder statement) {
        statement.append(" ORDER BY vm_change_rate.vm_uuid ASC, snapshot_creation_time ASC");
    }

    @Override
    protected List<ChangeRateHistory> executeImpl() throws SQLException, PersistenceException {
        // With no uuids no query runs, which avoids an IN clause with no values.
        if (vmUuids.size() == 0) {
            return new ArrayList<ChangeRateHistory>();
        }

        StringBuilder statement = new StringBuilder("SELECT * FROM vm_change_rate");
        if (mostRecentEstimateOnly) {
            // The subquery finds each VM's newest snapshot time, and the join keeps only rows at
            // that time, so rows tied at that time all stay. x.max is PostgreSQL's default name
            // for the MAX column.
            statement.append(" JOIN ( select vm_uuid, MAX(snapshot_creation_time) FROM vm_change_rate");
            appendWhereClause(statement);
            statement.append(" GROUP BY vm_uuid) AS x");
            statement.append(" ON vm_change_rate.vm_uuid = x.vm_uuid AND snapshot_creation_time = x.max");
        } else {
            appendWhereClause(statement);
        }
        appendOrderClause(statement);

        PreparedStatement st = prepareStatement(statement.toString());
        int pos = 0;
        for (String uuid : vmUuids) {
            pos++;
            st.setString(pos, uuid);
        }
        ResultSet rs = st.executeQuery();
        return processResultSet(rs);
    }

    protected List<ChangeRateHistory> processResultSet(ResultSet rs) throws SQLException {
        List<ChangeRateHistory> history = new ArrayList<>();
        if (rs != null) {
            while (rs.next()) {
                history.add(toChangeRateHistory(rs));
            }
        }
        return history;
    }

    public ChangeRateHistory toChangeRateHistory(ResultSet rs) throws SQLException {
        ChangeRateHistory crh = new ChangeRateHistory();
        crh.setDataPoint(rs);
        return crh;
    }
}
