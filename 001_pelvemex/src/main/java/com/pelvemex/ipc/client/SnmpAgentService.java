/*
 * Forwards SnmpAgent calls to a peer over Thrift, borrowing a protocol for each call from
 * SnmpAgentServiceFactory. Every forwarding method follows the same order: check out a protocol,
 * wrap it in a fresh SnmpAgent.Client, make the one blocking call, then check the protocol's
 * transport back in. The check-in sits in a finally block, so the transport goes back whether the
 * call succeeds or throws. No state is kept here between calls.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.generated.SnmpConfigurationType;
import com.pelvemex.ipc.generated.SnmpTrapTarget;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Client implementation of the SnmpAgent interface.
 * 
 * Supported requests are passed as Thrift requests to the peer SNMP agent;
 * the remaining ones throw "Not implemented.".
 */
class SnmpAgentService implements SnmpAgent.Iface {

    /**
     * Passed on every checkout, so all calls here draw from the same service entry in the factory.
     */
    private static final String SERVICE_NAME = "SnmpAgent";

    @Override
    public void becomePrimary() throws PelvemexThriftException, TException {
        // Fails at once without contacting the peer.
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public void reloadConfiguration(SnmpConfigurationType type) throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public void updateNotifications(String json) throws PelvemexThriftException, TException {
        // Taken before the try, so a failed checkout leaves nothing to check in.
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            (new SnmpAgent.Client(p)).updateNotifications(json);
        } finally {
            // The transport, not the protocol, is handed back, after the void call completes or
            // throws.
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String notifications(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException,
            TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The client is built for this call and then dropped. Both arguments go to the peer
            // unchanged, and its JSON reply is returned as is.
            return (new SnmpAgent.Client(p)).notifications(minSequenceNumber, databaseGenerationNumber);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getUserMessages(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException,
            TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return (new SnmpAgent.Client(p)).getUserMessages(minSequenceNumber, databaseGenerationNumber);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getSupportMessages(long minSequenceNumber, long databaseGenerationNumber)
            throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return (new SnmpAgent.Client(p)).getSupportMessages(minSequenceNumber, databaseGenerationNumber);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Takes a start time rather than a sequence number as its lower bound; otherwise the call
     * pattern matches the others.
     */
    public String getAlerts(long fromTime, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return (new SnmpAgent.Client(p)).getAlerts(fromTime, databaseGenerationNumber);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    public String snmpNotifications(long minSequenceNumber, long databaseGenerationNumber)
            throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return (new SnmpAgent.Client(p)).snmpNotifications(minSequenceNumber, databaseGenerationNumber);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    public String supportNotifications(long minSequenceNumber, long databaseGenerationNumber)
            throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return (new SnmpAgent.Client(p)).supportNotifications(minSequenceNumber, databaseGenerationNumber);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Like getAlerts, bounded by fromTime together with the generation number.
     */
    public String getNotificationPolicies(long fromTime, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return (new SnmpAgent.Client(p)).getNotificationPolicies(fromTime, databaseGenerationNumber);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void writeStats() throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public void stopSnmpAgent() throws PelvemexThriftException, TException {
        // Forwarded like the other supported calls; the finally block returns the transport even
        // if the call fails.
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            (new SnmpAgent.Client(p)).stopSnmpAgent();
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void sendTestSyslogMessage(String remoteServer) throws PelvemexThriftException, TException {
        // Like the other unsupported calls, it throws before any checkout, so no connection is
        // used.
        throw new PelvemexThriftException("Not implemented.");
    }
    
    @Override
    public void sendTestTrap(SnmpTrapTarget target) throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public String getJvmTimeZoneId() throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Returns the time zone id reported by the peer's JVM, not this one's.
            return (new SnmpAgent.Client(p)).getJvmTimeZoneId();
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
