package com.pelvemex.ha;

import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.thrift.TException;

/**
 * Manager for an HA secondary. Both operations do nothing, so callers can use get() without
 * checking the role.
 */
public class HaManagerForSecondary extends HaManager {

    private static class SingletonHolder {
        private static HaManagerForSecondary ourInstance = new HaManagerForSecondary();
    }

    protected static HaManagerForSecondary getInstance() {
        return SingletonHolder.ourInstance;
    }

    private HaManagerForSecondary() {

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
