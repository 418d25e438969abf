package com.pelvemex.api.perfmon;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.custom.CoyoteTrafficMonitor;
import com.pelvemex.api.custom.CoyoteTrafficMonitor.RequestStatRecord;
import com.pelvemex.api.custom.CoyoteTrafficMonitor.RequestStats;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This is the API REST server-level performance statistics collection and aggregation service.
 * It is responsible for periodically collecting recorded request statistics from 
 * the custom Coyote traffic monitor utility, and aggregate the stats based on
 * API name and query string parameters. 
 * 
 */
public class ApiPerformanceMonitoringService implements ManagementService {
    
	/** The logger. */
	private static Logger logger = Logger.getLogger("api");
	
	/**
	 * Configuration key for the collection interval, in minutes, as used by the timer setup below.
	 */
	public static final String PERF_STATS_COLLECION_PERIOD = "pelvemex.web.performance.collection.interval";    
	
	/** The interval of the peak calculation, in minutes. */
	private static final int  PEAK_DATA_INTERVAL = 10; // 10 mins
	/**
	 * In minutes. The write task runs at the top of each hour.
	 */
	private static final int  WRITE_STATS_FREQUENCY = 60; // every hour
	
	/** The name of the file where the stats are written into from memory.*/
	public static final String STATS_FILENAME = "restApiStats.json";
	/**
	 * The name of this service.
	 */
	public static final String SERVICE_NAME = "ApiPerformanceMonitoringService";
	
	// the unique instance of this singleton class
	private static ApiPerformanceMonitoringService singletonInstance = null;
	
    /**
     * Gets the unique instance of the ApiPerformanceMonitoringService class.
     *
     * @return the instance
     */
    public static ApiPerformanceMonitoringService getInstance() {
		
		// double check locking mechanism to ensure only a single
		// ApiPerformanceMonitoringService object can be instantiated
		if (singletonInstance == null) {
			synchronized (ApiPerformanceMonitoringService.class) {
				if (singletonInstance == null) {
					singletonInstance = new ApiPerformanceMonitoringService();					
				}
			}
		}
		return singletonInstance;
	}
	
	protected static Map<String, AggregatedTrafficData> restApiStatTable;
    private Timer collectionTimer;
    private int droppedStatRecordNum;
    private Date collectionStartTime;
    private int perfCollectionInterval;

