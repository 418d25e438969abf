package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.generated.SnmpConfigurationType;
import com.pelvemex.ipc.generated.SnmpTrapTarget;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Client for the SnmpAgent service. Only reloadConfiguration, stopSnmpAgent, sendTestSyslogMessage
 * and sendTestTrap reach the agent. Every other method throws a PelvemexThriftException with "Not
 * implemented.", a checked exception callers already handle. SnapshotService instead uses
 * UnsupportedOperationException.
 */
class SnmpAgentService implements SnmpAgent.Iface {
    private static final String SERVICE_NAME = "SnmpAgent";

    @Override
    public void becomePrimary() throws PelvemexThriftException, TException {
        // Throws without contacting the agent, so callers always get this exception.
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public void reloadConfiguration(SnmpConfigurationType type) throws PelvemexThriftException, TException {
        // Uses SnmpAgentServiceFactory, not ServiceFactory, so it connects to the SNMP host and
        // port through that factory's own instance.
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).reloadConfiguration(type);
        } finally {
            // Returns the connection even when the remote call throws.
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void updateNotifications(String json) throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public String notifications(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public String getUserMessages(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public String getSupportMessages(long minSequenceNumber, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public String getAlerts(long fromTime, long databaseGenerationNumber) throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public void writeStats() throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public void stopSnmpAgent() throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).stopSnmpAgent();
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void sendTestSyslogMessage(String remoteServer) throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).sendTestSyslogMessage(remoteServer);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void sendTestTrap(SnmpTrapTarget target) throws PelvemexThriftException, TException {
        TProtocol p = SnmpAgentServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            new SnmpAgent.Client(p).sendTestTrap(target);
        } finally {
            SnmpAgentServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String snmpNotifications(long minSequenceNumber, long databaseGenerationNumber)
        throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public String supportNotifications(long minSequenceNumber, long databaseGenerationNumber)
        throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public String getNotificationPolicies(long fromTime, long databaseGenerationNumber)
        throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }

    @Override
    public String getJvmTimeZoneId() throws PelvemexThriftException, TException {
        throw new PelvemexThriftException("Not implemented.");
    }
}
