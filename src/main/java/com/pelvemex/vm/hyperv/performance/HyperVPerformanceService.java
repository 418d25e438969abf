/*
 * Lazily created singleton. Once onServerStart runs, it schedules HyperVPerformanceManager at a
 * fixed rate on a single-thread scheduler, owns the bounded pool the per-host collectors run in,
 * and stores their samples. Host samples go into one PerfMetricInfo per host address and metric,
 * read either as the latest value or as an average that resets the buffer. VM samples go into a
 * CircularStatsBuffer created with size 10 per VM UUID key and metric. Each buffer lives in a
 * Guava cache that drops it after the configured time without access, and a per-host flag map
 * keeps collections for one host from overlapping.
 */
package com.pelvemex.vm.hyperv.performance;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.BoundedFixedThreadPool;
import com.pelvemex.util.CircularStatsBuffer;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerfMetricInfo;
import com.pelvemex.vm.ComputeResourceStats;
import com.pelvemex.vm.VirtualMachine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HyperVPerformanceService implements ManagementService
{
	public static final String SERVICE_NAME = "HyperVPerformanceService";

	private static HyperVPerformanceService INSTANCE;

	private ScheduledExecutorService managerExecutor;

	private ExecutorService statsCollectorThreadPool;

	private int collectionIntervalSec;

	/**
	 * There are eight caches, one per metric for hosts and for VMs; each cache expires its entries
	 * on its own access times.
	 */
	private Cache<String, PerfMetricInfo> hostCpuUsageMhzMetrics = newCache();

	private Cache<String, PerfMetricInfo> hostCpuUsage1000thPctMetrics = newCache();

	private Cache<String, PerfMetricInfo> hostMemUsageMiBMetrics = newCache();

	private Cache<String, PerfMetricInfo> hostMemUsage1000thPctMetrics = newCache();

	private Cache<String, CircularStatsBuffer> vmCpuUsage1000thPctMetrics = newCache();

	private Cache<String, CircularStatsBuffer> vmCpuUsageMhzMetrics = newCache();

	private Cache<String, CircularStatsBuffer> vmMemoryUsageMiBMetrics = newCache();

	private Cache<String, CircularStatsBuffer> vmMemoryUsage1000thPctMetrics = newCache();

	/**
	 * A plain HashMap guarded by synchronizing on the map itself; entries are only set true or
	 * false, never removed.
	 */
	private Map<String, Boolean> hostCollectionLocks = new HashMap<>();

	private HyperVPerformanceService()
	{
		// Defaults are a 60 second interval, 5 collector threads and a queue size of 256.
		this.collectionIntervalSec = Constants.getAsInt("pelvemex.hyperv.perf.collection.interval.sec", 60);
		this.managerExecutor = Executors.newSingleThreadScheduledExecutor();
		int maxThreadCount = Constants.getAsInt("pelvemex.hyperv.perf.collection.max.threads", 5);
		int queueSize = Constants.getAsInt("pelvemex.hyperv.perf.collection.queue.size", 256);
		this.statsCollectorThreadPool = new BoundedFixedThreadPool(maxThreadCount, queueSize);
	}

	/**
	 * Class-level synchronization makes the null check and creation atomic, so concurrent first
	 * calls share one instance.
	 */
	public synchronized static HyperVPerformanceService getInstance()
	{
		if (INSTANCE == null) INSTANCE = new HyperVPerformanceService();
		return INSTANCE;
	}

	public ExecutorService getStatsCollectorThreadPool()
	{
		return statsCollectorThreadPool;
	}

	/**
	 * Test-and-set under the map's monitor: an absent or false entry becomes true and the caller
	 * gets true; a second call for that host returns false until it is unlocked.
	 */
	public boolean lockCollectionForHost(String hostAddr)
	{
		synchronized (hostCollectionLocks) {
			Boolean locked = hostCollectionLocks.get(hostAddr);
			if (locked == null || !locked.booleanValue()) {
				hostCollectionLocks.put(hostAddr, true);
				return true;
			} else {
				return false;
			}
		}
	}

	public void unlockCollectionForHost(String hostAddr)
	{
		synchronized (hostCollectionLocks) {
			// Writes false rather than removing the key, and it is unconditional, so any caller
			// can clear the flag.
			hostCollectionLocks.put(hostAddr, false);
		}
	}

	/**
	 * Consumes the host's samples: each of the four buffers is averaged and reset, whereas
	 * getLatestHostStatByAddr only reads the newest value. An unknown address gets fresh buffers
	 * created by the lookup.
	 */
	public ComputeResourceStats getAndResetHostStatAveragesByAddr(String hostAddr)
	{
		ComputeResourceStats stats = new ComputeResourceStats();
		stats.setCpuUsageMhz(getPerfMetricBuffer(hostAddr, hostCpuUsageMhzMetrics).getAverageAndReset());
		stats.setCpuUsagePercent(getPerfMetricBuffer(hostAddr, hostCpuUsage1000thPctMetrics).getAverageAndReset());
		stats.setMemoryUsageMB(getPerfMetricBuffer(hostAddr, hostMemUsageMiBMetrics).getAverageAndReset());
		stats.setMemoryUsagePercent(
				(int) getPerfMetricBuffer(hostAddr, hostMemUsage1000thPctMetrics).getAverageAndReset());
		return stats;
	}

	public ComputeResourceStats getLatestHostStatByAddr(String hostAddr)
	{
		ComputeResourceStats stats = new ComputeResourceStats();
		stats.setCpuUsageMhz(getPerfMetricBuffer(hostAddr, hostCpuUsageMhzMetrics).getLatestValue());
		stats.setCpuUsagePercent(getPerfMetricBuffer(hostAddr, hostCpuUsage1000thPctMetrics).getLatestValue());
		stats.setMemoryUsageMB(getPerfMetricBuffer(hostAddr, hostMemUsageMiBMetrics).getLatestValue());
		stats.setMemoryUsagePercent((int) getPerfMetricBuffer(hostAddr, hostMemUsage1000thPctMetrics).getLatestValue());
		return stats;
	}

	/**
	 * CPU and memory percentages are stored in thousandths, so 100 percent is 100000.
	 */
	public void addHostStats(String hostAddr, HyperVHostComputeStats stats)
	{
		getPerfMetricBuffer(hostAddr, hostCpuUsageMhzMetrics).add(stats.getCpuUsageMhz());
		getPerfMetricBuffer(hostAddr, hostCpuUsage1000thPctMetrics).add(stats.getCpuUsage1000thPct());
		getPerfMetricBuffer(hostAddr, hostMemUsageMiBMetrics).add(stats.getMemoryUsageMiB());
		getPerfMetricBuffer(hostAddr, hostMemUsage1000thPctMetrics).add(stats.getMemoryUsage1000thPct());
	}

	public void addVmStats(HyperVVMComputeStats stats)
	{
		// The buffers are keyed by the sample's UUID key, and getVmStatAveragesByUuid must be
		// called with the same key.
		String vmUuid = stats.getUuidKey();
		getCircularBuffer(vmUuid, vmCpuUsageMhzMetrics).add(stats.getCpuUsageMhz());
		getCircularBuffer(vmUuid, vmCpuUsage1000thPctMetrics).add(stats.getCpuUsage1000thPct());
		getCircularBuffer(vmUuid, vmMemoryUsageMiBMetrics).add(stats.getMemoryConsumedMiB());
		getCircularBuffer(vmUuid, vmMemoryUsage1000thPctMetrics).add(stats.getMemoryUsage1000thPct());
	}

	public VirtualMachine.VmStats getVmStatAveragesByUuid(String vmUuid)
	{
		VirtualMachine.VmStats vmStats = new VirtualMachine.VmStats();
		vmStats.cpuUsageMhz = getCircularBuffer(vmUuid, vmCpuUsageMhzMetrics).calculateAverage();
		vmStats.cpuUsage = getCircularBuffer(vmUuid, vmCpuUsage1000thPctMetrics).calculateAverage();
		vmStats.memoryUsageMB = getCircularBuffer(vmUuid, vmMemoryUsageMiBMetrics).calculateAverage();
		vmStats.memoryUsagePercent = (int) getCircularBuffer(vmUuid, vmMemoryUsage1000thPctMetrics).calculateAverage();
		return vmStats;
	}

	@Override
	public void onServerStart() throws Exception
	{
		Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
		// The first run comes after 10 seconds, then one every collectionIntervalSec; a fixed-rate
		// task never overlaps itself, so a slow run delays the next.
		managerExecutor.scheduleAtFixedRate(new HyperVPerformanceManager(), 10, collectionIntervalSec,
				TimeUnit.SECONDS);
	}

	@Override
	public void onServerStop() throws Exception
	{
		Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
		// The scheduler stops first so no new collectors are submitted to a pool that is shutting
		// down; shutdownNow interrupts running tasks.
		managerExecutor.shutdownNow();
		statsCollectorThreadPool.shutdownNow();
		Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
	}

	/**
	 * Synchronized on the service so the get-then-put is atomic; otherwise two threads could each
	 * install a buffer for one id and one thread's samples would be lost.
	 */
	private synchronized PerfMetricInfo getPerfMetricBuffer(String id, Cache<String, PerfMetricInfo> metricsCache)
	{
		PerfMetricInfo metrics = metricsCache.getIfPresent(id);
		if (metrics == null) {
			metrics = new PerfMetricInfo();
			metricsCache.put(id, metrics);
		}
		return metrics;
	}

	private synchronized CircularStatsBuffer getCircularBuffer(String id,
			Cache<String, CircularStatsBuffer> metricsCache)
	{
		CircularStatsBuffer metrics = metricsCache.getIfPresent(id);
		if (metrics == null) {
			metrics = new CircularStatsBuffer(10);
			metricsCache.put(id, metrics);
		}
		return metrics;
	}

	private static <K, V> Cache<K, V> newCache()
	{
		// The setting is read on every call, default 3600 seconds; with expireAfterAccess, reads
		// through getIfPresent also keep an entry alive.
		int expirationTimeSec = Constants.getAsInt("pelvemex.hyperv.perf.collection.cache.expiration.time.sec", 3600);
		return CacheBuilder.newBuilder().expireAfterAccess(expirationTimeSec, TimeUnit.SECONDS).build();
	}

	@VisibleForTesting
	protected void resetVmStatsCache()
	{
		// Replaces only the four VM caches; host caches and host flags keep their contents.
		this.vmCpuUsage1000thPctMetrics = newCache();
		this.vmCpuUsageMhzMetrics = newCache();
		this.vmMemoryUsageMiBMetrics = newCache();
		this.vmMemoryUsage1000thPctMetrics = newCache();
	}
}
