/*
 * Fetches eviction block histograms for every known VM from the working-set service over Thrift,
 * merges them into one Histogram per VM and one for the whole datastore, and serves both from an
 * in-memory cache. A single lazily built instance listens for events, and an FS Thrift server
 * start event launches a daemon Timer. Each timer run collects VM ids from the hypervisor
 * multiplexor, requests their histograms, rescales and sums each VM's eviction groups, and then
 * adds the default eviction group into the datastore total. A run empties and refills the cache
 * while holding the instance lock, so the synchronized getters wait for a run to finish, including
 * its remote calls.
 */
package com.pelvemex.histogram;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.histogram.model.Histogram;
import com.pelvemex.histogram.model.HistogramManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.EvictionGroupHistogram;
import com.pelvemex.ipc.generated.HistogramResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.WorkingSet;
import com.pelvemex.ipc.generated.WorkingSetErrorCode;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class HistogramManagerImpl implements HistogramManager, ManagementService, EventSubscriber {
    public static final String SERVICE_NAME = "HistogramManagerService";
    protected static Logger logger = Logger.getLogger("histogram");
    /**
     * Shared by getInstance and resetInstance, and only read or written while holding the
     * HistogramManager.class lock.
     */
    protected static HistogramManager instance = null;

    protected Timer histogramTimer = null;
    protected boolean timerTaskRunning = false;
    protected boolean initializedTimerTask = false;
    protected String histogramRetrievalTimerName = "histogram-retrieval-timer";
    /**
     * Read only in accept; when false, every event is ignored, including the HA restart path.
     */
    protected boolean histogramRetrievalEnabled = Constants.getAsBoolean("pelvemex.histogram.enabled", true);
    /**
     * Read only when startHistogramRetrieval creates a timer, so a later change takes effect at
     * the next start.
     */
    protected long histogramRetrievalTimerIntervalSec = Constants.getAsLong("pelvemex.histogram.refresh.timer.interval.sec",
            43200L); // 12 hours
    /**
     * Emptied and refilled in place on each run; getVmHistogram hands out its elements directly.
     */
    protected List<Histogram> vmHistogramCache = new ArrayList<>();
    /**
     * Stays null until the first run calls resetCache, so getDataStoreHistogram returns null
     * before then.
     */
    protected Histogram datastoreHistogramCache = null;
    protected WorkingSet.Iface workingSetService = ServiceFactory.getWorkingSetService();

    public static HistogramManager getInstance() {
        // The check and the assignment share one lock, so concurrent first callers still get a
        // single instance.
        synchronized (HistogramManager.class) {
            if (instance == null) {
                instance = new HistogramManagerImpl();
            }
            return instance;
        }
    }

    /**
     * This constructor is "protected" so that others don't construct the
     * HistogramManagerImpl directly; use getInstance() instead.
     */
    protected HistogramManagerImpl() {
        // subscribe to HA primary and FS thrift server start events
        EventSelector filter = new EventSelector();
        // Only these two event types reach accept; the third argument is the handback, which
        // accept does not use.
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        EventService.getInstance().subscribe(this, filter, null);
        // onServerStart only logs, so building the instance does not start retrieval; that waits
        // for FS_THRIFT_SERVER_STARTED.
        onServerStart();

    }

    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    @Override
    public synchronized void onServerStart() {
        logger.debug("In HistogramManagerImpl::onServerStart");

    }

    /**
     * The VM list is cleared in place rather than replaced; getVmHistograms hands out copies, so
     * lists returned earlier keep their contents. The datastore histogram is replaced with a
     * fresh object.
     */
    private synchronized void resetCache(Date collectionTime) {
        logger.debug("In HistogramManagerImpl::resetCache");

        if (vmHistogramCache != null) {
            vmHistogramCache.clear();
        }
        // There is only one histogram on the datastore
        datastoreHistogramCache = new Histogram(collectionTime);

    }

    /**
     * The int is widened to long; a value of 0 or less makes the next Timer.schedule call throw
     * IllegalArgumentException, because the period must be positive.
     */
    protected synchronized void setHistogramRetrievalTimerIntervalSec(int secs) {
        histogramRetrievalTimerIntervalSec = secs;
    }

    protected synchronized WorkingSet.Iface getWorkingSetService() {
        return workingSetService;
    }

    protected void setHistogramRetrievalEnabled(boolean histogramRetrievalEnabled) {
        this.histogramRetrievalEnabled = histogramRetrievalEnabled;
    }

    @Override
    public synchronized Histogram getDataStoreHistogram() {
        return datastoreHistogramCache;
    }

    /**
     * Returns a copy of the cache list, taken under the lock; the cache itself is emptied and
     * refilled on every retrieval run.
     */
    @Override
    public synchronized List<Histogram> getVmHistograms() {
        return new ArrayList<>(vmHistogramCache);
    }

    @Override
    public synchronized Histogram getVmHistogram(String pelvemexUUID) {
        logger.debug("In HistogramManagerImpl::getVmHistogram");
        assert (vmHistogramCache != null) : "vmHistogramCache is null";

        for (Histogram histogram : vmHistogramCache) {
            // Scans in cache order and returns the first match; a VM whose result carried an error
            // code is never cached, so it yields null here.
            if (histogram.getPelvemexId().equals(pelvemexUUID)) {
                return histogram;
            }
        }
        return null;
    }

    @Override
    public void accept(Event event, Object handback) {
        if (!histogramRetrievalEnabled) {
            logger.debug("Skipping histogram retrieval");
            return;
        }
        logger.debug("accept request for histograms");
        EventType type = event.getType();
        if (type == EventType.HA_BECOME_PRIMARY) {
            try {

                Log.log(Log.Message.SERVICE_STARTING,
                        new Object[]{"Got HA_BECOME_PRIMARY event, restarting HistogramManagerService"});
                // Cancels the timer; because onServerStart only logs, retrieval stays stopped
                // after this restart until startHistogramRetrieval runs again.
                onServerStop(); // stop the running timer task
                onServerStart();
                Log.log(Log.Message.SERVICE_STARTED, new Object[]{"Successfully started: HistogramManagerService"});

            } catch (Throwable t) {

                Log.log(Log.Message.SERVICE_START_FAILED, new Object[]{"HistogramManagerService",
                        "Failed to start service when application becomes primary: " + Log.backtrace(t)});
            }
        } else if (type == EventType.FS_THRIFT_SERVER_STARTED) {
            logger.debug("FS Thrift Server started");
            startHistogramRetrieval();
        }
    }

    protected synchronized void startHistogramRetrieval() {
        logger.debug("Start retrieving all working sets from the FS");

        // Cancelling the previous timer first keeps this instance at one retrieval task, even when
        // the start event arrives more than once.
        if (histogramTimer != null) {
            histogramTimer.cancel();
            histogramTimer = null;
            logger.debug("histogram timer canceled");
        }

        // Reset timer task state
        timerTaskRunning = false;
        initializedTimerTask = false;

        // The true argument runs the timer on a daemon thread, which does not keep the JVM alive.
        histogramTimer = new Timer(histogramRetrievalTimerName, true);
        // Seconds to milliseconds; for example, the default 43200 s gives 43,200,000 ms between
        // runs.
        long millisInterval = histogramRetrievalTimerIntervalSec * 1000;
        // Collection time is computed within the histogram retrieval timer task
        histogramTimer.schedule(new HistogramRetrievalTask(), 0, millisInterval);

    }

    protected class HistogramRetrievalTask extends TimerTask {
        @Override
        public void run() {
            logger.debug("In HistogramRetrievalTask::run");
            // One timestamp per run, stamped on every VM histogram and on the datastore histogram
            // built from it.
            Date collectionTime = new Date();
            getHistogramsForAllVms(collectionTime);
        }

    }

    protected synchronized List<Histogram> getHistogramsForAllVms(Date collectionTime) {
        logger.debug("In HistogramManagerImpl::getHistogramsForAllVms");

        List<HistogramResult> histograms = new ArrayList<HistogramResult>();
        List<String> vmPelvemexIds = getAllPelvemexIds();

        try {

            // If this Thrift call throws, resetCache has not run yet, so the previous VM and
            // datastore histograms stay in place.
            histograms = getHistogramsFromTheFileSystem(vmPelvemexIds);
            computeHistogramsForAllVms(collectionTime, vmPelvemexIds, histograms);
        } catch (Exception e) {
            Log.log(Log.Message.HISTOGRAM_RETRIEVAL_FAILED, new Object[]{e.toString()});
            logger.debug(Log.backtrace(e));
            // Returns the live cache list, not a copy, whether or not the run failed.
            return vmHistogramCache;
        }

        return vmHistogramCache;
    }

    protected List<String> getAllPelvemexIds() {
        // The multiplexor is queried outside the lock; only copying the ids into the new list
        // holds it.
        Collection<VirtualMachine> allVms = getHypervisorMultiplexor().allVirtualMachines();
        List<String> vmPelvemexIds = new ArrayList<String>();
        synchronized (this) {
            for (VirtualMachine vm : allVms) {
                vmPelvemexIds.add(vm.getPelvemexUuid());
            }
        }
        return vmPelvemexIds;
    }

    protected synchronized List<HistogramResult> getHistogramsFromTheFileSystem(List<String> vmPelvemexIds) throws PelvemexThriftException,
            TException {
        // With no VMs the service is not called; the run still resets the cache and builds a
        // datastore histogram from the default eviction group alone.
        if (vmPelvemexIds.size() > 0) {
            return workingSetService.getEvictionHistogramForVMs(vmPelvemexIds);
        } else {
            return new ArrayList<HistogramResult>();
        }
    }

    protected synchronized void computeHistogramsForAllVms(Date collectionTime, List<String> vmPelvemexIds,
            List<HistogramResult> histograms) throws PelvemexThriftException, TException {

        long dsLiveLogicalBlocksInFlashSum = 0;
        long dsLiveLogicalBlocksTotalSum = 0;
        long dsBytesCountedAgainstGroupSum = 0;

        // The reset happens before any remote data is processed; if the default-group fetch later
        // throws, the VM cache is already refilled but the datastore counters are not set for this
        // run.
        resetCache(collectionTime);
        logger.debug("Start computeHistogramsForAllVms");
        List<Long> datastoreBlockHistogram = getInitializedBlockHistogram();
        Iterator<EvictionGroupHistogram> evictionGroupHistogramIterator;
        for (HistogramResult hr : histograms) {
            // check for errors before processing the histograms
            if (errorRetrievingHistogram(hr)) {
                logger.debug("Error retrieving vm id " + hr.getVmPelvemexId() + ", error code = " + hr.getErrorCode());
                continue;
            }

            Histogram vmHistogram = new Histogram(collectionTime);

            long vmLiveLogicalBlocksInFlashSum = 0;
            long vmLiveLogicalBlocksTotalSum = 0;
            long vmBytesCountedAgainstGroupSum = 0;
            List<Long> vmBlockHistogram = getInitializedBlockHistogram();
            evictionGroupHistogramIterator = hr.getEvictionGroupResultIterator();
            while (evictionGroupHistogramIterator.hasNext()) {
                EvictionGroupHistogram evictionGroupHistogram = evictionGroupHistogramIterator.next();
                List<Long> h = evictionGroupHistogram.getBlockHistogram();
                // Rescales the group's list in place so that its buckets sum to about the group's
                // live blocks in flash, before the group is added to the VM total.
                scaleHistograms(h, evictionGroupHistogram.getLiveLogicalBlocksInFlash());

                assert (h.size() == Constants.HISTOGRAM_SIZE) : "Histogram size is not 128";
                assert (vmBlockHistogram.size() == h.size()) : "Size mismatch in histograms, tempVmHistogram.size() = "
                        + vmBlockHistogram.size() + " h.size() = " + h.size();

                for (int j = 0; j < Constants.HISTOGRAM_SIZE; j++) {
                    // Element-wise sum across the VM's eviction groups; for example, groups [1, 2,
                    // ...] and [3, 4, ...] give [4, 6, ...].
                    vmBlockHistogram.set(j, vmBlockHistogram.get(j) + h.get(j));
                }

                vmLiveLogicalBlocksInFlashSum += evictionGroupHistogram.getLiveLogicalBlocksInFlash();
                vmLiveLogicalBlocksTotalSum += evictionGroupHistogram.getLiveLogicalBlocksTotal();
                vmBytesCountedAgainstGroupSum += evictionGroupHistogram.getBytesCountedAgainstGroup();
            }

            // Accumulate histograms to compute the histogram for the Datastore
            // or the appliance
            accumulateBlockHistogram(datastoreBlockHistogram, vmBlockHistogram);

            // Accumulate counters to compute for the Datastore
            dsLiveLogicalBlocksInFlashSum += vmLiveLogicalBlocksInFlashSum;
            // Datastore totals are sums of the per-VM sums, so skipped VMs are excluded here as
            // well.
            dsLiveLogicalBlocksTotalSum += vmLiveLogicalBlocksTotalSum;
            dsBytesCountedAgainstGroupSum += vmBytesCountedAgainstGroupSum;

            // Set various fields in the vm-level histogram
            vmHistogram.setPelvemexId(hr.getVmPelvemexId());
            assert (StringUtils.isNotBlank(vmHistogram.getPelvemexId())) : "Pelvemex Id of Vm is blank";
            vmHistogram.setBlockHistogram(vmBlockHistogram);
            vmHistogram.setLiveLogicalBlocksInFlash(vmLiveLogicalBlocksInFlashSum);
            vmHistogram.setLiveLogicalBlocksTotal(vmLiveLogicalBlocksTotalSum);
            vmHistogram.setBytesCountedAgainstGroup(vmBytesCountedAgainstGroupSum);

            // Add this histogram to the cache
            vmHistogramCache.add(vmHistogram);

        }

        // Runs after the loop, so the datastore total already holds every VM without an error
        // before the default group is added.
        computeHistogramForTheDatastore(collectionTime, datastoreBlockHistogram, dsLiveLogicalBlocksInFlashSum,
                dsLiveLogicalBlocksTotalSum, dsBytesCountedAgainstGroupSum);

    }

    protected boolean errorRetrievingHistogram(HistogramResult hr) {
        // Any code other than NO_ERROR counts as a failure, and the whole VM result is dropped.
        return hr.getErrorCode() != WorkingSetErrorCode.NO_ERROR;

    }

    protected synchronized void computeHistogramForTheDatastore(Date collectionTime, List<Long> datastoreBlockHistogram,
            long dsLiveLogicalBlocksInFlashSum, long dsLiveLogicalBlocksTotalSum, long dsBytesCountedAgainstGroupSum)
            throws PelvemexThriftException, TException {

        logger.debug("In HistogramManagerImpl::computeHistogramForTheDatastore");

        long totalLiveLogicalBlocksInFlash = dsLiveLogicalBlocksInFlashSum;
        long totalLiveLogicalBlocksTotal = dsLiveLogicalBlocksTotalSum;
        long totalBytesCountedAgainstGroup = dsBytesCountedAgainstGroupSum;

        // Takes over the list that held the summed VM buckets, so the default group is added into
        // that same list below.
        datastoreHistogramCache.setBlockHistogram(datastoreBlockHistogram);

        // Ask for the default eviction group histogram

        EvictionGroupHistogram defaultEvictionGroupHistogram = getDefaultEvictionGroupHistogram();
        assert (defaultEvictionGroupHistogram != null) : "defaultEvictionGroupHistogram is null";
        assert (defaultEvictionGroupHistogram.getBlockHistogram().size() == Constants.HISTOGRAM_SIZE) : "Default Eviction Block histogram doesn't have the right number of elements, size= "
                + defaultEvictionGroupHistogram.getBlockHistogram().size();

        // Asserts are checked only when the JVM enables them, so this null check still runs when
        // they are off.
        if (defaultEvictionGroupHistogram != null) {
            List<Long> h = defaultEvictionGroupHistogram.getBlockHistogram();
            // Scaled the same way as the VM groups, so each bucket is expressed in live flash
            // blocks before it is summed.
            scaleHistograms(h, defaultEvictionGroupHistogram.getLiveLogicalBlocksInFlash());
            accumulateBlockHistogram(datastoreHistogramCache.getBlockHistogram(), h);
            totalLiveLogicalBlocksInFlash += defaultEvictionGroupHistogram.getLiveLogicalBlocksInFlash();
            totalLiveLogicalBlocksTotal += defaultEvictionGroupHistogram.getLiveLogicalBlocksTotal();
            totalBytesCountedAgainstGroup += defaultEvictionGroupHistogram.getBytesCountedAgainstGroup();
        }
        // Set various fields in the datastore-level histogram
        datastoreHistogramCache.setSampleTime(collectionTime);
        // A null id distinguishes the datastore-level histogram from the per-VM ones, which always
        // carry an id.
        datastoreHistogramCache.setPelvemexId(null);
        datastoreHistogramCache.setLiveLogicalBlocksInFlash(totalLiveLogicalBlocksInFlash);
        datastoreHistogramCache.setLiveLogicalBlocksTotal(totalLiveLogicalBlocksTotal);
        datastoreHistogramCache.setBytesCountedAgainstGroup(totalBytesCountedAgainstGroup);
    }

    protected synchronized EvictionGroupHistogram getDefaultEvictionGroupHistogram() throws PelvemexThriftException, TException {
        logger.debug("HistogramManagerImpl::getDefaultEvictionGroupHistogram");
        return workingSetService.getDefaultEvictionGroupHistogram();
    }

    /**
     * Both lists must have at least HISTOGRAM_SIZE entries; a null list skips the whole sum
     * instead of failing.
     */
    private void accumulateBlockHistogram(List<Long> target, List<Long> source) {
        assert (source != null) : "Source block histogram is null";
        assert (target != null) : "Target block histogram is null";
        if ((source != null) && (target != null)) {
            for (int j = 0; j < Constants.HISTOGRAM_SIZE; j++) {
                target.set(j, target.get(j) + source.get(j));
            }
        }
    }

    /**
     * Every run starts each VM and the datastore from HISTOGRAM_SIZE buckets set to zero.
     */
    private List<Long> getInitializedBlockHistogram() {
        List<Long> accessHistogram = new ArrayList<Long>();
        for (int i = 0; i < Constants.HISTOGRAM_SIZE; i++) {
            accessHistogram.add(0L);
        }
        return accessHistogram;
    }

    /**
     * This method scales block histograms for the flash
     */
    private void scaleHistograms(List<Long> histograms, long total) {
        long histSum = 0;
        for (Long histogram : histograms) {
            histSum += histogram;
        }
        double scaleFactor = 0;
        if ((total == 0) || (histSum <= 0)) {
            return;
        }

        // For example, buckets [2, 6] with total 4 give histSum 8 and factor 0.5.
        scaleFactor = (double) total / histSum;

        for (int i = 0; i < histograms.size(); i++) {
            // Truncation makes the scaled sum at most total; for example, [1, 1, 1] with total 2
            // gives a factor of about 0.667, and each bucket becomes 0.
            long histScaled = (long) (scaleFactor * histograms.get(i));
            histograms.set(i, histScaled);
        }
    }

    @Override
    public void onServerStop() {
        Log.log(Log.Message.SERVICE_STOPPING, new Object[]{"HistogramManagerService"});
        logger.debug("In HistogramManagerImpl::onServerStop");
        // Timer.cancel does not interrupt a run already in progress, and the caches keep their
        // last values after stopping.
        if (histogramTimer != null) {
            histogramTimer.cancel();
            histogramTimer = null;
            logger.debug("histogram timer canceled at shutdown");
        }
        Log.log(Log.Message.SERVICE_STOPPED, new Object[]{"HistogramManagerService"});

    }

    /**
     * Stops this instance's timer first, so a discarded instance does not keep fetching
     * histograms.
     */
    public void resetInstance() {
        onServerStop(); // Stops the currently running histogram timer task
        // The next getInstance() call creates a fresh new instance
        synchronized (HistogramManager.class) {
            instance = null;
        }
    }
}
