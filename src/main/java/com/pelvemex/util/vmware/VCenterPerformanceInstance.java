/*
 * Periodically pulls VM, virtual-disk and host performance counters from one vCenter's performance
 * manager and keeps recent samples in per-entity buffers, which callers read back as averaged or
 * latest stats. start() schedules a tick every QUERY_INTERVAL_MILLIS. Each tick, guarded by a
 * one-permit semaphore, runs QueryVcenterPerformanceThread. That task borrows a connection, calls
 * initialize to rebuild the counter maps and metric-id arrays, then calls queryPerformanceData.
 * queryPerformanceData builds query specs (replacing the uuid lookup tables on the way), sends
 * them in batches and routes each returned series by counter name into VmStatsBuffers,
 * DiskStatsBuffers or ComputeResourceStatsBuffer. The getStatsFor* methods resolve a uuid through
 * the lookup tables to a buffer and convert its samples into VmStats, DiskStats,
 * ComputeResourceStats or SystemStats.
 */
package com.pelvemex.util.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.CircularStatsBuffer;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DaemonThreadFactory;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerfMetricInfo;
import com.pelvemex.util.vmware.VCenterCacheInstance.CachedVirtualMachineInfo;
import com.pelvemex.util.vmware.VCenterCacheInstance.VcConnection;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.impl.vmware.node.ComputeResourceNode;
import com.pelvemex.vm.ComputeResourceStats;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualDisk.DiskStats;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachine.VmStats;
import com.pelvemex.vm.VirtualMachineManager.RefreshError;
import com.pelvemex.vm.VirtualMachineManager.SystemStats;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The collector thread writes the buffer tables while callers of the getStatsFor* methods read
 * them. Hashtable synchronizes each single get, put and enumeration step, but not a sequence of
 * them.
 */
public class VCenterPerformanceInstance {
    private VCenterCacheInstance vcenterCache;
    /**
     * Maps a VM uuid to the VM's MOR value. createPerfQuerySpecList replaces the whole table on
     * every query. The field is volatile, so readers switch to the new table in one step and never
     * see a half-built one.
     */
    volatile Hashtable<String, String> mapVmUuidToMor = new Hashtable<String, String>();
    /**
     * Keys are "vmUuid/diskUuid" from toDiskUuidKey and values are "vmMor/bus" from toDiskMorBus.
     * The table is replaced as a whole together with mapVmUuidToMor.
     */
    volatile Hashtable<String, String> mapDiskUuidToMorBus = new Hashtable<String, String>();
    /**
     * Keyed by VM MOR value. An entry is added the first time data arrives for a VM and stays
     * across queries, so samples build up over many rounds; uuid lookups reach it through
     * mapVmUuidToMor.
     */
    Hashtable<String, VmStatsBuffers> mapMorToVmStatsBuffers = new Hashtable<String, VmStatsBuffers>();
    /**
     * Keyed by the "vmMor/bus" string built in toDiskMorBus; getStatsForSystem and
     * getStatsForSystemCurrent sum over every entry in it.
     */
    Hashtable<String, DiskStatsBuffers> mapMorBusToDiskStatsBuffers = new Hashtable<String, DiskStatsBuffers>();
    /**
     * Keyed by host MOR value, the id that getComputeStatsBuffer and getStatsForComputeResource
     * expect; saveComputePerfMetrics creates entries on first data.
     */
    Map<String, ComputeResourceStatsBuffer> morToComputeResourceStatsMap = new Hashtable<String, ComputeResourceStatsBuffer>();

    /**
     * Sets the period between scheduled ticks and is also the multiplier that turns per-second
     * disk rates into per-interval totals.
     */
    public static long QUERY_INTERVAL = 60; // seconds
    /**
     * 21600 / 60 = 360. Both this value and QUERY_INTERVAL_MILLIS are computed once at class load,
     * so assigning QUERY_INTERVAL later does not change either of them.
     */
    public static long LOGGING_INTERVAL = (6 * 60 * 60) / QUERY_INTERVAL; // 6 hours
    /**
     * Static, so every instance shares it. queryPerformanceData counts it from 0 to 360 and then
     * resets it, so the missing-counter check runs on one query in every 361.
     */
    public static long LOGGING_INTERVAL_COUNTER = 0;
    /**
     * Multiplier applied, together with 1000, to the cpu ready and swap-wait summation values
     * before they are stored.
     */
    public static int SCALE_FACTOR = 3;
    /**
     * Capacity of every circular buffer created for VMs and disks.
     */
    public static int NUMBER_OF_SAMPLES = 10;
    public static long QUERY_INTERVAL_MILLIS = QUERY_INTERVAL * 1000;

    /**
     * Compared against the latest stored disk latency samples and against the aggregated per-disk
     * latency sums, in the two logAbnormalLatencies overloads.
     */
    static final long HIGH_LATENCY_US = 200000000;

    private Logger logger = Logger.getLogger("vcentercache");

    /**
     * Counter key to identifier, for the VM counters that both the server offers and COUNTERS
     * contains. initializeVMStatsCollection rebuilds it on every query; when it is empty the query
     * is skipped.
     */
    private HashMap<Integer, String> perfCounterInfoMap;
    /**
     * Same as perfCounterInfoMap but filtered by computeCounters; it stays null until
     * initializeComputeStatsCollection has run.
     */
    private Map<Integer, String> computePerfCounterInfoMap;
    /**
     * Identifiers wanted for VMs. They are matched against getPerfCounterIdentifier output, and
     * their count is compared with foundCounters to spot missing counters.
     */
    Set<String> COUNTERS;
    /**
     * Host counter set; unlike the VM set it uses consumed memory rather than active memory.
     */
    Set<String> computeCounters;

    /**
     * VMware perf counter identifiers, in the form "group name rollupType".
     */
    protected String CPU_USAGE_PERCENT = "cpu usage average";
    protected String CPU_COUNTER_READY = "cpu ready summation";
    protected String CPU_COUNTER_SWAP_WAIT = "cpu swapwait summation";
    protected String DISK_COUNTER_READ_KBPS = "virtualDisk read average";
    protected String DISK_COUNTER_WRITE_KBPS = "virtualDisk write average";
    protected String DISK_COUNTER_READ_IOPS = "virtualDisk numberReadAveraged average";
    protected String DISK_COUNTER_WRITE_IOPS = "virtualDisk numberWriteAveraged average";
    protected String DISK_COUNTER_READ_LATENCY = "virtualDisk totalReadLatency average";
    protected String DISK_COUNTER_WRITE_LATENCY = "virtualDisk totalWriteLatency average";
    protected String CPU_USAGE_MHZ = "cpu usagemhz average";
    protected String MEMORY_USAGE_KBS = "mem active average";
    protected String MEMORY_USAGE_PERCENT = "mem usage average";
    /**
     * Host-only counter; saveComputePerfMetrics stores it in memoryUsageKB where VMs use
     * MEMORY_USAGE_KBS.
     */
    protected String MEMORY_CONSUMED_KBS = "mem consumed average";
    /**
     * Metric ids sent in every VM query spec, each with instance "*". Replaced only when at least
     * one wanted counter is found.
     */
    private PerfMetricId[] perfMetricIdArray = null;
    /**
     * Metric ids sent in host query specs, each with instance "".
     */
    private PerfMetricId[] computePerfMetricIdArray = null;
    /**
     * Throttler keys carry the vCenter hostname as a suffix, so each instance throttles its own
     * messages.
     */
    private String querySkippedAlreadyRunningLogKey;
    private String querySkippedNoCounterLogKey;

    public VCenterPerformanceInstance(VCenterCacheInstance vcenterCache) {
        this.vcenterCache = vcenterCache;
        COUNTERS = new HashSet<String>();
        COUNTERS.add(CPU_USAGE_PERCENT);
        COUNTERS.add(DISK_COUNTER_READ_LATENCY);
        COUNTERS.add(DISK_COUNTER_WRITE_LATENCY);
        COUNTERS.add(DISK_COUNTER_READ_IOPS);
        COUNTERS.add(DISK_COUNTER_WRITE_IOPS);
        COUNTERS.add(DISK_COUNTER_READ_KBPS);
        COUNTERS.add(DISK_COUNTER_WRITE_KBPS);
        COUNTERS.add(CPU_COUNTER_SWAP_WAIT);
        COUNTERS.add(CPU_COUNTER_READY);
        COUNTERS.add(CPU_USAGE_MHZ);
        COUNTERS.add(MEMORY_USAGE_KBS);
        COUNTERS.add(MEMORY_USAGE_PERCENT);

        computeCounters = new HashSet<String>();
        computeCounters.add(CPU_USAGE_MHZ);
        computeCounters.add(CPU_USAGE_PERCENT);
        computeCounters.add(MEMORY_CONSUMED_KBS);
        computeCounters.add(MEMORY_USAGE_PERCENT);

        // Both keys are registered with a five-minute interval before use; start() checks one with
        // canLog and queryVCenterForPerformanceData logs the other through logEveryFiveMins.
        querySkippedAlreadyRunningLogKey = Log.Message.VCACHE_VCENTER_STATS_QUERY_SKIPPED_ALREADY_RUNNING
                .getIdentifier()
                + "_" + vcenterCache.getVCenterHostname();
        LogThrottler.register(querySkippedAlreadyRunningLogKey, LogInterval.FIVE_MIN);
        querySkippedNoCounterLogKey = Log.Message.VCACHE_VCENTER_STATS_QUERY_SKIPPED_NO_COUNTER.getIdentifier() + "_"
                + vcenterCache.getVCenterHostname();
        LogThrottler.register(querySkippedNoCounterLogKey, LogInterval.FIVE_MIN);
    }

