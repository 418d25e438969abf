/*
 * Forwards SnmpAgent calls to whichever agent its factory points at. Every forwarded method checks
 * a protocol out of that factory under the name "SnmpAgent" and makes one call on a new
 * SnmpAgent.Client. It then checks the transport back in from a finally block, which runs on both
 * success and exception. The factory is the only field and is fixed at construction. Checkout goes
 * through the factory's instance methods rather than the static ServiceFactory that
 * SnapshotService uses, and no method passes a socket timeout.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.generated.SnmpConfigurationType;
import com.pelvemex.ipc.generated.SnmpTrapTarget;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Client for the SnmpAgent service, on the SNMP agent that its factory targets: the local one
 * (SnmpAgentServiceFactory) or the peer controller's (PeerSnmpAgentServiceFactory). becomePrimary
 * and writeStats are not sent; they throw a PelvemexThriftException with "Not implemented.", a
 * checked exception callers already handle. SnapshotService instead uses
 * UnsupportedOperationException.
 */
class SnmpAgentService implements SnmpAgent.Iface {
    /**
     * The name passed with every checkout from the factory.
     */
    private static final String SERVICE_NAME = "SnmpAgent";

    /**
     * Decides the target for every forwarded call. Swapping the factory retargets the whole
     * client.
     */
    private final ThriftServiceFactory factory;

    /**
     * Package-private. SnmpAgentServiceFactory.getSnmpAgentService builds instances with its own
     * singleton.
     */
    SnmpAgentService(ThriftServiceFactory factory) {
        this.factory = factory;
    }

    @Override
    public void becomePrimary() throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public void reloadConfiguration(SnmpConfigurationType type) throws PelvemexThriftException, TException {
        // The one-argument checkout is used here and in every other forwarded method, so no
        // per-call timeout is given anywhere in this class.
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).reloadConfiguration(type);
        } finally {
            // Runs even when reloadConfiguration throws, so the transport is not left checked out.
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void updateNotifications(String json) throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).updateNotifications(json);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    /**
     * Both long arguments go to the service unchanged, and its string is returned as is.
     * getUserMessages, getSupportMessages, snmpNotifications and supportNotifications follow the
     * same shape.
     */
    @Override
    public String notifications(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            return new SnmpAgent.Client(p).notifications(minSequenceNumber, databaseGenerationNumber);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getUserMessages(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            return new SnmpAgent.Client(p).getUserMessages(minSequenceNumber, databaseGenerationNumber);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getSupportMessages(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            return new SnmpAgent.Client(p).getSupportMessages(minSequenceNumber, databaseGenerationNumber);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    /**
     * The first argument is named fromTime, not a sequence number, but it is forwarded the same
     * way. getNotificationPolicies has the same shape.
     */
    @Override
    public String getAlerts(long fromTime, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            return new SnmpAgent.Client(p).getAlerts(fromTime, databaseGenerationNumber);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void writeStats() throws PelvemexThriftException, TException {
        // Like becomePrimary, this fails locally with a checked exception and never opens a
        // connection.
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public void stopSnmpAgent() throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).stopSnmpAgent();
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void sendTestSyslogMessage(String remoteServer) throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).sendTestSyslogMessage(remoteServer);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    /**
     * The target object is passed through unchanged.
     */
    @Override
    public void sendTestTrap(SnmpTrapTarget target) throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).sendTestTrap(target);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String snmpNotifications(long minSequenceNumber, long databaseGenerationNumber)
        throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            return new SnmpAgent.Client(p).snmpNotifications(minSequenceNumber, databaseGenerationNumber);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String supportNotifications(long minSequenceNumber, long databaseGenerationNumber)
        throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            return new SnmpAgent.Client(p).supportNotifications(minSequenceNumber, databaseGenerationNumber);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getNotificationPolicies(long fromTime, long databaseGenerationNumber)
        throws PelvemexThriftException, TException {
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            return new SnmpAgent.Client(p).getNotificationPolicies(fromTime, databaseGenerationNumber);
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getJvmTimeZoneId() throws PelvemexThriftException, TException {
        // Reports the time zone of the target agent's JVM, not this one.
        TProtocol p = factory._checkoutProtocol(SERVICE_NAME);
        try {
            return new SnmpAgent.Client(p).getJvmTimeZoneId();
        } finally {
            factory._checkinProtocol(p.getTransport());
        }
    }
}
