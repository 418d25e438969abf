package com.pelvemex.ipc.client;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class FileShareServiceFactory extends ThriftServiceFactory {
    /**
     * System property key naming the class that should be used to create the FileShareService.
     */
    public static final String FILESHARE_SERVICE_CLASS = "FileShare";

    /**
     * The constructor is private, so the holder below owns the only instance. That instance always
     * starts with localhost:9090.
     */
    private FileShareServiceFactory() {
        hostname = "localhost";
        port = 9090;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call. JVM class initialization
     * makes that single construction thread-safe without locks.
     */
    private static class SingletonHolder {
        private static FileShareServiceFactory ourInstance = new FileShareServiceFactory();
    }

    public static FileShareServiceFactory getInstance() {
        return SingletonHolder.ourInstance;
    }

    /**
     * @param serviceName service name to find server host and port
     * @return TProtocol object
     */
    public static TProtocol checkoutProtocol(String serviceName) {
        return getInstance()._checkoutProtocol(serviceName);
    }

    /**
     * @param transport TTransport object wrapped inside TProtocol object
     */
    public static void checkinProtocol(TTransport transport) {
        getInstance()._checkinProtocol(transport);
    }

    /**
     * @return error message that produced by IOException
     */
    @Override
    protected String getErrorMessage(IOException e) {
        // The exception's own message is dropped; only this fixed text is returned.
        return "Cannot connect to fileshare service.";
    }

    /**
     * @return error message that produced by TTransportException
     */
    @Override
    protected String getErrorMessage(TTransportException e) {
        // If e has no message, the text ends in "null.".
        return "Cannot connect to fileshare service: " + e.getMessage() + ".";
    }

    /**
     * Create the FileShareService named by the FILESHARE_SERVICE_CLASS system property,
     * or a default one if the property is not set.
     * When a class implementing FileShareService is custom-written, its name must be registered
     * with FILESHARE_SERVICE_CLASS as the property so that the custom FileShareService
     * instance is returned to the caller.
     * @return FileShareService
     */
    public static FileShareService getFileShareService() {
        // The property is read on every call, and each call returns a new object; nothing is
        // cached.
        String implementor = System.getProperty(FILESHARE_SERVICE_CLASS);
        if (implementor == null) {
            return new FileShareService();
        }

        try {
            // The property must hold a fully qualified name of FileShareService or a subclass with
            // an accessible no-arg constructor. Any failure, including a bad cast, becomes
            // IllegalArgumentException naming only the class, without the cause.
            Class<?> c = Class.forName(implementor);
            return (FileShareService)c.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create FileShare service from class:" + implementor);
        }
    }
}
