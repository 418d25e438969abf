/*
 * Selects job_progress ids, filtered by whether lastUpdatedTime plus timeToLiveInMs from the JSON
 * data has passed the current time, which is read when a builder method runs rather than at
 * execution.
 */
package com.pelvemex.db.transactions;

import com.google.common.collect.Lists;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class GetJobProgressIds extends DatabaseOperation<List<String>> {

    private String query = "select id from job_progress";

    /**
     * A row is expired when the sum is below now: lastUpdatedTime 1000 with timeToLiveInMs 500 at
     * now 1600 gives 1500 < 1600, so its id is returned.
     */
    public GetJobProgressIds buildExpiredQuery() {
        query = query
                + " where cast(data ->> 'lastUpdatedTime' as bigint)  + cast(data ->> 'timeToLiveInMs' as bigint) < "
                + System.currentTimeMillis();
        return this;
    }

    public GetJobProgressIds buildNonExpiredWithOrderAndLimitQuery(int limit) {
        query = query
                + " where cast(data ->> 'lastUpdatedTime' as bigint)  + cast(data ->> 'timeToLiveInMs' as bigint) >= "
                + System.currentTimeMillis() + " order by data ->> 'lastUpdatedTime' desc";
        // A limit of -1 leaves the result unbounded, still ordered newest first.
        if (limit != -1) {
            query = query + " limit " + limit;
        }
        return this;
    }

    @Override
    protected List<String> executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st = prepareStatement(query);
        ResultSet rs = st.executeQuery();

        List<String> jobProgressIds = Lists.newArrayList();
        while (rs.next()) {
            String id = rs.getString("id");
            jobProgressIds.add(id);
        }
        return jobProgressIds;
    }
}