    @Override
    public void onServerStart() throws Exception {
        Log.log(Log.Message.SERVICE_STARTING, new Object[]{SERVICE_NAME});
        // Each start begins with an empty table and a zero dropped count.
        restApiStatTable = new HashMap<String, AggregatedTrafficData>();
        droppedStatRecordNum = 0;
        
        perfCollectionInterval = Constants.getAsInt(PERF_STATS_COLLECION_PERIOD);
        
        // need to ensure the collection is aligned with the wall clock, instead of server start time.
        // Do this by compute the time interval from the start to the next scheduled interval.
        //
        int currentMinute = Calendar.getInstance().get(Calendar.MINUTE);

        // A java.util.Timer runs all four tasks on one background thread, so they never run at the
        // same time as each other.
        collectionTimer = new Timer();
        collectionStartTime = new Date();
        // Aligns the first run to the wall clock. For example, with a 15-minute interval at minute
        // 37, 37 % 15 = 7 and 15 - 7 = 8, so the first run is at :45. At an exact multiple this
        // waits a full interval instead of 0. An interval of 0 throws ArithmeticException.
        int remainingMinutes = perfCollectionInterval - (currentMinute % perfCollectionInterval);
        // The long literal keeps the minute-to-millisecond product in long arithmetic.
        long delay = remainingMinutes * 60 * 1000L;
        // the perform collection task is used to aggregated collected perf records 
        // and store the aggregated stats in a memory table. 
        logger.debug(String.format("%d minutes left until next interval collection.", remainingMinutes));
        collectionTimer.scheduleAtFixedRate(new PerfStatsCollectionTask(), delay, perfCollectionInterval * 60 * 1000L);
        // perform peak stats calculation
        collectionTimer.scheduleAtFixedRate(new PeakPerfStatCalculationTask(), 0, PEAK_DATA_INTERVAL * 60 * 1000);
        // every hour, we log the memory stats
        remainingMinutes = WRITE_STATS_FREQUENCY - (currentMinute  % WRITE_STATS_FREQUENCY);
        delay = remainingMinutes * 60 * 1000L;
        // 3,600,000 ms, which fits in an int.
        collectionTimer.scheduleAtFixedRate(new WritePerfStatsTask(), delay, 1000 * 60 * WRITE_STATS_FREQUENCY);
        // reset the memory stats once every day at 02:04.
        Calendar calStart = new GregorianCalendar();
        calStart.setTime(new Date());
        calStart.set(Calendar.HOUR_OF_DAY, 2);  // 2:04am
        calStart.set(Calendar.MINUTE, 4);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);
        // If 02:04 today is now or already past, the first reset moves to tomorrow, so it is not
        // run at once.
        if (!calStart.getTime().after(new Date()))
            // advanced to next calendar day if current time has passed the reset time. 
            calStart.add(Calendar.DAY_OF_MONTH, 1);
        Date resetTime = calStart.getTime();
        logger.debug("Next stats reset is at " + resetTime);
        // Fixed-delay scheduling with a period of 86,400,000 ms, which fits in an int.
        collectionTimer.schedule(new ResetPerfStatsTask(), resetTime, 1000 * 60 * 60 * 24);      
        Log.log(Log.Message.SERVICE_STARTED, new Object[]{SERVICE_NAME});
    }
    @Override
    public void onServerStop() throws Exception {
        Log.log(Log.Message.SERVICE_STOPPING, new Object[]{SERVICE_NAME});
        if (collectionTimer != null) {
            // A cancelled Timer cannot take new tasks, so onServerStart builds a new one each
            // time.
            collectionTimer.cancel();
        }
        collectionTimer = null;
        Log.log(Log.Message.SERVICE_STOPPED, new Object[]{SERVICE_NAME});
    }


/**
 * The subclass runs periodically and is responsible of collecting accumulated request stats 
 * from Coyote traffic monitor and aggregate the stats based on the API signature.
 */
protected class PerfStatsCollectionTask extends TimerTask {

	/**
	 * Gets the accumulated request stats from the traffic monitor.
	 *
	 * @return the request stats
	 */
	protected RequestStats getRequestStats() {
		return CoyoteTrafficMonitor.getAccumulatedRequestStats();
	}
		
