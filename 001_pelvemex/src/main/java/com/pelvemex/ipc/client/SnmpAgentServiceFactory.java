package com.pelvemex.ipc.client;

import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.SnmpAgent;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Thrift connection factory for the peer controller's SNMP agent on port 9094.
 */
public class SnmpAgentServiceFactory extends ThriftServiceFactory {
    private SnmpAgentServiceFactory() {
        // Read once, when the singleton is first created through the holder class. Later changes
        // to the peer hostname setting are not picked up.
        hostname = HaManager.getPeerHostname();
        port = 9094;
    }

    private static class SingletonHolder {
        private static SnmpAgentServiceFactory ourInstance = new SnmpAgentServiceFactory();
    }

    public static SnmpAgentServiceFactory getInstance() {
        return SingletonHolder.ourInstance;
    }

    /**
     * Overload with an explicit per-call socket timeout in milliseconds.
     */
    public static TProtocol checkoutProtocol(String serviceName, int socketTimeoutMs) {
        return getInstance()._checkoutProtocol(serviceName, socketTimeoutMs);
    }

    public static TProtocol checkoutProtocol(String serviceName) {
        return getInstance()._checkoutProtocol(serviceName);
    }

    public static void checkinProtocol(TTransport transport) {
        getInstance()._checkinProtocol(transport);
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
        return new SnmpAgentService();
    }
}
