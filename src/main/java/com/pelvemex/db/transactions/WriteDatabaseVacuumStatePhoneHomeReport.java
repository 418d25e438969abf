/*
 * Writes PostgreSQL vacuum diagnostics from the database given at construction into a JSON-lines
 * file under a fixed directory. Each of the two public dump methods stores the file name and a
 * function tag in fields and calls execute(). executeImpl, the override reached through that call,
 * switches on the tag, runs the matching query and turns each row into one line of Gson JSON. It
 * fills one reused holder object per dump kind, so every row overwrites the previous row's values
 * before being written. Because fileName and function are shared fields, one instance should run
 * one dump at a time.
 */
package com.pelvemex.db.transactions;

import com.google.gson.Gson;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class WriteDatabaseVacuumStatePhoneHomeReport extends DatabaseOperation<Object>
{
	public static final String CONF_VACUUM_OPERATION_FILE = ("confVacuumOperations.json").intern();
	public static final String PERF_VACUUM_OPERATION_FILE = ("perfVacuumOperations.json").intern();
	public static final String CONF_VACUUM_TABLE_STATE_FILE = ("confVacuumTableStates.json").intern();
	public static final String PERF_VACUUM_TABLE_STATE_FILE = ("perfVacuumTableStates.json").intern();

	private enum WriteVacuumStateFunction
	{
		DUMP_VACUUM_OPERATION,
		DUMP_TABLE_VACUUM_STATE
	}

	/**
	 * Fixed at construction; fileName and function are replaced by every dump call before
	 * execute() runs.
	 */
	private File directory;
	private String fileName;

	private DatabaseId databaseId;
	private VacuumOperation vacuumOperation;
	private VacuumTableState vacuumTableState;
	private WriteVacuumStateFunction function;
	
	/**
	 * Duration is now() minus query_start, so the longest-running matching statement comes first;
	 * the holder reads it back as the driver's string form of that interval.
	 */
	public static final String STALED_VACUUM_OP_CHECK_SQL = ("SELECT (now() - query_start) duration, query FROM pg_stat_activity WHERE UPPER(state) != 'IDLE' AND query LIKE '%VACUUM%' ORDER BY duration DESC").intern();
	/**
	 * av_threshold is autovacuum_vacuum_threshold plus autovacuum_vacuum_scale_factor times
	 * reltuples, and expect_av is Y when dead tuples exceed it. For example, with threshold 50,
	 * scale 0.2 and 1000 tuples, the threshold is 250, so 300 dead tuples give Y and 200 give N.
	 * Only tables with at least one dead tuple are listed, most dead first.
	 */
	public static final String TALBE_VACUUM_STATE_SQL = ("SELECT psut.relname, psut.last_vacuum as last_vacuum, psut.last_autovacuum as last_autovacuum, pg_class.reltuples AS n_tup, " +			
			"psut.n_dead_tup AS dead_tup, " +
			"(CAST(current_setting('autovacuum_vacuum_threshold') AS numeric) " + 
	        "    + CAST(current_setting('autovacuum_vacuum_scale_factor') AS numeric) " + 
			"    * pg_class.reltuples) AS av_threshold, " + 
			"CASE " + 
			"    WHEN CAST(current_setting('autovacuum_vacuum_threshold') AS numeric) " + 
			"        + (CAST(current_setting('autovacuum_vacuum_scale_factor') AS numeric) " + 
			"          * pg_class.reltuples) < psut.n_dead_tup " + 
			"    THEN 'Y' " + 
			"    ELSE 'N' " + 
			"END AS expect_av " + 
			"FROM pg_stat_user_tables psut JOIN pg_class on psut.relid = pg_class.oid " + 
			"WHERE n_dead_tup > 0 " +
			" ORDER BY dead_tup DESC").intern();
	
	/**
	 * Both row holders are created once here and reused by every later dump on this instance. The
	 * asserts only run when the JVM has assertions enabled.
	 */
	public WriteDatabaseVacuumStatePhoneHomeReport(File directory, DatabaseId databaseId)
	{
		assert(directory != null) : "directory is null";
		assert(databaseId != null) : "databaseId is null";

		this.directory = directory;
		this.databaseId = databaseId;
		this.vacuumOperation = new VacuumOperation();
		this.vacuumTableState = new VacuumTableState();
	}

	@Override
	protected DatabaseId whichDatabase()
	{
		return this.databaseId;
	}

	/**
	 * Writes one line per non-idle backend whose query text contains VACUUM, this check itself
	 * left out, longest-running first.
	 */
	public Object dumpVacuumOperationInfo(final String fileName) throws SQLException, PersistenceException
	{
		assert (StringUtils.isNotBlank(fileName)) : "fileName is blank";

		this.fileName = fileName;
		this.function = WriteVacuumStateFunction.DUMP_VACUUM_OPERATION;

		return execute();
	}
	
	/**
	 * Writes one line per user table that has dead tuples, using the TALBE_VACUUM_STATE_SQL
	 * columns.
	 */
	public Object dumpVacuumTableStateInfo(final String fileName) throws SQLException, PersistenceException
	{
		assert (StringUtils.isNotBlank(fileName)) : "fileName is blank";

		this.fileName = fileName;
		this.function = WriteVacuumStateFunction.DUMP_TABLE_VACUUM_STATE;

		return execute();
	}

	@Override
    protected Object executeImpl() throws SQLException
    {
        // The file is created or truncated before the query runs, so a failing query can leave it
        // empty or partly written.
        Writer writer = null;
        FileOutputStream output = null;

        try
        {
            // Manually control how to write JSON strings in a file.
        	output = new FileOutputStream(new File(directory, fileName));
            writer = new OutputStreamWriter(output);

    		StringBuilder statement = null;
    		String sql = null;
    		PreparedStatement st = null;
    		ResultSet rs = null;

    		// function must have been set by a dump method first; switching on a null enum throws
    		// NullPointerException.
    		switch (this.function) {
    		
    			case DUMP_TABLE_VACUUM_STATE:
		    		statement = new StringBuilder(TALBE_VACUUM_STATE_SQL);
		    		sql = statement.toString();
		    		logger.debug("Query vacuum information for ETPH: " + sql);
		    		st = prepareStatement(sql);
		    		rs = st.executeQuery();
		    		while (rs.next()) {
		    			// setDataPoint overwrites every field of the shared holder, so each line
		    			// reflects only the current row.
		    			vacuumTableState.setDataPoint(rs);
		    			writer.write(vacuumTableState.toString() + "\n");
		    		}
		    		break;
   	    		case DUMP_VACUUM_OPERATION:
   	    			statement = new StringBuilder(STALED_VACUUM_OP_CHECK_SQL);
   		    		sql = statement.toString();
		    		logger.debug("Query vacuum information for ETPH: " + sql);
		    		st = prepareStatement(sql);
		    		rs = st.executeQuery();
		    		
		    		while (rs.next()) {
		    			vacuumOperation.setDataPoint(rs);
		    			// This check's own text matches its VACUUM pattern, so its own row is skipped.
		    			if (!STALED_VACUUM_OP_CHECK_SQL.equals(vacuumOperation.getQuery())) {
		    				writer.write(vacuumOperation.toString() + "\n");
		    			}
		    		}
		    		break;
    		
	    		default:
	    			break;
    		}
    		
    		// Closing here flushes buffered text, and a write failure still surfaces as an
    		// IOException and becomes the SQLException below.
    		writer.close();
        }
        catch (IOException e)
        {
            // Only the message of the IOException is kept; the original exception is not attached
            // as the cause.
            throw new SQLException("FileWriter failed: " + e.getMessage());
        }
        finally
        {
            // Close failures in cleanup are only logged at debug level, so they never replace an
            // exception already thrown from the try block.
            try
            {
                if (writer != null)
                {
                    writer.close();
                }

                writer = null;
            }
            catch (Throwable e)
            {
                logger.debug("Close writer failed:" + Log.backtrace(e));
            }

            try
            {
                if (output != null)
                {
                    output.close();
                }

                output = null;
            }
            catch (Throwable e)
            {
                logger.debug("Close output stream failed:" + Log.backtrace(e));
            }
        }

		// The result of this operation is the file on disk, not a return value.
		return null;
	}

	/**
	 * Holds one row of the running-vacuum check. Gson serializes both fields by reflection, and
	 * with its default settings a null field is left out of the JSON.
	 */
	public class VacuumOperation {
		String duration;
		String query;
		public String getDuration() {
			return duration;
		}
		public void setDuration(String duration) {
			this.duration = duration;
		}
		public String getQuery() {
			return query;
		}
		public void setQuery(String query) {
			this.query = query;
		}
		
		public void setDataPoint(ResultSet rs) throws SQLException {
			this.duration = rs.getString("duration");
			this.query = rs.getString("query");
		}
		
		@Override
	    public String toString()
	    {
	        return new Gson().toJson(this);
	    }
		
	}
	
	/**
	 * Holds one row of the table state query, and Gson writes its field names exactly as declared.
	 */
	public class VacuumTableState {
		String relname;
		Date last_vacuum;
		Date last_autovacuum;
		double n_tup;
		long dead_tup;
		double av_threshold;
		String expect_av;
		public String getRelname() {
			return relname;
		}
		public void setRelname(String relname) {
			this.relname = relname;
		}
		public java.util.Date getLast_vacuum() {
			return last_vacuum;
		}
		public void setLast_vacuum(Date last_vacuum) {
			this.last_vacuum = last_vacuum;
		}
		public java.util.Date getLast_autovacuum() {
			return last_autovacuum;
		}
		public void setLast_autovacuum(Date last_autovacuum) {
			this.last_autovacuum = last_autovacuum;
		}
		public double getN_tup() {
			return n_tup;
		}
		public void setN_tup(double n_tup) {
			this.n_tup = n_tup;
		}
		public long getDead_tup() {
			return dead_tup;
		}
		public void setDead_tup(long dead_tup) {
			this.dead_tup = dead_tup;
		}
		public double getAv_threshold() {
			return av_threshold;
		}
		public void setAv_threshold(double av_threshold) {
			this.av_threshold = av_threshold;
		}
		public String getExpect_av() {
			return expect_av;
		}
		public void setExpect_av(String expect_av) {
			this.expect_av = expect_av;
		}
		
		/**
		 * getDate returns a java.sql.Date, which under JDBC carries only the day, and null when
		 * the table was never vacuumed. getDouble and getLong return 0 for SQL NULL. n_tup is a
		 * double because reltuples is a floating-point estimate.
		 */
		public void setDataPoint(ResultSet rs) throws SQLException {
			this.relname = rs.getString("relname");
			this.last_vacuum = rs.getDate("last_vacuum");
			this.last_autovacuum = rs.getDate("last_autovacuum");
			this.n_tup = rs.getDouble("n_tup");
			this.dead_tup = rs.getLong("dead_tup");
			this.av_threshold = rs.getDouble("av_threshold");
			this.expect_av = rs.getString("expect_av");
		}
		
		@Override
	    public String toString()
	    {
	        return new Gson().toJson(this);
	    }	
		
	}
	
}
