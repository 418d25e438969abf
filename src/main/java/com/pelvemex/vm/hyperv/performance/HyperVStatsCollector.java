/*
 * Collects one host's stats in a single call(). It takes the host's collection flag in
 * HyperVPerformanceService, runs the host stats command over a RemoteShell and stores the parsed
 * HyperVHostComputeStats. It then runs the VM stats command and stores each parsed
 * HyperVVMComputeStats whose VM the manager knows. The VM step reads hostStats from the host step,
 * so it runs only after that step succeeds. Shell and timer are released by cleanup, and the flag
 * is released in a finally block.
 */
package com.pelvemex.vm.hyperv.performance;

import com.google.gson.Gson;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.RemoteShell;
import com.pelvemex.vm.hyperv.RemoteShellException;

import java.net.MalformedURLException;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class HyperVStatsCollector implements Callable<String>
{
	private PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("hyperv");

	private String hostAddress;

	private RemoteShell shell;

	private HyperVVirtualMachineManager manager;

	private PhaseTimer timer = null;

	private HyperVHostComputeStats hostStats;

	public HyperVStatsCollector(HyperVVirtualMachineManager mgr) throws MalformedURLException
	{
		manager = mgr;
		hostAddress = HyperVVirtualMachineManager.parseAddress(mgr.managerName());
		shell = new RemoteShell(hostAddress, "statsCollection");
		timer = new PhaseTimer(logger, "hyperv-stats-collector-" + hostAddress);
	}

	@Override
	public String call() throws RemoteShellException
	{
		try {
			if (!HyperVPerformanceService.getInstance().lockCollectionForHost(hostAddress)) {
				// If another collector holds this host, only this instance's shell and timer are
				// released; the flag belongs to that other collector and stays set.
				cleanup();
				return null;
			}
		} catch (Throwable t) {
			// If taking the flag throws, the flag is cleared and collection still goes ahead
			// below.
			HyperVPerformanceService.getInstance().unlockCollectionForHost(hostAddress);
		}

		try {
			Thread.currentThread().setName(hostAddress + "-collector");
			timer.nextPhase("collect host stats");
			String cmd = String.format("%s; Get-HostComputeStats", shell.importStatsCommand);
			boolean result = invokeRsCommand(cmd, new HostResponseHandler());
			// Without host stats the VM handler has no CPU capacity to work from, so a failed host
			// step ends the call here; the finally block still runs.
			if (!result) return null;

			timer.nextPhase("collect VM stats", false);
			cmd = String.format("%s; Get-VmComputeStatsAsync -ThreadCount %d", shell.importStatsCommand,
					Constants.getAsInt("pelvemex.hyperv.vm.stats.collection.thread.count.on.host", 50));
			invokeRsCommand(cmd, new VMResponseHandler());
		} finally {
			cleanup();
			HyperVPerformanceService.getInstance().unlockCollectionForHost(hostAddress);
		}

		return null;
	}

	/**
	 * Has three outcomes: an invoke exception is logged and gives false; a false invoke or a blank
	 * stdout throws RemoteShellException, which leaves call() after its finally runs; a handler
	 * exception is logged and gives false.
	 */
	private boolean invokeRsCommand(String cmd, ResponseHandler handler) throws RemoteShellException
	{
		boolean result = false;
		try {
			result = shell.invoke(cmd);
		} catch (Exception e) {
			Log.log(Log.Message.HYPERV_STATS_COLLECTOR_FAILED, "RemoteShell invocation failed",
					ExceptionUtils.getStackTrace(e));
			return false;
		}

		if (!result) {
			throw new RemoteShellException("Remote Shell returned an error. stderr: " + shell.stderr
					+ "; errorString: " + shell.errorString + "; Command sent:" + cmd);
		}
		if (StringUtils.isBlank(shell.stdout)) {
			throw new RemoteShellException("Remote Shell returned an emtpy stdout. stderr: " + shell.stderr
					+ "; errorString: " + shell.errorString + "; Command sent:" + cmd);
		}

		try {
			handler.processResponse();
			return true;
		} catch (Exception e) {
			Log.log(Log.Message.HYPERV_STATS_COLLECTOR_FAILED, "Process response failed", ExceptionUtils.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Nulling each field after release makes a repeated call do nothing.
	 */
	private void cleanup()
	{
		if (shell != null) {
			shell.cleanup();
			shell = null;
		}

		if (timer != null) {
			timer.done();
			timer = null;
		}
	}

	private class VMResponseHandler implements ResponseHandler
	{
		@Override
		public void processResponse()
		{
			String response = shell.stdout;
			HyperVVMComputeStats[] stats;
			// Output starting with '[' is parsed as a JSON array; anything else is parsed as one
			// object and wrapped in a one-element array.
			if (response.startsWith("[")) {
				stats = new Gson().fromJson(response, HyperVVMComputeStats[].class);
			} else {
				stats = new HyperVVMComputeStats[1];
				stats[0] = new Gson().fromJson(response, HyperVVMComputeStats.class);
			}

			// ArrayUtils.isEmpty also covers a null array.
			if (ArrayUtils.isEmpty(stats)) return;

			for (HyperVVMComputeStats stat : stats) {
				String uuidKey = stat.getUuidKey();
				if (CollectionUtils.isNotEmpty(manager.allVirtualMachinesByUuid(uuidKey))) {
					// The capacity passed is host MHz times cores, e.g. 2400 * 8 = 19200, along
					// with the logical CPU count.
					stat.calculateCpuUsageStats(hostStats.getMaxCpuMhz() * hostStats.getNumCores(),
							hostStats.getNumLogicalCpus());
					HyperVPerformanceService.getInstance().addVmStats(stat);
				}
			}
		}
	}

	private class HostResponseHandler implements ResponseHandler
	{
		@Override
		public void processResponse()
		{
			String response = shell.stdout;
			HyperVHostComputeStats stats = new Gson().fromJson(response, HyperVHostComputeStats.class);
			HyperVPerformanceService.getInstance().addHostStats(hostAddress, stats);
			// Assigned after the service has the sample; VMResponseHandler reads it later on the
			// same thread.
			hostStats = stats; // Set the host stats so that VM handler can read it
		}
	}

	/**
	 * Lets invokeRsCommand run parsing only after its shell checks pass; handlers read
	 * shell.stdout directly instead of taking it as an argument.
	 */
	private interface ResponseHandler
	{
		public void processResponse();
	}
}