    /**
     * Holds one circular buffer per VM counter, NUMBER_OF_SAMPLES deep. queryPerformanceData
     * stores values already scaled, and getStatsForVM, getStatsForVMCurrent and calculateAverage
     * undo the scaling.
     */
    public static class VmStatsBuffers {
        public CircularStatsBuffer cpuUsageSamples;
        public CircularStatsBuffer cpuSwapWaitSamples;
        public CircularStatsBuffer cpuReadySamples;
        public CircularStatsBuffer cpuUsageMhzSamples;
        public CircularStatsBuffer memoryUsageKBSamples;
        public CircularStatsBuffer memoryUsagePercentSamples;

        public VmStatsBuffers(int numberOfSamples) {
            this.cpuUsageSamples = new CircularStatsBuffer(numberOfSamples);
            this.cpuSwapWaitSamples = new CircularStatsBuffer(numberOfSamples);
            this.cpuReadySamples = new CircularStatsBuffer(numberOfSamples);
            this.cpuUsageMhzSamples = new CircularStatsBuffer(numberOfSamples);
            this.memoryUsageKBSamples = new CircularStatsBuffer(numberOfSamples);
            this.memoryUsagePercentSamples = new CircularStatsBuffer(numberOfSamples);
        }

        /**
         * Gson serializes the six buffer fields by reflection.
         */
        public String toJson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Host buffers use PerfMetricInfo instead of circular buffers. getStatsForComputeResource
     * reads them through getAverageAndReset, and getCurrentStatsForComputeResource reads them
     * through getLatestValue.
     */
    public static class ComputeResourceStatsBuffer {
        public PerfMetricInfo cpuUsageMhz;
        public PerfMetricInfo cpuUsagePercent;
        public PerfMetricInfo memoryUsageKB;
        public PerfMetricInfo memoryUsagePercent;
        
        public ComputeResourceStatsBuffer() {
            this.cpuUsageMhz = new PerfMetricInfo();
            this.cpuUsagePercent = new PerfMetricInfo();
            this.memoryUsageKB = new PerfMetricInfo();
            this.memoryUsagePercent = new PerfMetricInfo();
        }
    }    

    /**
     * Collects one value of each of the six disk counters for a query round in the pending fields,
     * then commits all six together as one row into the circular buffers. That keeps the n-th
     * samples of all six buffers from the same round, which the iops-times-latency products in the
     * system stats depend on.
     */
    public static class DiskStatsBuffers {
        /**
         * Pending values for the current round, where -1 means not yet received.
         * queryPerformanceData clamps negatives to 0 before calling the add methods, so -1 can
         * only mark a missing value.
         */
        long readKBps;
        long writeKBps;
        long readLatencyUs;
        long writeLatencyUs;
        long readIops;
        long writeIops;

        public CircularStatsBuffer readLatencySamples;
        public CircularStatsBuffer writeLatencySamples;
        public CircularStatsBuffer readIopsSamples;
        public CircularStatsBuffer writeIopsSamples;
        public CircularStatsBuffer readKBpsSamples;
        public CircularStatsBuffer writeKBpsSamples;

        /**
         * Every pending slot starts empty (-1), so the first round needs all six counters.
         */
        public DiskStatsBuffers(int numberOfSamples) {
            this.readLatencyUs = -1;
            this.writeLatencyUs = -1;
            this.readIops = -1;
            this.writeIops = -1;
            this.readKBps = -1;
            this.writeKBps = -1;
            
            this.readKBpsSamples = new CircularStatsBuffer(numberOfSamples);
            this.writeKBpsSamples = new CircularStatsBuffer(numberOfSamples);
            this.readLatencySamples = new CircularStatsBuffer(numberOfSamples);
            this.writeLatencySamples = new CircularStatsBuffer(numberOfSamples);
            this.readIopsSamples = new CircularStatsBuffer(numberOfSamples);
            this.writeIopsSamples = new CircularStatsBuffer(numberOfSamples);
       }

        /**
         * Example: readKBps arrives, the round's write values never come, and the next round's
         * readKBps arrives. The second call sees a filled slot, discards the partial round and
         * starts a new one with the new value.
         */
        public void addReadKBps(long value) {
            if (this.readKBps != -1) {
                // If some of the reads are missing, we don't want to throw them in the next set.
                reset();
            }
            this.readKBps = value;
            handleCompletedSet();
        }

        public void addWriteKBps(long value) {
            if (this.writeKBps != -1) {
                // If some of the writes are missing, we don't want to throw them in the next set.
                reset();
            }
            this.writeKBps = value;
            handleCompletedSet();
        }

        public void addReadLatencyUs(long value) {
            if (this.readLatencyUs != -1) {
                // If some of the reads are missing, we don't want to throw them in the next set.
                reset();
            }
            this.readLatencyUs = value;
            handleCompletedSet();
        }

        public void addWriteLatencyUs(long value) {
            if (this.writeLatencyUs != -1) {
                // If some of the writes are missing, we don't want to throw them in the next set.
                reset();
            }
            this.writeLatencyUs = value;
            handleCompletedSet();
        }

        public void addReadIops(long value) {
            if (this.readIops != -1) {
                // If some of the reads are missing, we don't want to throw them in the next set.
                reset();
            }
            this.readIops = value;
            handleCompletedSet();
        }

        public void addWriteIops(long value) {
            if (this.writeIops != -1) {
                // If some of the writes are missing, we don't want to throw them in the next set.
                reset();
            }
            this.writeIops = value;
            handleCompletedSet();
        }

        /**
         * Checks only the most recently committed samples, and the comparison is strict.
         */
        public boolean hasHighLatency() {
            if (readLatencySamples.getLatestValue() > HIGH_LATENCY_US || writeLatencySamples.getLatestValue() > HIGH_LATENCY_US) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * The JSON includes the pending round values as well as the sample buffers, so log dumps
         * show a partly filled round.
         */
        public String toJson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        /**
         * Called after every add. It returns at once until all six values of the round are
         * present.
         */
        private void handleCompletedSet() {
            long LIMIT_IOPS = 3;
            long LIMIT_LATENCY = 10000000;
            if (!isComplete()) {
            	return;
            }
            // Example: readIops 2 and readLatencyUs 40000 become 0 and 0. A direction with fewer
            // than 3 ops adds neither ops nor latency, and its latency no longer counts toward the
            // limit check below.
            if (this.readIops < LIMIT_IOPS) {
            	this.readIops = 0;
                this.readLatencyUs = 0;
            }
            if (this.writeIops < LIMIT_IOPS) {
                this.writeIops = 0;
                this.writeLatencyUs = 0;
            }
            // Runs after the low-iops clamping. Example: writeLatencyUs 12000000 with writeIops 50
            // drops the whole round and commits nothing; the same latency with writeIops 1 would
            // already have been zeroed and the round kept.
            if (this.readLatencyUs > LIMIT_LATENCY || this.writeLatencyUs > LIMIT_LATENCY) {
                Log.log(Log.Message.DUMP_ABNORMAL_LATENCIES_NOT_COLLECTED,
                            this.readLatencyUs, this.writeLatencyUs);
                reset();
                return;
            }
            // Commits all six values together so every buffer advances by exactly one sample.
            readKBpsSamples.add(readKBps);
            writeKBpsSamples.add(writeKBps);
            readLatencySamples.add(readLatencyUs);
            writeLatencySamples.add(writeLatencyUs);
            readIopsSamples.add(readIops);
            writeIopsSamples.add(writeIops);
            // Empties the pending slots so the next round starts fresh.
            reset();
        }

        /**
         * True only when none of the six pending values is the -1 sentinel.
         */
        private boolean isComplete() {
            return (this.readKBps != -1
                    && this.writeKBps != -1
                    && this.readLatencyUs != -1
                    && this.writeLatencyUs != -1
                    && this.readIops != -1
                    && this.writeIops != -1);
        }

        private void reset() {
            this.readKBps = -1;
            this.writeKBps = -1;
            this.readLatencyUs = -1;
            this.writeLatencyUs = -1;
            this.readIops = -1;
            this.writeIops = -1;
        }
    }

