/*
 * Checks a list of Hyper-V hosts and records one TestVcenterServerResult per host. runPingTest
 * passes each host's credentials to pingHyperVServer. That method fetches the host configuration,
 * then pings for product information, and stores any error message on the result instead of
 * throwing.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.vm.hyperv.wmiwrapper.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestHyperVServer
{
    private List<VcenterConfigSo> hypervList;

    public TestHyperVServer()
    {
        hypervList = new ArrayList<VcenterConfigSo>();
    }

    /**
     * The given list is stored as it is, not copied.
     */
    public TestHyperVServer(List<VcenterConfigSo> hypervList)
    {
        this.hypervList = hypervList;
    }

    /**
     * Runs ping tests for a list of HyperV servers.
     */
    public Map<String, TestVcenterServerResult> runPingTest()
    {
        Map<String, TestVcenterServerResult> results = new HashMap<String, TestVcenterServerResult>();
        // Results are keyed by host, so if a host appears twice, the later result replaces the
        // earlier one.
        for (VcenterConfigSo hypervm : hypervList) {
            TestVcenterServerResult testResult = pingHyperVServer(hypervm.host, hypervm.username, hypervm.password);
            results.put(hypervm.host, testResult);
        }
        return results;
    }

    /**
     * Pings a HyperV server and returns the test result.
     */
    public TestVcenterServerResult pingHyperVServer(String hostname, String username, String password)
    {
        return pingHyperVServer(hostname, username, password, false);
    }

    /**
     * unitTestOnly is passed unchanged to both HyperVmSource calls.
     */
    public TestVcenterServerResult pingHyperVServer(String hostname, String username, String password, boolean unitTestOnly)
    {
        TestVcenterServerResult result = new TestVcenterServerResult();
        result.setHostname(hostname);
        result.setUsername(username);

        // A failure to fetch the configuration is recorded, but the ping is still attempted.
        try {
            result.setHyperVConfig(HyperVmSource.getHyperVConfig(hostname, username, password, unitTestOnly));
        } catch (Exception e1) {
            result.setTestErrorMessage(e1.getMessage());
        }

        // An error message set here replaces any message from the configuration step.
        try {
            // check if there is a HyperV server at that address
            ProductInfo product = HyperVmSource.pingHyperVmSourceManager(hostname, username, password, unitTestOnly);
            result.setVcVersion(product.getFullVersion());
            // A product with no full version counts as a failure to reach the hypervisor.
            if (result.getVcVersion() == null) {
                result.setTestErrorMessage("Failed to establish communication with hypervisor: " + hostname);
            }
            result.setVcFullname(product.getName());
        } catch (Throwable e) {
            result.setTestErrorMessage(e.getMessage());
        }

        return result;
    }

}
