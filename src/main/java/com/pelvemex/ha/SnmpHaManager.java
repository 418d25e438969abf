package com.pelvemex.ha;

import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.Platform;
import com.pelvemex.snmp.SnmpAgent;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Base for the SNMP agent's HA managers. Role and HA mode are static state; get() picks the
 * standalone, primary or secondary subclass from them. The management server's is HaManager.
 */
public abstract class SnmpHaManager {

    private static final Logger logger = Logger.getLogger("ha");

    private static final int INIT_RETRY_COUNT = 6;
    private static final int INIT_RETRY_DELAY = 1000;

    /**
     * Set only by initHAConfig(). Until that runs it reads false, so the controller behaves as
     * standalone and isPrimary() returns true.
     */
    private static boolean haEnabled;

    private static boolean _isPrimary = false;
    private static String _peerHostname = null;

    /**
     * Controller's role.
     * <p/>
     * Written to by SnmpHaManager.becomePrimary() and SnmpHaManager.becomeSecondary(). Read by
     * SnmpHaManager.isPrimary().
     */
    private static synchronized void setIsPrimary(boolean isPrimary) {
        _isPrimary = isPrimary;
    }

    /**
     * Read the HA enable mode, retrying a few times and exiting the process if it cannot be read.
     */
    public static void initHAConfig() {

        logger.info("initializing by reading HA mode");

        int attempt = 1;

        // Tries up to INIT_RETRY_COUNT times, sleeping INIT_RETRY_DELAY ms between tries. Six
        // tries give five 1 s sleeps, about 5 s, before the process exits.
        while (true) {

            try {
                haEnabled = Platform.get().isHaEnabled();
                Log.log(Log.Message.HA_GET_HA_ENABLED_MODE, haEnabled);
                break;
            } catch (Throwable t) {
                if (attempt == INIT_RETRY_COUNT) {
                    Log.log(Log.Message.HA_GET_HA_ENABLED_FAILED_RESTART_SNMPAGENT, Log.backtrace(t));
                    System.exit(0);
                } else {
                    Log.log(Log.Message.HA_GET_HA_ENABLED_FAILED, attempt, Log.backtrace(t));
                }
            }

            try {
                // An interrupt does not end the retry loop; the next attempt runs anyway.
                Thread.currentThread().sleep(INIT_RETRY_DELAY);
            } catch (InterruptedException e) {
            }

            attempt++;
        }
    }

    public static boolean isHaEnabled() {
        return haEnabled;
    }

    /* Convenience methods */

    /**
     * Return whether this is a primary controller.
     */
    public static boolean isPrimary() {
        // With HA disabled the stored role is ignored: the controller is always primary and never
        // secondary.
        return isHaEnabled() ? _isPrimary : true;
    }

    /**
     * Return whether this is a secondary controller.
     */
    public static boolean isSecondary() {
        return isHaEnabled() ? !_isPrimary : false;
    }

    /**
     * Indicate that this has become the primary controller.
     */
    public static synchronized void becomePrimary() throws Exception {
        // With HA disabled this returns here, so the stored role and the SNMP agent are left
        // untouched.
        if (isPrimary())
            return;
        // The role is stored before the agent is told, so if the agent call throws, the new role
        // is still in effect.
        setIsPrimary(true);
        SnmpAgent.getInstance().becomePrimary();
    }

    /**
     * Indicate that this has become the secondary controller.
     */
    public static synchronized void becomeSecondary() throws Exception {
        logger.debug("SnmpHaManager becomeSecondary() called");
        // With HA disabled isSecondary() is false, so the role is stored and the agent is called,
        // yet isPrimary() still returns true.
        if (isSecondary()) {
            logger.debug("Already secondary.");
            return;
        }
        setIsPrimary(false);
        SnmpAgent.getInstance().becomeSecondary();
    }

    public static SnmpHaManager get() {

        // Handle single-controller case
        if (!isHaEnabled()) {
            return SnmpHaManagerForStandalone.getInstance();
        }

        // Find out whether the controller is primary or secondary.
        if (SnmpHaManager.isPrimary()) {
            return SnmpHaManagerForPrimary.getInstance();
        } else {
            return SnmpHaManagerForSecondary.getInstance();
        }
    }

    public abstract void stopSnmpAgent() throws PelvemexThriftException, TException;

    public abstract void pushNotificationChange(String jsonNotification) throws PelvemexThriftException, TException;

    public static String getPeerHostname() {
        // The fallback name is used only when the constant lookup throws. Nothing is cached, so
        // each call repeats the lookup.
        if (_peerHostname != null) {
            return _peerHostname;
        } else {
            String hostname = null;
            try {
                hostname = Constants.get("ha.peer.hostname");
            } catch (Exception e) {
                logger.debug("getPeerHostname: defaulting to tt-peer-controller: " + e.getMessage());
                hostname = "tt-peer-controller.";
            }
            return hostname;
        }
    }
}
