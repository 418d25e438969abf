/*
 * Periodically refreshes the local host configuration by having a daemon Timer call
 * hypervisor.updateLocalHostConfigs on a single, lazily created instance. setHypervisor must be
 * called before the first tick fires. startCollection and stopCollection share the queryRunning
 * flag under the instance's monitor, so a repeated start or stop does nothing. A failed run
 * restarts the timer from inside the task.
 */
package com.pelvemex.vm.localhypervisor;

import com.pelvemex.util.Constants;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class LocalPropertyCollector {

	private Timer queryTimer;
	/**
	 * Guarded by the instance monitor; it is true from a successful start until the next stop, and
	 * the task checks it so that a failure after stop does not restart collection.
	 */
	private boolean queryRunning = false;
	private Logger logger = Logger.getLogger("localpropertycollector");

	private LocalVmwareHypervisor hypervisor = null;

	private static LocalPropertyCollector instance = null;

	public static LocalPropertyCollector getInstance() {
		if (instance == null) {
			// not synchronized, so concurrent first calls may race
			instance = new LocalPropertyCollector();
		}

		return instance;
	}

	private LocalPropertyCollector() {
		// the constructor is private. Use getInstance to get the singleton.
	}

	public void setHypervisor(LocalVmwareHypervisor virtualMachineManager) {
		this.hypervisor = virtualMachineManager;
	}

	/**
	 * It is an inner class so that it can reach hypervisor, logger and the outer instance's lock.
	 */
	public class LocalPropertyCollectTask extends TimerTask {
		@Override
		public void run() {
			try {
				hypervisor.updateLocalHostConfigs();
			} catch (Exception ex) {
				logger.error("run throws exception in localpropertycollector, will restart it");
				// Takes the same monitor as startCollection and stopCollection, so the check and
				// the restart happen atomically with respect to them.
				synchronized (LocalPropertyCollector.this) {
					if (queryRunning) {
						// Cancels the timer that is running this very task and then builds a new
						// one, because a cancelled Timer can't schedule again.
						stopCollection();
						startCollection();
					}
				}
			}
		}
	}

	public synchronized void startCollection() {

		if (queryRunning) {
			logger.info("LocalPropertyCollector has started");
			return;
		}

		String TIMER_NAME = "LocalPropertyCollector timer";
		// configured interval is in seconds, the timer needs milliseconds
		int queryInterval = Constants.getAsInt(
				"pelvemex.vm.localhypervisor.propertycollector.wait.timeout.in.sec",
				1) * 1000;

		logger.debug("queryInterval is " + queryInterval);

		// The timer thread is a daemon, so it does not keep the JVM alive.
		queryTimer = new Timer(TIMER_NAME, true);
		// Uses fixed-delay scheduling; for example, a configured 5 gives a first run after 5000 ms
		// and then a run every 5000 ms after the previous one.
		queryTimer.schedule(new LocalPropertyCollectTask(), queryInterval,
				queryInterval);

		queryRunning = true;
		logger.info("Start localPropertyCollector successfully");
	}

	public synchronized void stopCollection() {

		if (!queryRunning) {
			logger.debug("LocalPropertyCollector has already stopped");
			return;
		}

		// A run already in progress still finishes; the cancelled Timer is discarded, and the next
		// start builds a fresh one.
		queryTimer.cancel();
		logger.debug("LocalPropertyCollector cancelled successfully");

		queryRunning = false;
	}
}
