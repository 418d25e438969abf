/*
 * Timer task whose run only wakes the shared sweeper worker; TPS schedules it at the configured
 * sweeper interval.
 */
package com.pelvemex.tps;

import com.pelvemex.tps.workers.QueueServicer;

import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Timer task that wakes up the sweeper worker.
 */
class TPSSweeperTask extends TimerTask {
	private static final Logger logger = Logger.getLogger("tps");

	@Override
	public void run() {
		logger.debug("TPS sweeper wakeup " + new Date());
		QueueServicer.getSweeper().go();
	}

}
