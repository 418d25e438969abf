/*
 * Primary-role HA manager that caches sessions locally and mirrors them to the peer controller,
 * and forwards configuration, notification, pinning and restart requests through the system
 * management service. Each store publishes a push event at most once per session id per throttle
 * interval, tracked in pushedSessions. Removals and cache evictions are purged from the peer, and
 * a successful purge drops the id from pushedSessions so a later store pushes it again.
 */
package com.pelvemex.ha;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.PeerSnmpAgentServiceFactory;
import com.pelvemex.ipc.client.UiServiceFactory;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.Constants;
import com.pelvemex.util.TimedSet;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class HaManagerForPrimary extends HaManager {
    private static final Logger logger = Logger.getLogger("ha");
    /**
     * Throttle interval in seconds for pushing the same session again, default 30.
     */
    private static final long INTERVAL_TO_PUSH_SESSIONS_IN_SEC =
            Constants.getAsLong("pelvemex.interval.to.push.sessions.to.secondary.in.sec", 30L);
    private TimedSet<String> pushedSessions = new TimedSet<>(INTERVAL_TO_PUSH_SESSIONS_IN_SEC);

    /**
     * The holder class defers creating the instance until getInstance is first called.
     */
    private static class SingletonHolder {
        private static HaManagerForPrimary ourInstance = new HaManagerForPrimary();
    }

    protected static HaManagerForPrimary getInstance() {
        return SingletonHolder.ourInstance;
    }

    private HaManagerForPrimary() {
    }

    // Session Management
    @Override
    public void storePelvemexSession(PelvemexSession session) {
        if (session == null) {
            return;
        }

        // Store the session and keep the peer controller up to date.
        synchronized (pelvemexSessionLock) {
            pelvemexSessionMap.put(session.getId(), session);

            //Check if some session has been evicted from the cache
            //and the removal has to be propagated to the other controller
            if (pelvemexSessionMap.getEldestRemovedEntryKey() != null) {
                purgeCurrentSession(pelvemexSessionMap.getEldestRemovedEntryKey());
                pelvemexSessionMap.resetEldestRemovedEntryKey();
            }

            // A true result from add triggers the push below; the set is timed with
            // INTERVAL_TO_PUSH_SESSIONS_IN_SEC.
            boolean shouldPushSession = pushedSessions.add(session.getId());

            // push the session to the peer only if it was not already pushed
            // within the configured interval
            if (shouldPushSession) {
                logger.debug("Posting PUSH_SESSION_TO_PEER event");
                Event event = new Event(EventType.PUSH_SESSION_TO_PEER, session);
                EventService.getInstance().publish(event);
            }
        }

    }

    @Override
    public void removePelvemexSession(String sessionId) {
        synchronized (pelvemexSessionLock) {
            // The peer purge runs first and inside the lock; its failure is only logged, and the
            // local entry is removed regardless.
            purgeCurrentSession(sessionId);
            pelvemexSessionMap.remove(sessionId);
        }
    }

    @Override
    public void pushConfigurationChange(String jsonConfiguration) throws PelvemexThriftException, TException {
        logger.debug("Pushing changes to secondary");
        UiServiceFactory.getSystemManagementService().pushConfigurationChange(jsonConfiguration);
    }

    @Override
    public void pushNotificationChange(String jsonNotification) throws PelvemexThriftException, TException {
        UiServiceFactory.getSystemManagementService().pushNotificationChange(jsonNotification);
    }

    /**
     * Becomes secondary (a failure is only logged), then tells the peer's SNMP agent to stop.
     */
    @Override
    public void stopSnmpAgent() throws PelvemexThriftException, TException {
        try {
            becomeSecondary();
        } catch (Exception e) {
            logger.debug("Exception when becoming secondary: " + e.toString());
        }
        PeerSnmpAgentServiceFactory.getSnmpAgentService().stopSnmpAgent();
    }

    @Override
    public void pushPinningStatus(String json) throws PelvemexThriftException, TException {
        UiServiceFactory.getSystemManagementService().pushPinningStatus(json);
    }
    
    // pushes current session to peer
    @Override
    public void pushCurrentSession(PelvemexSession session) {
        // Any failure, including a null session, is logged at debug and swallowed.
        try {
            String json = session.toJson();
            UiServiceFactory.getSystemManagementService().pushCurrentSession(json);
        } catch (Exception e) {
            logger.debug("Best effort push of current session failed: " + e.getMessage());
        }
    }

    // removes current session from peer
    private void purgeCurrentSession(String sessionId) {
        try {
            UiServiceFactory.getSystemManagementService().purgeCurrentSession(sessionId);
            // Reached only when the remote purge returns, so after a failed purge the id stays in
            // pushedSessions and further stores within the interval do not push it.
            pushedSessions.remove(sessionId);
        } catch (Exception e) {
            logger.debug("Best effort purge of current session failed: " + e.getMessage());
        }
    }

    @Override
    public void restartTomcat() throws PelvemexThriftException, TException {
        UiServiceFactory.getSystemManagementService().restartTomcat();
    }

    @Override
    public void onDatastoreIpAddressChange() {
        // Publishes DATA_IPS_CHANGED with no payload, the same as the standalone manager.
        Event event = new Event(EventType.DATA_IPS_CHANGED, null);
        EventService.getInstance().publish(event);
    }
}
