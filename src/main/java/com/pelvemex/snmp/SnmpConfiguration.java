package com.pelvemex.snmp;

import com.pelvemex.persist.Updatable;
import com.pelvemex.util.Constants;

/**
 * The persisted SNMP agent configuration: the user that may read the MIB and the engine boot
 * count. The listening address, trap defaults and engine ID come from the settings.
 */
public class SnmpConfiguration extends Updatable {
    private static final long serialVersionUID = 1L;

    private static final String SNMP_ADDRESS = "snmp.address";
    private static final String SNMP_LISTENING_PORT = "snmp.listening.port";
    private static final String SNMP_TRAP_TIMEOUT = "snmp.sendtrap.timeout";
    private static final String SNMP_TRAP_MAX_RETRIES = "snmp.sendtrap.max_retries";
    private static final String SNMP_ENGINE_ID = "snmp.engine.id";

    private String username;
    private int bootCount;

    public SnmpConfiguration() {
    }

    public SnmpConfiguration(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getBootCount() {
        return bootCount;
    }

    public void setBootCount(int bootCount) {
        this.bootCount = bootCount;
    }

    /**
     * The agent's UDP address, "udp:address/port".
     */
    public String getListeningAddress() {
        return "udp:" + Constants.get(SNMP_ADDRESS, "0.0.0.0") + "/" + Constants.get(SNMP_LISTENING_PORT, "161");
    }

    /**
     * Trap timeout in milliseconds.
     */
    public static int getTrapTimeout() {
        return Constants.getAsInt(SNMP_TRAP_TIMEOUT, 1500);
    }

    public static int getTrapMaxRetries() {
        return Constants.getAsInt(SNMP_TRAP_MAX_RETRIES, 2);
    }

    /**
     * The local engine ID in hex, or null when none is set yet.
     */
    public static String getEngineId() {
        return System.getProperty(SNMP_ENGINE_ID);
    }

    public static void setEngineId(String engineId) {
        System.setProperty(SNMP_ENGINE_ID, engineId);
    }
}
