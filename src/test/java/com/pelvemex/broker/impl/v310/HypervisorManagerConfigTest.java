/*
 * Sets the password-encryption key, starts the engine, loads the settings and binds the databases
 * once, on a LocalAppliance class rule. One test adds a VMWARE manager at an address where nothing
 * listens, finds it stored and registered but not connected, gets a non-blank ping status from the
 * test call, and deletes it from both the store and the multiplexor. The other test switches the
 * type to XENSERVER and expects the add to throw, with nothing stored. The helper find picks the
 * config for HOST out of a list, so other stored managers do not affect the checks.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.dto.HypervisorManagerConfig;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.util.WebAppSettings;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Hypervisor manager connections as the datastore resource handles them: DatastoreBrokerImpl and
 * PelvemexSystem store the configuration in the configuration database and register the manager,
 * even when its host does not answer; the status request reports it unreachable.
 */
public class HypervisorManagerConfigTest {

    // A loopback address where nothing listens.
    private static final String HOST = "127.0.0.2";

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @BeforeClass
    public static void startEngine() throws Exception {
        // Stored passwords are encrypted; the start gives the secret as this setting.
        System.setProperty("pelvemex.password.encryption.key", "hypervisor-manager-test-secret");
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
    }

    /**
     * Returns a new config on each call, so the other test can change the type on its own copy.
     */
    private static HypervisorManagerConfig vCenter() {
        HypervisorManagerConfig config = new HypervisorManagerConfig();
        config.setHypervisorType(HypervisorType.VMWARE);
        config.setHost(HOST);
        config.setUsername("administrator");
        config.setPassword("secret");
        return config;
    }

    /**
     * Returns the first config whose host is HOST, or null if none matches; HOST.equals means a
     * config with a null host never matches.
     */
    private static HypervisorManagerConfig find(List<HypervisorManagerConfig> list) {
        for (HypervisorManagerConfig c : list) {
            if (HOST.equals(c.getHost())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void unreachableVCenterIsStoredReportedUnreachableAndDeleted() throws Exception {
        String dsUuid = Uuid.buildDefaultDatastoreUuid().getUuid();
        DatastoreBrokerImpl broker = new DatastoreBrokerImpl();

        // The singleton list is copied into an ArrayList, so the broker gets a mutable list.
        broker.addHypervisorManagerConfig(dsUuid, new ArrayList<>(Collections.singletonList(vCenter())));

        HypervisorManagerConfig stored = find(broker.getHypervisorManagerConfig(dsUuid));
        assertNotNull(stored);
        assertEquals(HypervisorType.VMWARE, stored.getHypervisorType());
        assertEquals("administrator", stored.getUsername());
        // The stored config carries a manager id, which the delete below takes.
        assertNotNull(stored.getHypervisorManagerId());
        // The manager is registered in the multiplexor under its host name even though it is not
        // connected.
        VirtualMachineManager manager = HypervisorMultiplexor.getInstance().getMangerByName(HOST);
        assertNotNull(manager);
        assertFalse(manager.isConnected());

        // The test call gets a fresh config, not the stored one; only that the first status is not
        // blank is checked, not its wording.
        List<HypervisorManagerConfig> status = broker.testHypervisorManagerConfig(dsUuid,
                new ArrayList<>(Collections.singletonList(vCenter())));
        assertTrue(StringUtils.isNotBlank(status.get(0).gethypervisorManagerPingStatus()));

        // Deleting by manager id removes both the stored config and the multiplexor's manager for
        // HOST.
        broker.deleteHypervisorManagerConfig(dsUuid, stored.getHypervisorManagerId());
        assertNull(find(broker.getHypervisorManagerConfig(dsUuid)));
        assertNull(HypervisorMultiplexor.getInstance().getMangerByName(HOST));
    }

    @Test
    public void unreachableXenServerIsRefusedAndNotStored() throws Exception {
        String dsUuid = Uuid.buildDefaultDatastoreUuid().getUuid();
        DatastoreBrokerImpl broker = new DatastoreBrokerImpl();
        HypervisorManagerConfig xen = vCenter();
        xen.setHypervisorType(HypervisorType.XENSERVER);

        try {
            broker.addHypervisorManagerConfig(dsUuid, new ArrayList<>(Collections.singletonList(xen)));
            fail("a XenServer that does not answer was stored");
        } catch (PelvemexException e) {
            // the program tests a XenServer before it saves it
        }
        // After the refusal no config for HOST is stored.
        assertNull(find(broker.getHypervisorManagerConfig(dsUuid)));
    }
}
