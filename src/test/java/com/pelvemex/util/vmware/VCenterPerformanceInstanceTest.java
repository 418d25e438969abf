/*
 * Feeds one query answer through the performance instance: a VM with an aggregate CPU series
 * (empty instance) of 3000 beside per-CPU series of 1000 and 2000. The query method is overridden,
 * so no vCenter is asked. The test then checks that the VM's CPU MHz buffer holds 3000 as both
 * latest value and average, so the per-CPU series neither replace the aggregate nor join it as
 * extra samples.
 */
package com.pelvemex.util.vmware;

import static org.junit.Assert.assertEquals;

import com.pelvemex.util.vmware.VCenterCacheInstance.VcConnection;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfSummaryType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * One query of a vCenter's performance statistics, with the vCenter's answer given: the wildcard
 * query returns a VM's aggregate series beside one series per virtual CPU.
 */
public class VCenterPerformanceInstanceTest {

    /**
     * The counter key that both the counter table and every series use; the value only has to
     * match on both sides.
     */
    private static final int CPU_USAGE_MHZ = 6;

    @Test
    public void aVmWithTwoCpusKeepsItsAggregateCpuMhz() throws Exception {
        // Every method of this credentials provider answers "vcenter1", whatever it is asked.
        VCenterCredentialsProvider credentials = (VCenterCredentialsProvider) Proxy.newProxyInstance(
                VCenterCredentialsProvider.class.getClassLoader(), new Class<?>[] { VCenterCredentialsProvider.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "vcenter1";
                    }
                });
        VCenterPerformanceInstance performance = new VCenterPerformanceInstance(
                new VCenterCacheInstance(credentials, null)) {
            @Override
            protected PerfEntityMetricBase[] queryVCenterForPerformanceData(VcConnection connection) {
                PerfEntityMetric vm = new PerfEntityMetric();
                ManagedObjectReference mor = new ManagedObjectReference();
                mor.setType("VirtualMachine");
                mor.set_value("vm-1");
                vm.setEntity(mor);
                // The empty instance string marks the aggregate series; "0" and "1" are the two
                // virtual CPUs.
                vm.setValue(new PerfMetricSeries[] { series("", 3000), series("0", 1000), series("1", 2000) });
                return new PerfEntityMetricBase[] { vm };
            }
        };
        PerfCounterInfo usageMhz = new PerfCounterInfo();
        usageMhz.setKey(CPU_USAGE_MHZ);
        usageMhz.setGroupInfo(description("cpu"));
        usageMhz.setNameInfo(description("usagemhz"));
        usageMhz.setRollupType(PerfSummaryType.average);
        // Registers counter 6 as group cpu, name usagemhz, rollup average, which is how the
        // series' counter ids are matched to CPU MHz.
        performance.initializeVMStatsCollection(new PerfCounterInfo[] { usageMhz });

        // The overridden query ignores its connection argument, so null suffices.
        performance.queryPerformanceData(null);

        // Buffers are keyed by the managed object reference value, here "vm-1".
        VCenterPerformanceInstance.VmStatsBuffers buffers = performance.mapMorToVmStatsBuffers.get("vm-1");
        // Had the last series, CPU 1, overwritten the aggregate, this would be 2000.
        assertEquals(3000, buffers.cpuUsageMhzSamples.getLatestValue());
        // Had the three series been stored as three samples, the average would be (3000 + 1000 +
        // 2000) / 3 = 2000.
        assertEquals(3000, buffers.cpuUsageMhzSamples.calculateAverage());
    }

    /**
     * Builds a one-sample integer series of the CPU MHz counter for the given instance.
     */
    private static PerfMetricIntSeries series(String instance, long value) {
        PerfMetricId id = new PerfMetricId();
        id.setCounterId(CPU_USAGE_MHZ);
        id.setInstance(instance);
        PerfMetricIntSeries series = new PerfMetricIntSeries();
        series.setId(id);
        series.setValue(new long[] { value });
        return series;
    }

    private static ElementDescription description(String key) {
        ElementDescription description = new ElementDescription();
        description.setKey(key);
        return description;
    }
}
