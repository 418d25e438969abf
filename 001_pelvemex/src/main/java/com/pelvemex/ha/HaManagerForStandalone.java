package com.pelvemex.ha;

import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.thrift.TException;

/**
 * Manager used when HA is disabled. There is no peer, so both operations do nothing.
 */
public class HaManagerForStandalone extends HaManager {

    private static class SingletonHolder {
        private static HaManagerForStandalone ourInstance = new HaManagerForStandalone();
    }

    protected static HaManagerForStandalone getInstance() {
        return SingletonHolder.ourInstance;
    }

    private HaManagerForStandalone() {

    }

    public void pushNotificationChange(String jsonNotification) throws PelvemexThriftException, TException {
    }

    public void stopSnmpAgent() throws PelvemexThriftException, TException {
    }
}
