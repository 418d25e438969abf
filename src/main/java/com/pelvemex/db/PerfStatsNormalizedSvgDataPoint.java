/*
 * Holds one service group's sync-replication and quota statistics and adds nine per-second rates
 * to the raw counters inherited from PerfStatsRawSvgDataPoint. Two raw snapshots are loaded with
 * setStartData and setEndData, and normalize then turns the counter differences between them into
 * rates. The rates travel to and from the performance database through the column list, statement
 * binding, insert text and result-set reading, all in one shared column order. The populate
 * methods turn the stored values into REST 3.10 stats objects and convert units on the way.
 */
package com.pelvemex.db;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.QuotaStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.SyncReplStats;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplRole;
import com.pelvemex.db.transactions.GetPerfStatsSvg24Hours;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Normalized stats for Local SyncRepl DataPoint
 */
public class PerfStatsNormalizedSvgDataPoint extends PerfStatsRawSvgDataPoint implements BatchInsertableDataPoint
{
	/**
	 * Log4j instance.
	 */
	private static final Logger logger = Logger.getLogger("transactions");
	
	/**
	 * Raw snapshot from the end of the interval, set by setEndData and read by normalize and the
	 * 24-hour throughput step; transient keeps it out of Java serialization.
	 */
	public transient PerfStatsRawSvgDataPoint endRawData = null; 
	/**
	 * Raw snapshot from the start of the interval, set by setStartData; normalize returns false
	 * until this and endRawData are both non-null.
	 */
	public transient PerfStatsRawSvgDataPoint startRawData = null; 
	
	/*
	 * Local SyncRepl stats - Normalized values
	 */
	public long sync_repl_not_in_sync_duration_ms;		// Normalized value
	/**
	 * Rates derived by normalize from counter differences divided by elapsed seconds; each keeps
	 * its earlier value when its counter did not grow over the interval.
	 */
	public long sync_repl_logical_bytes_sent_ps;
	public long sync_repl_physical_bytes_sent_ps;
	public long sync_repl_writes_sent_ps;
	public long sync_repl_metadata_operations_sent_ps;
	public long sync_repl_logical_bytes_received_ps;
	public long sync_repl_physical_bytes_received_ps;
	public long sync_repl_writes_received_ps;
	public long sync_repl_metadata_operations_received_ps;
	
	/**
	 * These names serve as database column labels for reading and writing and as labels in
	 * toString, so renaming one changes the schema mapping.
	 */
	public static final String SYNC_REPL_NOT_IN_SYNC_DURATION_MS_STR = "sync_repl_not_in_sync_duration_ms"; 
	public static final String SYNC_REPL_LOGICAL_BYTES_SENT_PS_STR = "sync_repl_logical_bytes_sent_ps";
	public static final String SYNC_REPL_PHYSICAL_BYTES_SENT_PS_STR = "sync_repl_physical_bytes_sent_ps";
	public static final String SYNC_REPL_WRITES_SENT_PS_STR = "sync_repl_writes_sent_ps";
	public static final String SYNC_REPL_METADATA_OPERATIONS_SENT_PS_STR = "sync_repl_metadata_operations_sent_ps";
	public static final String SYNC_REPL_LOGICAL_BYTES_RECEIVED_PS_STR = "sync_repl_logical_bytes_received_ps";
	public static final String SYNC_REPL_PHYSICAL_BYTES_RECEIVED_PS_STR = "sync_repl_physical_bytes_received_ps";
	public static final String SYNC_REPL_WRITES_RECEIVED_PS_STR = "sync_repl_writes_received_ps";
	public static final String SYNC_REPL_METADATA_OPERATIONS_RECEIVED_PS_STR = "sync_repl_metadata_operations_received_ps";
	
