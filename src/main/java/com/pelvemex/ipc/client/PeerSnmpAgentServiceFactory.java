package com.pelvemex.ipc.client;

import com.pelvemex.ha.SnmpHaManager;
import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.server.ThriftServer;

import java.io.IOException;

import org.apache.thrift.transport.TTransportException;

/**
 * Thrift connection factory for the peer controller's SNMP agent on port 9094. The SNMP agent's
 * peer sync (SnmpSyncData) and the primary's stop request use it; SnmpAgentServiceFactory targets
 * the local agent.
 */
public class PeerSnmpAgentServiceFactory extends ThriftServiceFactory {
    private PeerSnmpAgentServiceFactory() {
        // Read once, when the singleton is first created through the holder class. Later changes
        // to the peer hostname setting are not picked up.
        hostname = SnmpHaManager.getPeerHostname();
        port = ThriftServer.port;
    }

    private static class SingletonHolder {
        private static PeerSnmpAgentServiceFactory ourInstance = new PeerSnmpAgentServiceFactory();
    }

    public static PeerSnmpAgentServiceFactory getInstance() {
        return SingletonHolder.ourInstance;
    }

    @Override
    protected String getErrorMessage(IOException e) {
        return "Cannot connect to peer SNMP agent. Consider restarting the SNMP service.";
    }

    @Override
    protected String getErrorMessage(TTransportException e) {
        return "Cannot connect to peer SNMP agent: " + e.getMessage() + ". " + "\nContact support.";
    }

    /**
     * Returns a new, stateless client each time; each request checks out its own connection.
     */
    public static SnmpAgent.Iface getSnmpAgentService() {
        return new SnmpAgentService(getInstance());
    }
}
