package com.pelvemex.snmp;

import com.pelvemex.snmp.generated.VmstoreMib;

import java.util.HashMap;
import java.util.Map;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.MOServerLookupEvent;
import org.snmp4j.agent.MOServerLookupListener;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * The agent's MIB: the generated managed objects, the trap OIDs by trap name, and the performance
 * summary table filled from SnmpMIBDataService whenever a request reaches it.
 */
public class VmstoreSnmpMib extends VmstoreMib implements MOServerLookupListener {
    private static final Map<String, OID> trapOids = new HashMap<>();

    static {
        trapOids.put("SystemError", oidSystemError);
        trapOids.put("TestTrap", oidTestTrap);
    }

    public VmstoreSnmpMib(MOFactory factory) {
        super(factory);
    }

    /**
     * The OID of the named trap, or null when the MIB does not define it.
     */
    public OID getTrapOid(String trapName) {
        return trapOids.get(trapName);
    }

    @Override
    public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException {
        super.registerMOs(server, context);
        server.addLookupListener(this, getVmStorePerfStatsSummaryEntry());
    }

    @Override
    public void unregisterMOs(MOServer server, OctetString context) {
        server.removeLookupListener(this, getVmStorePerfStatsSummaryEntry());
        super.unregisterMOs(server, context);
    }

    @Override
    public void lookupEvent(MOServerLookupEvent event) {
    }

    @Override
    public void queryEvent(MOServerLookupEvent event) {
        SnmpMIBDataService.getInstance().getPerfStatsSummaryTable(this);
    }
}
