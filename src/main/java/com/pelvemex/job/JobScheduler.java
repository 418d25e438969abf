package com.pelvemex.job;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Process-wide singleton around one Quartz scheduler. The scheduler is built unstarted, so jobs
 * can be scheduled before start() but none fire until it runs.
 */
public class JobScheduler implements EventSubscriber {
	 private static Logger logger = Logger.getLogger("job");
	 
	/*
	 * Quartz properties; these have to be set before the scheduler is initialized.
	 */
	static {
		// StdSchedulerFactory reads these when it first loads its configuration, so they are set
		// in a static block before any factory is created. One pool thread means at most one job
		// runs at a time.
		System.setProperty("org.quartz.threadPool.threadCount", "1");
		System.setProperty("org.quartz.scheduler.instanceName", "job-scheduler");

	}
	
	private static SchedulerFactory factory;
	private static JobScheduler instance;
	
	private static Scheduler scheduler;
	
	public static synchronized JobScheduler getInstance() {
		if ( instance == null ) {
			instance = new JobScheduler();
		}
		return instance;
	}
	
	private JobScheduler() {
		init();
	}
	
	/**
	 * factory and scheduler are static, so later calls reuse the existing factory. A failure is
	 * logged and rethrown unchecked; the constructor then throws, instance stays null and the next
	 * getInstance tries again.
	 */
	private void init() {
		if ( factory == null ) {
			factory = new StdSchedulerFactory();
		}
		
        /*
         * Create a scheduler that has not been started.  This can be used to schedule jobs, but will not
         * perform any action until the start() method is invoked.
         */
		try {
            Log.log(Log.Message.SERVICE_STARTING, new Object[]{"JobScheduler-Factory"});
			scheduler = factory.getScheduler();
            Log.log(Log.Message.SERVICE_STARTED, new Object[]{"JobScheduler-Factory"});
		} catch (SchedulerException e) {
			logger.error("Unable to initialize scheduler", e);
			Log.log(Log.Message.SERVICE_START_FAILED, new Object[]{"JobScheduler-Factory", e});
			throw new RuntimeException(e);
		}
	}
	
	public Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * A SchedulerException is logged and rethrown as a RuntimeException.
	 */
	public synchronized void start() {
		try {
            Log.log(Log.Message.SERVICE_STARTING, new Object[]{"JobScheduler"});
			getScheduler().start();
            Log.log(Log.Message.SERVICE_STARTED, new Object[]{"JobScheduler"});
		} catch (SchedulerException e) {
            Log.log(Log.Message.SERVICE_START_FAILED, new Object[]{"JobScheduler", e});
			throw new RuntimeException(e);
		}
	}
	
	public synchronized void stop() {
		try {
			Log.log(Log.Message.SERVICE_STOPPING, new Object[]{"JobScheduler"});
			// A scheduler that was never started is shut down as well, so that its threads end.
			if ( !getScheduler().isShutdown() ) {
				getScheduler().shutdown();
			}
			Log.log(Log.Message.SERVICE_STOPPED, new Object[]{"JobScheduler"});
		} catch (SchedulerException e) {
			logger.error("Unable to stop scheduler",e);
            throw new RuntimeException(e);
		} 
	}

	@Override
	public void accept(Event evt, Object handback) {
	    evt.getType();
	}
}