    /**
     * Builds the same "group name rollup" form as the counter constants, e.g. group cpu, name
     * ready and rollup summation give "cpu ready summation".
     */
    private String getPerfCounterIdentifier(PerfCounterInfo pci) {
        return pci.getGroupInfo().getKey() + " " + pci.getNameInfo().getKey() + " " + pci.getRollupType().toString();
    }

    /**
     * Called before every query. Host counters are set up only when
     * pelvemex.collector.get.host.stats is true, which is the default.
     */
    protected void initialize(VcConnection connection) {
        ServiceInstance serviceInstance = connection.getServiceInstance();
        PerformanceManager performanceManager = serviceInstance.getPerformanceManager();
        // The full counter catalogue is fetched on every query, so both counter maps follow any
        // change in the server's counter keys.
        PerfCounterInfo[] perfCounterInfoArray = performanceManager.getPerfCounter();

        // Initialize the VM stats collection
        initializeVMStatsCollection(perfCounterInfoArray);
        
        // Initialize the compute stats collection
        boolean shouldCollectComputeStats = Constants.getAsBoolean("pelvemex.collector.get.host.stats", true);
        // The property is read on every call. createPerfQuerySpecList reads the same property to
        // decide whether host specs are added at all.
        if (shouldCollectComputeStats) {
            initializeComputeStatsCollection(perfCounterInfoArray);
        }
    }

	/**
	 * Initializes the VM stats collection
	 * @param perfCounterInfoArray Input perf counter info array
	 */
	protected void initializeVMStatsCollection(PerfCounterInfo[] perfCounterInfoArray) {
		// Creating perf counter map (perf counter id to human-readable string) and Perf metric id array
        perfCounterInfoMap = new HashMap<Integer, String>();
        // Keeps only the server counters whose identifier is in COUNTERS, keyed by the server's
        // numeric counter key.
        for (PerfCounterInfo pci : perfCounterInfoArray) {
            int key = pci.getKey();
            String nameKey = getPerfCounterIdentifier(pci);
            if (COUNTERS.contains(nameKey)) {
                perfCounterInfoMap.put(key, nameKey);
            }
        }
        // When nothing matches, perfMetricIdArray keeps its previous contents, but
        // queryVCenterForPerformanceData then returns early because this map is empty.
        if (perfCounterInfoMap.size() > 0) {
            int counterId;
            int[] counterIds = new int[perfCounterInfoMap.size()];
            perfMetricIdArray = new PerfMetricId[perfCounterInfoMap.size()];
            int idx = 0;
            // counterIds and perfMetricIdArray are filled in the same HashMap key order, so index
            // i of both refers to the same counter.
            for (int integer : perfCounterInfoMap.keySet()) {
                counterId = integer;
                counterIds[idx] = counterId;
                PerfMetricId perfMetricId = new PerfMetricId();
                perfMetricId.setCounterId(counterId);
                // "*" asks for every instance, so per-disk and aggregate series both come back;
                // getInterestedNameKey decides which ones to keep.
                perfMetricId.setInstance("*");
                perfMetricIdArray[idx++] = perfMetricId;
            }
            // The chosen counter ids are logged at most hourly per vCenter.
            String logKey = Log.Message.VCACHE_VCENTER_STATS_ADD_COUNTER_ID.getIdentifier() + "_"
                    + vcenterCache.getVCenterHostname();
            LogThrottler.logHourly(logKey, Log.Message.VCACHE_VCENTER_STATS_ADD_COUNTER_ID,
                    Arrays.toString(counterIds));
        }
	}
	
	/**
	 * Initializes the host (compute resource) stats collection
	 * @param perfCounterInfoArray Input perf counter info array
	 */
	protected void initializeComputeStatsCollection(PerfCounterInfo[] perfCounterInfoArray) {
	    // Host metrics are queried with an empty instance, i.e. the aggregate value per counter
	    computePerfCounterInfoMap = new HashMap<Integer, String>();
        // Same filtering as for VMs, but against computeCounters.
        for (PerfCounterInfo pci : perfCounterInfoArray) {
            int key = pci.getKey();
            String nameKey = getPerfCounterIdentifier(pci);
            if (computeCounters.contains(nameKey)) {
                computePerfCounterInfoMap.put(key, nameKey);
            }
        }
        // When no host counter matches, computePerfMetricIdArray keeps its previous value.
        if (computePerfCounterInfoMap.size() > 0) {
            int counterId;
            computePerfMetricIdArray = new PerfMetricId[computePerfCounterInfoMap.size()];
            int idx = 0;
            for (int integer : computePerfCounterInfoMap.keySet()) {
                counterId = integer;
                PerfMetricId perfMetricId = new PerfMetricId();
                perfMetricId.setCounterId(counterId);
                perfMetricId.setInstance("");
                computePerfMetricIdArray[idx++] = perfMetricId;
            }
        }
        logger.debug("Completed initialization steps for collection of host perf metrics");
	}

    /**
     * Public entry point; it only delegates to start.
     */
    public void startCollection() {
        start();
    }

    /**
     * Guards start and stopCollection and the executor fields they create and clear.
     */
    private Object querySchedulerLock = new Object();
    /**
     * The scheduler thread only decides whether to submit work. The query itself runs on the
     * separate single-thread executor, so a slow query never delays the ticks.
     */
    private ScheduledExecutorService singleThreadScheduledQueryExecutor;
    private ExecutorService singleThreadQueryExecutor;
    /**
     * True between a successful start and the next stopCollection; read and written only under
     * querySchedulerLock.
     */
    private boolean queryMonitorRunning = false;
    /**
     * One permit. It is held from the tick that acquires it until the query task's finally
     * releases it, so at most one query task is queued or running at a time.
     */
    private Semaphore queryTaskSemphore = new Semaphore(1);
    /**
     * Number of ticks skipped since the last skip message was logged; only the scheduler thread
     * touches it.
     */
    private int queryThreadSkippedCount = 0;

