/*
 * Lazily creates one shared instance that, on construction, subscribes itself to HA_BECOME_PRIMARY
 * events. When such an event arrives, accept runs onServerStart, which polls
 * Util.isRealstoreAcceptingFiles every two seconds and, once it returns true, publishes a
 * high-priority FS_THRIFT_SERVER_STARTED event. The wait has no timeout and blocks whichever
 * thread delivers the event. Any failure in the wait or the publish is caught in accept and logged
 * as a start failure.
 */
package com.pelvemex.util;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log.Message;

import org.apache.log4j.Logger;

public class FSThriftServerStartupWaiter implements ManagementService, EventSubscriber
{
	private static final Logger logger = Logger.getLogger("management");

    protected static FSThriftServerStartupWaiter instance;

    /**
     * Creation happens under the class lock so that concurrent first callers get the same object;
     * each construction subscribes to events, so a second instance would also react to every
     * HA_BECOME_PRIMARY.
     */
    public static FSThriftServerStartupWaiter getInstance()
    {
        synchronized(FSThriftServerStartupWaiter.class)
        {
            if (instance == null)
            {
                instance = new FSThriftServerStartupWaiter();
            }
            return instance;
        }
    }

    protected FSThriftServerStartupWaiter()
    {
        init();
    }

	protected void init()
	{
		EventSelector filter = new EventSelector();
		filter.select(EventType.HA_BECOME_PRIMARY);
		EventService.getInstance().subscribe(this, filter, null);
	}

	public void waitForFSThiftServerToStart()
	{
		String serviceName = "FSThriftServerWaiter";
		logger.debug("Waiting for FS thrift server to start up.");
		int i = 0;
    	Log.log(Message.SERVICE_STARTING, serviceName);
		// The only way out is the readiness check succeeding; an interrupted or failed sleep is
		// logged and polling continues.
		while (true)
		{
			// Passes the attempt counter i to the throttler with the ONE_MIN interval, so the
			// retry message can report how many polls have been made.
			LogThrottler.logMessage(Message.UTIL_SERVICE_STARTUP_RETRY, LogInterval.ONE_MIN, serviceName, i++);
			if (Util.isRealstoreAcceptingFiles())
			{
				Log.log(Message.SERVICE_STARTED, serviceName);
				return;
			}

			try
			{
				Thread.sleep(2000L);
			}
			catch (Exception e)
			{
				logger.error("Error with sleep:" + e.toString());
			}
		}
	}

	@Override
    public void accept(Event event, Object handback)
    {
        EventType type = event.getType();
        if (type == EventType.HA_BECOME_PRIMARY)
        {
			try {
            	Log.log(Message.SERVICE_STARTING,
						"Got HA_BECOME_PRIMARY event, starting FSThriftServerStartupWaiter");
				onServerStart();
            	Log.log(Message.SERVICE_STARTED,
						"FSThriftServerStartupWaiter started successfully");
			} catch (Throwable t) {
            	Log.log(Message.SERVICE_START_FAILED,
						"ReplManagerService",
						"Failed to start FSThriftServerStartupWaiter when application becomes primary: "
						+ Log.backtrace(t));
			}
		}
    }

	@Override
	public void onServerStart() throws Exception
	{
		this.waitForFSThiftServerToStart();
		logger.debug("publishing FSThriftServerStartupWaiter event");
		Event event = new Event(EventType.FS_THRIFT_SERVER_STARTED, null, EventPriority.HIGH);
		EventService.getInstance().publish(event);
	}
	/**
	 * Does nothing, so the event subscription made in init stays in place.
	 */
	@Override
	public void onServerStop() throws Exception
    {
    }
}
