/*
 * Secondary-role HA manager in which every peer-facing operation does nothing, so only the primary
 * pushes changes, sessions and restarts to the peer. Sessions stored here go through the base
 * class into the shared local cache with no peer notification. Like the other roles it is a lazily
 * created singleton returned by HaManager.get().
 */
package com.pelvemex.ha;

import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.sm.common.management.PelvemexSession;

import org.apache.thrift.TException;

public class HaManagerForSecondary extends HaManager {

    private static class SingletonHolder {
        private static HaManagerForSecondary ourInstance = new HaManagerForSecondary();
    }



    protected static HaManagerForSecondary getInstance() {
        return SingletonHolder.ourInstance;
    }

    private HaManagerForSecondary() {
    }


    @Override
    public void pushConfigurationChange(String jsonConfiguration) throws PelvemexThriftException, TException {
        // no-op
    }

    @Override
    public void pushNotificationChange(String jsonNotification) throws PelvemexThriftException, TException {
        // no-op
    }

    @Override
    public void stopSnmpAgent() throws PelvemexThriftException, TException {
        // no-op: only the primary asks the peer to stop
    }

    @Override
    public void pushPinningStatus(String json) throws PelvemexThriftException, TException {
        // no-op
    }

    @Override
    public void pushCurrentSession(PelvemexSession session) {
        // no-op
    }

    public void purgeCurrentSession(String sessionId) {
        // no-op
    }

    @Override
    public void restartTomcat() throws PelvemexThriftException, TException {
        // no-op 
    }

    @Override
    public void onDatastoreIpAddressChange() {
        // no-op
    }
}
