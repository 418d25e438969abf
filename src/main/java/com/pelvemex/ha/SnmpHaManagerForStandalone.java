package com.pelvemex.ha;

import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.thrift.TException;

/**
 * Manager used when HA is disabled. There is no peer, so both operations do nothing.
 */
public class SnmpHaManagerForStandalone extends SnmpHaManager {

    private static class SingletonHolder {
        private static SnmpHaManagerForStandalone ourInstance = new SnmpHaManagerForStandalone();
    }

    protected static SnmpHaManagerForStandalone getInstance() {
        return SingletonHolder.ourInstance;
    }

    private SnmpHaManagerForStandalone() {

    }

    public void pushNotificationChange(String jsonNotification) throws PelvemexThriftException, TException {
    }

    public void stopSnmpAgent() throws PelvemexThriftException, TException {
    }
}
