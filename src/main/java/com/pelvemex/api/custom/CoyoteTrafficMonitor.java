/*
 * Measures every request that passes through this valve and buffers one record per request in a
 * static list shared by all valve instances. invoke times the rest of the pipeline and builds the
 * record in a finally block, so requests that fail are recorded as well. record appends under a
 * single lock and only counts records past the bound. getAccumulatedRequestStats swaps in a fresh
 * list under that lock and returns the old list with the dropped count, so each record is handed
 * out once; RequestStats and RequestStatRecord are holders with getters only.
 */
package com.pelvemex.api.custom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Tomcat valve that records each request it passes on: method and path, bytes read and written,
 * processing time, status and client. The records accumulate until ApiPerformanceMonitoringService
 * takes them; past MAX_RECORDS further records are only counted as dropped.
 */
public class CoyoteTrafficMonitor extends ValveBase {

    /**
     * Bounds the buffer between drains: once 100000 records are held, each further request only
     * raises droppedRecordCount.
     */
    public static final int MAX_RECORDS = 100000;

    /**
     * Guards both records and droppedRecordCount. The list field is reassigned on each drain, so
     * synchronizing on the list itself would not serialize access.
     */
    private static final Object lock = new Object();
    private static List<RequestStatRecord> records = new ArrayList<RequestStatRecord>();
    /**
     * Reset to 0 on each drain, so it counts drops since the last call only.
     */
    private static int droppedRecordCount;

    public CoyoteTrafficMonitor() {
        // true declares that the valve supports asynchronous requests.
        super(true);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // Wall-clock milliseconds, so the measured time covers everything the later valves and the
        // servlet do.
        long start = System.currentTimeMillis();
        try {
            getNext().invoke(request, response);
        } finally {
            // Runs even when the next valve throws, so the record holds whatever status and byte
            // counts the response has at that moment. The User-Agent header becomes the client
            // type and may be null.
            RequestStatRecord rec = new RequestStatRecord(request.getMethod() + " " + request.getRequestURI(),
                    request.getCoyoteRequest().getBytesRead(), response.getBytesWritten(true),
                    System.currentTimeMillis() - start, response.getStatus(), request.getHeader("User-Agent"));
            record(rec);
        }
    }

    /**
     * Package-private, so other code in this package adds records under the same bound and lock.
     */
    static void record(RequestStatRecord rec) {
        synchronized (lock) {
            if (records.size() < MAX_RECORDS) {
                records.add(rec);
            } else {
                droppedRecordCount++;
            }
        }
    }

    /**
     * Hands over the records kept since the previous call and starts afresh.
     */
    public static RequestStats getAccumulatedRequestStats() {
        synchronized (lock) {
            // The old list goes to the caller as it is; because it is swapped out under the lock,
            // no later record can land in it.
            RequestStats stats = new RequestStats(records, droppedRecordCount);
            records = new ArrayList<RequestStatRecord>();
            droppedRecordCount = 0;
            return stats;
        }
    }

    public static class RequestStats {
        private final List<RequestStatRecord> requestStats;
        private final int droppedRecordCount;

        public RequestStats(List<RequestStatRecord> requestStats, int droppedRecordCount) {
            this.requestStats = requestStats;
            this.droppedRecordCount = droppedRecordCount;
        }

        public List<RequestStatRecord> getRequestStats() {
            return requestStats;
        }

        public int getDroppedRecordCount() {
            return droppedRecordCount;
        }
    }

    public static class RequestStatRecord {
        private final String requestSignature;
        private final long requestSize;
        private final long responseSize;
        private final long requestProcessingTime;
        private final long status;
        private final String clientType;

        public RequestStatRecord(String requestSignature, long requestSize, long responseSize, long requestProcessingTime,
                long status, String clientType) {
            this.requestSignature = requestSignature;
            this.requestSize = requestSize;
            this.responseSize = responseSize;
            this.requestProcessingTime = requestProcessingTime;
            this.status = status;
            this.clientType = clientType;
        }

        public String getRequestSignature() {
            return requestSignature;
        }

        public long getRequestSize() {
            return requestSize;
        }

        public long getResponseSize() {
            return responseSize;
        }

        /** In milliseconds. */
        public long getRequestProcessingTime() {
            return requestProcessingTime;
        }

        public long getStatus() {
            return status;
        }

        public String getClientType() {
            return clientType;
        }
    }
}
