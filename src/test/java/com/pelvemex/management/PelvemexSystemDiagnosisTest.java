/*
 * Tests the system diagnosis hardware report, using a platform service stub chosen by class name
 * through a system property. The stub reports one controller, "a", with empty component lists and
 * two bonds on that controller. The test checks that the controller in the report lists the bonds
 * in the order the service returned them.
 */
package com.pelvemex.management;

import static org.junit.Assert.assertEquals;

import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.client.SystemHardwareService;
import com.pelvemex.ipc.generated.ControllerInfo;
import com.pelvemex.ipc.generated.HardwareParentType;
import com.pelvemex.ipc.generated.NetBondInfo;
import com.pelvemex.ipc.generated.NetBondType;
import com.pelvemex.ipc.generated.NetIfInfo;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.platform.dataTransfer.hardware.VmstoreHwSo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PelvemexSystemDiagnosisTest {

    /** The platform service of an appliance with controller "a" and its admin and data bonds. */
    public static class OneControllerPlatform extends SystemHardwareService {
        @Override
        public PlatformInfo getPlatformInfo() {
            ControllerInfo controller = new ControllerInfo();
            controller.locator = "a";
            controller.status = "OK";
            controller.cpuList = new ArrayList<>();
            controller.memoryList = new ArrayList<>();
            controller.adapterList = new ArrayList<>();
            PlatformInfo info = new PlatformInfo();
            info.controllerList = Arrays.asList(controller);
            info.diskList = new ArrayList<>();
            info.powerList = new ArrayList<>();
            return info;
        }

        @Override
        public List<NetBondInfo> getNetBondInfo() {
            // The admin bond comes first and the data bond second. The test depends on this order.
            return Arrays.asList(bond("admin", NetBondType.NET_BOND_ADMIN), bond("data", NetBondType.NET_BOND_DATA));
        }

        private static NetBondInfo bond(String name, NetBondType type) {
            // Both bonds use controller "a" and parent type CONTROLLER, which ties them to the one
            // controller reported above. Each bond's two name arguments are the same string.
            return new NetBondInfo(name, name, "10.0.0.5", "a", "", "OK", type, HardwareParentType.CONTROLLER,
                    new ArrayList<NetIfInfo>());
        }
    }

    @Test
    public void eachControllerListsItsBonds() throws Exception {
        // The factory reads this property and uses this stub class.
        System.setProperty(PlatformServiceFactory.PLATFORM_HARDWARE_SERVICE_CLASS, OneControllerPlatform.class.getName());
        try {
            VmstoreHwSo so = new PelvemexSystemDiagnosis(null).getVmstoreHardwareInfo();
            // The bond at index 1 of the first controller is expected to be "data", so the
            // service's order is kept.
            assertEquals("data", so.controllerList.get(0).netBondList.get(1).bondName);
        } finally {
            // Cleared in finally, so later tests fall back to the default hardware service even
            // when the assertion fails.
            System.clearProperty(PlatformServiceFactory.PLATFORM_HARDWARE_SERVICE_CLASS);
        }
    }
}
