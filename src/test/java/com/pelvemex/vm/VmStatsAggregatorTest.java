/*
 * Drives two refresh rounds of a stats aggregator over one VM with one disk. The disk's read
 * latency is 100 in the first round and 300 in the second. The test then checks that the current
 * system stats give the latest round and the system stats give the mean of both. The VM, the disk
 * and the manager are dynamic proxies that answer only the methods named.
 */
package com.pelvemex.vm;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.junit.Test;

public class VmStatsAggregatorTest {

    /** An interface whose every method answers one value, or null. */
    private static <T> T stub(Class<T> type, String methodName, Object answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getName().equals(methodName) ? answer : null));
    }

    @Test
    public void currentSystemStatsGiveTheLatestSampleAndSystemStatsTheAverage() throws Exception {
        VirtualDisk disk = stub(VirtualDisk.class, "uuid", "disk-1");
        // Answers the uuid vm-1 and a one-disk list; every other method gives null.
        VirtualMachine vm = (VirtualMachine) Proxy.newProxyInstance(VirtualMachine.class.getClassLoader(),
                new Class<?>[] { VirtualMachine.class },
                (proxy, method, args) -> method.getName().equals("uuid") ? "vm-1"
                        : method.getName().equals("disks") ? Collections.singletonList(disk) : null);
        VirtualMachineManager vmm = stub(VirtualMachineManager.class, "allVirtualMachines", Collections.singletonList(vm));
        // The timer's first round is an hour away: the test drives every round itself
        VmStatsAggregator aggregator = new VmStatsAggregator(vmm, 3600, 10, false, Logger.getLogger("test"));
        // Held in an array so the source reads the value the test changes between rounds.
        final long[] latency = { 100 };
        aggregator.source(new VmStatsAggregator.StatsSource() {
            public void refreshAllStats() {
            }

            public VirtualMachine.VmStats getVmStats(String uuid) {
                return new VirtualMachine.VmStats();
            }

            public VirtualDisk.DiskStats getDiskStats(String vmuuid, String diskuuid) {
                VirtualDisk.DiskStats stats = new VirtualDisk.DiskStats();
                // Each round reports one read op at the current latency.
                stats.readOps = 1;
                stats.readLatency = latency[0];
                return stats;
            }
        });
        aggregator.refreshStats();
        latency[0] = 300;
        aggregator.refreshStats();
        // The figures checked below come only from the two rounds driven above.
        aggregator.stop();

        // The latest round only: 300.
        assertEquals(300, aggregator.currentSystemStats().averageLatency);
        // The mean of both rounds: (100 + 300) / 2 = 200.
        assertEquals(200, aggregator.systemStats().averageLatency);
    }
}
