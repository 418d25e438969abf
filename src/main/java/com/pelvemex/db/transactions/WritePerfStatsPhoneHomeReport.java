/*
 * Exports about 25 hours of normalized performance statistics from one performance table into a
 * gzipped, comma-separated text file. Each public stats method picks a data point type and table
 * name, then calls execute(). executeImpl writes a header built from the data point's columns,
 * selects those same columns with a timestamp filter, and writes one insertValues() line per row.
 * The cutoff and file name are fixed at construction, so every call on one instance uses the same
 * time window and rewrites the same fileName.gz.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedHostDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PerfStatsSQL;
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
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;

public class WritePerfStatsPhoneHomeReport extends DatabaseTransaction {
	/**
	 * Computed once in the constructor, so an instance reused later still exports from the
	 * original cutoff.
	 */
	private Date twentyFiveHoursAgo;
	private File directory;
	private String fileName;
	/**
	 * Stays null until a stats method sets it; executeImpl reaches dataPoint.columns() right after
	 * opening the file, so it relies on that having happened.
	 */
	private BatchInsertableDataPoint dataPoint;
	private String tableName;

	public static final int FETCH_SIZE = 200;

	public WritePerfStatsPhoneHomeReport(File directory, String fileName) {
		this.directory = directory;
		this.fileName = fileName;
		this.dataPoint = null;
		this.tableName = null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		// We get a little more than the last 24 hours.
		calendar.add(Calendar.HOUR, -25);
		// For example, an instance built at 13:00 gets a cutoff of 12:00 on the previous day.
		twentyFiveHoursAgo = calendar.getTime();
	}

	@Override
	protected DatabaseId whichDatabase() {
		return DatabaseId.PerformanceDatabase;
	}

	public void systemStats() throws PersistenceException {
		this.dataPoint = new PerfStatsNormalizedSystemDataPoint();
		this.tableName = "system_perf_stats";

		execute();
	}

	public void serviceGroupStats() throws PersistenceException {
		this.dataPoint = new PerfStatsNormalizedSvgDataPoint();
		this.tableName = "svg_perf_stats";

		execute();
	}

	public void vmStats() throws PersistenceException {
		this.dataPoint = new PerfStatsNormalizedVmDataPoint();
		this.tableName = "vm_perf_stats";

		execute();
	}

	public void vdStats() throws PersistenceException {
		this.dataPoint = new PerfStatsNormalizedVdDataPoint();
		this.tableName = "vd_perf_stats";

		execute();
	}

	public void hostStats() throws PersistenceException {
		this.dataPoint = new PerfStatsNormalizedHostDataPoint();
		this.tableName = "host_perf_stats";

		execute();
	}
	
	public void systemCurrentStats() throws PersistenceException {
	    this.dataPoint = new PerfStatsNormalizedSystemDataPoint();
	    this.tableName = "system_perf_stats_current";

	    execute();
	}

	public void serviceGroupCurrentStats() throws PersistenceException {
	    this.dataPoint = new PerfStatsNormalizedSvgDataPoint();
	    this.tableName = "svg_perf_stats_current";

	    execute();
	}

	public void vmCurrentStats() throws PersistenceException {
	    this.dataPoint = new PerfStatsNormalizedVmDataPoint();
	    this.tableName = "vm_perf_stats_current";

	    execute();
	}

	public void vdCurrentStats() throws PersistenceException {
	    this.dataPoint = new PerfStatsNormalizedVdDataPoint();
	    this.tableName = "vd_perf_stats_current";

	    execute();
	}

	@Override
	protected Object executeImpl() throws SQLException {
		Writer writer = null;
		FileOutputStream output = null;

		try {
			// Gzipped output: a header line of column names, then one line of values per row.
			output = new FileOutputStream(new File(directory, fileName + ".gz"));
			// The gzip stream wraps the file stream, and UTF-8 is set explicitly instead of taking
			// the platform default.
			writer = new OutputStreamWriter(new GZIPOutputStream(output), "UTF-8");
			writer.write(StringUtils.join(dataPoint.columns(), ",") + "\n");

			StringBuilder sb = new StringBuilder();
			// The SELECT list and the header both come from dataPoint.columns(), so each value
			// line lines up with the header.
			sb.append("SELECT " + DatabaseTransaction.joinColumns(dataPoint.columns()) + " FROM " + tableName);
			// Appends the timestamp condition based on twentyFiveHoursAgo to the query being
			// built.
			PerfStatsSQL.whereTimestamp(sb, false, twentyFiveHoursAgo, null);

			PreparedStatement st = prepareStatement(sb.toString());
			st.setFetchSize(FETCH_SIZE);
			ResultSet rs = st.executeQuery();

			while (rs.next()) {
				dataPoint.setDataPoint(rs);
				writer.write(dataPoint.insertValues().toString() + "\n");
			}
			// Closing finishes the gzip stream and writes its trailer; without this the .gz file
			// would be truncated.
			writer.close();
		} catch (IOException e) {
			throw new SQLException("FileWriter failed: " + e.getMessage());
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}

				writer = null;
			} catch (Throwable e) {
				logger.debug("Close writer failed:" + Log.backtrace(e));
			}

			try {
				if (output != null) {
					output.close();
				}

				output = null;
			} catch (Throwable e) {
				logger.debug("Close output stream failed:" + Log.backtrace(e));
			}
		}

		return null;
	}
}
