/*
 * Listens for HA failover and SMI-S file share events and turns each one into cimcli calls on the
 * platform. A single lazily created instance subscribes in its constructor. For each event, accept
 * first forwards any non-zero delay points to the TT_Utils provider. HA_BECOME_PRIMARY then
 * restarts the CIM server under the platform lock, while file share create and delete send
 * indications built from the event's FileShareAttr. Errors are caught and logged, though with
 * assertions enabled the assert in a catch block fails first.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.FileShareAttr;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;

/**
 * Handle CRUD triggered events and send SMI-S indications
 */
public class SmisIndicationManagerImpl implements EventSubscriber
{
    protected static Logger logger = Logger.getLogger("hyperv");

    /**
     * Guarded by the class lock in getInstance; the constructor subscribes, so creating an
     * instance is what registers for events.
     */
    private static SmisIndicationManagerImpl instance = null;

    /**
     * The first call creates the instance and subscribes it to events; later calls return the same
     * object.
     */
    public static SmisIndicationManagerImpl getInstance()
    {
        synchronized (SmisIndicationManagerImpl.class) {
            if (instance == null) {
                instance = new SmisIndicationManagerImpl();
            }
        }
        return instance;
    }

    /**
     * The subscription is made here, so each constructed instance, including one made through a
     * subclass, receives the selected events.
     */
    protected SmisIndicationManagerImpl()
    {
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.SMIS_FILESHARE_CREATE);
        filter.select(EventType.SMIS_FILESHARE_DELETE);
        filter.select(EventType.SMIS_FILESHARE_ACE_CREATE);
        filter.select(EventType.SMIS_FILESHARE_ACE_DELETE);
        EventService.getInstance().subscribe(this, filter, null);
    }

    @Override
    public void accept(Event event, Object handback)
    {

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.SmisIndicationManagerImpl.SendIndication.Before");

        /*
         * Get the delay points
         */

        int sendIndicationDuringSeconds = CrashpointManagerImpl.getInstance().getDelayPoint("com.pelvemex.vm.hyperv.SmisIndicationManagerImpl.SendIndication.During");

        int sendIndicationAfterSeconds = CrashpointManagerImpl.getInstance().getDelayPoint("com.pelvemex.vm.hyperv.SmisIndicationManagerImpl.SendIndication.After");

        /*
         * Set the delay points
         */
        try {
            if (sendIndicationDuringSeconds != 0) {
                Platform.get().cimcli("im", "TT_Utils", "SetDelayPoint", "DelayPoint=com.pelvemex.vm.hyperv.SmisIndicationManagerImpl.SendIndication.During",
                        "DelaySeconds=" + sendIndicationDuringSeconds);
            }
            if (sendIndicationAfterSeconds != 0) {
                Platform.get().cimcli("im", "TT_Utils", "SetDelayPoint", "DelayPoint=com.pelvemex.vm.hyperv.SmisIndicationManagerImpl.SendIndication.After",
                        "DelaySeconds=" + sendIndicationAfterSeconds);
            }
        } catch (Throwable t) {
            // With assertions disabled, a failure here is only logged, and the event is still
            // handled below.
            assert false : "Failed to set SMI-S delay points";
            logger.error("Swallowing error from setting delay points: " + Log.backtrace(t));
        }

        switch (event.getType()) {
        // The lock is released in a finally block, so a failed restart still frees it before the
        // error is logged.
        case HA_BECOME_PRIMARY: {
            try {
                // Restart the CIM server on failover to ensure that subscriptions are persisted
                // across nodes.
                Platform.acquireLock();
                try {
                    Platform.get().restartCimserverService();
                } finally {
                    Platform.releaseLock();
                }
            } catch (Throwable t) {
                assert false : "Failed to restart SMI-S provider";
                logger.error("Swallowing error from restarting SMI-S provider, subscriptions may not be persisted across nodes: " + Log.backtrace(t));
            }
            return;
        }

        // Sends the file system indication first and then the file share one; if the first call
        // throws, the second is not sent.
        case SMIS_FILESHARE_CREATE: {
            try {
                // Send both TT_LocalFileSystem and TT_FileShare creation indications.
                FileShareAttr share = (FileShareAttr) event.getUserData();
                assert (share != null) : "FileShare should not be null";

                Log.logDebug(
                        logger,
                        Platform.get().cimcli("im", "TT_LocalFileSystemInstCreation", "LocalFileSystemCreation",
                                "FileSystemName=" + share.getFileSystemName(), "QuotaBytes=" + share.getQuotaBytes()));

                Log.logDebug(
                        logger,
                        Platform.get().cimcli("im", "TT_FileShareInstCreation", "FileShareCreation",
                                "FileShareName=" + share.getFileShareName(), "FilePathName=" + share.getFilePathName(),
                                "FileSystemName=" + share.getFileSystemName(), "QuotaBytes=" + share.getQuotaBytes()));

            } catch (Throwable t) {
                logger.error("Swallowing error from sending indication: " + Log.backtrace(t));
                assert (false) : "Failed to send indication";
            }
            break;
        }

        // Sends only the file share deletion indication, carrying the same attributes used at
        // creation.
        case SMIS_FILESHARE_DELETE: {
            try {
                FileShareAttr share = (FileShareAttr) event.getUserData();
                assert (share != null) : "FileShare should not be null";

                Log.logDebug(
                        logger,
                        Platform.get().cimcli("im", "TT_FileShareInstDeletion", "FileShareDeletion", "FileShareName=" + share.getFileShareName(),
                                "FilePathName=" + share.getFilePathName(), "FileSystemName=" + share.getFileSystemName(), "QuotaBytes=" + share.getQuotaBytes()));

            } catch (Throwable t) {
                assert (false) : "Failed to send indication";
                logger.error("Swallowing error from sending indication: " + Log.backtrace(t));
            }
            break;
        }

        default:
            break;
        }
    }
}