	/**
	 * Fills every raw, rate and quota field with random values for sampleTs (or now when null) and
	 * uuid, and clears both snapshots so a later normalize returns false until new ones are set.
	 */
	public void fillInFakeData(Date sampleTs, String uuid)
	{
		endRawData = null; 
		startRawData = null; 
		
		sample_ts = sampleTs;
		
		if (sample_ts == null)
		{
			sample_ts = new Date();
		}
		
		// Seeded with the current time, so two calls within the same millisecond produce identical
		// values.
		Random random = new Random(new Date().getTime());
		
		svg_uuid = uuid;
		
		// Raw cumulative counters take bound 1000000000, the rates below 100000 and the quota
		// sizes 1000000, keeping fake rates well below the fake totals.
		sync_repl_id = Util.genRandomLong(random, true, 1000000000);
		sync_repl_is_primary  = Util.genRandomInt(random, true, 1);
		sync_repl_status= Util.genRandomInt(random, true, 3);

		sync_repl_logical_bytes_sent= Util.genRandomLong(random, true, 1000000000);
		sync_repl_physical_bytes_sent= Util.genRandomLong(random, true, 1000000000);
		sync_repl_writes_sent= Util.genRandomLong(random, true, 1000000000);
		sync_repl_metadata_operations_sent= Util.genRandomLong(random, true, 1000000000);
		
		sync_repl_logical_bytes_received= Util.genRandomLong(random, true, 1000000000);
		sync_repl_physical_bytes_received= Util.genRandomLong(random, true, 1000000000);
		sync_repl_writes_received= Util.genRandomLong(random, true, 1000000000);
		sync_repl_metadata_operations_received= Util.genRandomLong(random, true, 1000000000);
		
		/*
		 * Local SyncRepl stats - Normalized values
		 */
		sync_repl_not_in_sync_duration_ms= Util.genRandomLong(random, true, 100000);
		sync_repl_logical_bytes_sent_ps= Util.genRandomLong(random, true, 100000);
		sync_repl_physical_bytes_sent_ps= Util.genRandomLong(random, true, 100000);
		sync_repl_writes_sent_ps= Util.genRandomLong(random, true, 100000);
		sync_repl_metadata_operations_sent_ps= Util.genRandomLong(random, true, 100000);
		
		sync_repl_logical_bytes_received_ps= Util.genRandomLong(random, true, 100000);
		sync_repl_physical_bytes_received_ps= Util.genRandomLong(random, true, 100000);
		sync_repl_writes_received_ps= Util.genRandomLong(random, true, 100000);
		sync_repl_metadata_operations_received_ps= Util.genRandomLong(random, true, 100000);
		
		// The two factor fields are floats and come from genRandomFloat; the quota sizes are
		// longs.
		quota_compressionFactor  = Util.genRandomFloat(random, true);
		quota_spaceProvisioned  = Util.genRandomLong(random, true, 1000000);
		quota_spaceSavingsFactor  = Util.genRandomFloat(random, true);
		quota_spaceTotal  = Util.genRandomLong(random, true, 1000000);
		quota_spaceUsedLiveLogical  = Util.genRandomLong(random, true, 1000000);
		quota_spaceUsedLivePhysical  = Util.genRandomLong(random, true, 1000000);
		quota_spaceUsedSnapshotsPelvemexLogical  = Util.genRandomLong(random, true, 1000000);
		quota_spaceUsedSnapshotsPelvemexPhysical  = Util.genRandomLong(random, true, 1000000);
	}
	
	//
    // DatabaseOperation methods
    //
	private static String[] COLUMN_NAMES = 
			(String[]) ArrayUtils.addAll(PerfStatsRawSvgDataPoint.COLUMN_NAMES,
				new String[] { SYNC_REPL_NOT_IN_SYNC_DURATION_MS_STR,
					SYNC_REPL_LOGICAL_BYTES_SENT_PS_STR,
					SYNC_REPL_PHYSICAL_BYTES_SENT_PS_STR, 
					SYNC_REPL_WRITES_SENT_PS_STR,
					SYNC_REPL_METADATA_OPERATIONS_SENT_PS_STR, 
					SYNC_REPL_LOGICAL_BYTES_RECEIVED_PS_STR,
					SYNC_REPL_PHYSICAL_BYTES_RECEIVED_PS_STR,
					SYNC_REPL_WRITES_RECEIVED_PS_STR,
					SYNC_REPL_METADATA_OPERATIONS_RECEIVED_PS_STR });


	/**
	 * Returns a copy of the shared static array (parent columns followed by the nine rate columns)
	 * so a caller that edits the result cannot change the order used by every instance.
	 */
	@Override
	public String[] columns() {
		return COLUMN_NAMES.clone();
	}
	
