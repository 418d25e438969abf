/*
 * Writes profiling.json into the given directory with the profiler's phase timing statistics for
 * the last 24 hours, queried one hour at a time. For each of 24 windows, oldest first,
 * getRequestParams builds a PageFilterSpec, and the profiler broker returns a page. The sorted
 * stats of the page's first item are then printed as one JSON line each. PrintWriter does not
 * throw on write errors, so checkError is tested at the end and turned into an IOException. The
 * writer is closed in the finally block.
 */
package com.pelvemex.tps;

import com.pelvemex.api.client.impl.PelvemexRestApiClientImpl;
import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer.PhaseTimerStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer.PhaseTimingStats;
import com.pelvemex.api.rest.v310.resource.internal.ProfilerResource;
import com.pelvemex.broker.impl.v310.ProfilerBrokerImpl;
import com.pelvemex.broker.impl.v310.VmsBrokerImplFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This class generates a report of profiling for each of the last 24 hours.
 *
 */
public class ProfilingReportGenerator {

    private static final Logger logger = Logger.getLogger("tps");

    public static final String PROFILING_JSON_FILENAME = "profiling.json";

    private final File uiDirectory;

    private static final int TOTAL_HOURS = 24; // hours in a day

    public ProfilingReportGenerator(File directory) {
        this.uiDirectory = directory;
    }

    public void generate() throws Exception {
        Page page = null;
        PrintWriter profilingPrinter = null;
        File profilingFile = null;
        PageFilterSpec filter = null;
        try {
            profilingFile = new File(uiDirectory, PROFILING_JSON_FILENAME);
            // This creates or truncates the file and throws FileNotFoundException if it cannot be
            // opened.
            profilingPrinter = new PrintWriter(profilingFile);
            @SuppressWarnings("resource")
            BrokerFactory brokerFactory = new VmsBrokerImplFactory();
            ProfilerResource resource = new ProfilerResource();

            DateTime now = new DateTime();
            // Counting down from 24 to 1 produces windows from oldest to newest. The last window
            // ends just before now.
            for (int minusHours = TOTAL_HOURS; minusHours > 0; minusHours--) {
                // Get the PageFilterSpec object
                filter = getRequestParams(now, minusHours);

                // Reach default broker
                @SuppressWarnings("unchecked")
                ProfilerBrokerImpl broker = (ProfilerBrokerImpl) brokerFactory.getBroker(
                        ManagedEntity.EntityTypeCode.PROFILER.value(), resource);
                // Only the first item on the returned page is read, and its stats are cast to a
                // TreeSet, so they print in the set's sort order.
                page = broker.getPhaseTimingStatsInternal(filter);

                @SuppressWarnings("unchecked")
                TreeSet<PhaseTimerStat> results = (TreeSet<PhaseTimerStat>) ((PhaseTimingStats) page.getItems().get(0))
                        .getSortedStats();
                for (PhaseTimerStat stat : results) {
                    String jsonString = PelvemexRestApiClientImpl.getJsonRepresentation(stat, PhaseTimerStat.class);
                    profilingPrinter.println(jsonString);
                }
            }
            // checkError flushes the writer and reports whether any earlier println failed.
            if (profilingPrinter.checkError()) {
                throw new IOException("Failed to write " + profilingFile.getPath());
            }
            logger.debug("Generated profiling.json file successfully.");
        } finally {
            if (profilingPrinter != null) {
                try {
                    profilingPrinter.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private PageFilterSpec getRequestParams(DateTime now, int minusHours) {
        PageFilterSpec filterParams = new PageFilterSpec();

        // DateTime class of joda time is used here for adding and subtracting hours
        Date sinceDate = now.minusHours(minusHours).toDate();
        // Subtracting one millisecond keeps adjacent windows from sharing a boundary instant. For
        // example, with now at 12:00:00.000 and minusHours 3, the window runs from 09:00:00.000 to
        // 09:59:59.999.
        Date untilDate = now.minusHours(minusHours - 1).minus(1L).toDate();

        filterParams.setSince(sinceDate);
        filterParams.setUntil(untilDate);
        return filterParams;
    }
}
