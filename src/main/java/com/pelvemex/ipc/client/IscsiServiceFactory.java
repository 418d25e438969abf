/*
 * Supplies one shared connection factory for the iSCSI Thrift server at localhost port 9090.
 * Static checkoutProtocol and checkinProtocol wrappers forward to a lazily created singleton. The
 * factory also builds IscsiService objects, and a system property can name a replacement class.
 * Callers must return each checked-out protocol's transport through checkinProtocol, as the class
 * Javadoc shows.
 */
package com.pelvemex.ipc.client;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * This is the singleton factory for talking to ISCSI thrift server.
 *
 * Usage:
 *    TProtocol p = IscsiServiceFactory.checkoutProtocol(serviceName);
 *    try {
 *       p.writeX(...);
 *    } finally {
 *       IscsiServiceFactory.checkinProtocol(p.getTransport());
 *    }
 */
public class IscsiServiceFactory extends ThriftServiceFactory
{
    /**
     * Private so that SingletonHolder is the only creator; it fills the host and port fields
     * inherited from ThriftServiceFactory.
     */
    private IscsiServiceFactory()
    {
        hostname = "localhost";
        port = 9090;
    }

    /**
     * The JVM initializes this holder once, on the first getInstance call, so the instance is
     * built lazily and shared by all callers.
     */
    private static class SingletonHolder
    {
        private static IscsiServiceFactory ourInstance = new IscsiServiceFactory();
    }

    public static IscsiServiceFactory getInstance()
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
        return "Cannot connect to Iscsi service.";
    }

    @Override
    protected String getErrorMessage(TTransportException e)
    {
        // Example: a transport message of Connection refused yields Cannot connect to Iscsi
        // service: Connection refused. The IOException overload above adds no detail.
        return "Cannot connect to Iscsi service: " + e.getMessage() + '.';
    }

    public static final String ISCSI_SERVICE_CLASS = "iSCSIservice";

    /**
     * Returns a new object on every call, never a cached one. With the property unset it is a
     * plain IscsiService. Otherwise the named class is loaded and built through its no-argument
     * constructor. Any exception, including a cast failure for a class that is not an
     * IscsiService, surfaces as IllegalArgumentException naming that class.
     */
    public static IscsiService getIscsiService() {
        String implementor = System.getProperty(ISCSI_SERVICE_CLASS);
        if (implementor == null) {
            return new IscsiService();
        } else {
            try {
                Class<?> c = Class.forName(implementor);
                return (IscsiService) c.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create Iscsi service from class:" + implementor);
            }
        }
    }
}