	/*
	 * Populate object contents from DB result set
	 */
	@Override
	public void setDataPoint(ResultSet rs) throws SQLException
	{
		// The superclass reads the raw and quota columns first; the nine rates are then read by
		// name, so the result set must contain these columns.
		super.setDataPoint(rs);
		
		sync_repl_not_in_sync_duration_ms =rs.getLong(SYNC_REPL_NOT_IN_SYNC_DURATION_MS_STR); 
		sync_repl_logical_bytes_sent_ps= rs.getLong(SYNC_REPL_LOGICAL_BYTES_SENT_PS_STR);
		sync_repl_physical_bytes_sent_ps= rs.getLong(SYNC_REPL_PHYSICAL_BYTES_SENT_PS_STR);
		sync_repl_writes_sent_ps= rs.getLong(SYNC_REPL_WRITES_SENT_PS_STR);
		sync_repl_metadata_operations_sent_ps= rs.getLong(SYNC_REPL_METADATA_OPERATIONS_SENT_PS_STR);
		sync_repl_logical_bytes_received_ps= rs.getLong(SYNC_REPL_LOGICAL_BYTES_RECEIVED_PS_STR);
		sync_repl_physical_bytes_received_ps= rs.getLong(SYNC_REPL_PHYSICAL_BYTES_RECEIVED_PS_STR);
		sync_repl_writes_received_ps= rs.getLong(SYNC_REPL_WRITES_RECEIVED_PS_STR);
		sync_repl_metadata_operations_received_ps= rs.getLong(SYNC_REPL_METADATA_OPERATIONS_RECEIVED_PS_STR);
	}
	
	@Override
   public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException
	{
		// The superclass binds its columns and advances the shared pos index; the nine rates
		// follow in exactly the order of the appended names in COLUMN_NAMES, or values land in the
		// wrong columns.
		super.populatePreparedStatement(ps, con);
		
		ps.setLong(pos++, sync_repl_not_in_sync_duration_ms);
		ps.setLong(pos++, sync_repl_logical_bytes_sent_ps);
		ps.setLong(pos++, sync_repl_physical_bytes_sent_ps);
		ps.setLong(pos++, sync_repl_writes_sent_ps);
		ps.setLong(pos++, sync_repl_metadata_operations_sent_ps);
		ps.setLong(pos++, sync_repl_logical_bytes_received_ps);
		ps.setLong(pos++, sync_repl_physical_bytes_received_ps);
		ps.setLong(pos++, sync_repl_writes_received_ps);
		ps.setLong(pos++, sync_repl_metadata_operations_received_ps);
	}
	
	
	@Override
	public StringBuilder insertValues()
	{
		StringBuilder sb = super.insertValues();
		
		// The comma separates the superclass's last value from the first rate; the final rate has
		// no trailing comma, so the list ends cleanly for the caller.
		sb.append(",");
		
		sb.append(sync_repl_not_in_sync_duration_ms);	sb.append(",");
		sb.append(sync_repl_logical_bytes_sent_ps);	sb.append(",");
		sb.append(sync_repl_physical_bytes_sent_ps);	sb.append(",");
		sb.append(sync_repl_writes_sent_ps);	sb.append(",");
		sb.append(sync_repl_metadata_operations_sent_ps);	sb.append(",");
		sb.append(sync_repl_logical_bytes_received_ps);	sb.append(",");
		sb.append(sync_repl_physical_bytes_received_ps);	sb.append(",");
		sb.append(sync_repl_writes_received_ps);	sb.append(",");
		sb.append(sync_repl_metadata_operations_received_ps);
		
		return sb;
	}
	