	/* (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		logger.debug("API performance stats collection starts.");

		// get the accumulated stat records from the traffic monitor and fold the
		// data into the aggregated performance data table. 
		RequestStats requestStats = getRequestStats();
		
		logger.debug("There are " + requestStats.getRequestStats().size() + " requests");
		// The lock covers the dropped count and every read or change of the table made by the
		// collection, peak, write and dump paths.
		synchronized (lock) {
			droppedStatRecordNum += requestStats.getDroppedRecordCount();
			for (RequestStatRecord rec : requestStats.getRequestStats()) {
	    		String api = rec.getRequestSignature();
	    		// A table entry is created on first sight of a signature and kept until the daily
	    		// reset clears the table.
	    		AggregatedTrafficData stat = restApiStatTable.get(api);
	    		if (stat == null) {
	    			stat = new AggregatedTrafficData();
	    			restApiStatTable.put(api, stat);
	    		}
	    		// update the cumulative, error stats.
	    		stat.update(rec);
	    	}
    	}
		logger.debug("API performance stats collection finished.");
	}
}

	class PeakPerfStatCalculationTask extends TimerTask {
		@Override
		public void run() {
			logger.debug("API performance peak stats calculation starts.");
			synchronized (lock) {
	    		for (AggregatedTrafficData stat : restApiStatTable.values()) {
	    			// update the peak stats.
	    			stat.computePeakData();
	    		}
	    	}
			logger.debug("API performance peak stats calculation finished.");
		}
	}
	class WritePerfStatsTask extends TimerTask {
		@Override
		public void run() {
	    	writeStats();
		}
	}
	class ResetPerfStatsTask extends TimerTask {
		@Override
		public void run() {
	    	resetStats();
		}
	}

/**
 * A single monitor shared by all timer tasks and the write and dump paths.
 */
private final Object lock = new Object();

protected void writeStats() {
	logger.info(String.format("Collection start time: %s, totalDroppedStatRecords=%d ",
			collectionStartTime, droppedStatRecordNum));

	synchronized (lock) {
		for (Entry<String, AggregatedTrafficData> entry : restApiStatTable.entrySet()) {
	    	AggregatedTrafficData stat = entry.getValue();
	    	// Entries with no recorded requests produce no log output.
	    	if (stat.cumulativeRequestCount == 0) 
	    		continue;

	    	// handles
	    	//   8xx errors
	    	//   4xx and 5xx errors.    		
	    	if (stat.errorStatusTable.size() > 0) {
	    		StringBuffer buffer =new StringBuffer("Error responses for " + entry.getKey() + ": ");
	    		for (Entry<Long, Long> row : stat.errorStatusTable.entrySet()) {
	    			long statusCode = row.getKey();
	    			long count = row.getValue();
	    			buffer.append(String.format("%d=%d ", statusCode, count));
	    		}
	    		logger.info(buffer.toString());
	    	}
	    	//TODO: log peakTraffic and peakResponseTime.
	    	
	    	stat.hourlyLatencyHistogram.clear();
	    }
	}
}

protected Map<String, AggregatedTrafficData> getApiStatTable()  {
	return restApiStatTable;
}

/**
 * Write the current content of the aggregated stat data structure to the 
 * json file at the given output directory location. 
 *
 * @param outputDirectory the output directory
 * @throws IOException Signals that an I/O exception has occurred.
 */
public void dumpTojson(final File outputDirectory) throws IOException {
	final File file = new File(outputDirectory, STATS_FILENAME);
	logger.info("Writing stats to ETPH to location: " + file.getAbsolutePath());
	final XStream stream = new XStream(new JettisonMappedXmlDriver());
	final FileOutputStream out = new FileOutputStream(file);
	try {
	// These aliases set the top-level and per-API element names in the JSON output.
	stream.alias("StatCollectionInfo", DailyStatJson.class);
	stream.alias("StatRecord", ApiStatJson.class);
    final DailyStatJson dailyStat = new DailyStatJson();
    dailyStat.collectionStartTime = collectionStartTime;
    dailyStat.droppedStatRecordCount = droppedStatRecordNum;
    dailyStat.apiStats = new ArrayList<ApiStatJson>();
    // Seconds since collection start or the last reset. With 7200 requests over 3600 s the rate is
    // 2 per second. Fewer requests than elapsed seconds truncate to 0.
    long timeDelta = (System.currentTimeMillis() - collectionStartTime.getTime()) / 1000;
    
	synchronized (lock) {
		for (Entry<String, AggregatedTrafficData> entry : getApiStatTable().entrySet()) {
	    	final ApiStatJson jsonRec = new ApiStatJson();
	    	AggregatedTrafficData stat = entry.getValue();
	    	jsonRec.api = entry.getKey();
	    	jsonRec.cumulativeRequestCount= stat.cumulativeRequestCount;
	    	// A zero elapsed time gives a rate of 0 instead of dividing by zero.
	    	jsonRec.averageRequestRate = timeDelta == 0 ? 0 :  stat.cumulativeRequestCount/timeDelta;
			jsonRec.errorResponseStats = stat.errorStatusTable;
			jsonRec.latencyHistogram = stat.dailyLatencyHistogram;
	    	// Averages stay 0 for an entry with no requests, which also avoids dividing by zero.
	    	// Integer division truncates.
	    	if (stat.cumulativeRequestCount > 0) {
	    		jsonRec.averageRequestSize = stat.cumulativeRequestSize / stat.cumulativeRequestCount;
	    		jsonRec.averageResponseSize = stat.cumulativeResponseSize / stat.cumulativeRequestCount;
	    		jsonRec.averageResponseTime = stat.cumulativeResponseTime / stat.cumulativeRequestCount;
	    	}
	    	jsonRec.peakRequest = stat.peakTraffic;
	    	jsonRec.peakAverageResponseTime = stat.peakResponseTime;
	    	dailyStat.apiStats.add(jsonRec);
	    }			
		stream.toXML(dailyStat, out);
	}
	} finally {
		out.close();
	}
}

/**
 * reset the internal data structures.
 */
protected void resetStats() {
	logger.info("Reset API REST performance stats.");
	// Changes the existing Date in place rather than replacing the reference.
	synchronized (lock) {
		collectionStartTime.setTime(System.currentTimeMillis());
		restApiStatTable.clear();
		droppedStatRecordNum = 0;
	}
}

/**
 * get the stat data associated witht the API.
 *
 * @param api the api key
 * @return the stat data
 */
protected  AggregatedTrafficData getStatData(String api) {
	return restApiStatTable.get(api);
}

/**
 * A container that stores the peak average value and the time window at which the peak occurs
 */
private static class PeakData {
	protected Date peakTime;
	protected long peakValue;
	
