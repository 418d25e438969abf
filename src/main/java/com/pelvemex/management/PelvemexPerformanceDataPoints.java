package com.pelvemex.management;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.ChangeRateHistory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.DeletedSnapshotRecord;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.OldVdPerfStat;
import com.pelvemex.db.OldVdPerfStatContainer;
import com.pelvemex.db.OldVmPerfStat;
import com.pelvemex.db.OldVmPerfStatContainer;
import com.pelvemex.db.PerfStatsNormalizedHostDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.ReplPerformanceDataPoint;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.db.SystemPerformanceDataPoint;
import com.pelvemex.db.VdiskPerformanceDataPoint;
import com.pelvemex.db.VmPerformanceDataPoint;
import com.pelvemex.db.VmPersistentRecord;
import com.pelvemex.db.phasetimer.PhaseTimerDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerPhaseDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerRecord;
import com.pelvemex.db.phasetimer.PhaseTimerStatsPack;
import com.pelvemex.db.transactions.GetPerfStatsHost;
import com.pelvemex.db.transactions.GetPerfStatsSvgForSync;
import com.pelvemex.db.transactions.GetReplPerformanceDataPoints;
import com.pelvemex.db.transactions.GetSystemPerformanceDataPoints;
import com.pelvemex.db.transactions.GetVdiskPerformanceDataPoints;
import com.pelvemex.db.transactions.GetVmChangeRateDataPoints;
import com.pelvemex.db.transactions.GetVmPerformanceDataPoints;
import com.pelvemex.db.transactions.SetDeletedSnapshot;
import com.pelvemex.db.transactions.SetDeletedVm;
import com.pelvemex.db.transactions.SetOldVdPerfStats;
import com.pelvemex.db.transactions.SetOldVmPerfStats;
import com.pelvemex.db.transactions.SetPhaseTimerStats;
import com.pelvemex.db.transactions.SetReplPerformanceDataPoint;
import com.pelvemex.db.transactions.SetSnapshotAttributesDataPoint;
import com.pelvemex.db.transactions.SetSystemPerformanceDataPoint;
import com.pelvemex.db.transactions.SetVdiskPerformanceDataPoint;
import com.pelvemex.db.transactions.SetVmPerformanceDataPoint;
import com.pelvemex.db.transactions.SetVmPersistentRecords;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Interface to allow synchronizing performance data between two appliances.
 * 
 * 
 */
public class PelvemexPerformanceDataPoints {
	private Credentials credentialsProvider = null;

	public PelvemexPerformanceDataPoints() {
		credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
	}

	private final static Logger logger = Logger.getLogger("management");

	/**
	 * We expect that we can transfer this amount in a sync operation ...
	 */
	public static final int ROUGH_DATA_LIMIT = Constants.getPerModelAsInt(
			"ha.sync.data.approx.limit", 2500);

	/**
	 * Data limit used when syncing snapshot records.
	 */
	public static int ROUGH_DATA_LIMIT_FOR_SNAPSHOTS = Constants.getAsInt(
			"ha.sync.data.approx.limit.for.snapshots", 2500);

	/**
	 * But we'll allow more than this in a query if its returning data between
	 * two timestamps where a significant chunk of time has been missed. We
	 * don't want to miss any data, even if we're way behind at this point. The
	 * algorithm will take care of catching up.
	 */
	public static int UPPER_DATA_LIMIT = ROUGH_DATA_LIMIT * 7; // 7 times that
																// of
																// ROUGH_DATA_LIMIT

	/**
	 * Helper class to de-serialize system performance data points from JSON
	 */
	public static class SystemPerformanceDataPoints {
		public List<SystemPerformanceDataPoint> list = new ArrayList<>();

		public SystemPerformanceDataPoints() {
		}

		public SystemPerformanceDataPoints(List<SystemPerformanceDataPoint> list) {
			this.list = list;
		}

		/**
		 * Plain cut at roughLimit with no regard for sample time. roughLimit must not be negative,
		 * or subList throws.
		 */
		public SystemPerformanceDataPoints truncateToFit(int roughLimit) {

			if (list.size() <= roughLimit) {
				return this;
			}
			list = list.subList(0, roughLimit);
			return this;
		}

		/**
		 * The receiver's state is ignored; Gson returns a new instance. That is why callers use
		 * new X().fromJson(json).
		 */
		public SystemPerformanceDataPoints fromJson(String json) {
			return new Gson().fromJson(json, SystemPerformanceDataPoints.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Helper class to de-serialize SVG performance data points from JSON
	 */
	public static class SvgPerformanceDataPoints {
		/**
		 * Dates travel as epoch milliseconds rather than Gson's default formatted text. Both ends
		 * then read the same instant, whatever their locale or date format.
		 */
		private static Gson gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
					public JsonElement serialize(Date src, Type typeOfSrc,
							JsonSerializationContext context) {
						return src == null ? null : new JsonPrimitive(
								src.getTime());
					}
				}).registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
					@Override
					public Date deserialize(JsonElement json, Type typeOfJson,
							JsonDeserializationContext context)
							throws JsonParseException {
						return json == null ? null : new Date(
								json.getAsLong());
					}
				}).create();

