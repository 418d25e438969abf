/*
 * Exercises three error paths of the v300 appliance broker. The first is an IP configuration on an
 * unrecognized network bond. The second is a syslog forwarding update that cannot be carried
 * through. The third is a failed-components query when the hardware service gives no platform
 * information. Each test expects a PelvemexException and checks that its message holds a fragment
 * naming the cause. Two tests change process-wide state, the API session context and the system
 * property that selects the hardware service class, and undo it in finally blocks so later tests
 * start from the defaults.
 */
package com.pelvemex.broker.impl.v300;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v300.dto.domain.Appliance;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.client.SystemHardwareService;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.util.WebAppSettings;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Updates of the appliance through the v300 API.
 */
public class ApplianceBrokerImplTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @BeforeClass
    public static void loadSettings() throws Exception {
        WebAppSettings.load();
    }

    @Test
    public void anIpOfAnUnknownBondIsReportedAndNotSaved() throws Exception {
        // The address given here is the value the error message must name, which the catch block
        // asserts.
        ApplianceIp ip = new ApplianceIp(ApplianceIp.DATA_SERVICE, "", "192.0.2.5", "255.255.255.0", "", "0");
        ip.setNetworkBond("NET_BOND_UNKNOWN");
        Appliance update = new Appliance();
        update.addIpConfig(ip);
        try {
            // Only the configIps attribute is named, so the update is limited to the IP
            // configuration.
            new ApplianceBrokerImpl().updatePlatform(update, Collections.singleton("configIps"));
            fail("an IP of an unknown bond was accepted");
        } catch (PelvemexException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("192.0.2.5"));
        }
    }

    @Test
    public void aSyslogForwardingThatCannotBeSavedFailsTheUpdate() throws Exception {
        // No SNMP agent runs here, so the saved configuration cannot be pushed to it.
        ApplianceSyslogForwarding syslog = new ApplianceSyslogForwarding();
        syslog.setRemoteHost("loghost");
        Appliance update = new Appliance();
        update.setSyslogForwarding(syslog);
        // The update runs under a session context for an admin user, which the finally block
        // clears again because it is shared state.
        ApiSessionContext.setApiSessionContext(new ApiSessionContext("session", "admin"));
        try {
            new ApplianceBrokerImpl().updatePlatform(update, Collections.singleton("syslogForwarding"));
            fail("a syslog forwarding that was not saved was reported as applied");
        } catch (PelvemexException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SyslogForwarding"));
        } finally {
            ApiSessionContext.setApiSessionContext(null);
        }
    }

    /** A platform service that has no platform information to give. */
    public static class NoPlatformInfo extends SystemHardwareService {
        @Override
        public PlatformInfo getPlatformInfo() {
            return null;
        }
    }

    @Test
    public void failedComponentsWithoutPlatformInfoFailAsAnError() {
        // The property tells the platform service factory which class to build, so NoPlatformInfo
        // is used and getPlatformInfo returns null.
        System.setProperty(PlatformServiceFactory.PLATFORM_HARDWARE_SERVICE_CLASS, NoPlatformInfo.class.getName());
        try {
            new ApplianceBrokerImpl().getFailedComponents();
            fail("failed components were given without platform information");
        } catch (PelvemexException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No platform information found."));
        } finally {
            // Clearing the property brings back the default hardware service for every later
            // caller.
            System.clearProperty(PlatformServiceFactory.PLATFORM_HARDWARE_SERVICE_CLASS);
        }
    }
}