	@Override
	public String toString()
	{
		// Starts from the superclass description and appends each rate as "name = value",
		// separated by ", ".
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(", ");
		
		sb.append(SYNC_REPL_NOT_IN_SYNC_DURATION_MS_STR);
		sb.append(" = ");
		sb.append(sync_repl_not_in_sync_duration_ms);
		sb.append(", ");
		
		sb.append(SYNC_REPL_LOGICAL_BYTES_SENT_PS_STR);
		sb.append(" = ");
		sb.append(sync_repl_logical_bytes_sent_ps);
		sb.append(", ");
		
		sb.append(SYNC_REPL_PHYSICAL_BYTES_SENT_PS_STR);
		sb.append(" = ");
		sb.append(sync_repl_physical_bytes_sent_ps);
		sb.append(", ");
		
		sb.append(SYNC_REPL_WRITES_SENT_PS_STR);
		sb.append(" = ");
		sb.append(sync_repl_writes_sent_ps);
		sb.append(", ");
		
		sb.append(SYNC_REPL_METADATA_OPERATIONS_SENT_PS_STR);
		sb.append(" = ");
		sb.append(sync_repl_metadata_operations_sent_ps);
		sb.append(", ");
		
		sb.append(SYNC_REPL_LOGICAL_BYTES_RECEIVED_PS_STR);
		sb.append(" = ");
		sb.append(sync_repl_logical_bytes_received_ps);
		sb.append(", ");
		
		sb.append(SYNC_REPL_PHYSICAL_BYTES_RECEIVED_PS_STR);
		sb.append(" = ");
		sb.append(sync_repl_physical_bytes_received_ps);
		sb.append(", ");
		
		sb.append(SYNC_REPL_WRITES_RECEIVED_PS_STR);
		sb.append(" = ");
		sb.append(sync_repl_writes_received_ps);
		sb.append(", ");
		
		sb.append(SYNC_REPL_METADATA_OPERATIONS_RECEIVED_PS_STR);
		sb.append(" = ");
		sb.append(sync_repl_metadata_operations_received_ps);
		
		return sb.toString();
	}
	
	/*
	 * Adds a SyncRepl perf slice to the service group, creating its SyncRepl policy if missing.
	 */
   public void buildSvgPerfSlice310(ServiceGroup svg, PerfStatsNormalizedSvgDataPoint dpStart,
		   com.pelvemex.api.rest.util.Util.Metric metric, Uuid uuid) {
	   // Creates an empty policy on first use so the slice can be attached; a policy that already
	   // exists keeps its earlier slices.
	   if (svg.getSyncReplPolicy() == null) {
		   svg.setSyncReplPolicy(new SyncReplPolicy());
	   }
	   svg.getSyncReplPolicy().getSyncReplStats().addSlice(createSyncReplPerfSlice310(dpStart, metric, uuid));
   }
	
	/*
	* Builds a SyncReplStats slice; returns null here, subclasses may override.
	*/
   public SyncReplStats createSyncReplPerfSlice310(PerfStatsNormalizedSvgDataPoint dpStart,
		   com.pelvemex.api.rest.util.Util.Metric metric, Uuid hypervisorManagerId) {
	   return null;
   }
   