		public List<PerfStatsNormalizedSvgDataPoint> list = new ArrayList<>();

		public SvgPerformanceDataPoints() {
		}

		public SvgPerformanceDataPoints(
				List<PerfStatsNormalizedSvgDataPoint> list) {
			this.list = list;
		}

		/**
		 * Truncation never splits a group of rows that share one sample time. The cut falls at the
		 * first change of sample_ts at or after roughLimit, so the result may be longer than
		 * roughLimit. Its only bound is the query limit. Example: with roughLimit 3 and sample
		 * times [1,1,2,2,2,3], indexes 3 and 4 still match their neighbour, index 5 differs, and 5
		 * rows are kept. This relies on the list being ordered, or at least grouped, by sample_ts.
		 */
		public SvgPerformanceDataPoints truncateToFit(int roughLimit) {
			// only truncate when the limit is at least 2, truncating complex
			// time dim data to be too small (<2) is not useful.
			if (list.size() > roughLimit && roughLimit >= 2) {
				// keep the entries sharing the sample time of the border one,
				// cut at the first change of sample time after the limit
				int truncateIndex = list.size();
				PerfStatsNormalizedSvgDataPoint[] array = list
						.toArray(new PerfStatsNormalizedSvgDataPoint[0]);
				// Each row is compared with the one before it, starting at the border. If every
				// row past the limit shares the border time, truncateIndex stays at list.size()
				// and nothing is dropped.
				for (int i = roughLimit; i < list.size(); i++)
					if (!(array[i-1].sample_ts.equals(array[i].sample_ts))) {
						truncateIndex = i;
						break;
					}
				// subList is a view backed by the fetched list. Gson serializes it like any other
				// list.
				list = list
						.subList(0, truncateIndex);
				return this;
			}
			return this;
		}

		public SvgPerformanceDataPoints fromJson(String json) {
			return gson.fromJson(json, SvgPerformanceDataPoints.class);
		}

