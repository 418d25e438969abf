/*
 * Holds the single connection factory for the Authentication service on localhost port 61100,
 * created on the first getInstance call. Its static checkout and checkin methods forward to the
 * inherited ThriftServiceFactory methods, and AuthenticationService calls them in pairs around
 * each remote call. getAuthenticationService chooses the client class from a system property.
 */
package com.pelvemex.ipc.client;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class AuthenticationServiceFactory extends ThriftServiceFactory {
    public static final String AUTHENTICATION_SERVICE_CLASS = "Authentication";

    /**
     * Private, so getInstance is the only way to reach an instance; hostname and port are
     * inherited fields.
     */
    private AuthenticationServiceFactory() {
        this.hostname = "localhost";
        this.port = 61100;
    }

    /**
     * The JVM initializes the holder class on first access, so the instance is created once,
     * lazily and without explicit locking.
     */
    private static class SingletonHolder {
        private static AuthenticationServiceFactory ourInstance = new AuthenticationServiceFactory();
    }

    public static AuthenticationServiceFactory getInstance() {
        return SingletonHolder.ourInstance;
    }

    public static TProtocol checkoutProtocol(String serviceName) {
        return getInstance()._checkoutProtocol(serviceName);
    }

    public static TProtocol checkoutProtocol(String serviceName, int socketTimeoutMs) {
        return getInstance()._checkoutProtocol(serviceName, socketTimeoutMs);
    }

    public static void checkinProtocol(TTransport transport) {
        getInstance()._checkinProtocol(transport);
    }

    @Override
    protected String getErrorMessage(IOException e) {
        return "Cannot connect to authentication service.";
    }

    @Override
    protected String getErrorMessage(TTransportException e) {
        // Unlike the IOException variant, this message adds the transport exception's own text.
        return "Cannot connect to authentication service: " + e.getMessage() + ".";
    }

    /*
     * Factory method to return the Authentication service. A different implementation class can be plugged in by
     * naming it in the "Authentication" system property.
     */
    public static AuthenticationService getAuthenticationService() {
        String implementor = System.getProperty(AUTHENTICATION_SERVICE_CLASS);
        // An unset property gives the default AuthenticationService.
        if (implementor == null) {
            return new AuthenticationService();
        }
        try {
            Class<?> c = Class.forName(implementor);
            // The named class must be an AuthenticationService with a usable no-argument
            // constructor; a missing class, a failed instantiation or a failed cast all end in the
            // IllegalArgumentException below.
            return (AuthenticationService) c.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create " + AUTHENTICATION_SERVICE_CLASS + " service from class:" + implementor);
        }
    }
}