   /**
    * Gets associated Sync Replication performance statistics for a Sync Replication Policy
    * @param syncReplStats - the stats object to populate.
    */
   public void populateSyncReplStatsForREST310(SyncReplStats syncReplStats) {
	   	// The not-in-sync duration is copied unchanged in milliseconds; every other throughput
	   	// value below passes through Util.convertBytesToMB.
	   	syncReplStats.setNotInSyncMs(sync_repl_not_in_sync_duration_ms);
	   	
	   	//
	   	// Local sync repl role
	   	//
	   	SyncReplRole role = SyncReplRole.NONE;
	   	// sync_repl_is_primary maps 0 to SECONDARY and 1 to PRIMARY; any other value leaves the
	   	// role as NONE.
	   	if(sync_repl_is_primary == 0){
	   		role = SyncReplRole.SECONDARY;
	   	}
	   	else if(sync_repl_is_primary == 1){
	   		role = SyncReplRole.PRIMARY;
	   	}
	   	syncReplStats.setSyncReplRole(role);
	   	
	   	//
	   	// Throughput (MBps)
	   	//
	   	syncReplStats.setThroughputLogicalMBps(Util.convertBytesToMB(sync_repl_logical_bytes_sent_ps));
	   	// The per-second sent and received rates from normalize become outgoing and incoming MBps
	   	// figures.
	   	syncReplStats.setThroughputPhysicalMBps(Util.convertBytesToMB(sync_repl_physical_bytes_sent_ps));
		syncReplStats.setThroughputIncomingLogicalMBps(Util.convertBytesToMB(sync_repl_logical_bytes_received_ps)); 
		syncReplStats.setThroughputIncomingPhysicalMBps(Util.convertBytesToMB(sync_repl_physical_bytes_received_ps)); 

       // To-date totals use the raw cumulative counters, not the rates, and are sent in bytes
       // without conversion.
       syncReplStats.setLogicalBytesSentToDate(sync_repl_logical_bytes_sent);	 
       syncReplStats.setPhysicalBytesSentToDate(sync_repl_physical_bytes_sent); 
       syncReplStats.setLogicalBytesReceivedToDate(sync_repl_logical_bytes_received);	
       syncReplStats.setPhysicalBytesReceivedToDate(sync_repl_physical_bytes_received);	   
	   
	   //
	   // Get 24 hour history
	   //
       Date endTime = Calendar.getInstance().getTime();
		// An end time already set on the stats object takes priority over the current time, so the
		// 24-hour window ends there.
		if (syncReplStats.getTimeEnd() != null) {
			endTime = syncReplStats.getTimeEnd().toDate();
		}
       // The window start is derived from endTime, so both bounds move together when the caller
       // supplies an end.
       Date hoursAgo24 = Util.get24HoursAgo(endTime);
       try
       {
    	   //
    	   // Calculate throughput MBpday (MB per day) 
    	   //
       	   syncReplStats.setThroughputLogicalMBpday(0.0);
       	   syncReplStats.setThroughputPhysicalMBpday(0.0);
       	   
       	   // Both per-day values are zeroed first, so they stay 0.0 if the query returns nothing,
       	   // a snapshot is missing, a counter did not grow, or the query throws.
       	   GetPerfStatsSvg24Hours getStatsSvg24Hours = new GetPerfStatsSvg24Hours();
       	   PerfStatsNormalizedSvgDataPoint statsNormalizedSvgDataPoint = 
       			   			getStatsSvg24Hours.svgPerfStats(svg_uuid, hoursAgo24, endTime, DatabaseOperation.Ordering.DESCENDING);
       	   // The query looks up this point's svg_uuid over the window in descending order; the
       	   // returned point carries its own start and end raw snapshots.
       	   if(statsNormalizedSvgDataPoint != null){
       		   
       		   // Without both snapshots no difference can be taken; returning here keeps the
       		   // zeroed per-day values and every field set above.
       		   if((statsNormalizedSvgDataPoint.startRawData == null) ||
       				   (statsNormalizedSvgDataPoint.endRawData == null)){
       			   return;
       		   }

       		   PerfStatsRawSvgDataPoint svgStartRawData = statsNormalizedSvgDataPoint.startRawData;
       		   PerfStatsRawSvgDataPoint svgEndRawData = statsNormalizedSvgDataPoint.endRawData;
        	   // The difference between the counters at the window's two ends is the amount sent
        	   // over the window; for example, 5,000,000,000 at the end minus 1,000,000,000 at the
        	   // start gives 4,000,000,000 bytes converted to MB as the per-day figure.
        	   long diff = svgEndRawData.sync_repl_logical_bytes_sent - svgStartRawData.sync_repl_logical_bytes_sent;
        	   if(diff > 0){
               	   syncReplStats.setThroughputLogicalMBpday(Util.convertBytesToMB(diff));
        	   }
        	   diff = svgEndRawData.sync_repl_physical_bytes_sent - svgStartRawData.sync_repl_physical_bytes_sent;
        	   if(diff > 0){
               	   syncReplStats.setThroughputPhysicalMBpday(Util.convertBytesToMB(diff));
        	   }
        	  
       	   }
       }
       catch(PersistenceException ex)
       {
       	// A persistence failure is only logged at debug level; the stats object keeps the values
       	// already set and the per-day fields stay 0.0.
       	logger.debug("populateReplStats() failed, " + Log.backtrace(ex));
       }
   }