    protected void start() {
        synchronized (querySchedulerLock) {
            // Makes start idempotent; a second call leaves the running schedule alone.
            if (queryMonitorRunning) {
                logger.debug("start collecting stats: already started");
                return;
            }
            String threadName = "vcenterPerformanceQuery" + "-" + vcenterCache.getVCenterHostname();
			// The scheduler uses the default thread factory, while the query executor gets a
			// daemon thread named after the vCenter host.
			singleThreadScheduledQueryExecutor = Executors.newSingleThreadScheduledExecutor();
            singleThreadQueryExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(threadName));
            // With the defaults, the first tick comes after 2000 ms and then one every 60000 ms.
            // scheduleAtFixedRate cancels later runs if the runnable throws, so the catch below
            // keeps the schedule alive.
            singleThreadScheduledQueryExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        if (queryTaskSemphore.tryAcquire()) {
                            singleThreadQueryExecutor.execute(new QueryVcenterPerformanceThread());
                        } else {
                            // Example: a query that runs for 150 seconds on the 60-second schedule
                            // makes two ticks find no permit, and each adds one here.
                            queryThreadSkippedCount++;
                            if (LogThrottler.canLog(querySkippedAlreadyRunningLogKey)) {
                                Log.log(Log.Message.VCACHE_VCENTER_STATS_QUERY_SKIPPED_ALREADY_RUNNING,
                                        queryThreadSkippedCount);
                                // Reset after logging, so the next message reports only the skips
                                // that happened since.
                                queryThreadSkippedCount = 0;
                            }
                        }
                    } catch (Throwable e) {
                        Log.log(Log.Message.VCACHE_VCENTER_STATS_QUERY_START_FAILED, Util.getMessage(e));
                        // Covers execute throwing after tryAcquire succeeded, such as a rejection
                        // after shutdown. The task never runs in that case, so its finally would
                        // never return the permit and every later tick would be skipped.
                        if (queryTaskSemphore.availablePermits() == 0) {
                            queryTaskSemphore.release();
                        }
                    }
                }

            }, 2 * 1000, QUERY_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            queryMonitorRunning = true;
            logger.debug("start collecting stats: started successfully");
        }
    }

    /**
     * shutdownNow interrupts a running query and drops queued ones. Nulling the executors lets a
     * later start create fresh ones.
     */
    public void stopCollection() {
        synchronized (querySchedulerLock) {
            if (!queryMonitorRunning) {
                logger.debug("stopCollection(): already stopped");
                return;
            }
            if (singleThreadQueryExecutor != null) {
                singleThreadQueryExecutor.shutdownNow();
                singleThreadQueryExecutor = null;
            }
            if (singleThreadScheduledQueryExecutor != null) {
                singleThreadScheduledQueryExecutor.shutdownNow();
                singleThreadScheduledQueryExecutor = null;
            }
            logger.debug("stopCollection(): timer cancelled");
            // Cleared last, so start can set up a new schedule afterwards.
            queryMonitorRunning = false;
        }
    }

    /**
     * Counts consecutive failed runs, whether the connection or the query failed; a successful
     * query resets it to 0.
     */
    int queryDeathCount = 0;
    public class QueryVcenterPerformanceThread implements Runnable {

		/**
		 * Borrows a connection, refreshes the counter setup, queries, and always returns the
		 * connection and the permit.
		 */
		@Override
		public void run() {
			try {
				VcConnection conn = null;
				try {
					conn = vcenterCache.useConnection();
				} catch (RefreshError error) {
					// Logs at counts 0, 60, 120 and so on, that is, on the first failure and on
					// every 60th consecutive one. On the 60-second schedule that is about one
					// message per hour of failures.
					if (queryDeathCount % 60 == 0) {
						logger.debug(Log.backtrace(error));
						Log.log(Log.Message.VCENTER_PERFORMANCE_QUERY_FAILED, vcenterCache.getVCenterHostname(),
						        error.getLocalizedMessage());
					}
					queryDeathCount++;
				}
				// A failed connection leaves conn null. Returning here still runs the outer
				// finally, which releases the permit.
				if (conn == null) {
					// no connection to the vcenter
					return;
				}
				try {
					logger.trace("vCenter performance data collection woke at " + new Date());
					// initialize runs before every query so the counter maps match what the server
					// currently offers.
					initialize(conn);
					queryPerformanceData(conn);
					queryDeathCount = 0;
				} catch (Exception e) {
					logger.debug("Exception in QueryVcenterPerformanceThread: "
					        + StringUtils.abbreviate(e.toString(), 1000) + ". Using VcConnection: " + conn.toString());
					if (queryDeathCount % 60 == 0) {
						// Records which parts of the connection are null, to help explain the
						// failure; this runs only on logged failures.
						String connectionMsg = String.format("ServerConnection %s null",
						        conn.getServiceInstance().getServerConnection() != null ? "is not" : "is");
						if (conn.getServiceInstance().getServerConnection() != null) {
							connectionMsg = connectionMsg
							        + String.format(
							                ", ServerConnection.getServiceInstance() %s null, ServerConnection.getVimService() %s null.",
							                conn.getServiceInstance().getServerConnection().getServiceInstance() != null ? "is not" : "is",
							                conn.getServiceInstance().getServerConnection().getVimService() != null ? "is not" : "is");
						}
						logger.debug(connectionMsg);
						Log.log(Log.Message.VCENTER_PERFORMANCE_QUERY_FAILED, vcenterCache.getVCenterHostname(),
						        Log.backtrace(e));
					}
					queryDeathCount++;
				} finally {
					// The connection is handed back on both success and failure.
					vcenterCache.closeConnection(conn);
				}
			} catch (Throwable e) {
				Log.log(Log.Message.VCACHE_VCENTER_STATS_QUERY_EXEC_FAILED,
						Util.getMessage(e));
			} finally {
				// Releases the single permit taken by the tick that submitted this task.
				queryTaskSemphore.release();
			}
		}
    }

    /**
     * Synchronized on the instance, so concurrent callers cannot interleave writes to the pending
     * disk rounds and buffers.
     */
    public synchronized void queryPerformanceData(VcConnection connection) throws RemoteException {
        PerfEntityMetricBase[] performanceData = queryVCenterForPerformanceData(connection);
        // null means no counters or no specs. The logging counter is then not advanced.
        if (performanceData == null) {
            return;
        }
        // Per VM, the set of counters that produced at least one usable series.
        Hashtable<String, String> foundCounters = new Hashtable<String, String>(COUNTERS.size());

        for (int i = 0; i < performanceData.length; i++) {
            // Result entries of any other PerfEntityMetricBase subtype are ignored.
            if (performanceData[i] instanceof PerfEntityMetric) {
                PerfEntityMetric data = (PerfEntityMetric) performanceData[i];
                ManagedObjectReference mor = data.getEntity();
                // Check for mor type. Save compute resource(host) stats
                // Save VM stats and compute resource stats into separate buffers
                if (VCenterCacheInstance.TYPE_HOST.equals(mor.getType())) {
                    saveComputePerfMetrics(mor, data);
                } else {
                    // A new VM buffer is filled first and put into the table only after all its
                    // series are read.
                    boolean vmStatsBuffersIsNew = false;
                    String vmMorValue = mor.get_value();
                    VmStatsBuffers vmStatsBuffers = mapMorToVmStatsBuffers.get(vmMorValue);
                    if (vmStatsBuffers == null) {
                        vmStatsBuffers = new VmStatsBuffers(NUMBER_OF_SAMPLES);
                        vmStatsBuffersIsNew = true;
                    }
                    
                    // Cleared for each VM, so the missing-counter check only looks at this VM's
                    // series.
                    foundCounters.clear();

                    PerfMetricSeries[] seriesArray = data.getValue();
                    for (int j = 0; j < seriesArray.length; j++) {
                        // Only integer series are read; other series types are skipped.
                        if (seriesArray[j] instanceof PerfMetricIntSeries) {
                            PerfMetricIntSeries series = (PerfMetricIntSeries) seriesArray[j];
                            int counter = series.getId().getCounterId();
                            String instance = series.getId().getInstance();
                            long value; /*currently all interested counters return integers*/

                            // Drops unrequested counters and the instance variants that
                            // getInterestedNameKey rejects.
                            String nameKey = getInterestedNameKey(counter, instance);
                            if (nameKey == null) {
                                continue;
                            }

                            // Specs ask for one sample (maxSample 1), so only the first value of
                            // each series is used.
                            value = series.getValue()[0];

                            // Negative values are stored as 0.
                            if (value < 0) {
                                value = 0;
                            }
                            // nameKey is always one of the COUNTERS strings and none of them is a
                            // prefix of another, so startsWith here works as an exact match.
                            if (nameKey.startsWith(CPU_USAGE_PERCENT)) {
                                // Example: a reported 2550 is stored as 25500; the VM stats
                                // getters pass the stored value through unchanged.
                                vmStatsBuffers.cpuUsageSamples.add(value * 10);
                                foundCounters.put(CPU_USAGE_PERCENT, "CPU_USAGE_PERCENT");
                            } else if (nameKey.startsWith(CPU_COUNTER_READY)) {
                                // Example: a reported 150 is stored as 150 * 1000 * 3 = 450000,
                                // which getStatsForVMCurrent turns into 450000 * 100 / 60000 =
                                // 750.
                                vmStatsBuffers.cpuReadySamples.add(value * 1000 * SCALE_FACTOR);
                                foundCounters.put(CPU_COUNTER_READY, "CPU_COUNTER_READY");
                            } else if (nameKey.startsWith(CPU_COUNTER_SWAP_WAIT)) {
                                vmStatsBuffers.cpuSwapWaitSamples.add(value * 1000 * SCALE_FACTOR);
                                foundCounters.put(CPU_COUNTER_SWAP_WAIT, "CPU_COUNTER_SWAP_WAIT");
                            } else if (nameKey.startsWith(CPU_USAGE_MHZ)) {
                                // Stored as reported.
                                vmStatsBuffers.cpuUsageMhzSamples.add(value);
                                foundCounters.put(CPU_USAGE_MHZ, "CPU_USAGE_MHZ");
                            } else if (nameKey.startsWith(MEMORY_USAGE_KBS)) {
                                vmStatsBuffers.memoryUsageKBSamples.add(value);
                                foundCounters.put(MEMORY_USAGE_KBS, "MEMORY_USAGE_KBS");
                            } else if (nameKey.startsWith(MEMORY_USAGE_PERCENT)) {
                                // Scaled by 10 like cpu usage; the getters later cast the result
                                // to int.
                                vmStatsBuffers.memoryUsagePercentSamples.add(value * 10);
                                foundCounters.put(MEMORY_USAGE_PERCENT, "MEMORY_USAGE_PERCENT");
                            } else {
                                // The remaining counters are the six disk counters, grouped by VM
                                // and disk bus.
                                boolean diskStatsBuffersIsNew = false;
                                // The series instance is a disk label such as "scsi0:1" and
                                // becomes "vmMor/0:1". createPerfQuerySpecList builds the same
                                // form from disk labels, so getDiskStatsBuffers can find this
                                // buffer.
                                String diskMorBus = toDiskMorBus(vmMorValue, instance);
                                DiskStatsBuffers diskStatsBuffers = mapMorBusToDiskStatsBuffers.get(diskMorBus);
                                if (diskStatsBuffers == null) {
                                    diskStatsBuffers = new DiskStatsBuffers(NUMBER_OF_SAMPLES);
                                    diskStatsBuffersIsNew = true;
                                }
                                if (nameKey.startsWith(DISK_COUNTER_READ_KBPS)) {
                                    // Each add may complete the disk's round and commit it to the
                                    // sample buffers.
                                    diskStatsBuffers.addReadKBps(value);
                                    foundCounters.put(DISK_COUNTER_READ_KBPS, "DISK_COUNTER_READ_KBPS");
                                } else if (nameKey.startsWith(DISK_COUNTER_WRITE_KBPS)) {
                                    diskStatsBuffers.addWriteKBps(value);
                                    foundCounters.put(DISK_COUNTER_WRITE_KBPS, "DISK_COUNTER_WRITE_KBPS");
                                } else if (nameKey.startsWith(DISK_COUNTER_READ_IOPS)) {
                                    diskStatsBuffers.addReadIops(value);
                                    foundCounters.put(DISK_COUNTER_READ_IOPS, "DISK_COUNTER_READ_IOPS");
                                } else if (nameKey.startsWith(DISK_COUNTER_READ_LATENCY)) {
                                    // Convert latency to micro seconds
                                    diskStatsBuffers.addReadLatencyUs(value * 1000);
                                    foundCounters.put(DISK_COUNTER_READ_LATENCY, "DISK_COUNTER_READ_LATENCY");
                                } else if (nameKey.startsWith(DISK_COUNTER_WRITE_IOPS)) {
                                    diskStatsBuffers.addWriteIops(value);
                                    foundCounters.put(DISK_COUNTER_WRITE_IOPS, "DISK_COUNTER_WRITE_IOPS");
                                } else if (nameKey.startsWith(DISK_COUNTER_WRITE_LATENCY)) {
                                    // Convert latency to micro seconds
                                    diskStatsBuffers.addWriteLatencyUs(value * 1000);
                                    foundCounters.put(DISK_COUNTER_WRITE_LATENCY, "DISK_COUNTER_WRITE_LATENCY");
                                }

                                // A new disk buffer is stored even when its round is incomplete,
                                // so the next series for this disk continues the same round.
                                if (diskStatsBuffersIsNew) {
                                    mapMorBusToDiskStatsBuffers.put(diskMorBus, diskStatsBuffers);
                                }

                                // Checked after every disk series, not only after a commit.
                                logAbnormalLatencies(vmMorValue, diskMorBus, diskStatsBuffers);
                            }
                        }
                    }

                    if (vmStatsBuffersIsNew) {
                        mapMorToVmStatsBuffers.put(vmMorValue, vmStatsBuffers);
                    }
                    
                    // Runs only on the logging query, and only when fewer distinct counters were
                    // found than COUNTERS holds.
                    if (LOGGING_INTERVAL_COUNTER == LOGGING_INTERVAL &&
                            (COUNTERS.size() != foundCounters.size())) {
                        // Builds a comma-separated list of the missing identifiers in COUNTERS
                        // iteration order.
                        Iterator<String> itr = COUNTERS.iterator();
                        StringBuffer keyNames = null;
                        while (itr.hasNext()) {
                            String keyName = itr.next();
                            if (foundCounters.get(keyName) == null) {
                                if (keyNames == null) {
                                    keyNames = new StringBuffer(keyName);
                                } else {
                                    keyNames.append(", ").append(keyName);
                                }
                            }
                        }
                        if (keyNames != null) {
                            Log.log(Log.Message.STATS_COLLECTING_STATS_PERFORMANCE_COUNTER_MISSING,
                                    keyNames.toString(), vmMorValue);
                        }
                    }
                }
            }
        }
        // Advances once per call that got data, however many VMs it contained.
        if (LOGGING_INTERVAL_COUNTER == LOGGING_INTERVAL) {
            LOGGING_INTERVAL_COUNTER = 0;
        } else {
            LOGGING_INTERVAL_COUNTER++;
        }
    }
    
    /**
     * Host series come from specs with instance "", so there is one aggregate value per counter.
     * Unlike the VM path there is no instance filtering and no missing-counter check.
     */
    private void saveComputePerfMetrics(ManagedObjectReference mor, PerfEntityMetric data) {
        String morValue = mor.get_value();
        // Host buffers are stored right away, unlike VM buffers.
        ComputeResourceStatsBuffer computeStatsBuffer = morToComputeResourceStatsMap.get(morValue);
        if (computeStatsBuffer == null) {
            computeStatsBuffer = new ComputeResourceStatsBuffer();
            morToComputeResourceStatsMap.put(morValue, computeStatsBuffer);
        }
        PerfMetricSeries[] seriesArray = data.getValue();
        for (int j = 0; j < seriesArray.length; j++) {
            if (seriesArray[j] instanceof PerfMetricIntSeries) {
                PerfMetricIntSeries series = (PerfMetricIntSeries) seriesArray[j];
                int counter = series.getId().getCounterId();
                // Uses the host counter map; a counter missing from it is skipped.
                String nameKey = computePerfCounterInfoMap.get(counter);
                if (nameKey == null) {
                    continue;
                }

                long value = series.getValue()[0];
                if (value < 0) {
                    value = 0;
                }

                if (nameKey.startsWith(CPU_USAGE_PERCENT)) {
                    // Scaled by 10, the same as the VM cpu and memory percentages.
                    computeStatsBuffer.cpuUsagePercent.add(value * 10);
                } else if (nameKey.startsWith(CPU_USAGE_MHZ)) {
                    computeStatsBuffer.cpuUsageMhz.add(value);
                } else if (nameKey.startsWith(MEMORY_CONSUMED_KBS)) {
                    // Host memory comes from the consumed-memory counter.
                    computeStatsBuffer.memoryUsageKB.add(value);
                } else if (nameKey.startsWith(MEMORY_USAGE_PERCENT)) {
                    computeStatsBuffer.memoryUsagePercent.add(value * 10);
                }
            }
        }
    }

    /**
     * Returns an empty VmStats when the uuid is unknown or has no buffer yet; otherwise returns
     * averages over the buffered samples.
     */
    public VmStats getStatsForVM(String uuid) {
        VmStats stats = new VmStats();
        VmStatsBuffers statBuffers = getVmStatsBuffers(uuid);
        if (statBuffers == null) {
            return stats;
        }
        return calculateAverage(statBuffers);
    }

    /**
     * Same lookup as getStatsForVM, but reports the latest sample of each buffer instead of an
     * average.
     */
    public VmStats getStatsForVMCurrent(String uuid) {
        VmStats stats = new VmStats();
        VmStatsBuffers statBuffers = getVmStatsBuffers(uuid);
        if (statBuffers == null) {
            return stats;
        }
        stats.cpuUsage = statBuffers.cpuUsageSamples.getLatestValue();
        // The division is integer. Example: a stored 600000 gives 600000 * 100 / 60000 = 1000.
        stats.cpuReady = statBuffers.cpuReadySamples.getLatestValue() * 100 / QUERY_INTERVAL_MILLIS;
        stats.cpuSwapWait = statBuffers.cpuSwapWaitSamples.getLatestValue() * 100 / QUERY_INTERVAL_MILLIS;
        stats.cpuUsageMhz = statBuffers.cpuUsageMhzSamples.getLatestValue();
        // The whole KB value is divided by 1024.0 in floating point. Example: 3072 KB gives 3.0 MB.
        stats.memoryUsageMB = statBuffers.memoryUsageKBSamples.getLatestValue() / 1024.0;
        // The cast drops the fraction of the stored percentage value.
        stats.memoryUsagePercent = (int) statBuffers.memoryUsagePercentSamples.getLatestValue();
        return stats;
    }

    /**
     * Two-step lookup. A VM missing from the last spec list, because it is powered off or on a
     * secondary submount, resolves to null even if its buffer still exists.
     */
    protected VmStatsBuffers getVmStatsBuffers(String uuid) {
        String morValue = mapVmUuidToMor.get(uuid);
        if (morValue == null) {
            return null;
        }
        return mapMorToVmStatsBuffers.get(morValue);
    }
    
    @VisibleForTesting
    protected ComputeResourceStatsBuffer getComputeStatsBuffer(String id) {
        return morToComputeResourceStatsMap.get(id);
    }

    /**
     * Applies the same conversions as getStatsForVMCurrent, but to each buffer's calculateAverage
     * result.
     */
    protected VmStats calculateAverage(VmStatsBuffers statBuffers) {
        VmStats stats = new VmStats();
        stats.cpuUsage = statBuffers.cpuUsageSamples.calculateAverage();
        stats.cpuReady = statBuffers.cpuReadySamples.calculateAverage() * 100 / QUERY_INTERVAL_MILLIS;
        stats.cpuSwapWait = statBuffers.cpuSwapWaitSamples.calculateAverage() * 100 / QUERY_INTERVAL_MILLIS;
        stats.cpuUsageMhz = statBuffers.cpuUsageMhzSamples.calculateAverage();
        stats.memoryUsageMB = statBuffers.memoryUsageKBSamples.calculateAverage() / 1024.0;
        stats.memoryUsagePercent = (int) statBuffers.memoryUsagePercentSamples.calculateAverage();
        return stats;
    }

    /**
     * The first argument is joined to diskUuid by toDiskUuidKey; createPerfQuerySpecList builds
     * those keys from the VM's uuid.
     */
    public DiskStats getStatsForDisk(String vcenterUuid, String diskUuid) {
        DiskStats stats = new DiskStats();
        DiskStatsBuffers statBuffers = getDiskStatsBuffers(vcenterUuid, diskUuid);
        if (statBuffers == null) {
            return stats;
        }
        stats = calculateAverage(statBuffers);
        // Logs when the aggregated latency sum reaches HIGH_LATENCY_US.
        logAbnormalLatencies(vcenterUuid, diskUuid, stats, statBuffers);
        return stats;
    }

    public DiskStats getStatsForDiskCurrent(String vcenterUuid, String diskUuid) {
        DiskStats stats = new DiskStats();
        DiskStatsBuffers statBuffers = getDiskStatsBuffers(vcenterUuid, diskUuid);
        if (statBuffers == null) {
            return stats;
        }
        // Latest per-second rate times QUERY_INTERVAL; e.g. 25 iops gives 1500 ops.
        stats.readOps = statBuffers.readIopsSamples.getLatestValue() * QUERY_INTERVAL;
        stats.writeOps = statBuffers.writeIopsSamples.getLatestValue() * QUERY_INTERVAL;
        stats.readKBps = statBuffers.readKBpsSamples.getLatestValue() * QUERY_INTERVAL;
        stats.writeKBps = statBuffers.writeKBpsSamples.getLatestValue() * QUERY_INTERVAL;
        // Latency is weighted by the interval's ops, the same form calculateAverage produces; e.g.
        // 2000 µs × 1500 ops = 3,000,000.
        stats.readLatency = statBuffers.readLatencySamples.getLatestValue() * stats.readOps;
        stats.writeLatency = statBuffers.writeLatencySamples.getLatestValue() * stats.writeOps;
        return stats;
    }

    protected DiskStatsBuffers getDiskStatsBuffers(String vcenterUuid, String diskUuid) {
        String morValue = mapDiskUuidToMorBus.get(toDiskUuidKey(vcenterUuid, diskUuid));
        if (morValue == null) {
            return null;
        }
        return mapMorBusToDiskStatsBuffers.get(morValue);
    }

    /**
     * Returns totals rather than means: each field is summed over the buffered samples and
     * multiplied by QUERY_INTERVAL. Latency is weighted by iops through calculateTotalOfProduct,
     * so dividing it by the ops field gives an ops-weighted latency, which getStatsForSystem does.
     */
    protected DiskStats calculateAverage(DiskStatsBuffers statBuffers) {
        DiskStats stats = new DiskStats();
        stats.readOps = statBuffers.readIopsSamples.calculateTotal();
        stats.readOps *= QUERY_INTERVAL;
        stats.writeOps = statBuffers.writeIopsSamples.calculateTotal();
        stats.writeOps *= QUERY_INTERVAL;
        stats.readKBps = statBuffers.readKBpsSamples.calculateTotal();
        stats.readKBps *= QUERY_INTERVAL;
        stats.writeKBps = statBuffers.writeKBpsSamples.calculateTotal();
        stats.writeKBps *= QUERY_INTERVAL;
        stats.readLatency = CircularStatsBuffer.calculateTotalOfProduct(statBuffers.readLatencySamples,
                statBuffers.readIopsSamples);
        stats.readLatency *= QUERY_INTERVAL;
        stats.writeLatency = CircularStatsBuffer.calculateTotalOfProduct(statBuffers.writeLatencySamples,
                statBuffers.writeIopsSamples);
        stats.writeLatency *= QUERY_INTERVAL;
        return stats;
    }
    
    /**
     * The id is a host MOR value. getAverageAndReset is used here, while the current variant reads
     * getLatestValue; memory is converted from KB to MB in floating point.
     */
    public ComputeResourceStats getStatsForComputeResource(String id) {
        ComputeResourceStats stats = new ComputeResourceStats();
        ComputeResourceStatsBuffer statBuffers = getComputeStatsBuffer(id);
        if (statBuffers == null) {
            return stats;
        }
        stats.setCpuUsageMhz(statBuffers.cpuUsageMhz.getAverageAndReset());
        stats.setCpuUsagePercent(statBuffers.cpuUsagePercent.getAverageAndReset());
        stats.setMemoryUsageMB(statBuffers.memoryUsageKB.getAverageAndReset() / 1024.0);
        stats.setMemoryUsagePercent((int) statBuffers.memoryUsagePercent.getAverageAndReset());
        return stats;
    }
    
    /**
     * Reads the latest values, converted the same way as in getStatsForComputeResource.
     */
    public ComputeResourceStats getCurrentStatsForComputeResource(String id) {
        ComputeResourceStats stats = new ComputeResourceStats();
        ComputeResourceStatsBuffer statBuffers = getComputeStatsBuffer(id);
        if (statBuffers == null) {
            return stats;
        }
        stats.setCpuUsageMhz(statBuffers.cpuUsageMhz.getLatestValue());
        stats.setCpuUsagePercent(statBuffers.cpuUsagePercent.getLatestValue());
        stats.setMemoryUsageMB(statBuffers.memoryUsageKB.getLatestValue() / 1024.0);
        stats.setMemoryUsagePercent((int) statBuffers.memoryUsagePercent.getLatestValue());
        return stats;
    }

    /**
     * The throttle key includes both the VM and the disk MOR, so each disk is limited to one
     * message per hour.
     */
    protected void logAbnormalLatencies(String vmMorValue, String diskMorValue, DiskStatsBuffers diskStatsBuffers) {
        if (!diskStatsBuffers.hasHighLatency()) {
            return;
        }
        LogThrottler.logHourly(Log.Message.DUMP_ABNORMAL_LATENCIES_COLLECTED.getIdentifier() + "_" + vmMorValue + "_" +
                diskMorValue, Log.Message.DUMP_ABNORMAL_LATENCIES_COLLECTED, HIGH_LATENCY_US,
                vmMorValue, diskMorValue, diskStatsBuffers.toJson());
    }

    /**
     * Returns only when both aggregated latencies are below the threshold. The log carries both
     * the calculated stats and the raw buffers.
     */
    protected void logAbnormalLatencies(String vmUuid, String diskUuid,
            DiskStats stats, DiskStatsBuffers diskStatsBuffers) {
        if ((stats.readLatency < HIGH_LATENCY_US) && (stats.writeLatency < HIGH_LATENCY_US)) {
            return;
        }
        LogThrottler.logHourly(Log.Message.DUMP_ABNORMAL_LATENCIES_CALCULATED.getIdentifier() + "_" + vmUuid + "_" +
                diskUuid, Log.Message.DUMP_ABNORMAL_LATENCIES_CALCULATED, HIGH_LATENCY_US,
                vmUuid, diskUuid, stats.toString(), diskStatsBuffers.toJson());
    }

    /**
     * Sums every disk buffer in the table. averageLatency is latency per op and averageIoSize is
     * bytes per op (KB × 1024 / ops).
     */
    public SystemStats getStatsForSystem() {
        SystemStats systemStats = new SystemStats();
        DiskStats stats = new DiskStats();

        Enumeration<DiskStatsBuffers> statBuffersList = mapMorBusToDiskStatsBuffers.elements();
        while (statBuffersList.hasMoreElements()) {
            DiskStatsBuffers statBuffers = statBuffersList.nextElement();
            stats.readOps += QUERY_INTERVAL * statBuffers.readIopsSamples.calculateTotal();
            stats.writeOps += QUERY_INTERVAL * statBuffers.writeIopsSamples.calculateTotal();
            stats.readKBps += QUERY_INTERVAL * statBuffers.readKBpsSamples.calculateTotal();
            stats.writeKBps += QUERY_INTERVAL * statBuffers.writeKBpsSamples.calculateTotal();
            stats.readLatency += QUERY_INTERVAL * CircularStatsBuffer.calculateTotalOfProduct(
                    statBuffers.readLatencySamples, statBuffers.readIopsSamples);
            stats.writeLatency += QUERY_INTERVAL * CircularStatsBuffer.calculateTotalOfProduct(
                    statBuffers.writeLatencySamples, statBuffers.writeIopsSamples);
        }
        // Both stay 0 when there were no ops, which also avoids dividing by zero.
        systemStats.averageLatency = 0;
        systemStats.averageIoSize = 0;
        if (stats.readOps + stats.writeOps > 0) {
            // Example: totals of 2400 ops, 4,200,000 latency and 9600 KB give a latency of 1750
            // and an IO size of 9600 × 1024 / 2400 = 4096 bytes.
            systemStats.averageLatency = (stats.readLatency + stats.writeLatency) / (stats.readOps + stats.writeOps);
            systemStats.averageIoSize = (stats.readKBps + stats.writeKBps) * 1024 / (stats.readOps + stats.writeOps);
        }

        return systemStats;
    }

    /**
     * Same as getStatsForSystem, but built from each disk's latest committed sample.
     */
    public SystemStats getStatsForSystemCurrent() {
        SystemStats systemStats = new SystemStats();
        DiskStats stats = new DiskStats();

        Enumeration<DiskStatsBuffers> statBuffersList = mapMorBusToDiskStatsBuffers.elements();
        while (statBuffersList.hasMoreElements()) {
            DiskStatsBuffers statBuffers = statBuffersList.nextElement();
            long readIops = statBuffers.readIopsSamples.getLatestValue();
            long writeIops = statBuffers.writeIopsSamples.getLatestValue();
            long readKBps = statBuffers.readKBpsSamples.getLatestValue();
            long writeKBps = statBuffers.writeKBpsSamples.getLatestValue();
            long readLatency = statBuffers.readLatencySamples.getLatestValue();
            long writeLatency = statBuffers.writeLatencySamples.getLatestValue();
            stats.readOps += QUERY_INTERVAL * readIops;
            stats.writeOps += QUERY_INTERVAL * writeIops;
            stats.readKBps += QUERY_INTERVAL * readKBps;
            stats.writeKBps += QUERY_INTERVAL * writeKBps;
            // Example: readIops 10 and readLatency 2000 give 60 × 10 × 2000 = 1,200,000. Divided
            // by 600 read ops (with no writes) that is an average latency of 2000.
            stats.readLatency += QUERY_INTERVAL * readIops * readLatency;
            stats.writeLatency += QUERY_INTERVAL * writeIops * writeLatency;
        }
        systemStats.averageLatency = 0;
        systemStats.averageIoSize = 0;
        if (stats.readOps + stats.writeOps > 0) {
            systemStats.averageLatency = (stats.readLatency + stats.writeLatency) / (stats.readOps + stats.writeOps);
            systemStats.averageIoSize = (stats.readKBps + stats.writeKBps) * 1024 / (stats.readOps + stats.writeOps);
        }

        return systemStats;
    }

    /**
     * Returns null for counters that were not requested. It also returns null for ready,
     * swap-wait or usage MHz values that are not the aggregate (empty instance) and for disk throughput values
     * that carry no disk instance.
     */
    private String getInterestedNameKey(int counter, String instance) {
        // Unrequested counters return null here. Counters not named in the two branches below (cpu
        // usage percent, memory, disk iops and latency) are kept whatever their instance.
        String nameKey = perfCounterInfoMap.get(counter);
        if (nameKey == null) {
            return null;
        } else if (nameKey.startsWith(CPU_COUNTER_READY)
                || nameKey.startsWith(CPU_COUNTER_SWAP_WAIT)
                || nameKey.startsWith(CPU_USAGE_MHZ)) {
            // For these counters only the empty-instance aggregate series is kept.
            if (!instance.isEmpty()) {
                return null;
            }
        } else if (nameKey.startsWith(DISK_COUNTER_READ_KBPS)
                || nameKey.startsWith(DISK_COUNTER_WRITE_KBPS)) {
            // isBlank also treats null and whitespace-only instances as having no disk.
            if (StringUtils.isBlank(instance)) {
                return null;
            }
        }
        return nameKey;
    }

    /**
     * Needs initialize to have built perfCounterInfoMap first. It sends the specs in batches and
     * returns the combined results, or null when there is nothing to query.
     */
    @VisibleForTesting
    protected PerfEntityMetricBase[] queryVCenterForPerformanceData(VcConnection connection) throws RemoteException {
        if (perfCounterInfoMap.size() == 0) {
            LogThrottler.logEveryFiveMins(querySkippedNoCounterLogKey,
                    Log.Message.VCACHE_VCENTER_STATS_QUERY_SKIPPED_NO_COUNTER);
            return null;
        }
        List<PerfQuerySpec> querySpecList = createPerfQuerySpecList(connection);
        if (querySpecList.size() == 0) {
            logger.trace("queryVCenterForPerformanceData: there are no VMs to query");
            return null;
        }

        // Batch size comes from a property read on every query, with a default of 500.
        int queryBatchSize = Constants.getAsInt("pelvemex.vcenter.perf.query.batch.size", 500);
        logger.debug("Query begins, total " + querySpecList.size() + " elements in query spec, batch size: "
                + queryBatchSize + ".");
        PerformanceManager performanceManager = connection.getServiceInstance().getPerformanceManager();
        List<PerfEntityMetricBase> result = new ArrayList<PerfEntityMetricBase>();
        BatchedCollection<PerfQuerySpec> batchPerfQuerySpecs = new BatchedCollection<PerfQuerySpec>(querySpecList,
                queryBatchSize);
        // The loop ends when nextBatch returns null.
        for (List<PerfQuerySpec> oneBatchPerfQuerySpec = batchPerfQuerySpecs.nextBatch(); oneBatchPerfQuerySpec != null; oneBatchPerfQuerySpec = batchPerfQuerySpecs
                .nextBatch()) {
            logger.debug("Batch request, " + oneBatchPerfQuerySpec.size() + " elements in query spec.");
            PerfQuerySpec[] perfQuerySpecArray = oneBatchPerfQuerySpec.toArray(new PerfQuerySpec[0]);
            PerfEntityMetricBase[] onePerformanceData = null;
            try {
                onePerformanceData = performanceManager.queryPerf(perfQuerySpecArray);
            } catch (RemoteException e) {
                // A socket timeout stops the remaining batches, but results from earlier batches
                // are still returned.
                if (e.getCause() instanceof SocketTimeoutException) {
                    logger.debug("Vcenter timed out while responding to the post request. "
                            + StringUtils.abbreviate(e.getMessage(), 1000));
                    // Stop querying the remaining batches on timeout.
                    break;
                }
                // Any other remote error is logged and the loop moves on to the next batch.
                // onePerformanceData is still null then, so the else branch below logs again under
                // the same hourly key.
                logger.debug(StringUtils.abbreviate(e.toString(), 1000));
                String queryFailedLogKey = Log.Message.VCENTER_PERFORMANCE_QUERY_FAILED.getIdentifier() + "_"
                        + vcenterCache.getVCenterHostname();
                LogThrottler.logHourly(queryFailedLogKey, Log.Message.VCENTER_PERFORMANCE_QUERY_FAILED,
                        vcenterCache.getVCenterHostname(), e.toString());
            }
            if (onePerformanceData != null) {
                logger.debug("Batch request ends, got " + onePerformanceData.length + " elements.");
                result.addAll(new ArrayList<PerfEntityMetricBase>(Arrays.asList((onePerformanceData))));
            } else {
                String queryFailedLogKey = Log.Message.VCENTER_PERFORMANCE_QUERY_FAILED.getIdentifier() + "_"
                        + vcenterCache.getVCenterHostname();
                LogThrottler.logHourly(queryFailedLogKey, Log.Message.VCENTER_PERFORMANCE_QUERY_FAILED,
                        vcenterCache.getVCenterHostname(), "request return no elements");
                logger.debug("Batch request ends, no elements.");
            }
        }
        logger.debug("Query ends, " + result.size() + " elements in response array.");
        // Never null at this point; the array is empty when every batch failed.
        return result.toArray(new PerfEntityMetricBase[result.size()]);
    }

	/**
	 * Creates a list of PerfQuerySpec instances
	 * @param connection VC connection
	 * @return List of PerfQuerySpec instances
	 */
    private List<PerfQuerySpec> createPerfQuerySpecList(VcConnection connection) {
        // The new lookup tables are built locally and assigned to the shared fields in one step
        // further down.
        Collection<CachedVirtualMachineInfo> vmInfos = vcenterCache.getCachedVirtualMachineInfoList(connection);
        Hashtable<String, String> newVmUuidToMor = new Hashtable<String, String>();
        Hashtable<String, String> newDiskUuidToMorBus = new Hashtable<String, String>();
        List<PerfQuerySpec> querySpecList = new ArrayList<PerfQuerySpec>();

        // Create PerfQuerySpec objects for VMs
        if (vmInfos != null && vmInfos.size() > 0) {
            // Computed once per call and reused for every VM.
            Collection<String> secondarySyncReplSubmounts = getSecondarySyncReplSubmounts();
            for (CachedVirtualMachineInfo vmInfo : vmInfos) {
                VirtualMachine vm = vmInfo.vm;
                ManagedEntity vmManagedEntity = vmInfo.vmManagedEntity;
                // Only powered-on VMs are queried, and VMs matched to a secondary sync-replication
                // submount are skipped; skipped VMs are also left out of the new lookup tables.
                if (!vm.powerState().equals("poweredOn") ||
                        ServiceGroupHelper.isServiceGroupSubmountMatch(secondarySyncReplSubmounts, vm)) {
                    continue;
                }

                // One spec per VM, all sharing perfMetricIdArray.
                PerfQuerySpec qSpec = createPerfQuerySpec(vmManagedEntity.getMOR(), perfMetricIdArray);
                querySpecList.add(qSpec);

                String vmUuid = vm.uuid();
                String vmMor = vmManagedEntity.getMOR().get_value();
                newVmUuidToMor.put(vmUuid, vmMor);
                Collection<VirtualDisk> disks = vm.disks();
                // Each disk maps "vmUuid/diskUuid" to "vmMor/bus", the key under which
                // queryPerformanceData stores its DiskStatsBuffers.
                for (VirtualDisk disk : disks) {
                    String key = toDiskUuidKey(vmUuid, disk.uuid());
                    String morBus = toDiskMorBus(vmMor, disk.label());
                    newDiskUuidToMorBus.put(key, morBus);
                }
            }
        }

        // Assigned even when no VM qualified, which empties both tables so every VM and disk
        // lookup returns null until the next query.
        mapVmUuidToMor = newVmUuidToMor;
        mapDiskUuidToMorBus = newDiskUuidToMorBus;

        // Host stats are only added to the query specs if enabled
        boolean shouldCollectComputeStats = Constants.getAsBoolean("pelvemex.collector.get.host.stats", true);
        if (shouldCollectComputeStats) {
            // Create PerfQuerySpec objects for hosts
            List<VirtualNode.Type> types = new ArrayList<VirtualNode.Type>();
            types.add(VirtualNode.Type.Host);
            Collection<VirtualNode> nodes = vcenterCache.getNodes(types);
            if (nodes != null) {
                for (VirtualNode node : nodes) {
                    // Assumes the nodes returned for type Host are ComputeResourceNode instances.
                    ComputeResourceNode computeNode = (ComputeResourceNode) node;

                    // We take only those hosts that are managed by this device
                    if (computeNode.getIsOnAppliance()) {
                        // Host specs use computePerfMetricIdArray, filled by
                        // initializeComputeStatsCollection.
                        PerfQuerySpec qSpec = createPerfQuerySpec(computeNode.getMOR(), computePerfMetricIdArray);
                        querySpecList.add(qSpec);
                    }
                }
                logger.debug("Completed creation of PerfQuerySpec objects for hosts");
            }
        }

        return querySpecList;
    }

    private PerfQuerySpec createPerfQuerySpec(ManagedObjectReference managedObjectReference,
            PerfMetricId[] perfMetricIds) {
        // maxSample 1 asks for a single sample per series, which is why callers read only index 0.
        // Interval id 20 is the same one queryMetrics passes.
        PerfQuerySpec qSpec = new PerfQuerySpec();
        qSpec.setEntity(managedObjectReference);
        qSpec.setMaxSample(new Integer(1));
        qSpec.setIntervalId(new Integer(20));
        qSpec.setMetricId(perfMetricIds);
        return qSpec;
    }

    /**
     * Return secondary sync-replication submounts.
     */
    private Collection<String> getSecondarySyncReplSubmounts() {
        // Collects the submounts of sync-replication groups whose config state says they are not
        // primary.
        Set<String> secondarySyncReplSubmounts = new HashSet<String>();
        Collection<GenericServiceGroup> syncReplGroups = ServiceGroupManagerImpl.getInstance()
                .getSyncReplServiceGroups();
        if (CollectionUtils.isNotEmpty(syncReplGroups)) {
            for (GenericServiceGroup syncReplGroup : syncReplGroups) {
                SyncReplConfigState syncReplState = ServiceGroupManagerImpl.getInstance()
                        .getSyncReplConfigState(syncReplGroup.getId());
                // Groups with no config state are skipped, as are primaries.
                if (syncReplState != null && !syncReplState.getIsPrimary()) {
                    secondarySyncReplSubmounts.add(syncReplGroup.getSyncReplSubmount());
                }
            }
        }
        return secondarySyncReplSubmounts;
    }

    /**
     * Example: "u1" and "d1" give "u1/d1".
     */
    private String toDiskUuidKey(String vcenterUuid, String diskUuid) {
        return vcenterUuid + "/" + diskUuid;
    }

    private String toDiskMorBus(String vmMor, String diskLabel) {
        // Lowercases the label, removes spaces and drops the bus prefix ("scsi" or a 3-letter one),
        // e.g. "scsi0:1" => "0:1"
        diskLabel = diskLabel.toLowerCase();
        // With spaces removed, "IDE 0:0" becomes "ide0:0". A label without "scsi" loses 3
        // characters, giving "0:0"; a label shorter than the dropped prefix makes substring throw
        // StringIndexOutOfBoundsException.
        diskLabel = diskLabel.replace(" ", "");
        int startIndex = diskLabel.contains("scsi") ? 4 : 3;
        diskLabel = diskLabel.substring(startIndex);
        return vmMor + "/" + diskLabel;
    }

    /**
     * Walks the cached powered-on VMs and calls the per-VM overload, discarding what it returns;
     * its only effect is trace logging.
     */
    @SuppressWarnings("unused")
    private void queryMetrics(VcConnection conn) throws RemoteException {
        Collection<CachedVirtualMachineInfo> vmInfos = vcenterCache.getCachedVirtualMachineInfoList(conn);
        for (CachedVirtualMachineInfo vmInfo : vmInfos) {
            VirtualMachine vm = vmInfo.vm;
            ManagedEntity vmManagedEntity = vmInfo.vmManagedEntity;
            if (!vm.powerState().equals("poweredOn")) {
                continue;
            }
            queryMetrics(conn, vmManagedEntity);
        }
    }

    /**
     * Lists the metrics the VM offers for interval 20, with no time bounds. It keeps the entries
     * that pass the COUNTERS membership test, logging each one at trace level.
     */
    private PerfMetricId[] queryMetrics(VcConnection conn, ManagedEntity vm) throws RemoteException {

        ServiceInstance serviceInstance = conn.getServiceInstance();
        PerformanceManager performanceManager = serviceInstance.getPerformanceManager();
        logger.trace("============== Available metrics for " + vm.getName());
        PerfMetricId[] aMetrics = performanceManager.queryAvailablePerfMetric(vm, null, null, new Integer(20));
        ArrayList<PerfMetricId> mMetrics = new ArrayList<PerfMetricId>();
        if (aMetrics != null) {
            for (int index = 0; index < aMetrics.length; index++) {
                if (COUNTERS.contains(aMetrics[index].getCounterId())) {
                    logger.trace("Chosen metrics for " + vm.getName() + ": " + aMetrics[index].counterId
                            + "; instance is: " + aMetrics[index].instance);
                    mMetrics.add(aMetrics[index]);
                }
            }
        }
        return mMetrics.toArray(new PerfMetricId[0]);
    }

    /**
     * Returns the live map itself, not a copy.
     */
    @VisibleForTesting
    protected HashMap<Integer, String> getPerfCounterInfoMap() {
        return perfCounterInfoMap;
    }

    /**
     * Returns the live array itself, not a copy.
     */
    @VisibleForTesting
    protected PerfMetricId[] getPerfMetricIdArray() {
        return perfMetricIdArray;
    }
}
