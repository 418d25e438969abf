package com.pelvemex.ha;

import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.thrift.TException;

/**
 * Manager for an HA secondary. Both operations do nothing, so callers can use get() without
 * checking the role.
 */
public class SnmpHaManagerForSecondary extends SnmpHaManager {

    private static class SingletonHolder {
        private static SnmpHaManagerForSecondary ourInstance = new SnmpHaManagerForSecondary();
    }

    protected static SnmpHaManagerForSecondary getInstance() {
        return SingletonHolder.ourInstance;
    }

    private SnmpHaManagerForSecondary() {

    }

    // A secondary controller does not push notification changes.
    public void pushNotificationChange(String jsonNotification) throws PelvemexThriftException, TException {
    }

    /**
     * Only the primary asks the peer to stop; on a secondary this does nothing.
     */
    public void stopSnmpAgent() throws PelvemexThriftException, TException {
    }
}
