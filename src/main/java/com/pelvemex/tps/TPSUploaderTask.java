/*
 * Timer task that wakes the shared uploader worker; TPS.start schedules it every 120 minutes from
 * a random minute after the hour.
 */
package com.pelvemex.tps;

import com.pelvemex.tps.workers.QueueServicer;

import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Timer task that wakes up the uploader worker.
 */
class TPSUploaderTask extends TimerTask {
	private static final Logger logger = Logger.getLogger("tps");

	@Override
	public void run() {
		logger.debug("TPS uploader wakeup " + new Date());
		QueueServicer.getUploader().go();
	}

}
