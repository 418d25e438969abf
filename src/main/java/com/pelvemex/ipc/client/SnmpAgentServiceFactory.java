/*
 * Holds the single SNMP agent factory. The host comes from the snmp.hostname system property, with
 * localhost as the default, and the port from ThriftServer.port. Both are read once, when the
 * holder class first initializes. Static helpers delegate checkout and check-in to that instance,
 * and getSnmpAgentService wraps it in an SnmpAgentService.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.server.ThriftServer;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class SnmpAgentServiceFactory extends ThriftServiceFactory {

    private SnmpAgentServiceFactory() {
        this.hostname = System.getProperty("snmp.hostname", "localhost");
        // The port is copied at construction, so a later change to ThriftServer.port does not
        // affect this instance.
        this.port = ThriftServer.port;
    }

    /**
     * The JVM initializes SingletonHolder, and therefore the constructor, once, on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static SnmpAgentServiceFactory ourInstance = new SnmpAgentServiceFactory();
    }

    public static SnmpAgentServiceFactory getInstance() {
        return SingletonHolder.ourInstance;
    }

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
        // Fixed text that ignores the exception's own message, unlike the TTransportException
        // overload below.
        return "Cannot connect to peer SNMP agent. Consider restarting the SNMP service.";
    }

    @Override
    protected String getErrorMessage(TTransportException e) {
        return "Cannot connect to peer SNMP agent: "
                + e.getMessage() + ". "
                + "\nContact support.";
    }

    /**
     * Returns a new instance on each call. SnmpAgentService holds only this factory, so the
     * instances are interchangeable.
     */
    public static SnmpAgent.Iface getSnmpAgentService() {
        return new SnmpAgentService(getInstance());
    }
}
