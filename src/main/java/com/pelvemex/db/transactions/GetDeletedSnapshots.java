/*
 * Reads deleted snapshot records from the performance database's snapshot_deleted table within a
 * sample_ts window and maps each row through toDeletedSnapshot. The window ends inclusively at
 * endTime and starts exclusively at startTime unless isPastEqual is set. At most limit rows come
 * back: 5000, unless the four-argument constructor sets another value.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DeletedSnapshotRecord;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * gets Deleted snapshot from timestamp A to timestamp B. the result is in
 * ascending order.
 * 
 */
public class GetDeletedSnapshots extends DatabaseOperation<List<DeletedSnapshotRecord>> {
	private static final Logger logger = Logger.getLogger("sql");
	Date startTime;
	Date endTime;
	int limit=5000;
	boolean isPastEqual=false;
	

	public GetDeletedSnapshots(Date startTime, Date endTime){
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public GetDeletedSnapshots(Date startTime, Date endTime, int limit, boolean isPastEqual){
		this(startTime,endTime);
		this.limit = limit;
		this.isPastEqual = isPastEqual;
	}
	
	@Override
	public DatabaseId whichDatabase() {
		return DatabaseId.PerformanceDatabase;
	}

	@Override
	protected List<DeletedSnapshotRecord> executeImpl() throws SQLException {
		StringBuffer query = new StringBuffer("SELECT * FROM ");
		query.append("snapshot_deleted");
		query.append(" where sample_ts ");
		// With isPastEqual false, a row stamped exactly at startTime is left out: start 10:00 and
		// end 11:00 return rows after 10:00, up to and including 11:00.
		if(isPastEqual)
			query.append(" >= ");				
		else
			query.append(" > ");
		// Both times go into the SQL as quoted ISO 8601 text rather than bound values, so the
		// statement has no placeholders to set.
		query.append("'");
		query.append(DateFormatISO8601.format(startTime)).append("'");
		query.append(" and sample_ts");
		query.append(" <= '");
		query.append(DateFormatISO8601.format(endTime)).append("'");
		query.append(" ORDER BY sample_ts ASC LIMIT ");
		query.append(limit);
		
		logger.trace(query.toString());
		        
        PreparedStatement st = prepareStatement(query.toString());
        ResultSet rs = st.executeQuery();
        return processResultSet(rs);
	}

    List<DeletedSnapshotRecord> processResultSet(ResultSet rs) throws SQLException {
        List<DeletedSnapshotRecord> result = new ArrayList<>();
        // A null result set yields an empty list.
        if (rs == null) {
            return result;
        }

        while (rs.next()) {
            DeletedSnapshotRecord record = toDeletedSnapshot(rs);
            result.add(record);
        }

        return result;
    }

    DeletedSnapshotRecord toDeletedSnapshot(ResultSet rs) throws SQLException {
        DeletedSnapshotRecord record = new DeletedSnapshotRecord();
        record.setDataPoint(rs);
        return record;
    }
}
