package com.pelvemex.ha;

import com.pelvemex.snmp.ManagementService;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;

/**
 * Starts and stops data synchronization with the peer controller in HA mode.
 */
public class SyncDataService implements ManagementService {
	
	private static final Logger logger = Logger.getLogger("ha");

    public static final String SERVICE_NAME = "SyncDataService";
    
	private static SyncDataService theInstance = null;
	
	/**
	 * Lazily created singleton; synchronized so concurrent callers get one instance.
	 */
	public static synchronized SyncDataService getInstance() {
		if(theInstance == null) {
			theInstance = new SyncDataService();
		}
		
		return theInstance;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvemex.snmp.ManagementService#onServerStart()
	 */
	@Override
	public void onServerStart() {
		// Relies on HaManager.initHAConfig() having run first; otherwise HA reads as disabled and
		// sync is never started.
		if (HaManager.isHaEnabled()) {
			Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
			SyncData.getInstance().start();
			Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
		} else {
			logger.info("Non-HA mode");
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvemex.snmp.ManagementService#onServerStop()
	 */
	@Override
	public void onServerStop() {
		Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
		// Runs in non-HA mode too, where SyncData was never started.
		SyncData.getInstance().destroy();
		Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
		
	}

}
