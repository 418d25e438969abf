/*
 * Loads job progress records by deserialising the JSON data column of job_progress with Gson into
 * JobProgress objects. A builder either targets one id, optionally excluding expired rows, or
 * lists non-expired rows newest first; executeImpl then binds the id only for the by-id query.
 */
package com.pelvemex.db.transactions;

import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.platform.dataTransfer.JobProgress;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class GetJobProgresses extends DatabaseOperation<List<JobProgress>> {

    private String query = "select data from job_progress";
    private GsonBuilder gsonBuilder;
    // id bound as the first statement parameter when queried by id
    private String id = null;
    /**
     * Set only by buildByIdQuery; tells executeImpl that the query holds one placeholder to bind.
     */
    private boolean byId = false;

    public GetJobProgresses(GsonBuilder gsonBuilder) {
        this.gsonBuilder = gsonBuilder;
    }

    public GetJobProgresses buildByIdQuery(String id, boolean includeExpired) {
        this.id = id;
        this.byId = true;
        query = query + " where id = ?";
        // Expiry uses the clock at build time: a row survives when lastUpdatedTime plus
        // timeToLiveInMs is at least that time.
        if (!includeExpired) {
            query = query
                    + " and cast(data ->> 'lastUpdatedTime' as bigint)  + cast(data ->> 'timeToLiveInMs' as bigint) >= "
                    + System.currentTimeMillis();
        }
        return this;
    }

    public GetJobProgresses buildNonExpiredWithOrderAndLimitQuery(int limit) {
        query = query
                + " where cast(data ->> 'lastUpdatedTime' as bigint)  + cast(data ->> 'timeToLiveInMs' as bigint) >= "
                + System.currentTimeMillis() + " order by data ->> 'lastUpdatedTime' desc";
        if (limit != -1) {
            query = query + " limit " + limit;
        }
        return this;
    }

    @Override
    protected List<JobProgress> executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st = prepareStatement(query);
        if (byId) {
            st.setString(1, id);
        }
        ResultSet rs = st.executeQuery();

        List<JobProgress> jobProgresses = Lists.newArrayList();
        while (rs.next()) {
            String json = rs.getString("data");
            // Each row's JSON becomes one JobProgress, building a Gson from the shared builder per
            // row; an empty result gives an empty list.
            jobProgresses.add(gsonBuilder.create().fromJson(json, JobProgress.class));
        }
        return jobProgresses;
    }
}
