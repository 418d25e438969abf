/*
 * Bundles the managed objects of the single VmstoreMib into one MOGroup, so an SNMP4J agent can
 * register or unregister them all with an MOServer under a context in one call. Both operations
 * pass straight through to the VmstoreMib instance that the constructor built.
 */
package com.pelvemex.snmp.generated;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.OctetString;

/**
 * We have one vendor MIB.
 *
 */

public class Modules  implements MOGroup {
    private static final LogAdapter LOGGER = LogFactory.getLogger(Modules.class);

    private VmstoreMib vmstoreMib;
    private MOFactory factory;

    public Modules()
    {
        vmstoreMib = new VmstoreMib();
    }

    public Modules(MOFactory factory)
    {
        // Hands the factory to the MIB so it can build its managed objects with it; the
        // no-argument constructor uses VmstoreMib's default constructor instead.
        vmstoreMib = new VmstoreMib(factory);
    }

    public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException
    {

        vmstoreMib.registerMOs(server, context);
    }

    public void unregisterMOs(MOServer server, OctetString context)
    {
        vmstoreMib.unregisterMOs(server, context);
    }

    public VmstoreMib getVmstoreMib()
    {
        return vmstoreMib;
    }

}
