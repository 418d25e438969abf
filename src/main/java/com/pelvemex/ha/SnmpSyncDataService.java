package com.pelvemex.ha;

import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;

/**
 * Starts and stops the SNMP agent's data synchronization with the peer controller (SnmpSyncData)
 * in HA mode. The management server's is SyncDataService.
 */
public class SnmpSyncDataService implements ManagementService {
	
	private static final Logger logger = Logger.getLogger("ha");

    public static final String SERVICE_NAME = "SyncDataService";
    
	private static SnmpSyncDataService theInstance = null;
	
	/**
	 * Lazily created singleton; synchronized so concurrent callers get one instance.
	 */
	public static synchronized SnmpSyncDataService getInstance() {
		if(theInstance == null) {
			theInstance = new SnmpSyncDataService();
		}
		
		return theInstance;
	}
	
	@Override
	public void onServerStart() {
		// Relies on SnmpHaManager.initHAConfig() having run first; otherwise HA reads as disabled and
		// sync is never started.
		if (SnmpHaManager.isHaEnabled()) {
			Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
			SnmpSyncData.getInstance().start();
			Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
		} else {
			logger.info("Non-HA mode");
		}
	}

	@Override
	public void onServerStop() {
		Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
		// Runs in non-HA mode too, where SnmpSyncData was never started.
		SnmpSyncData.getInstance().destroy();
		Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
		
	}

}
