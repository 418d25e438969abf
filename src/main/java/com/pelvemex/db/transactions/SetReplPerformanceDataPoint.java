/*
 * Stores one replication performance sample in repl_perf_stats of the performance database. A
 * sample is skipped when a row with the same sample time, vcenter uuid and replication destination
 * id already exists. The insert's columns, placeholders and bound values all come from the data
 * point itself.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.ReplPerformanceDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SetReplPerformanceDataPoint extends DatabaseTransaction<ReplPerformanceDataPoint> {
    ReplPerformanceDataPoint dataPoint;
	Timestamp endTime;

	public SetReplPerformanceDataPoint(ReplPerformanceDataPoint dataPoint) {
        this.dataPoint = dataPoint;
    }

	@Override
	public DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}

	@Override
    protected ReplPerformanceDataPoint executeImpl() throws SQLException, PersistenceException {
        // This lookup makes repeated submissions of the same sample harmless: the first insert
        // wins.
        PreparedStatement st = prepareStatement("SELECT * FROM repl_perf_stats where sample_ts = ? and vcenter_uuid = ? and repl_dest_id = ? ");
        int counter = 1;
        st.setTimestamp(counter++, new Timestamp(dataPoint.sample_ts));
        st.setString(counter++, dataPoint.vcenter_uuid);
        st.setLong(counter++, dataPoint.replDestinationId);

        ResultSet rs = st.executeQuery();
        if (rs.next()) {
        	// Returns null for a skipped duplicate and the data point once it has been inserted.
        	return null;
        }

        StringBuilder statement = new StringBuilder();
        // The placeholders are generated from the same columns() list, so
        // populatePreparedStatement must bind the values in that order.
        appendInsert(statement, joinColumns(dataPoint.columns()),
                generatePSPlaceholders(dataPoint.columns()), "repl_perf_stats");
        String insert = statement.toString();

        PreparedStatement ps = prepareStatement(insert);
        dataPoint.populatePreparedStatement(ps);

        if (ps.executeUpdate() == 0) {
            throw new PersistenceException("INSERT failed: " + insert + dataPoint.toString());
        }
        return dataPoint;
    }
}
