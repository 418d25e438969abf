/*
 * Builds the series behind the UI trend graphs for a virtual disk, a virtual machine or the whole
 * datastore. getTrendDataList fills in any missing time bounds, checks them, reads the stored
 * samples for one page window in ascending order and turns each into a TrendDataSo through
 * newTrendDataPoint. getRealtimeTrendData does the same for the single current sample from the
 * real-time collector, or returns a placeholder point while the collector is not ready. Both send
 * latency series through filterOutAbnormalLatencies, which on its first call on an instance
 * replaces the built-in HIGH_LATENCY_MS with the configured threshold.
 */
package com.pelvemex.management;

import static com.pelvemex.api.rest.util.Util.toMetric;
import static com.pelvemex.management.FakeStub.FAKE_ALL;
import static com.pelvemex.management.FakeStub.FAKE_REALTIME_TREND_STATS;
import static com.pelvemex.util.Log.Message.*;
import static com.pelvemex.util.Util.addHours;
import static com.pelvemex.util.Util.isRealstoreAcceptingFiles;
import static com.pelvemex.util.Util.toObjectType;

import com.pelvemex.FakeStubs;
import com.pelvemex.api.rest.util.Util.Metric;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.RealTimeCollector;
import com.pelvemex.db.DatabaseOperation.Ordering;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsSystem;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.management.PelvemexSystem.OperationFailedException;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.platform.dataTransfer.TrendDataListSo;
import com.pelvemex.platform.dataTransfer.TrendDataSo;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util.ObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PelvemexSystemGraphs {
	private Credentials credentialsProvider = null;

	/**
	 * Constructor used to specify a specific credentials provider
	 *
	 * @param credentialsProvider the credentials provider to use
	 */
	public PelvemexSystemGraphs(Credentials credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}

	/** Management log. */
	private static final Logger logger = Logger.getLogger("management");

	/**
	 * Both public methods call this after conversion to decide whether the latency filter applies.
	 */
	protected boolean isLatencyGraph(InParamSo param) {
		Metric metric = toMetric(param.metric);
		return metric.equals(Metric.LATENCY);
	}

	// 1.5[s]
	protected long HIGH_LATENCY_MS = 1500 + 1;

	/**
	 * Points with total below the threshold are kept and the rest are dropped, but the filtered
	 * list is returned only when 1 to 4 points were dropped. For example, 100 points with 3 over
	 * the limit give 97 points, while 100 points with 6 over the limit come back as all 100. A
	 * null or empty list is returned as is.
	 */
	protected ArrayList<TrendDataSo> filterOutAbnormalLatencies(ArrayList<TrendDataSo> datapoints) {
		if ((datapoints == null) || (datapoints.size() == 0)) {
			return datapoints;
		}

		ArrayList<TrendDataSo> filteredDatapoints = new ArrayList<TrendDataSo>();
		ArrayList<TrendDataSo> droppedDatapoints = new ArrayList<TrendDataSo>();

		// The starting value 1501 works as a marker for "not yet read", so the configured
		// "plot.latency.ms" is loaded on the first call. If the configured value is itself 1501,
		// it is read again on every call.
		if (HIGH_LATENCY_MS == 1500+1) {
			HIGH_LATENCY_MS = Constants.getAsLong("plot.latency.ms");
		}

		for (TrendDataSo trendDataSo : datapoints) {
			// The comparison is strict, so a total equal to the threshold is dropped. A total of
			// -1 left by newTrendDataPoint is always kept.
			if (trendDataSo.total < HIGH_LATENCY_MS) {
				filteredDatapoints.add(trendDataSo);
			} else {
				droppedDatapoints.add(trendDataSo);
			}
		}

		// A handful of outliers is treated as noise and logged. When none or many points are
		// dropped, the series is kept whole.
		if ((0 < droppedDatapoints.size()) && (droppedDatapoints.size() < 5)) {
			Log.log(DUMP_ABNORMAL_LATENCIES_DROPPED,
					HIGH_LATENCY_MS, datapointsToJson(droppedDatapoints));
			return filteredDatapoints;
		}

		return datapoints;
	}

	/**
	 * The JSON of each point is joined with no separator. It is only used for the dropped-points
	 * log message.
	 */
	protected String datapointsToJson(ArrayList<TrendDataSo> datapoints) {
		StringBuilder s = new StringBuilder();
		for (TrendDataSo trendDataSo : datapoints) {
			s.append(trendDataSo.toJson());
		}
		return s.toString();
	}

	/**
	 * Sets a to d to 0 and total to -1 before dp.buildTrendDataSo fills in the values for the
	 * chosen metric. Any field the sample does not assign keeps these defaults. The timestamp
	 * always comes from sample_ts.
	 */
	private TrendDataSo newTrendDataPoint(PerfStatsNormalizedDataPoint dp, InParamSo param)
			throws OperationFailedException {
		TrendDataSo so = new TrendDataSo();
		so.d = 0;
		so.c = 0;
		so.b = 0;
		so.a = 0;
		so.total = -1;
		so.timestamp = dp.sample_ts;

		Metric metric = toMetric(param.metric);
		dp.buildTrendDataSo(so, metric);

		return so;
	}

	// FIXME: maybe I can do this more elegantly using Java8 lambdas
	ArrayList<PerfStatsNormalizedDataPoint> upcastToPerfStatsNormalizedDataPointVd(
			ArrayList<PerfStatsNormalizedVdDataPoint> vds) {
		// Copies the list element by element, keeping order, because an ArrayList of a subtype
		// cannot be used as an ArrayList of PerfStatsNormalizedDataPoint. The VM and system
		// variants below do the same for their types.
		ArrayList<PerfStatsNormalizedDataPoint> s = new ArrayList<PerfStatsNormalizedDataPoint>();
		Iterator<PerfStatsNormalizedVdDataPoint> itr = vds.iterator();
		while (itr.hasNext()) {
			PerfStatsNormalizedDataPoint dp = (PerfStatsNormalizedDataPoint) itr.next();
			s.add(dp);
		}
		return s;
	}

	// FIXME: maybe I can do this more elegantly using Java8 lambdas
	ArrayList<PerfStatsNormalizedDataPoint> upcastToPerfStatsNormalizedDataPointVm(
			ArrayList<PerfStatsNormalizedVmDataPoint> vms) {
		ArrayList<PerfStatsNormalizedDataPoint> s = new ArrayList<PerfStatsNormalizedDataPoint>();
		Iterator<PerfStatsNormalizedVmDataPoint> itr = vms.iterator();
		while (itr.hasNext()) {
			PerfStatsNormalizedDataPoint dp = (PerfStatsNormalizedDataPoint) itr.next();
			s.add(dp);
		}
		return s;
	}

	// FIXME: maybe I can do this more elegantly using Java8 lambdas
	ArrayList<PerfStatsNormalizedDataPoint> upcastToPerfStatsNormalizedDataPointS(
			ArrayList<PerfStatsNormalizedSystemDataPoint> vss) {
		ArrayList<PerfStatsNormalizedDataPoint> s = new ArrayList<PerfStatsNormalizedDataPoint>();
		Iterator<PerfStatsNormalizedSystemDataPoint> itr = vss.iterator();
		while (itr.hasNext()) {
			PerfStatsNormalizedDataPoint dp = (PerfStatsNormalizedDataPoint) itr.next();
			s.add(dp);
		}
		return s;
	}

	/**
	 * Returns the points for one page of the requested range, in ascending time order, and echoes
	 * the resolved time parameters. A null inParam, a reversed range or page, an unsupported
	 * object type, a null result or a persistence error each raise OperationFailedException.
	 */
	public TrendDataListSo getTrendDataList(InParamSo inParam) throws OperationFailedException {
		if (inParam == null) {
			throw OperationFailedException
					.createInstance("getTrendDataList", UI_GET_TREND_DATA_FAILED_MISSING_PARAMS);
		}

		// The defaults are written back into the caller's inParam. Example: with no timestamps,
		// totalDuration 24 and pageDuration 6 at 12:00, the range runs from 12:00 the day before
		// to 12:00 today, and the page runs from 12:00 to 18:00 the day before.
		if (inParam.endTimestamp == null) {
			inParam.endTimestamp = new Date();
		}
		if (inParam.startTimestamp == null) {
			inParam.startTimestamp = addHours(inParam.endTimestamp, -inParam.totalDuration);
		}

		if (inParam.pageStartTimestamp == null) {
			inParam.pageStartTimestamp = inParam.startTimestamp;
		}
		if (inParam.pageEndTimestamp == null) {
			inParam.pageEndTimestamp = addHours(inParam.pageStartTimestamp, inParam.pageDuration);
		}

		// Only the order within each pair is checked, and equal start and end are allowed. The
		// page window is not checked against the overall range.
		if (inParam.startTimestamp.getTime() > inParam.endTimestamp.getTime())
		{
			throw OperationFailedException
				.createInstance("getTrendDataList", UI_GET_TREND_DATA_FAILED_INVALID_TIME_RANGE,
								inParam.startTimestamp.toString(), inParam.endTimestamp.toString());
		}
		if (inParam.pageStartTimestamp.getTime() > inParam.pageEndTimestamp.getTime())
		{
			throw OperationFailedException
				.createInstance("getTrendDataList", UI_GET_TREND_DATA_FAILED_INVALID_PAGE_TIME_RANGE,
								inParam.pageStartTimestamp.toString(), inParam.pageEndTimestamp.toString());
		}

		ObjectType objectType = toObjectType(inParam.objType);
		ArrayList<PerfStatsNormalizedDataPoint> dataPoints = null;

		try {
			switch (objectType) {
			case VIRTUAL_DISK:
				// Virtual-disk samples are selected by both parentId and id. Virtual-machine
				// samples use only id, and datastore samples use neither.
				ArrayList<PerfStatsNormalizedVdDataPoint> tmpVd = new GetPerfStatsVd().vdPerfStats(
						inParam.pageStartTimestamp, inParam.pageEndTimestamp, Ordering.ASCENDING,
						0, inParam.parentId, inParam.id);
				dataPoints = upcastToPerfStatsNormalizedDataPointVd(tmpVd);
				break;
			case VIRTUAL_MACHINE:
				ArrayList<PerfStatsNormalizedVmDataPoint> tmpVm = new GetPerfStatsVm().vmPerfStats(
						inParam.pageStartTimestamp, inParam.pageEndTimestamp, Ordering.ASCENDING,
						0, inParam.id);
				dataPoints = upcastToPerfStatsNormalizedDataPointVm(tmpVm);
				break;
			case VIRTUAL_DATASTORE:
				ArrayList<PerfStatsNormalizedSystemDataPoint> tmp = new GetPerfStatsSystem()
						.systemPerfStats(inParam.pageStartTimestamp, inParam.pageEndTimestamp,
								Ordering.ASCENDING, 0);
				dataPoints = upcastToPerfStatsNormalizedDataPointS(tmp);
				break;
			default:
				throw OperationFailedException.createInstance("getTrendDataList",
						UI_GET_TREND_DATA_FAILED_INVALID_OBJECT_TYPE, objectType.toString());
			}
		} catch (OperationFailedException e) {
			throw e;
		} catch (PersistenceException e) {
			throw OperationFailedException.createInstance("getTrendDataList",
					UI_GET_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
		}

		TrendDataListSo trendDataList = new TrendDataListSo();

		if (dataPoints == null) {
			throw OperationFailedException.createInstance("getTrendDataList",
					UI_GET_TREND_DATA_FAILED_NULL_DATA_POINTS);
		}
		Iterator<PerfStatsNormalizedDataPoint> itr = dataPoints.iterator();
		while (itr.hasNext()) {
			PerfStatsNormalizedDataPoint dp = itr.next();
			TrendDataSo so = newTrendDataPoint(dp, inParam);
			trendDataList.list.add(so);
		}

		// Only the metric, durations and timestamps are copied into the response, so the client
		// sees the defaults that were chosen. objType and the ids are not copied.
		trendDataList.inParam.metric = inParam.metric;
		trendDataList.inParam.pageDuration = inParam.pageDuration;
		trendDataList.inParam.totalDuration = inParam.totalDuration;
		trendDataList.inParam.pageStartTimestamp = inParam.pageStartTimestamp;
		trendDataList.inParam.pageEndTimestamp = inParam.pageEndTimestamp;
		trendDataList.inParam.startTimestamp = inParam.startTimestamp;
		trendDataList.inParam.endTimestamp = inParam.endTimestamp;

		// Filtering runs after conversion because it reads the total that buildTrendDataSo sets.
		if (isLatencyGraph(inParam)) {
			trendDataList.list = filterOutAbnormalLatencies(trendDataList.list);
		}

		return trendDataList;
	}

	/**
	 * Returns a list of at most one point: the current sample, a placeholder, or nothing when no
	 * sample exists.
	 */
	public TrendDataListSo getRealtimeTrendData(InParamSo inParam)
			throws OperationFailedException {

		// With fake stubs enabled, generated data is returned instead, with pageSize forced to 1
		// to match the single realtime point.
		if (FAKE_REALTIME_TREND_STATS || FAKE_ALL) {
			inParam.pageSize = 1;
			return FakeStubs.singleton.getTrendDataListFake(inParam);
		}

		ObjectType objectType = toObjectType(inParam.objType);

		// While the collector is not ready, one point is returned with a to c set to 0 and no
		// timestamp. This placeholder skips both the file-store check and the latency filter.
		if (!Collector.getCollector().isReady()) {
			TrendDataListSo trendDataList = new TrendDataListSo();
			TrendDataSo td = new TrendDataSo();
			td.c = 0;
			td.b = 0;
			td.a = 0;
			trendDataList.list.add(td);
			return trendDataList;
		}

		if (!isRealstoreAcceptingFiles()) {
			throw OperationFailedException.createInstance("getOneTrendData",
					UI_GET_REALTIME_TREND_DATA_FAILED_FS_DOWN);
		}

		PerfStatsNormalizedDataPoint dp = null;
		try {
			switch (objectType) {
			case VIRTUAL_DISK:
				dp = RealTimeCollector.getRealTimeCollector().vdPerfStatsCurrent(inParam.parentId,
						inParam.id);
				break;
			case VIRTUAL_MACHINE:
				dp = RealTimeCollector.getRealTimeCollector().vmPerfStatsCurrent(inParam.id);
				break;
			case VIRTUAL_DATASTORE:
				dp = new GetPerfStatsSystem().systemPerfStatsCurrent();
				break;
			default:
				throw OperationFailedException.createInstance("getOneTrendData",
						UI_GET_REALTIME_TREND_DATA_FAILED_INVALID_OBJECT_TYPE,
						objectType.toString());
			}
		} catch (OperationFailedException e) {
			throw e;
		} catch (Exception e) {
			throw OperationFailedException.createInstance("getOneTrendData",
					UI_GET_REALTIME_TREND_DATA_FAILED_PERSISTENCE_EXCEPTION, e);
		}

		TrendDataListSo trendDataList = new TrendDataListSo();
		// A null sample gives an empty list rather than an error.
		if (dp != null) {
			// wrap single stat entry into a list
			TrendDataSo td = newTrendDataPoint(dp, inParam);
			trendDataList.list.add(td);
		}

		if (isLatencyGraph(inParam)) {
			trendDataList.list = filterOutAbnormalLatencies(trendDataList.list);
		}

		return trendDataList;
	}
}
