package com.pelvemex.ha;

import com.pelvemex.ipc.client.PeerSnmpAgentServiceFactory;
import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Manager for an HA primary: forwards notification updates and stop requests to the peer's SNMP
 * agent over Thrift.
 */
public class SnmpHaManagerForPrimary extends SnmpHaManager {

    private static final Logger logger = Logger.getLogger("ha");

    private static class SingletonHolder {
        private static SnmpHaManagerForPrimary ourInstance = new SnmpHaManagerForPrimary();
    }

    protected static SnmpHaManagerForPrimary getInstance() {
        return SingletonHolder.ourInstance;
    }

    private SnmpHaManagerForPrimary() {
    }

    protected SnmpAgent.Iface getSnmpAgentService() {
        // Each call gets a new client; connections come from the shared socket pool.
        return PeerSnmpAgentServiceFactory.getSnmpAgentService();
    }

    public void pushNotificationChange(String jsonNotification) throws PelvemexThriftException, TException {
        getSnmpAgentService().updateNotifications(jsonNotification);
    }

    public void stopSnmpAgent() throws PelvemexThriftException, TException {

        // 1. Become secondary before stopping.
        try {
            // After this, SnmpHaManager.get() returns the secondary manager. A failure here is
            // only logged, and the peer is still told to stop.
            becomeSecondary();
        } catch (Exception e) {
            // Log and ignore
            logger.debug("Exception when becoming secondary: " + e.toString());
        }

        // 2. Tell the peer SNMP agent to stop.
        getSnmpAgentService().stopSnmpAgent();
    }
}
