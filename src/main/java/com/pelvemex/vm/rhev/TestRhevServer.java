package com.pelvemex.vm.rhev;

import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.crypt.JceEncryption;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This test sending a ping to rhevm server to see if server is alive
 *
 *
 */
public class TestRhevServer {

    private List<VcenterConfigSo> rehvmList;

    public TestRhevServer() {
        rehvmList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so changes the caller makes to it before
     * runPingTest are seen there.
     */
    public TestRhevServer(final List<VcenterConfigSo> rehvm) {
        rehvmList = rehvm;
    }

    /**
     * Pings every configured rhevm server, retrying with the decrypted password if the first attempt fails.
     *
     * @return results keyed by host
     */
    public Map<String, TestVcenterServerResult> runPingTest() {

        Map<String, TestVcenterServerResult> results = new HashMap<>();

        // Results are keyed by host, so two entries with the same host leave only the later one's
        // result.
        for (VcenterConfigSo rhevm : rehvmList) {
            TestVcenterServerResult testResult = findRhevManagerVersion(rhevm.host, rhevm.username, rhevm.password);
            // An empty error message means the first attempt, with the stored password used as
            // given, succeeded.
            if (StringUtils.isEmpty(testResult.getTestErrorMessage())) {
                results.put(rhevm.host, testResult);
                continue;
            }

            try {
                String decryptPassword = JceEncryption.decrypt(rhevm.password);
                TestVcenterServerResult testResult2 = findRhevManagerVersion(rhevm.host, rhevm.username, decryptPassword);
                results.put(rhevm.host, testResult2);
            } catch (Exception e) {
                // If the password cannot be decrypted, the first attempt's error result is
                // reported.
                results.put(rhevm.host, testResult);
            }
        }

        return results;
    }

    /**
     * Test ping rhev server.
     *
     * @param hostname
     * @param username
     * @param password
     * @return test result holding the rhev version or the error message
     */
    public TestVcenterServerResult findRhevManagerVersion(final String hostname, final String username,
            final String password) {
        TestVcenterServerResult result = new TestVcenterServerResult();
        result.setHostname(hostname);
        result.setUsername(username);

        String fullVersion = null;
        try {
            fullVersion = RhevM.findRhevManagerVersion(hostname, username, password);
            result.setVcVersion(fullVersion);
        } catch (Throwable e) {
            // If we hit any exception, return that exception
            result.setTestErrorMessage(StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
        }

        return result;
    }
}
