/*
 * Manager used when HA is disabled: there is no peer, so configuration, notification, pinning,
 * SNMP and restart calls do nothing, and sessions are cached only locally through the base class.
 * A datastore IP change still publishes DATA_IPS_CHANGED locally, as on the primary. It is a
 * singleton created on first use and returned by HaManager.get().
 */
package com.pelvemex.ha;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import org.apache.thrift.TException;

public class HaManagerForStandalone extends HaManager {

    private static class SingletonHolder {
        private static HaManagerForStandalone ourInstance = new HaManagerForStandalone();
    }

    protected static HaManagerForStandalone getInstance() {
        return SingletonHolder.ourInstance;
    }

    private HaManagerForStandalone() {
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
        // no-op: there is no peer
    }

    @Override
    public void pushPinningStatus(String json) throws PelvemexThriftException, TException {
        // no-op
    }

    @Override
    public void restartTomcat() throws PelvemexThriftException, TException {
        // no-op 
    }

    @Override
    public void onDatastoreIpAddressChange() {
        Event event = new Event(EventType.DATA_IPS_CHANGED, null);
        EventService.getInstance().publish(event);
    }
}