	/**
	 * Instantiates a new peak data.
	 */
	public PeakData() {
		peakTime = new  Date();
		peakValue = 0;
	}
	
	/**
	 * Update.
	 *
	 * @param peakValue the peak value
	 */
	public void update(long peakValue) {
		this.peakValue = peakValue;
		// The recorded time is when the peak calculation ran, at the end of the window that set
		// the peak.
		this.peakTime = new Date();
	}
	
	/**
	 * Gets the peak time.
	 *
	 * @return the peak time
	 */
	public Date getPeakTime() {
		return peakTime;
	}
	
	/**
	 * Gets the peak value.
	 *
	 * @return the peak value
	 */
	public long getPeakValue() {
		return peakValue;
	}
}

/**
 * The Class StatHistogram.
 */
static class StatHistogram
{
	/** The Constant MAX_SLOTS. */
	protected final static int MAX_SLOTS = 32;
	/** The buckets. */
	protected int[] buckets;

	/**
	 * Floor log2.
	 *
	 * @param n the n
	 * @return the int
	 */
	public static int floorLog2(long n) { 
		// int is 32-bit.
		return n > 0 ? (int)Math.floor(Math.log(n)/Math.log(2)) : 0;
	}
	/**
	 * Instantiates a new stat histogram.
	 */
	public StatHistogram() { 
		buckets = new  int[MAX_SLOTS];
	};

	/**
	 * Adds the data.
	 *
	 * @param value the value
	 */
	public void addData(long value) {
		// Bucket index is floor(log2(value)). For example, 100 ms goes to bucket 6 and 1000 ms to
		// bucket 9. Values 0 and 1 both land in bucket 0.
		buckets[floorLog2(value)]++;
	}
	/**
	 * To compact string.
	 *
	 * @return the string
	 */
	public String toCompactString() 
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < MAX_SLOTS; i++) {
			char ch;
			if (buckets[i] == 0)
				ch = '-'; 
			else {
				// One character shows the order of magnitude of the bucket count. A count of 1
				// gives '0', 5 gives '2', and 1500 gives 'A', with letters continuing past 9.
				int log2Value = floorLog2(buckets[i]);
				if (log2Value < 10) // digit
					ch = (char)('0' + log2Value);
				else
					ch = (char)('A' + (log2Value - 10)); // alphabet
			}
			buffer.append(ch);
		}
		return buffer.toString();
	}
	
	/**
	 * Clear.
	 */
	public void clear() {
		for (int i = 0; i < MAX_SLOTS; i++) 
			buckets[i] = 0;
	}

}

/**
 * An object that stores the perf statistics of all REST API under a certain signature.
 */
protected static class AggregatedTrafficData {
	
