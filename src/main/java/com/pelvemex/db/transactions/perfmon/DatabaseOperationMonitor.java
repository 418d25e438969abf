package com.pelvemex.db.transactions.perfmon;

import com.google.gson.Gson;
import com.pelvemex.tps.ReportReason;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Collects per-name timing aggregates for database operations and writes them as one JSON object
 * per line to a report file. The table is static, so every instance shares the same data.
 */
public class DatabaseOperationMonitor {
    private static final Logger logger = Logger.getLogger("transactions");

    public static final String DATABASE_TRANSACTION_PERFORMANCE_FILENAME = "databaseTransactionPerformanceData.json";

    private static DatabaseOperationMonitor singletonInstance = null;

    /**
     * Lazy creation; the class lock is taken only while no instance exists yet, and the second
     * null check stops two threads that both passed the first one from each building an instance.
     */
    public static DatabaseOperationMonitor getInstance() {
        if (singletonInstance == null) {
            synchronized (DatabaseOperationMonitor.class) {
                if (singletonInstance == null) {
                    singletonInstance = new DatabaseOperationMonitor();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Aggregated traffic map is a map used to count traffic of each database transaction. The key to the map entry is the unique name
     * associate with this database operation.
     */
    protected static volatile ConcurrentHashMap<String, AggregatedTrafficData> dbTransStatTable = new ConcurrentHashMap<String, AggregatedTrafficData>();

    /**
     * Aggregates a database transaction record into the data maintained by this monitor.
     *
     * @param record to aggregate
     */
    public void aggregate(SimplePerformanceTimer record) {
        // The first record for a name creates its entry; later records update that entry under the
        // entry's own lock.
        AggregatedTrafficData aggregatedData = dbTransStatTable.get(record.getName());
        if (aggregatedData != null) {
            aggregatedData.update(record);
        } else {
            AggregatedTrafficData newAggregatedData = new AggregatedTrafficData(record.getName());
            newAggregatedData.update(record);
            // putIfAbsent keeps whichever entry was stored first for the name; if another entry
            // won, the record is added to that one instead.
            AggregatedTrafficData existingData = dbTransStatTable.putIfAbsent(record.getName(), newAggregatedData);
            if (existingData != null) {
                existingData.update(record);
            }
        }
    }

    /**
     * Clears the set of data maintained by the DatabaseOperationMonitor.
     */
    public void clear() {
        dbTransStatTable.clear();
    }

    /**
     * Generates the database transaction performance report.
     *
     * @param uiDirectory The ui directory.
     * @param reason The reason for report generation.
     * @throws IOException If an I/O error occurs.
     */
    public void generateReport(File uiDirectory, ReportReason reason) throws IOException {
        // Holds the current table so the report covers everything collected so far. For NIGHTLY,
        // later aggregation goes into a fresh table, so each nightly report covers one period.
        // Other reasons report the running totals without resetting them.
        ConcurrentHashMap<String, AggregatedTrafficData> tempDbTransStatTable = DatabaseOperationMonitor.dbTransStatTable;

        if (reason == ReportReason.NIGHTLY) {
            DatabaseOperationMonitor.dbTransStatTable = new ConcurrentHashMap<String, AggregatedTrafficData>();
        }

        Writer fileWriter = null;

        // The file is created or truncated even when the table is empty, so no data yields an
        // empty file.
        fileWriter = new FileWriter(uiDirectory + File.separator + DATABASE_TRANSACTION_PERFORMANCE_FILENAME);
        Collection<AggregatedTrafficData> dbPerfDatas = tempDbTransStatTable.values();
        try {
            if (!dbPerfDatas.isEmpty()) {
                logger.debug("Generating database transaction performance report for " + dbPerfDatas.size()
                        + " types transcations.");

                for (AggregatedTrafficData data : dbPerfDatas) {
                    // One JSON object per line, in the map's iteration order.
                    fileWriter.write(data.toString() + "\n");
                }
                fileWriter.flush();
            }
        } finally {
            // A failure on close is swallowed; write errors above still propagate to the caller.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception ignored) {
                }
            }
        }
        tempDbTransStatTable = null;
        logger.debug("Generated " + "databaseTransactionPerformanceData" + " file successfully.");
    }

    /**
     * DataStructure for containing the accumulated data related to a particular database transactions type. This class is generally used as a
     * temporary data structure to contain the performance data as it is being recorded.
     *
     */
    static protected class AggregatedTrafficData {
        /**
         * The name of the database transaction.
         */
        protected String name;

        /**
         * The cumulative response time of the database operation.
         */
        protected long cumulativeResponseTimeMicroseconds;

        /**
         * The average response time, it will be calculated later by the toString method.
         */
        protected long averageResponseTimeMicroseconds;

        /**
         * The total number of completed database transactions.
         */
        protected long transactionCounts;

        /**
         * The peak transaction response time and the corresponding time.
         */
        protected PeakData peakResponseTimeMicroseconds;

        /**
         * The histogram that buckets the number of transactions by their duration in microseconds.
         */
        protected StatHistogram histogram;

        /**
         * Constructor where the database operation is named.
         *
         * @param name
         *            operation.
         */
        public AggregatedTrafficData(String name) {
            this.name = name;
            cumulativeResponseTimeMicroseconds = 0;
            averageResponseTimeMicroseconds = 0;
            transactionCounts = 0;
            peakResponseTimeMicroseconds = new PeakData();
            histogram = new StatHistogram();
        }

        /**
         * Updates this AggregatedTrafficData to include the side-effects of a database transaction. Currently this includes data
         * collected about the average response time and the histogram buckets.
         * */
        protected synchronized void update(SimplePerformanceTimer record) {
            // Values are in microseconds, taken from the timer's most recent stop.
            cumulativeResponseTimeMicroseconds += record.getLast();
            transactionCounts++;

            histogram.addData(record.getLast());
            peakResponseTimeMicroseconds.update(record.getLast());
        }

        @Override
        public String toString() {
            // The average is computed at serialization time so it reflects every update so far.
            // Integer division truncates: a cumulative 1000 over 3 transactions gives 333. At
            // least one update is needed, which aggregate always makes before storing an entry.
            averageResponseTimeMicroseconds = cumulativeResponseTimeMicroseconds / transactionCounts;
            return new Gson().toJson(this);
        }
    }

    /**
     * Contains peak transaction time and date. Also includes an update that will update the peak time if
     * the new value is larger than the current peak value.
     *
     */
    private static class PeakData {
        protected Date peakTime;
        protected long peakValue;

        public PeakData() {
            peakTime = new Date();
            // MIN_VALUE makes the first update always become the peak. peakTime is when the peak
            // was recorded, not when the transaction began.
            peakValue = Long.MIN_VALUE;
        }

        public void update(long peakValue) {
            // Strictly greater replaces the peak; an equal value keeps the earlier time.
            if (this.peakValue < peakValue) {
                this.peakValue = peakValue;
                this.peakTime = new Date();
            }
        }

        public Date getPeakTime() {
            return peakTime;
        }

        public long getPeakValue() {
            return peakValue;
        }
    }

    /**
     * Generic histogram for accumulating mapping function data for all relevant database operations.
     *
     */
    protected static class StatHistogram {
        /**
         * Bucket i (1 to 22) holds values whose floor(log2) is i+7, i.e. [2^(i+7), 2^(i+8))
         * microseconds. Bucket 0 holds everything below 256, including zero and negatives; bucket
         * 23 holds everything from 2^30 up. Example: 1000 µs has floor(log2) 9 and goes to bucket
         * 2.
         */
        protected final static int MAX_SLOTS = 24;
        protected final static int BUCKET_OFFSET = 7;
        protected long[] buckets;

        private static int floorLog2(long n) {
            // Zero and negative values map to 0 instead of taking the log of a non-positive
            // number.
            return n > 0 ? (int) Math.floor(Math.log(n) / Math.log(2)) : 0;
        }

        StatHistogram() {
            this.buckets = new long[MAX_SLOTS];
        }

        protected void addData(long value) {
            int bucketNum = floorLog2(value);
            bucketNum = (bucketNum - BUCKET_OFFSET >= 0) ? (bucketNum - BUCKET_OFFSET) : 0;
            if (bucketNum > (MAX_SLOTS - 1)) {
                bucketNum = (MAX_SLOTS - 1);
            }
            this.buckets[bucketNum] += 1;
        }

        /**
         * The total equals the number of values added.
         */
        protected long sum() {
            long sum = 0;
            for (int i = 0; i < MAX_SLOTS; i++) {
                sum += buckets[i];
            }
            return sum;
        }
    }
}
