/*
 * Singleton ThriftServiceFactory aimed at the peer node's UI Thrift server. Its static helpers let
 * the service proxies check protocols out and in without holding the instance. The hostname and
 * port are read once, when the single instance is built, and the getters hand out new, stateless
 * proxy objects on each call.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.SystemManagement;
import com.pelvemex.ipc.generated.UiPhoneHome;
import com.pelvemex.ipc.server.ThriftServerStarter;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class UiServiceFactory extends ThriftServiceFactory {

    /**
     * Sets the inherited host and port from the HA peer and the Thrift server port; since this
     * runs only once, a later change of peer is not picked up.
     */
    private UiServiceFactory() {
        hostname = HaManager.getPeerHostname();
        port = ThriftServerStarter.port;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, with thread safety coming
     * from JVM class initialization.
     */
    private static class SingletonHolder {
        private static UiServiceFactory ourInstance = new UiServiceFactory();

    }

    public static UiServiceFactory getInstance() {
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

    @Override protected String getErrorMessage(IOException e) {
        return "Cannot connect to peer UI. Consider restarting tomcat service.";
    }

    @Override protected String getErrorMessage(TTransportException e) {
        return "Cannot connect to peer UI: " + e.getMessage() + ". \nContact support.";
    }

    public static SystemManagement.Iface getSystemManagementService() {
        return new SystemManagementService();
    }

    public static UiPhoneHome.Iface getUiPhoneHomeService() {
        return new UiPhoneHomeService();
    }

}
