/*
 * Returns a row count for one table in the chosen database. It is exact via count(*) when precise
 * is true; otherwise it is the reltuples estimate stored in pg_class. Callers use
 * getTableRecordNumbers, which goes through execute to executeImpl. A null or empty table name, or
 * a query with no row, gives 0.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class GetDatabaseTableInfo extends DatabaseOperation<Long> {
	private static final Logger logger = Logger.getLogger("sql");
	private String tableName;
	private DatabaseId databaseId;
	private boolean precise;

	public GetDatabaseTableInfo(String tableName, DatabaseId databaseId, boolean precise) {
		this.tableName = tableName;
		this.databaseId = databaseId;
		this.precise = precise;
	}

	@Override
	protected Long executeImpl() throws SQLException {
		if (tableName != null && !tableName.isEmpty()) {
			return getTableRecordNumExecute();
		}
		return 0L;
	}
	
	@Override
	protected DatabaseOperation.DatabaseId whichDatabase() {
	    return databaseId;
	}
	
	protected Long getTableRecordNumExecute() throws SQLException {
		String sql = null;
		if(precise)
			sql = String.format("SELECT count(*) FROM %s ",tableName);
		else
			sql = String.format("SELECT reltuples::bigint AS estimate FROM pg_class where relname='%s'",tableName);
		
		logger.trace(sql.toString());
		        
        PreparedStatement st = prepareStatement(sql.toString());
        ResultSet rs = st.executeQuery();
        if(rs == null){
        	logger.error(sql.toString() + " failed");
        	return 0L;
        }else if(rs.next()){
        	return rs.getLong(1);
        }else{
        	logger.error(sql.toString() + " failed");
        	return 0L;
        }
	}
	
    public Long getTableRecordNumbers() throws PersistenceException {
        return execute();
    }

}
