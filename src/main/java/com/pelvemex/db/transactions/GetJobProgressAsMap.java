/*
 * Runs a select over every job_progress row, optionally narrowed by the builder to rows whose
 * lastUpdatedTime is at least a given value, and returns each row as a map holding its id and data
 * columns as strings.
 */
package com.pelvemex.db.transactions;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class GetJobProgressAsMap extends DatabaseOperation<List<Map<String, String>>> {

    private String query = "select * from job_progress";

    /**
     * Appends the filter, order and limit to the base query, so it should be called at most once
     * before execution; the values are concatenated into the SQL text.
     */
    public GetJobProgressAsMap buildFromLastUpdatedTimeWithOrderAndLimitQuery(long lastUpdatedTime, int limit) {
        query = query + " where CAST(data ->> 'lastUpdatedTime' as bigint) >=" + lastUpdatedTime
                + " order by data ->> 'lastUpdatedTime' asc limit " + limit;
        return this;
    }

    @Override
    protected List<Map<String, String>> executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st = prepareStatement(query);
        ResultSet rs = st.executeQuery();

        List<Map<String, String>> jobProgresses = Lists.newArrayList();
        while (rs.next()) {
            String id = rs.getString("id");
            String data = rs.getString("data");
            Map<String, String> resultMap = Maps.newHashMap();
            resultMap.put("id", id);
            resultMap.put("data", data);
            jobProgresses.add(resultMap);
        }
        return jobProgresses;
    }
}