   /**
    * Copies the quota factors directly and converts each byte count to GiB with
    * Util.convertBytesToGiB.
    */
   public void populateQuotaStatsForREST310(QuotaStat stats) {
	   	// Compression Factor
	   	stats.setCompressionFactor(quota_compressionFactor);
	   	
	   	// Limit bytes
	   	stats.setLimitGiB(Util.convertBytesToGiB(quota_spaceTotal));

	   	// Provisioned bytes
	   	stats.setSpaceProvisionedGiB(Util.convertBytesToGiB(quota_spaceProvisioned));
	   	
	   	// Space Savings factor
	   	stats.setSpaceSavingFactor(quota_spaceSavingsFactor);

	   	// Used space is live plus snapshot space, counted separately for logical and physical;
	   	// remaining uses the logical total, e.g. total 100 GiB with 30 GiB live and 20 GiB
	   	// snapshots gives 50 GiB used and 50 GiB remaining, and the result is negative if the
	   	// logical use exceeds the total.
	   	final long spaceUsedBytes = quota_spaceUsedLiveLogical + quota_spaceUsedSnapshotsPelvemexLogical;
	   	final long spaceUsedLive = quota_spaceUsedLiveLogical;
	   	final long spaceUsedLivePhysical = quota_spaceUsedLivePhysical;
	   	final long spaceUsedPhysical = quota_spaceUsedLivePhysical + quota_spaceUsedSnapshotsPelvemexPhysical;
	   	final long spaceUsedSnapshotsPelvemex = quota_spaceUsedSnapshotsPelvemexLogical;
	   	final long spaceUsedSnapshotsPelvemexPhysical = quota_spaceUsedSnapshotsPelvemexPhysical;
	   	
	   	// Used bytes
	   	stats.setSpaceUsedGiB(Util.convertBytesToGiB(spaceUsedBytes));
	   	
	   	// Used bytes live
	   	stats.setSpaceUsedLiveGiB(Util.convertBytesToGiB(spaceUsedLive));
	   	
	   	// Used bytes live physical
	   	stats.setSpaceUsedLivePhysicalGiB(Util.convertBytesToGiB(spaceUsedLivePhysical));
	   	
	   	// Used space physical
	   	stats.setSpaceUsedPhysicalGiB(Util.convertBytesToGiB(spaceUsedPhysical));
	   	
	   	// Space used snapshot Pelvemex
	   	stats.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGiB(spaceUsedSnapshotsPelvemex));
	   	
	   	// Space used snapshot Pelvemex physical 
	   	stats.setSpaceUsedSnapshotsPelvemexPhysicalGiB(Util.convertBytesToGiB(spaceUsedSnapshotsPelvemexPhysical));
	   	
