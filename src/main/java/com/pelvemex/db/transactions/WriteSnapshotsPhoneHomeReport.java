/*
 * Exports rows of the snapshots table from the performance database as gzipped JSON lines.
 * dumpLiveSnapshots and dumpDeletedSnapshots differ only in the is_deleted value they filter on.
 * Each stores the file name, an optional row limit and the ordering column in fields, creates a
 * fresh data point holder, then calls execute(). executeImpl builds SELECT * FROM snapshots with
 * that filter, descending order and optional LIMIT, and writes one snapshot.toJson() line per row.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;

public class WriteSnapshotsPhoneHomeReport extends DatabaseOperation<Object>
{
	private File directory;
	private String fileName;
	/**
	 * Recreated by each dump call, then reused for every row of that dump.
	 */
	private SnapshotAttributesDataPoint snapshot;
	private String orderBy;
	/**
	 * A null limit means no LIMIT clause, so every matching snapshot is exported.
	 */
	private Integer limit;
	private boolean isDeleted;

	public static final int FETCH_SIZE = 200;

	public WriteSnapshotsPhoneHomeReport(File directory)
	{
		assert(directory != null) : "directory is null";

		this.directory = directory;
	}

	@Override
	protected DatabaseId whichDatabase()
	{
		return DatabaseId.PerformanceDatabase;
	}

	public Object dumpLiveSnapshots(final String fileName, final Integer limit, final String orderBy) throws SQLException, PersistenceException
	{
		assert (StringUtils.isNotBlank(fileName)) : "fileName is blank";
		assert (StringUtils.isNotBlank(orderBy)) : "orderBy is blank";

		this.fileName = fileName;
		this.limit = limit;
		this.orderBy = orderBy;
		this.snapshot = new SnapshotAttributesDataPoint();
		this.isDeleted = false;

		return execute();
	}

	public Object dumpDeletedSnapshots(final String fileName, final Integer limit, final String orderBy) throws SQLException, PersistenceException
	{
		assert (StringUtils.isNotBlank(fileName)) : "fileName is blank";
		assert (StringUtils.isNotBlank(orderBy)) : "orderBy is blank";

		this.fileName = fileName;
		this.limit = limit;
		this.orderBy = orderBy;
		this.snapshot = new SnapshotAttributesDataPoint();
		this.isDeleted = true;

		return execute();
	}

	@Override
    protected Object executeImpl() throws SQLException
    {
        Writer writer = null;
        FileOutputStream output = null;

        try
        {
            // Manually control how to write JSON strings in a file.
            output = new FileOutputStream(new File(directory, fileName + ".gz"));
            writer = new OutputStreamWriter(new GZIPOutputStream(output), "UTF-8");

			boolean isWhereAdded = false;
			// The is_deleted condition is added first, before ORDER BY and LIMIT, which keeps the
			// clauses in valid SQL order.
			StringBuilder statement = new StringBuilder("SELECT * FROM snapshots ");
			isWhereAdded = DatabaseTransaction.appendWhereAndBoolean(statement, "is_deleted", this.isDeleted, isWhereAdded);
			// Results are always sorted descending by the caller's column, so with a limit the
			// highest values of that column are kept.
			isWhereAdded = DatabaseTransaction.appendOrderBy(statement, Ordering.DESCENDING, this.orderBy);
			if (limit != null) {
				DatabaseTransaction.appendLimit(statement, limit);
			}
			String sql = statement.toString();
			logger.debug("Query snapshots for ETPH: " + sql);
			PreparedStatement st = prepareStatement(sql);
			st.setFetchSize(FETCH_SIZE);
			ResultSet rs = st.executeQuery();

			while (rs.next()) {
				// setDataPoint overwrites the shared holder, so toJson reflects only the current
				// row.
				snapshot.setDataPoint(rs);
				writer.write(snapshot.toJson() + "\n");
			}

			// Close here so that a failure to write the gzip trailer is reported to the caller.
			writer.close();
			// Clearing the reference skips the second close in finally once the gzip stream has
			// closed successfully.
			writer = null;
        }
        catch (IOException e)
        {
            throw new SQLException("FileWriter failed: " + e.getMessage());
        }
        finally
        {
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

		return null;
	}
}