	/** The request count at the last peak calculation. */
	protected long prevRequestCount;
	/**
	 * Cumulative response time as of the last peak calculation, the baseline for the next window's
	 * average.
	 */
	protected long prevResponseTime;
	protected long cumulativeRequestCount;        // the total number of observed calls
	protected long cumulativeRequestSize;           // the total number of bytes received
	protected long cumulativeResponseSize;          // the total number of bytes sent
	protected long cumulativeResponseTime;          // the total request processing time, in milliseconds.
	protected PeakData peakTraffic;                         // the peak request count in a peak calculation window
	protected PeakData peakResponseTime;                     // the peak latency -- highest average latency in a peak calculation window
	/**
	 * Holds only status codes of 400 and above.
	 */
	Map<Long, Long> errorStatusTable;  // the status code and count table
	protected String clientType;
	// histogram collection
	private StatHistogram hourlyLatencyHistogram = new StatHistogram();
	private StatHistogram dailyLatencyHistogram = new StatHistogram();

	/**
	 * Instantiates a new aggregated traffic data.
	 */
	public AggregatedTrafficData() {
		clear();
	}
	
	/**
	 * Clear.
	 */
	public void clear() {
		prevRequestCount  = 0;
		prevResponseTime = 0;
		
		cumulativeRequestCount = 0;
		cumulativeRequestSize = 0;
		cumulativeResponseSize = 0;
		cumulativeResponseTime = 0;
		
		hourlyLatencyHistogram.clear();
		dailyLatencyHistogram.clear();
		
		// New peak holders start at 0 and carry the time of this clear.
		peakTraffic = new PeakData();
		peakResponseTime = new PeakData();
		errorStatusTable = new HashMap<Long, Long>();
		clientType = "";
	}
	
private void update(RequestStatRecord stat) {
		cumulativeRequestCount++;
		cumulativeRequestSize += stat.getRequestSize();
		cumulativeResponseSize += stat.getResponseSize();
		cumulativeResponseTime+= stat.getRequestProcessingTime();
		hourlyLatencyHistogram.addData(stat.getRequestProcessingTime());
		dailyLatencyHistogram.addData(stat.getRequestProcessingTime());
		
		// The client type of the most recent record wins.
		clientType = stat.getClientType();

		// handles
    	//   8xx errors
    	//   4xx and 5xx errors.    		
		if (stat.getStatus() < 400) 
			return;

		Long value = errorStatusTable.get(stat.getStatus());
		if (value == null) 
			value = new Long(0);
		long oldValue = value;
		value = value + 1;
		errorStatusTable.put(stat.getStatus(), value);
	}

private void computePeakData() {
	// Requests seen since the previous peak calculation. For example, a cumulative count of 250
	// minus a previous count of 180 gives a 70-request window. An idle window returns early and
	// leaves the peaks and the baselines as they are.
	long requestCount = cumulativeRequestCount - prevRequestCount;
	if (requestCount == 0)
		return;

	// update the peak values 
	if (peakTraffic.getPeakValue() < requestCount)
		peakTraffic.update(requestCount);

	// average response time per request within this window.
	long aveResponseTime = (cumulativeResponseTime - prevResponseTime)/requestCount;
	// Average latency of this window only. For example, 1400 ms of added processing time over 70
	// requests gives 20 ms. Integer division truncates.
	if (peakResponseTime.getPeakValue() < aveResponseTime)
		peakResponseTime.update(aveResponseTime);

	// Advancing the baselines makes the next window count only newer requests. Without this, each
	// window would repeat the running totals since the last clear.
	prevRequestCount = cumulativeRequestCount;
	prevResponseTime = cumulativeResponseTime;
	
}
}

private static class DailyStatJson
{
	Date collectionStartTime;
	int droppedStatRecordCount;
	List<ApiStatJson> apiStats;
}

private static class ApiStatJson
{
	private String api;
	private int droppedStatRecordCount;
	private long cumulativeRequestCount;        // the total number of observed calls
	private long averageRequestRate;        // the average number of calls per second
	private long averageRequestSize;           // the average number of bytes received per call
	private long averageResponseSize;          // the average number of bytes sent per call
	private long averageResponseTime;          // the average request processing time, in milliseconds.
	private PeakData peakRequest;                         // the peak request count in a peak calculation window
	private PeakData peakAverageResponseTime;          // the peak latency -- highest average latency in a peak calculation window
	Map<Long, Long> errorResponseStats;  // the status code and count table
	StatHistogram latencyHistogram;
}

}
