/*
 * Supplies one shared connection factory for the raidmuxer Thrift server at localhost port 9090,
 * the same host and port the iSCSI factory sets. It also builds RaidMuxerService, and a system
 * property can name a replacement class. The static checkoutProtocol takes only a service name and
 * forwards to the singleton's _checkoutProtocol. Every checkout needs a matching checkinProtocol
 * on its transport.
 */
package com.pelvemex.ipc.client;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * This is the singleton factory for talking to raidmuxer (storage layer) thrift server.
 *
 * Usage:
 *    TProtocol p = RaidMuxerServiceFactory.checkoutProtocol(serviceName);
 *    try {
 *       p.writeX(...);
 *    } finally {
 *       RaidMuxerServiceFactory.checkinProtocol(p.getTransport());
 *    }
 */
public class RaidMuxerServiceFactory extends ThriftServiceFactory
{
    /**
     * Private, so the holder below is the only place an instance is created.
     */
    private RaidMuxerServiceFactory()
    {
        hostname = "localhost";
        port = 9090;
    }

    /**
     * The JVM initializes this holder once, when getInstance first touches it, so creation is lazy
     * and the instance is shared.
     */
    private static class SingletonHolder
    {
        private static RaidMuxerServiceFactory ourInstance = new RaidMuxerServiceFactory();
    }

    public static RaidMuxerServiceFactory getInstance()
    {
        return SingletonHolder.ourInstance;
    }

    public static TProtocol checkoutProtocol(String serviceName)
    {
        return getInstance()._checkoutProtocol(serviceName);
    }

    public static void checkinProtocol(TTransport transport)
    {
        getInstance()._checkinProtocol(transport);
    }

    @Override
    protected String getErrorMessage(IOException e)
    {
        return "Cannot connect to raidmuxer service.";
    }

    @Override
    protected String getErrorMessage(TTransportException e)
    {
        // A null transport message would appear literally as null in the text, through string
        // concatenation.
        return "Cannot connect to raidmuxer service: " + e.getMessage() + '.';
    }

    /**
     * System property holding the class name that getRaidMuxerService loads instead of the
     * default.
     */
    public static final String RAID_MUXER_SERVICE_CLASS = "raidmuxerservice";
    /**
     * Creates a new object on every call. A named class must extend RaidMuxerService and be
     * constructible with no arguments. Any exception from Class.forName, newInstance or the cast
     * becomes IllegalArgumentException with the class name in its message.
     */
    public static RaidMuxerService getRaidMuxerService() {
        String implementor = System.getProperty(RAID_MUXER_SERVICE_CLASS);
        if (implementor == null) {
            return new RaidMuxerService();
        } else {
            try {
                Class<?> c = Class.forName(implementor);
                return (RaidMuxerService) c.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create RaidMuxer service from class:" + implementor);
            }
        }
    }
}
