/*
 * Supplies one shared connection factory for the platform Thrift server at localhost port 50500.
 * It also builds the SystemHardwareService, and a system property can name a replacement class.
 * Unlike the iSCSI and raidmuxer factories, its static checkoutProtocol always takes a read
 * timeout and hands it to the inherited _checkoutProtocol. Each checkout must be matched by
 * checkinProtocol on its transport.
 */
package com.pelvemex.ipc.client;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * This is the singleton factory for talking to Platform thrift server.
 *
 * Usage:
 *    TProtocol p = PlatformServiceFactory.checkoutProtocol(serviceName, readTimeout);
 *    try {
 *       p.writeX(...);
 *    } finally {
 *       PlatformServiceFactory.checkinProtocol(p.getTransport());
 *    }
 */
public class PlatformServiceFactory extends ThriftServiceFactory
{
    /**
     * Reached only through SingletonHolder; sets the host and port fields inherited from
     * ThriftServiceFactory.
     */
    private PlatformServiceFactory()
    {
        hostname = "localhost";
        port = 50500;
    }

    /**
     * Initialized by the JVM on first use of getInstance, giving one lazily built instance shared
     * by all callers.
     */
    private static class SingletonHolder
    {
        private static PlatformServiceFactory ourInstance = new PlatformServiceFactory();
    }

    public static PlatformServiceFactory getInstance()
    {
        return SingletonHolder.ourInstance;
    }

    public static TProtocol checkoutProtocol(String serviceName, int readTimeout)
    {
        return getInstance()._checkoutProtocol(serviceName, readTimeout);
    }

    public static void checkinProtocol(TTransport transport)
    {
        getInstance()._checkinProtocol(transport);
    }

    @Override
    protected String getErrorMessage(IOException e)
    {
        return "Cannot connect to platform service.";
    }

    @Override
    protected String getErrorMessage(TTransportException e)
    {
        // Appends the transport exception's message and a period, so the text ends with the
        // failure detail; the IOException overload gives none.
        return "Cannot connect to platform service: " + e.getMessage() + '.';
    }

    /**
     * Name of the system property whose value, when set, is the fully qualified class that
     * getPlatformService instantiates.
     */
    public static final String PLATFORM_HARDWARE_SERVICE_CLASS = "platformhardware";
    public static final String PLATFORM_HARDWARE_MODEL_PROPERTY = "platformhardwaremodelprop";
    public static final String PLATFORM_HARDWAR_OS_VERSION_PROPERTY = "platformosversionprop";

    /**
     * Builds a new object per call. An unset property yields a plain SystemHardwareService; a set
     * one is loaded by name. Any exception from loading, construction or the cast becomes
     * IllegalArgumentException carrying the class name.
     */
    public static SystemHardwareService getPlatformService() {
        String implementor = System.getProperty(PLATFORM_HARDWARE_SERVICE_CLASS);
        if (implementor == null) {
            return new SystemHardwareService();
        } else {
            try {
                Class<?> c = Class.forName(implementor);
                return (SystemHardwareService) c.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create System hardware service from class:" + implementor);
            }
        }
    }
}
