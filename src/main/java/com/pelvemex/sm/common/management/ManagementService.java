package com.pelvemex.sm.common.management;

/**
 * Exceptions thrown by either callback propagate to whoever delivers the notification.
 */
public interface ManagementService {
    /**
     * Management service is notified when the server starts.
     */
    void onServerStart() throws Exception;

    /**
     * Management service is notified when the server stops.
     */
    void onServerStop() throws Exception;
}