	   	// Remaining bytes
	   	stats.setSpaceRemainingGiB(
	   			Util.convertBytesToGiB((quota_spaceTotal - (quota_spaceUsedLiveLogical + quota_spaceUsedSnapshotsPelvemexLogical))));		
   }
	
	/**
	 * Reads a raw snapshot into a new object and stamps this point with its sample time, so the
	 * normalized row carries the interval's end time.
	 */
	public void setEndData(ResultSet rsRaw) throws SQLException
	{
		PerfStatsRawSvgDataPoint dp = new PerfStatsRawSvgDataPoint();
    	dp.setDataPoint(rsRaw);
    	
		endRawData = dp;
		
		// Only setEndData changes sample_ts; setStartData leaves it alone.
		sample_ts = endRawData.sample_ts;
	}

	/*
	 * @startRawData : DataPoint object containing stats at Start time
	 */
	public void setStartData(ResultSet rsRaw) throws SQLException
	{
		// The start snapshot goes into a separate object so both ends of the interval stay
		// available to normalize together.
		PerfStatsRawSvgDataPoint dp = new PerfStatsRawSvgDataPoint();
    	dp.setDataPoint(rsRaw);
    	
		this.startRawData = dp;
	}
	
	/*
	 * @ Calculates Normalized Stats from the Raw counters
	 * @ Normalization per second basis 
	 */
	public boolean normalize()
	{
		PerfStatsRawSvgDataPoint endRawSvgData;
		PerfStatsRawSvgDataPoint startRawSvgData;
		
		// Returns false rather than computing, leaving all rates unchanged, when either snapshot
		// is missing.
		if( (endRawData == null) || (startRawData == null))
		{
			logger.info("Not enough data to calculate service group stats.");
			return false;
		}
		endRawSvgData = endRawData;
		startRawSvgData = startRawData;
		
		// Elapsed time in seconds as a double, so sub-second gaps still divide correctly; 1,500 ms
		// apart gives 1.5 seconds.
		double durationSeconds = (endRawSvgData.sample_ts.getTime() - startRawSvgData.sample_ts.getTime())/1000.0;
		// Equal or reversed timestamps would give division by zero or negative rates, so the pair
		// is logged as inconsistent and rejected.
		if(durationSeconds <= 0)
		{
			Log.log(Log.Message.STATS_INCONSISTENT_TIME, new Object[] { endRawData.toString(), startRawData.toString() });
			
			return false;
		}
		
		// Normalize the start-end difference in counter value to per second value
		long diff;
		
		//
		// Normalized SyncRepl Stats
		//
		diff = endRawSvgData.sync_repl_logical_bytes_sent - startRawSvgData.sync_repl_logical_bytes_sent;
		
		// Only growth is normalized; a zero or negative difference, as after a counter reset,
		// leaves the field's earlier value in place.
		if(diff > 0)
		{
			// Division by the double duration and then truncation: 6,000,000 bytes over 60 seconds
			// gives 100,000 bytes per second, and 7 bytes over 2 seconds gives 3.
			sync_repl_logical_bytes_sent_ps = (long) (diff / durationSeconds);
		}
		
		diff = endRawSvgData.sync_repl_physical_bytes_sent - startRawSvgData.sync_repl_physical_bytes_sent;
		
		if(diff > 0)
		{
			sync_repl_physical_bytes_sent_ps = (long) (diff / durationSeconds);
		}
		
		diff = endRawSvgData.sync_repl_writes_sent - startRawSvgData.sync_repl_writes_sent;
		
		if(diff > 0)
		{
			sync_repl_writes_sent_ps = (long) (diff / durationSeconds);
		}
		
		diff = endRawSvgData.sync_repl_metadata_operations_sent - startRawSvgData.sync_repl_metadata_operations_sent;
		
		if(diff > 0)
		{
			sync_repl_metadata_operations_sent_ps = (long) (diff / durationSeconds);
		}
		
		diff = endRawSvgData.sync_repl_logical_bytes_received - startRawSvgData.sync_repl_logical_bytes_received;
		
		if(diff > 0)
		{
			sync_repl_logical_bytes_received_ps = (long) (diff / durationSeconds);
		}
		
		diff = endRawSvgData.sync_repl_physical_bytes_received - startRawSvgData.sync_repl_physical_bytes_received;
		
		if(diff > 0)
		{
			sync_repl_physical_bytes_received_ps = (long) (diff / durationSeconds);
		}
		
		diff = endRawSvgData.sync_repl_writes_received - startRawSvgData.sync_repl_writes_received;
		
		if(diff > 0)
		{
			sync_repl_writes_received_ps = (long) (diff / durationSeconds);
		}
		
		
		diff = endRawSvgData.sync_repl_metadata_operations_received - startRawSvgData.sync_repl_metadata_operations_received;
		
		if(diff > 0)
		{
			sync_repl_metadata_operations_received_ps = (long) (diff / durationSeconds);
		}
		
		// True means both snapshots existed and the interval was positive, even if no counter
		// grew.
		return true;
	}
	
	@Override
	public DatabaseOperation.DatabaseId whichDatabase()
	{
		// Points of this type are read from and written to the performance database.
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}
	
	@Override
	public int hashCode()
	{
		HashCodeBuilder hcb = new HashCodeBuilder();

		// Uses the same fields as equals, so equal points hash alike; sample_ts,
		// sync_repl_is_primary and the two raw snapshots are left out of both.
		hcb.append(svg_uuid);
		hcb.append(sync_repl_id);
		hcb.append(sync_repl_status);
		hcb.append(sync_repl_logical_bytes_sent);
		hcb.append(sync_repl_physical_bytes_sent);
		hcb.append(sync_repl_writes_sent);
		hcb.append(sync_repl_metadata_operations_sent);
		hcb.append(sync_repl_logical_bytes_received);
		hcb.append(sync_repl_physical_bytes_received);
		hcb.append(sync_repl_writes_received);
		hcb.append(sync_repl_metadata_operations_received);
		
		hcb.append(quota_compressionFactor);
		hcb.append(quota_spaceProvisioned);
		hcb.append(quota_spaceSavingsFactor);
		hcb.append(quota_spaceTotal);
		hcb.append(quota_spaceUsedLiveLogical);
		hcb.append(quota_spaceUsedLivePhysical);
		hcb.append(quota_spaceUsedSnapshotsPelvemexLogical);
		hcb.append(quota_spaceUsedSnapshotsPelvemexPhysical);
		
		/*
		 * Normalized stats
		 */
		hcb.append(sync_repl_not_in_sync_duration_ms); 
		hcb.append(sync_repl_logical_bytes_sent_ps);
		hcb.append(sync_repl_physical_bytes_sent_ps);
		hcb.append(sync_repl_writes_sent_ps);
		hcb.append(sync_repl_metadata_operations_sent_ps);
		hcb.append(sync_repl_logical_bytes_received_ps);
		hcb.append(sync_repl_physical_bytes_received_ps);
		hcb.append(sync_repl_writes_received_ps);
		hcb.append(sync_repl_metadata_operations_received_ps);
		return hcb.toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		else if (obj == null)
			return false;
		else if (!(obj instanceof PerfStatsNormalizedSvgDataPoint))
			return false;

		// The instanceof check lets a subclass instance equal a plain one when every compared
		// field matches; floats are compared through EqualsBuilder.
		PerfStatsNormalizedSvgDataPoint other = (PerfStatsNormalizedSvgDataPoint) obj;
		EqualsBuilder eb = new EqualsBuilder();

		/*
		 * Local SyncRepl stats
		 */
		eb.append(svg_uuid, other.svg_uuid);
		eb.append(sync_repl_id, other.sync_repl_id);
		eb.append(sync_repl_status, other.sync_repl_status);
		eb.append(sync_repl_logical_bytes_sent, other.sync_repl_logical_bytes_sent);
		eb.append(sync_repl_physical_bytes_sent, other.sync_repl_physical_bytes_sent);
		eb.append(sync_repl_writes_sent, other.sync_repl_writes_sent);
		eb.append(sync_repl_metadata_operations_sent, other.sync_repl_metadata_operations_sent);
		eb.append(sync_repl_logical_bytes_received, other.sync_repl_logical_bytes_received);
		eb.append(sync_repl_physical_bytes_received, other.sync_repl_physical_bytes_received);
		eb.append(sync_repl_writes_received, other.sync_repl_writes_received);
		eb.append(sync_repl_metadata_operations_received, other.sync_repl_metadata_operations_received);
		
		
		
		eb.append(quota_compressionFactor, other.quota_compressionFactor);
		eb.append(quota_spaceProvisioned, other.quota_spaceProvisioned);
		eb.append(quota_spaceSavingsFactor, other.quota_spaceSavingsFactor);
		eb.append(quota_spaceTotal, other.quota_spaceTotal);
		eb.append(quota_spaceUsedLiveLogical, other.quota_spaceUsedLiveLogical);
		eb.append(quota_spaceUsedLivePhysical, other.quota_spaceUsedLivePhysical);
		eb.append(quota_spaceUsedSnapshotsPelvemexLogical, other.quota_spaceUsedSnapshotsPelvemexLogical);
		eb.append(quota_spaceUsedSnapshotsPelvemexPhysical, other.quota_spaceUsedSnapshotsPelvemexPhysical);
	    
		/*
		 * Normalized Stats
		 */
		eb.append(sync_repl_not_in_sync_duration_ms, other.sync_repl_not_in_sync_duration_ms);
		eb.append(sync_repl_logical_bytes_sent_ps, other.sync_repl_logical_bytes_sent_ps);
		eb.append(sync_repl_physical_bytes_sent_ps, other.sync_repl_physical_bytes_sent_ps);
		eb.append(sync_repl_writes_sent_ps, other.sync_repl_writes_sent_ps);
		eb.append(sync_repl_metadata_operations_sent_ps, other.sync_repl_metadata_operations_sent_ps);
		eb.append(sync_repl_logical_bytes_received_ps, other.sync_repl_logical_bytes_received_ps);
		eb.append(sync_repl_physical_bytes_received_ps, other.sync_repl_physical_bytes_received_ps);
		eb.append(sync_repl_writes_received_ps, other.sync_repl_writes_received_ps);
		eb.append(sync_repl_metadata_operations_received_ps, other.sync_repl_metadata_operations_received_ps);

		return eb.isEquals();
	}
	
}