		public String toJson() {
			return gson.toJson(this);
		}
	}

	/**
	 * Helper class to de-serialize VM change rate data points from JSON
	 */
	public static class VmChangeRateDataPoints {
		public List<ChangeRateHistory> list = new ArrayList<>();

		public VmChangeRateDataPoints() {
		}

		public VmChangeRateDataPoints(List<ChangeRateHistory> list) {
			this.list = list;
		}

		public VmChangeRateDataPoints truncateToFit(int roughLimit) {

			if (list.size() <= roughLimit) {
				return this;
			}
			list = list.subList(0, roughLimit);
			return this;
		}

		public VmChangeRateDataPoints fromJson(String json) {
			return new Gson().fromJson(json, VmChangeRateDataPoints.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Helper class to de-serialize VM performance data points from JSON
	 */
	public static class VmPerformanceDataPoints {
		public List<VmPerformanceDataPoint> list = new ArrayList<>();

		public VmPerformanceDataPoints() {
		}

		public VmPerformanceDataPoints(List<VmPerformanceDataPoint> list) {
			this.list = list;
		}

		/**
		 * Same grouping rule as the SVG helper: rows with one sample_ts are kept or dropped
		 * together, so a sample time is never half sent.
		 */
		public VmPerformanceDataPoints truncateToFit(int roughLimit) {
			// only truncate when the limit is at least 2, truncating complex
			// time dim data to be too small (<2) is not useful.
			if (list.size() > roughLimit && roughLimit >= 2) {
				int truncateIndex = list.size();
				VmPerformanceDataPoint[] array = list
						.toArray(new VmPerformanceDataPoint[0]);
				for (int i = roughLimit; i < list.size(); i++)
					if (array[i - 1].sample_ts != array[i].sample_ts) {
						truncateIndex = i;
						break;
					}
				list = list
						.subList(0, truncateIndex);
				return this;
			}
			return this;
		}

		public VmPerformanceDataPoints fromJson(String json) {
			return new Gson().fromJson(json, VmPerformanceDataPoints.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Helper class to de-serialize replication performance data points from
	 * JSON
	 */
	public static class ReplPerformanceDataPoints {

		public List<ReplPerformanceDataPoint> list = new ArrayList<>();

		public ReplPerformanceDataPoints() {
		}

		public ReplPerformanceDataPoints(List<ReplPerformanceDataPoint> list) {
			this.list = list;
		}

		public ReplPerformanceDataPoints truncateToFit(int roughLimit) {
			// only truncate when the limit is at least 2, truncating complex
			// time dim data to be too small (<2) is not useful.
			if (list.size() > roughLimit && roughLimit >= 2) {
				int truncateIndex = list.size();
				ReplPerformanceDataPoint[] array = list
						.toArray(new ReplPerformanceDataPoint[0]);
				for (int i = roughLimit; i < list.size(); i++)
					if (array[i-1].sample_ts != array[i].sample_ts) {
						truncateIndex = i;
						break;
					}
				list = list
						.subList(0, truncateIndex);
				return this;
			}
			return this;
		}

		public ReplPerformanceDataPoints fromJson(String json) {
			return new Gson().fromJson(json, ReplPerformanceDataPoints.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Helper class to de-serialize vdisk performance data points from JSON
	 */
	public static class VdiskPerformanceDataPoints {
		public List<VdiskPerformanceDataPoint> list = new ArrayList<>();

		public VdiskPerformanceDataPoints() {
		}

		public VdiskPerformanceDataPoints(List<VdiskPerformanceDataPoint> list) {
			this.list = list;
		}

		public VdiskPerformanceDataPoints truncateToFit(int roughLimit) {
			// only truncate when the limit is at least 2, truncating complex
			// time dim data to be too small (<2) is not useful.
			if (list.size() > roughLimit && roughLimit >= 2) {
				int truncateIndex = list.size();
				VdiskPerformanceDataPoint[] array = list
						.toArray(new VdiskPerformanceDataPoint[0]);
				for (int i = roughLimit; i < list.size(); i++)
					if (array[i - 1].sample_ts != array[i].sample_ts) {
						truncateIndex = i;
						break;
					}
				list = list
						.subList(0, truncateIndex);
				return this;
			}
			return this;
		}

		public VdiskPerformanceDataPoints fromJson(String json) {
			return new Gson().fromJson(json, VdiskPerformanceDataPoints.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Helper class to de-serialize qos host stats
	 */
	public static class HostPerformanceDataPoints {
		private static Gson gson = new GsonBuilder().registerTypeAdapter(
				Date.class, new JsonSerializer<Date>() {
					public JsonElement serialize(Date src, Type typeOfSrc,
							JsonSerializationContext context) {
						return src == null ? null : new JsonPrimitive(src
								.getTime());
					}
				}).registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
					@Override
					public Date deserialize(JsonElement json, Type typeOfJson,
							JsonDeserializationContext context)
							throws JsonParseException {
						// The host variant builds a java.sql.Timestamp, a Date subclass.
						// Date-typed fields parsed here therefore hold Timestamp instances.
						return json == null ? null : new Timestamp(json
								.getAsLong());
					}
				}).create();

		public List<PerfStatsNormalizedHostDataPoint> list = new ArrayList<>();

		public HostPerformanceDataPoints() {
		}

		public HostPerformanceDataPoints(
				List<PerfStatsNormalizedHostDataPoint> list) {
			this.list = list;
		}

		public HostPerformanceDataPoints truncateToFit(int roughLimit) {
			// only truncate when the limit is at least 2, truncating complex
			// time dim data to be too small (<2) is not useful.
			if (list.size() > roughLimit && roughLimit >= 2) {
				// keep the entries sharing the sample time of the border one,
				// cut at the first change of sample time after the limit
				int truncateIndex = list.size();
				PerfStatsNormalizedHostDataPoint[] array = list
						.toArray(new PerfStatsNormalizedHostDataPoint[0]);
				for (int i = roughLimit; i < list.size(); i++)
					if (!(array[i-1].sample_ts.equals(array[i].sample_ts))) {
						truncateIndex = i;
						break;
					}
				list = list
						.subList(0, truncateIndex);
				return this;
			}
			return this;
		}

		public HostPerformanceDataPoints fromJson(String json) {
			return gson.fromJson(json, HostPerformanceDataPoints.class);
		}

		public String toJson() {
			return gson.toJson(this);
		}
	}

	/**
	 * Get a list of system stats starting at beginTime a limit how many will be
	 * returned.
	 */
	public String getSystemPerformanceDataPoints(long beginTime, long endTime) throws PersistenceException {
		// Fetch up to UPPER_DATA_LIMIT rows (seven times ROUGH_DATA_LIMIT, so 17500 with the
		// default 2500), then trim to about ROUGH_DATA_LIMIT. A large backlog can then be drained
		// in bounded chunks without skipping data.
		List<SystemPerformanceDataPoint> l = (List) new GetSystemPerformanceDataPoints(beginTime, endTime, UPPER_DATA_LIMIT)
				.execute();
		SystemPerformanceDataPoints dataPoints = new SystemPerformanceDataPoints(l);
		dataPoints = dataPoints.truncateToFit(ROUGH_DATA_LIMIT);

		return dataPoints.toJson();

	}

	/**
	 * Write the given system stats and return the sample time of the last one
	 */
	public long updateSystemPerformanceDataPoints(String jsonDataPoints) throws PersistenceException {

		SystemPerformanceDataPoints dataPoints = new SystemPerformanceDataPoints().fromJson(jsonDataPoints);
		long latestTimestamp = 0;

		// The returned time is that of the last row in list order, not the maximum. It is 0 when
		// the list is empty. If any row's write throws, the exception propagates and no timestamp
		// is returned.
		for (SystemPerformanceDataPoint dataPoint : dataPoints.list) {
			latestTimestamp = dataPoint.getSampleTime();
			new SetSystemPerformanceDataPoint(dataPoint).execute();
		}

		return latestTimestamp;
	}

	/**
	 * Get a list of SVG stats starting at beginTime a limit how many will be
	 * returned.
	 */
	public String getSvgPerformanceDataPoints(long beginTime, long endTime) throws PersistenceException {
		List<PerfStatsNormalizedSvgDataPoint> l = (List) new GetPerfStatsSvgForSync(beginTime, endTime, UPPER_DATA_LIMIT)
				.execute();
		SvgPerformanceDataPoints dataPoints = new SvgPerformanceDataPoints(l);
		dataPoints = dataPoints.truncateToFit(ROUGH_DATA_LIMIT);

		return dataPoints.toJson();
	}

	/**
	 * Batch insert the given SVG stats and return the sample time of the last one
	 */
	public long updateSvgPerformanceDataPoints(String jsonDataPoints) throws PersistenceException {

		SvgPerformanceDataPoints dataPoints = new SvgPerformanceDataPoints().fromJson(jsonDataPoints);

		long latestTimestamp = 0;

		List<BatchInsertableDataPoint> dps = new ArrayList<>();
		for (PerfStatsNormalizedSvgDataPoint dataPoint : dataPoints.list) {
			latestTimestamp = dataPoint.sample_ts.getTime();
			dps.add(dataPoint);
		}
		// The whole list goes in one batch insert. Unlike the host path, there is no check for an
		// empty list here.
		DatabaseTransaction.doBatchInsert(dps, "svg_perf_stats", true,
				Log.Message.STATS_INSERT_SVG_DATAPOINT_FAILED);

		return latestTimestamp;
	}

	/**
	 * Get a list of VM stats starting at beginTime a limit how many will be
	 * returned.
	 */
	public String getVmPerformanceDataPoints(long beginTime, long endTime) throws PersistenceException {
		List<VmPerformanceDataPoint> l = (List) new GetVmPerformanceDataPoints(beginTime, endTime, UPPER_DATA_LIMIT)
				.execute();
		VmPerformanceDataPoints dataPoints = new VmPerformanceDataPoints(l);
		dataPoints = dataPoints.truncateToFit(ROUGH_DATA_LIMIT);

		return dataPoints.toJson();
	}

	/**
	 * Write the given VM stats and return the sample time of the last one
	 */
	public long updateVmPerformanceDataPoints(String jsonDataPoints) throws PersistenceException {

		VmPerformanceDataPoints dataPoints = new VmPerformanceDataPoints().fromJson(jsonDataPoints);
		long latestTimestamp = 0;

		for (VmPerformanceDataPoint dataPoint : dataPoints.list) {
			latestTimestamp = dataPoint.sample_ts;
			new SetVmPerformanceDataPoint(dataPoint).execute();
		}

		return latestTimestamp;
	}

	/**
	 * Get a list of Replication stats starting at beginTime a limit how many
	 * will be returned.
	 */
	public String getReplPerformanceDataPoints(long beginTime, long endTime)
			throws PersistenceException {
		List<ReplPerformanceDataPoint> l = (List) new GetReplPerformanceDataPoints(beginTime, endTime, UPPER_DATA_LIMIT).execute();
		ReplPerformanceDataPoints dataPoints = new ReplPerformanceDataPoints(l);
		dataPoints = dataPoints.truncateToFit(ROUGH_DATA_LIMIT);

		return dataPoints.toJson();

	}

	/**
	 * Write the given Replication stats and return the sample time of the last one
	 */
	public long updateReplPerformanceDataPoints(String jsonDataPoints) throws PersistenceException {

		ReplPerformanceDataPoints dataPoints = new ReplPerformanceDataPoints().fromJson(jsonDataPoints);
		long latestTimestamp = 0;

		for (ReplPerformanceDataPoint dataPoint : dataPoints.list) {
			latestTimestamp = dataPoint.sample_ts;
			new SetReplPerformanceDataPoint(dataPoint).execute();
		}

		return latestTimestamp;
	}

	/**
	 * Get a list of Vdisk stats starting at beginTime a limit how many will be
	 * returned.
	 */
	public String getVdiskPerformanceDataPoints(long beginTime, long endTime)
			throws PersistenceException {
		List<VdiskPerformanceDataPoint> l = (List) new GetVdiskPerformanceDataPoints(beginTime, endTime,
				UPPER_DATA_LIMIT).execute();
		VdiskPerformanceDataPoints dataPoints = new VdiskPerformanceDataPoints(l);
		dataPoints = dataPoints.truncateToFit(ROUGH_DATA_LIMIT);

		return dataPoints.toJson();

	}

	/**
	 * Write the given Vdisk stats and return the sample time of the last one
	 */
	public long updateVdiskPerformanceDataPoints(String jsonDataPoints)
			throws PersistenceException {

		VdiskPerformanceDataPoints dataPoints = new VdiskPerformanceDataPoints().fromJson(jsonDataPoints);
		long latestTimestamp = 0;

		for (VdiskPerformanceDataPoint dataPoint : dataPoints.list) {
			latestTimestamp = dataPoint.sample_ts;
			new SetVdiskPerformanceDataPoint(dataPoint).execute();
		}

		return latestTimestamp;
	}

	/**
	 * Get a list of host stats starting at beginTime limited by how many will
	 * be returned.
	 */
	public String getHostPerformanceDataPoints(long beginTime, long endTime)
			throws PersistenceException {
		// Ascending order is required because truncateToFit groups rows by comparing each
		// sample_ts with its neighbour.
		List<PerfStatsNormalizedHostDataPoint> l = new GetPerfStatsHost().hostPerfStats(
				beginTime, endTime, DatabaseOperation.Ordering.ASCENDING, UPPER_DATA_LIMIT);

		HostPerformanceDataPoints dataPoints = new HostPerformanceDataPoints(l);
		dataPoints = dataPoints.truncateToFit(ROUGH_DATA_LIMIT);
		return dataPoints.toJson();

	}

	/**
	 * Batch insert the given host stats and return the sample time of the last one
	 */
	public long updateHostPerformanceDataPoints(String jsonDataPoints)
			throws PersistenceException {

		HostPerformanceDataPoints dataPoints = new HostPerformanceDataPoints().fromJson(jsonDataPoints);

		long latestTimestamp = 0;
		List<BatchInsertableDataPoint> dps = new ArrayList<>();
		for (PerfStatsNormalizedHostDataPoint dataPoint : dataPoints.list) {
			latestTimestamp = dataPoint.sample_ts.getTime();
			dps.add(dataPoint);
		}

		// The batch insert is skipped when nothing arrived. The method then returns 0.
		if (CollectionUtils.isNotEmpty(dps)) {
			DatabaseTransaction.doBatchInsert(dps, "host_perf_stats", true,
					Log.Message.STATS_INSERT_HOST_DATAPOINT_FAILED);
		}

		return latestTimestamp;
	}

	/**
	 * Get change rates for all snapshots on a vm starting after beginTime
	 * limited by how many will be returned.
	 */
	public String getVmChangeRateDataPoints(long beginTime, long endTime)
			throws PersistenceException {
		List<ChangeRateHistory> list = (List) new GetVmChangeRateDataPoints(beginTime, endTime, UPPER_DATA_LIMIT).execute();
		VmChangeRateDataPoints dataPoints = new VmChangeRateDataPoints(list);
		dataPoints = dataPoints.truncateToFit(ROUGH_DATA_LIMIT);

		return dataPoints.toJson();

	}

	/**
	 * Write change rates into the database and return the snapshot creation
	 * time of the last one
	 */
	public long updateVmChangeRateDataPoints(String jsonDataPoints)
			throws PersistenceException {

		long latestTimestamp = 0;

		VmChangeRateDataPoints dataPoints = new VmChangeRateDataPoints().fromJson(jsonDataPoints);

		// Covers both a JSON list that is null and one that is empty. In either case nothing is
		// written and 0 is returned.
		if (dataPoints.list != null && !dataPoints.list.isEmpty()) {
			ArrayList<BatchInsertableDataPoint> dps = new ArrayList<>();
			for (ChangeRateHistory dataPoint : dataPoints.list) {
				// The value tracked here is the snapshot creation time of the last entry, not a
				// sample time.
				latestTimestamp = dataPoint.snapshotCreationTime;
				dps.add(dataPoint);
			}
			DatabaseTransaction.doBatchInsert(dps, "vm_change_rate", true,
					Log.Message.STATS_SYNC_DATA_INSERT_CHANGE_RATE_DATAPOINT_FAILED);
		}

		return latestTimestamp;
	}

	/**
	 * Calculates the appropriate start time to make the call for getting data.
	 * 
	 * @param lastKnown
	 *            - the time of the latest{Anything}DataPoint that we are aware
	 *            of relative to the context
	 * 
	 * @return lastKnown if it doesn't take us beyond the current timestamp or
	 *         else we return the current timestamp
	 */
	public long getStartTime(long lastKnown) {

		// A lastKnown ahead of the local clock is pulled back to now. Because getEndTime reads the
		// clock later, begin never exceeds end. Example: lastKnown = now + 5000 gives now.
		long beginTime = lastKnown;
		long currentTimeMillis = System.currentTimeMillis();

		if (beginTime > currentTimeMillis) {
			beginTime = currentTimeMillis;
		}

		return beginTime;
	}

	/**
	 * Calculates the appropriate end time to make the call for getting data.
	 * 
	 * @param lastKnown
	 *            - the time of the latest{Anything}DataPoint that we are aware
	 *            of relative to the context (not used)
	 * 
	 * @return the current timestamp
	 */
	public long getEndTime(long lastKnown) {

		// lastKnown is ignored; the end is always the current time.
		return System.currentTimeMillis();
	}

	/**
	 * Helper class to de-serialize Deleted VM Records from JSON
	 */
	public static class DeletedVmRecordHelper {
		public List<DeletedVmRecord> list = new ArrayList<>();

		public DeletedVmRecordHelper() {
		}

		public DeletedVmRecordHelper(List<DeletedVmRecord> list) {
			this.list = list;
		}

		public DeletedVmRecordHelper truncateToFit(int roughLimit) {

			if (list.size() <= roughLimit) {
				return this;
			}
			list = list.subList(0, roughLimit);
			return this;
		}

		public DeletedVmRecordHelper fromJson(String json) {
			return new Gson().fromJson(json, DeletedVmRecordHelper.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Helper class to de-serialize Deleted Snapshot Records from JSON
	 */
	public static class DeletedSnapshotRecordHelper {
		public List<DeletedSnapshotRecord> list = new ArrayList<>();

		public DeletedSnapshotRecordHelper() {
		}

		public DeletedSnapshotRecordHelper(List<DeletedSnapshotRecord> list) {
			this.list = list;
		}

		public DeletedSnapshotRecordHelper truncateToFit(int roughLimit) {

			if (list.size() <= roughLimit) {
				return this;
			}
			list = list.subList(0, roughLimit);
			return this;
		}

		public DeletedSnapshotRecordHelper fromJson(String json) {
			return new Gson().fromJson(json, DeletedSnapshotRecordHelper.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}
	
	/**
	 * Helper class to de-serialize Snapshot attribute Records from JSON
	 */
	public static class SnapshotsRecordHelper {
		public List<SnapshotAttributesDataPoint> list = new ArrayList<>();

		public SnapshotsRecordHelper() {
		}

		public SnapshotsRecordHelper(List<SnapshotAttributesDataPoint> list) {
			this.list = list;
		}

		public SnapshotsRecordHelper truncateToFit(int roughLimit) {

			if (list.size() <= roughLimit) {
				return this;
			}
			list = list.subList(0, roughLimit);
			return this;
		}

		public SnapshotsRecordHelper fromJson(String json) {
			return new Gson().fromJson(json, SnapshotsRecordHelper.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}
	
	/**
	 * Helper class to de-serialize VM Persistent Records from JSON
	 */
	public static class VmPersistentRecordHelper {
		public List<VmPersistentRecord> list = Lists.newArrayList();

		public VmPersistentRecordHelper() {
		}

		public VmPersistentRecordHelper(List<VmPersistentRecord> list) {
			this.list = list;
		}

		public VmPersistentRecordHelper truncateToFit(int roughLimit) {

			if (list.size() <= roughLimit) {
				return this;
			}
			list = list.subList(0, roughLimit);
			return this;
		}

		public VmPersistentRecordHelper fromJson(String json) {
			return new Gson().fromJson(json, VmPersistentRecordHelper.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}
	
	/**
	 * Helper class to de-serialize PhaseTimer Records from JSON
	 */
	public static class PhaseTimersRecordHelper {
		public List<PhaseTimerRecord> list = Lists.newArrayList();

		public PhaseTimersRecordHelper() {
		}

		public PhaseTimersRecordHelper(List<PhaseTimerRecord> list) {
			this.list = list;
		}

		public PhaseTimersRecordHelper truncateToFit(int roughLimit) {

			if (list.size() <= roughLimit) {
				return this;
			}
			list = list.subList(0, roughLimit);
			return this;
		}

		public PhaseTimersRecordHelper fromJson(String json) {
			return new Gson().fromJson(json, PhaseTimersRecordHelper.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}
	
	/**
	 * Helper class to de-serialize PhaseTimer Records from DPs
	 */
	public static class PhaseTimerDataPoints {
		public List<PhaseTimerDataPoint> timerDps = Lists.newArrayList();
		public List<PhaseTimerPhaseDataPoint> phaseDps = Lists.newArrayList();

		public PhaseTimerDataPoints() {
		}

		public PhaseTimerDataPoints(List<PhaseTimerDataPoint> timerDps, List<PhaseTimerPhaseDataPoint> phaseDps) {
			this.timerDps = timerDps;
			this.phaseDps = phaseDps;
		}

		/**
		 * Timers and their phase rows are cut at the same point. phaseDps must list phases in the
		 * same timer order as timerDps, each timer's phases together. Example: timer ids
		 * [10,11,12] with roughLimit 2 give endTimerDpId 12. Phases [10,10,11,12] are then cut to
		 * the first three.
		 */
		public PhaseTimerDataPoints truncateToFit(int roughLimit) {
			if (timerDps.size() <= roughLimit) {
				return this;
			}
			// match phase and timer entries together, truncate them together
			long endTimerDpId = timerDps.get(roughLimit).getId();
			timerDps = timerDps.subList(0, roughLimit);
			int phaseIndex;
			// If no phase belongs to the first dropped timer, phaseIndex ends at phaseDps.size()
			// and every phase is kept. Any phases of dropped timers after that are then kept as
			// well.
			for (phaseIndex = 0; phaseIndex < phaseDps.size(); phaseIndex++) {
				if (phaseDps.get(phaseIndex).getPhaseTimerStatsId() == endTimerDpId) {
					break;
				}
			}
			phaseDps = phaseDps.subList(0, phaseIndex);
			return this;
		}

		public PhaseTimerDataPoints fromJson(String json) {
			return new Gson().fromJson(json, PhaseTimerDataPoints.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}
	}	
	
	/**
	 * Update the list of VMs that should never be resurrected
	 * 
	 */
	public long updateDeletedVmRecords(String jsonData) {

		long latestTimestamp = 0;
		DeletedVmRecordHelper helper = new DeletedVmRecordHelper()
				.fromJson(jsonData);
		// A failed write is logged and stops the loop. That record and the ones after it are left
		// for a later sync.
		for (DeletedVmRecord dataPoint : helper.list) {
			try {
				new SetDeletedVm(dataPoint).execute();
			} catch (PersistenceException e) {
				Log.log(Log.Message.HA_SYNC_DELETED_VM_RECORD_FROM_PEER_FAILED,
						new Object[]{e.toString()});
				return latestTimestamp;
			}
			// The timestamp advances only after this record's write succeeded. A later sync
			// starting from the returned time therefore resends any record that failed.
			latestTimestamp = dataPoint.getTimestampInMs();
		}
		return latestTimestamp;
	}

	/**
	 * Update the list of Snapshots that should never be resurrected
	 * 
	 */
	public long updateDeletedSnapshotRecords(String jsonData) {

		long latestTimestamp = 0;
		DeletedSnapshotRecordHelper helper = new DeletedSnapshotRecordHelper()
				.fromJson(jsonData);
		for (DeletedSnapshotRecord dataPoint : helper.list) {
			try {
				new SetDeletedSnapshot(dataPoint).execute();
			} catch (PersistenceException e) {
				Log.log(Log.Message.HA_SYNC_DELETED_SNAPSHOT_RECORD_FROM_PEER_FAILED,
						new Object[]{e.toString()});
				return latestTimestamp;
			}
			latestTimestamp = dataPoint.getTimestampInMs();
		}
		return latestTimestamp;
	}

	/**
	 * Set Old VM perf stats
	 * 
	 */
	public long updateOldVmPerfStats(String jsonData) throws PersistenceException {
		long latestTimestamp = 0;
		// A blank payload writes nothing and returns 0.
		if (!StringUtils.isBlank(jsonData)) {
			OldVmPerfStatContainer container = OldVmPerfStatContainer
					.fromJson(jsonData);
			// A missing container or a timestamp of zero or less is treated as nothing to sync,
			// and 0 is returned. A positive timestamp with null records is an error, not an empty
			// batch.
			if ((container != null) && (container.getTimestamp() > 0)) {
				if (container.getRawRecords() == null) {
					throw new IllegalStateException("records object is null");
				}
				latestTimestamp = container.getTimestamp();
				// The records are copied into an ArrayList, which is the form SetOldVmPerfStats is
				// given here.
				ArrayList<OldVmPerfStat> records = new ArrayList<>();
				records.addAll(container.getRawRecords());
				new SetOldVmPerfStats(latestTimestamp, records).execute();
			}
		}
		return latestTimestamp;
	}

	/**
	 * Set Old Vd perf stats
	 * 
	 */
	public long updateOldVdPerfStats(String jsonData) throws PersistenceException {
		long latestTimestamp = 0;
		if (!StringUtils.isBlank(jsonData)) {
			OldVdPerfStatContainer container = OldVdPerfStatContainer
					.fromJson(jsonData);
			// Same rules as updateOldVmPerfStats. Blank input or a non-positive timestamp gives 0,
			// and null records with a positive timestamp throw.
			if ((container != null) && (container.getTimestamp() > 0)) {
				if (container.getRawRecords() == null) {
					throw new IllegalStateException("records object is null");
				}
				latestTimestamp = container.getTimestamp();
				ArrayList<OldVdPerfStat> records = new ArrayList<>();
				records.addAll(container.getRawRecords());
				new SetOldVdPerfStats(latestTimestamp, records).execute();
			}
		}
		return latestTimestamp;
	}
	
	/**
	 * Set VM Snapshot records 
	 * 
	 */
	public long updateSnapshots(String jsonData) throws PersistenceException {
		SnapshotsRecordHelper helper = new SnapshotsRecordHelper().fromJson(jsonData);
		long latestTimestamp = 0;
		logger.debug("updateSnapshots " + helper.list.size() + " snapshot to insert.");

		for (SnapshotAttributesDataPoint dataPoint : helper.list) {
			// insert each record one at a time, keeping the last database updated timestamp
			new SetSnapshotAttributesDataPoint(DatabaseOperation.DatabaseId.PerformanceDatabase).insertKeepLastDatabaseUpdatedTimeStamp(Collections.singletonList(dataPoint));
			// The progress marker is the database last-update time of the last record in list
			// order, not a snapshot time.
			latestTimestamp = dataPoint.getDbLastUpdateTs();
		}
		return latestTimestamp;
	}
	
	/**
	 * Set VmPersistentRecords
	 * @param jsonData
	 * @throws PersistenceException
	 */
	public long updateVmPersistentRecords(String jsonData) throws PersistenceException {
		VmPersistentRecordHelper helper = new VmPersistentRecordHelper().fromJson(jsonData);
		long latestSeqNum = 0;
		logger.debug("updateVmPersistentRecords " + helper.list.size() + " record to insert.");

		for (VmPersistentRecord record : helper.list) {
			new SetVmPersistentRecords(record).insertRecord(true);
			// Progress is tracked by record id, not by time. The id of the last record in list
			// order is returned, or 0 when none arrived.
			latestSeqNum = record.getId();
		}
		return latestSeqNum;
	}
	
	/**
	 * Set PhaseTimer Info records 
	 * 
	 */
	public long updatePhaseTimersRecords(String jsonData) throws PersistenceException {
		PhaseTimersRecordHelper helper = new PhaseTimersRecordHelper().fromJson(jsonData);
		long latestId = 0;
		logger.debug("updatePhaseTimers " + helper.list.size() + " PhaseTimer records to insert.");

		for (PhaseTimerRecord record : helper.list) {
			new SetPhaseTimerStats().insertInfoRecord(record);
			// Progress is tracked by record id, the last in list order, or 0 when none arrived.
			latestId = record.getId();
		}
		return latestId;
	}
	
	/**
	 * Set PhaseTimer DPs
	 * @param jsonData
	 * @throws PersistenceException
	 */
	public long updatePhaseTimerStats(String jsonData) throws PersistenceException {
		PhaseTimerDataPoints helper = new PhaseTimerDataPoints().fromJson(jsonData);
		long latestId = 0;
		
		// One cursor walks phaseDps across all timers. Each timer takes the unbroken run of phases
		// whose stats id equals its own id. This depends on the ordering that truncateToFit keeps.
		// A phase out of that order stops every later timer's run, so no phase after it is
		// attached. A timer with no phases is still inserted, with an empty list.
		int phaseId = 0;
		for (PhaseTimerDataPoint timerDp : helper.timerDps) {
			List<PhaseTimerPhaseDataPoint> phases = new ArrayList<>();
			while (phaseId < helper.phaseDps.size() &&
					helper.phaseDps.get(phaseId).getPhaseTimerStatsId() == timerDp.getId()) {
				phases.add(helper.phaseDps.get(phaseId));
				phaseId++;
			}
			PhaseTimerStatsPack pack = new PhaseTimerStatsPack(timerDp, phases);
			new SetPhaseTimerStats().insertDatapoints(pack);
			// Returns the id of the last timer in list order, or 0 when no timers arrived.
			latestId = timerDp.getId();
		}
		return latestId;
	}
}
