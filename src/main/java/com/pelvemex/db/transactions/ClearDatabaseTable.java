/*
 * Empties one named table with a PostgreSQL TRUNCATE ... CASCADE, run against the database chosen
 * at construction. Callers use clearDatebaseTable, which goes through the inherited execute to
 * executeImpl and then clearDatebaseTableExecute.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClearDatabaseTable extends DatabaseTransaction<Object> {
	private static final Logger logger = Logger.getLogger("sql");
	private String tableName;
	private DatabaseOperation.DatabaseId databaseId;

	public ClearDatabaseTable(String tableName, DatabaseOperation.DatabaseId databaseId) {
		// These assertions only run when the JVM has assertions enabled; otherwise a null or empty
		// name reaches the check in executeImpl.
		assert StringUtils.isNotBlank(tableName) : "tableName is blank.";
		assert databaseId != null : "databaseId is null";
		this.tableName = tableName;
		this.databaseId = databaseId;
	}

	@Override
	protected Object executeImpl() throws SQLException {
		if (tableName != null && !tableName.isEmpty()) {
			return clearDatebaseTableExecute();
		} 
		
		return new IllegalArgumentException(" Table name is empty!");
		
	}
	
	@Override
	protected DatabaseOperation.DatabaseId whichDatabase() {
	    return databaseId;
	}
	
	protected Object clearDatebaseTableExecute() throws SQLException {
		// CASCADE also truncates every table that refers to this one by foreign key.
		StringBuffer query =  new StringBuffer( "TRUNCATE "+tableName+" CASCADE");
		logger.debug(query.toString());
        PreparedStatement st = prepareStatement(query.toString());
        int rs = st.executeUpdate();
        logger.debug(rs + " rows are truncated in "+tableName);
        
		return null;
	}
	
    public Object clearDatebaseTable() throws PersistenceException {
        return execute();
    }

}
