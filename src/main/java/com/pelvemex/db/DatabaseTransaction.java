/*
 * Manual JDBC transactions keyed by string tokens, plus batched multi-row inserts built on top of
 * them. beginTxn takes a connection, turns off auto-commit and stores it with its earlier
 * auto-commit setting in the shared connectionMap under a new token. getStatement prepares SQL on
 * that stored connection. commitTxn or abortTxn then removes the entry, ends the transaction,
 * restores auto-commit and closes the connection, so each token must end with exactly one of them.
 * doBatchInsert splits records into batches and runs each batch through batchInsert inside its own
 * begin/commit pair, so a failure rolls back only the current batch.
 */
package com.pelvemex.db;

import com.pelvemex.db.transactions.perfmon.DatabaseOperationMonitor;
import com.pelvemex.db.transactions.perfmon.SimplePerformanceTimer;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public abstract class DatabaseTransaction<T> extends DatabaseOperation<T>
{	
    
    protected static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("transactions");
    
    // support for manual transactions
    protected static final String TXN_PREFIX = "_txn_";
    /**
     * Shared by all threads; incrementAndGet gives each beginTxn call a distinct suffix, e.g. the
     * first token is "_txn_1".
     */
    protected static AtomicInteger txnNum = new AtomicInteger();

    /**
     * Commits the connection every time it is called; any SQLException reaches the caller
     * unchanged.
     */
    @Override
    protected void doCommitIfRequired(Connection conn) throws SQLException
    {
        try
        {
            conn.commit();
        }
        catch(SQLException e)
        {
            throw e;
        }
    }
    
    /**
     * Returns whether a WHERE has been written so callers can chain conditions. Example: with
     * isWhereAdded false, column "active" and true, it appends " WHERE (active = true)" and
     * returns true; a second call then appends " AND (...)". A blank column or null bool appends
     * nothing and returns the flag unchanged.
     */
    public static boolean appendWhereAndBoolean(StringBuilder statement, 
    											String column, 
    											Boolean bool, 
    											boolean isWhereAdded)
    {
    	if(StringUtils.isNotBlank(column) && bool != null)
    	{
	    	if(isWhereAdded)
	    	{
	    		statement.append(" AND (");
	    	}
	    	else
	    	{
	    		statement.append(" WHERE (");
	    		isWhereAdded = true;
	    	}
	    	
	    	statement.append(column).append(" = ").append(bool).append("");
	    	statement.append(")");
    	}
    	
    	return isWhereAdded;
    }

    /**
     * Begin transaction
     * @param databaseId
     * @return token identifying the transaction
     * @throws SQLException
     */
    public static String beginTxn(DatabaseId databaseId) throws SQLException
    {
    	Connection connection = conn(databaseId);
    	Conn c = new Conn();
    	c.c = connection;

    	try
    	{
    		// The previous auto-commit value is kept so commitTxn and abortTxn can put it back
    		// before closing.
    		c.prevAutoCommit = connection.getAutoCommit();
    		connection.setAutoCommit(false);
    	}
    	catch(SQLException e)
    	{
    		// If auto-commit cannot be read or switched off, the connection is closed here because
    		// no token will ever own it; the original error is rethrown.
    		try
    		{
    			connection.close();
    		}
    		catch(Throwable e1)
    		{}
    		throw e;
    	}

    	String token = TXN_PREFIX + txnNum.incrementAndGet();
    	
    	// connectionMap is shared across threads, so every put, get and remove on it is
    	// synchronized on the map itself.
    	synchronized(connectionMap)
    	{
        	connectionMap.put(token, c);
    	}

    	return token;
    }
    
    /**
     * Removes the token before rolling back, so the token is dead even if rollback throws. A
     * rollback SQLException propagates, but auto-commit is still restored and the connection still
     * closed, with errors from those two steps swallowed. An unknown or already-ended token throws
     * a RuntimeException.
     */
    public static void abortTxn(String token) throws SQLException
    {
    	Conn c = null;
    	
    	synchronized(connectionMap)
    	{
    		c = connectionMap.remove(token);
    	}
    	
    	if(c != null)
    	{
    		try
    		{
    			c.c.rollback();
    		}
    		finally
    		{
    			try
    			{
    				c.c.setAutoCommit(c.prevAutoCommit);
    			}
    			catch(Throwable e)
    			{}
    			
    			try
    			{
    				c.c.close();
    			}
    			catch(Throwable e)
    			{}
    		}
    	}
    	else
    	{
    		// invalid token
    		throw new RuntimeException("token not found:"+token);
    	}
    }
    
    /**
     * Same life cycle as abortTxn, with commit in place of rollback; once this returns or throws,
     * the token is gone and its connection closed.
     */
    public static void commitTxn(String token) throws SQLException
    {
    	Conn c = null;
    	
    	synchronized(connectionMap)
    	{
    		c = connectionMap.remove(token);
    	}
    	
    	if(c != null)
    	{
    		try
    		{
    			c.c.commit();
    		}
    		finally
    		{
    			try
    			{
    				c.c.setAutoCommit(c.prevAutoCommit);
    			}
    			catch(Throwable e)
    			{}
    			
    			try
    			{
    				c.c.close();
    			}
    			catch(Throwable e)
    			{}
    		}
    	}
    	else
    	{
    		// invalid token
    		throw new RuntimeException("token not found:"+token);
    	}
    }
    
    /**
     * Uses get rather than remove, so the transaction stays open; the caller owns the returned
     * statement and must close it.
     */
    private static PreparedStatement getStatement(String token, String sql) throws SQLException
    {
    	Conn c = null;
    	
    	synchronized(connectionMap)
    	{
    		c = connectionMap.get(token);
    	}
    	
    	if(c != null)
    	{
    		return c.c.prepareStatement(sql);
    	}
    	else
    	{
    		// invalid token
    		throw new RuntimeException("token not found:"+token);
    	}
    }

    /**
     * Null or empty input does nothing. The column list comes from the first record only, so every
     * record in dps must share the same columns().
     */
    static void batchInsert(String token, List<BatchInsertableDataPoint> dps, String table, boolean checkExist) throws SQLException
    {
    	int numOfValidRows = 0;
    	StringBuilder statement = new StringBuilder();
    	if (dps == null || dps.isEmpty()) {
    		return;
    	}
    	appendInsertHead(statement, joinColumns(dps.get(0).columns()), table);
    	for (BatchInsertableDataPoint dp : dps) {
    		// With checkExist, each record's hasRowQuery runs on the transaction's own connection,
    		// and a record that already has a row is skipped. Example: three records, one found,
    		// gives two value groups and numOfValidRows 2.
    		if (checkExist)
        	{
    	        // check if exists first
    	        assert(dp.hasRowQuery() != null) :
    	            "dp.hasRowQuery() returned null";

    	        String hasRowQuery = dp.hasRowQuery();
    	        
    	        PreparedStatement ps = getStatement(token, hasRowQuery);
    	        try
    	        {
    	            dp.populateHasRowStatement(ps);
    	            ResultSet rs = ps.executeQuery();
    	            try
    	            {
    	                if(rs.next()) {
    	                    logger.debug5("Batch insert found existing record for " + ps.toString());
    	                    continue;
    	                }
    	            }
    	            finally
    	            {
    	                try
    	                {
    	                    rs.close();
    	                }
    	                catch(Throwable t)
    	                {}
    	            }
    	        }
    	        finally
    	        {
    	            try
    	            {
    	                ps.close();
    	            }
    	            catch(Throwable t)
    	            {}
    	        }
        	}
    		
    		appendInsertValue(statement, dp.insertValues());
    		numOfValidRows++;
    	}
    	// When every record was skipped, no INSERT is sent, since the statement would have no
    	// values.
    	if(numOfValidRows == 0) {
    		Log.logDebug(logger, "Nothing to insert! All the records are duplicated.");
    		return;
    	}

        // A trailing comma left after the last value group is dropped before the SQL is prepared.
        if (statement.charAt(statement.length() - 1) == ',')
        {
            statement.deleteCharAt(statement.length() - 1);
        }
        
        String insert = statement.toString();
        PreparedStatement ps = getStatement(token, insert);
        try
        {
            ps.executeUpdate();
        }
        finally
        {
        	try
        	{
        		ps.close();
        	}
        	catch(Throwable t)
        	{}
        }
    }

	public static boolean doBatchInsert(List<BatchInsertableDataPoint> dps, String tableName, boolean checkExist, Log.Message errorMessage) {
		return doBatchInsert(dps, tableName, checkExist, 0, errorMessage);
	}
	
    /**
     * Returns true when every batch commits, and false after the first SQLException, which is
     * logged through errorMessage. Batches committed before a failure stay committed.
     */
    public static boolean doBatchInsert(List<BatchInsertableDataPoint> dps, String tableName, boolean checkExist, int batchSize, Log.Message errorMessage)
    {
    	if(dps.isEmpty()) {
    		logger.debug("doBatchInsert: " + tableName + ", no dp, NOP.");
    		return true;
    	}
    	logger.debug("Batch insert: " + tableName + ". Size: " + dps.size());
    	
    	int count = 0;
    	String txnToken = null;
    	if(batchSize <= 0) {
    		// A batchSize of zero or less, as passed by the four-argument overload, falls back to
    		// the configured value, default 400.
    		batchSize = Constants.getAsInt("database.dobatchinsert.batchsize", 400);
    	}
    	logger.debug4("Batch insert batchsize: " + batchSize);
		// Ceiling division, used only for logging. Example: 1000 records at 400 give 2 full
		// batches plus 1 for the remaining 200, so 3.
		int batches = dps.size() / batchSize + (dps.size()%batchSize != 0 ? 1 : 0);
		logger.debug4("Batch insert batches: " + batches);
		List<BatchInsertableDataPoint> batch = null;
		BatchedCollection<BatchInsertableDataPoint> batchedLists = new BatchedCollection<BatchInsertableDataPoint>(dps, batchSize);
		SimplePerformanceTimer timer = new SimplePerformanceTimer("doBatchInsert_" + tableName);
    	timer.start();
    	try
    	{
    		for(batch = batchedLists.nextBatch(); batch != null; batch = batchedLists.nextBatch()) {
    			// The database of the first record is used for every batch, so all records are
    			// expected to target the same database.
    			txnToken = DatabaseTransaction.beginTxn(dps.get(0).whichDatabase());
            	DatabaseTransaction.batchInsert(txnToken, batch, tableName, checkExist);
            	String committingToken = txnToken;
            	// txnToken is cleared before commitTxn because commitTxn removes the token even
            	// when it fails. Aborting it afterwards would throw "token not found", so a commit
            	// failure takes the else branch below instead.
            	txnToken = null;
            	DatabaseTransaction.commitTxn(committingToken);
            	logger.debug4("Inner batch inserted " + batch.size() + ", " + tableName);
            	// Counts records handed to batchInsert, including any that it skipped as already
            	// present.
            	count += batch.size();
    		}
    		return true;
    	}
    	catch(SQLException e)
    	{
    		if(txnToken != null)
    		{
    			// error
    			Log.log(errorMessage, e.getMessage());
    			try
    			{
    				// abort the transaction
    				DatabaseTransaction.abortTxn(txnToken);
    				return false;
    			}
    			catch(SQLException ex)
    			{
    				// failed to abort!
    				Log.log(errorMessage, "Failed to abort transaction: " + txnToken + ": " + ex.getMessage());
        			return false;
    			}
    		}
    		else
    		{
        		// failed to begin the transaction
        		Log.log(errorMessage, "Cannot begin transaction");
    			return false;
    		}
    	}
    	finally {
    		logger.debug("Batch inserted " + count + ", " + tableName);
    		timer.stop();
    		DatabaseOperationMonitor.getInstance().aggregate(timer);
    	}
    }
}
