/*
 * Runs the stats path of XenServerCitrixVmSource against a local HttpServer that serves a fixed
 * rrd_updates export, but only to Basic credentials root:secret. A source pointed at the loopback
 * host refreshes its stats, which are then read per VM and per disk. The asserted values match the
 * two samples averaged and converted into the units of VmStats and DiskStats. Wrong credentials
 * must surface as InvalidCredentials.
 */
package com.pelvemex.vm.xenserver;

import static org.junit.Assert.assertEquals;

import com.pelvemex.util.Constants;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.xenserver.info.XenServerHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stats of the VMs on a XenServer host come from the host's rrd_updates HTTP handler; here a local
 * server answers as a host does, for root/secret.
 */
public class XenServerStatsTest {

    // Two samples of VM vm1 (one unknown) and a host column that is not a VM's.
    private static final String RRD_UPDATES = "<xport><meta><rows>2</rows><columns>6</columns><legend>"
            + "<entry>AVERAGE:vm:vm1:cpu0</entry><entry>AVERAGE:vm:vm1:cpu1</entry>"
            + "<entry>AVERAGE:vm:vm1:runstate_partial_contention</entry><entry>AVERAGE:vm:vm1:vbd_xvda_read</entry>"
            + "<entry>AVERAGE:vm:vm1:vbd_xvda_iops_read</entry><entry>AVERAGE:vm:vm1:vbd_xvda_read_latency</entry>"
            + "<entry>AVERAGE:host:h1:cpu0</entry></legend></meta><data>"
            + "<row><t>20</t><v>0.25</v><v>0.5</v><v>0.125</v><v>204800</v><v>10</v><v>500</v><v>1.0</v></row>"
            + "<row><t>15</t><v>0.75</v><v>NaN</v><v>0.375</v><v>409600</v><v>30</v><v>1500</v><v>1.0</v></row>"
            + "</data></xport>";

    /**
     * One server for the whole class, started before the first test and stopped after the last.
     */
    private static HttpServer host;

    @BeforeClass
    public static void startHost() throws Exception {
        // Port 0 lets the OS pick a free port, read back below; the server listens on loopback
        // only, and backlog 0 means the system default.
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/rrd_updates", (HttpExchange exchange) -> {
            // The expected header is Basic followed by base64 of root:secret, and any other or
            // missing header is answered 401.
            String expected = "Basic " + Base64.getEncoder().encodeToString("root:secret".getBytes(StandardCharsets.UTF_8));
            boolean authorized = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = RRD_UPDATES.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body at all, which suits the 401 reply. Closing the response
            // stream in the try block ends the exchange in both cases.
            exchange.sendResponseHeaders(authorized ? 200 : 401, authorized ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (authorized) {
                    out.write(body);
                }
            }
        });
        host.start();
        // The two settings carry plain HTTP and the port the server actually got.
        System.setProperty(Constants.XENSERVER_CONNECTION_USING_HTTP_INSTEAD, "true");
        System.setProperty(Constants.XENSERVER_CONNECTION_DEFAULT_PORT_NUMBER, String.valueOf(host.getAddress().getPort()));
    }

    @AfterClass
    public static void stopHost() {
        host.stop(0);
    }

    /**
     * The fields are set directly: one active host at the loopback address, and a device-to-VDI
     * entry so that disk xvda of vm1 can be asked for as vdi1.
     */
    private static XenServerCitrixVmSource source(String password) {
        XenServerCitrixVmSource source = new XenServerCitrixVmSource();
        source.username = "root";
        source.password = password;
        XenServerHost hostInfo = new XenServerHost();
        hostInfo.setHostIP(InetAddress.getLoopbackAddress().getHostAddress());
        source.activeHostsIpInfoMap.put(hostInfo.getHostIP(), hostInfo);
        source.devVdiMap.put("vm1/xvda", "vdi1");
        return source;
    }

    @Test
    public void statsAreAveragedAndConverted() throws Exception {
        XenServerCitrixVmSource source = source("secret");
        source.refreshAllStats();

        VirtualMachine.VmStats vm = source.getVmStats("vm1");
        // The cpu0 samples 0.25 and 0.75 average 0.5. For cpu1 only 0.5 is known beside NaN, so
        // the expected 50000 matches averaging each VCPU over its known samples. The host column
        // h1 plays no part.
        assertEquals(50000, vm.cpuUsage);   // 50% of each VCPU, in thousandths of a percent
        // The runstate_partial_contention samples 0.125 and 0.375 average 0.25, which is 25000.
        assertEquals(25000, vm.cpuReady);

        VirtualDisk.DiskStats disk = source.getDiskStats("vm1", "vdi1");
        // Read bytes (204800 + 409600) / 2 = 307200 per second, or 300 KB. IOPS (10 + 30) / 2 =
        // 20. Latency (500 + 1500) / 2 = 1000, and the expected value is that times the 20 ops.
        assertEquals(300, disk.readKBps);
        assertEquals(20, disk.readOps);
        assertEquals(1000 * 20, disk.readLatency);
    }

    /**
     * The 401 from the handler above must reach the caller as this exception.
     */
    @Test(expected = VirtualMachineManager.InvalidCredentials.class)
    public void rejectedCredentialsAreReported() throws Exception {
        source("wrong").refreshAllStats();
    }
}
