/*
 * Runs connection tests for a list of configured OpenStack endpoints and returns one result per
 * host. runPingTest tries each configuration with its password as stored, and only an
 * AuthorizationException triggers a second try with the JceEncryption-decrypted password; any
 * other failure is recorded as an error message. testOpenStack checks the region, the API
 * endpoints, the version and the mount point in that order, stopping at the first check that
 * fails.
 */
package com.pelvemex.vm.openstack;

import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.crypt.JceEncryption;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.vm.CachedVirtualMachineManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.jclouds.rest.AuthorizationException;

public class TestOpenStackServer {

    /**
     * Defaults to an empty list, so runPingTest on a no-argument instance returns an empty map.
     */
    private List<VcenterConfigSo> openStackList = new ArrayList<VcenterConfigSo>();

    public TestOpenStackServer() {
    }

    public TestOpenStackServer(List<VcenterConfigSo> openStackList) {
        this.openStackList = openStackList;
    }

    public Map<String, TestVcenterServerResult> runPingTest() {
        // Keyed by host, so two configurations with the same host leave only the later result.
        Map<String, TestVcenterServerResult> results = new HashMap<>();
        for (VcenterConfigSo openStack : this.openStackList) {
            boolean retryWithDecryptedPassword = false;
            TestVcenterServerResult testResult = new TestVcenterServerResult();
            try {
                // Addresses are normalized with the same port 5000 and path "/v2.0/" defaults that
                // the manager uses.
                testResult = testOpenStack(CachedVirtualMachineManager.parseAddress(openStack.host,
                        5000, "/v2.0/"), openStack.username, openStack.password,
                        openStack.mointPoint, openStack.region);
            } catch (AuthorizationException ae) {
                // Only an authorization failure leads to the decrypted-password retry; testResult
                // is still the empty result created above.
                retryWithDecryptedPassword = true;
            } catch (MalformedURLException e) {
                testResult.setTestErrorMessage(e.getMessage());
                retryWithDecryptedPassword = false;
            } catch (HttpResponseException e) {
                testResult.setTestErrorMessage(e.getMessage());
                retryWithDecryptedPassword = false;
            } catch (Throwable th) {
                testResult.setTestErrorMessage(th.getMessage());
                retryWithDecryptedPassword = false;
            }
            if (!retryWithDecryptedPassword) {
                results.put(openStack.host, testResult);
                continue;
            }
            try {
                // The retry runs only after an AuthorizationException, so a password that already
                // works is never passed through decrypt.
                String decryptPassword = JceEncryption.decrypt(openStack.password);
                testResult = testOpenStack(CachedVirtualMachineManager.parseAddress(openStack.host,
                        5000, "/v2.0/"), openStack.username, decryptPassword,
                        openStack.mointPoint, openStack.region);
            } catch (AuthorizationException ae) {
                testResult = new TestVcenterServerResult();
                testResult.setTestErrorMessage("Authorization failed");
            } catch (HttpResponseException e) {
                testResult = new TestVcenterServerResult();
                testResult.setTestErrorMessage(e.getMessage());
            } catch (MalformedURLException e) {
                testResult = new TestVcenterServerResult();
                testResult.setTestErrorMessage(e.getMessage());
            } catch (GeneralSecurityException e) {
                // GeneralSecurityException and IOException from decryption or the test are both
                // reported as "Invalid credentials".
                testResult = new TestVcenterServerResult();
                testResult.setTestErrorMessage("Invalid credentials");
            } catch (IOException e) {
                testResult = new TestVcenterServerResult();
                testResult.setTestErrorMessage("Invalid credentials");
            } catch (Exception e) {
                testResult = new TestVcenterServerResult();
                testResult.setTestErrorMessage(e.getMessage());
            } finally {
                // Runs on both success and failure, so each host that reaches the retry gets
                // exactly one entry.
                results.put(openStack.host, testResult);
            }
        }
        return results;
    }

    public TestVcenterServerResult testOpenStack(String hostname, String username, String password,
            String mountPt, String region) throws Exception {
        TestVcenterServerResult result = new TestVcenterServerResult();
        result.setHostname(hostname);
        result.setUsername(username);
        String fullVersion = null;
        try {
            // A missing region returns early with hostname and username set but no version or
            // mount check.
            if (OpenStackVmSource.testRegion(hostname, username, password, region) == false) {
                result.setTestErrorMessage("Region [" + region + "] does not exist");
                return result;
            }
        	// Tenant is fixed to "admin"; endpoint and version failures throw and reach the caller
        	// rather than being stored in the result.
        	OpenStackVmSource.testApiEndpoints(hostname, "admin", username, password, mountPt, region);
        	fullVersion = OpenStackVmSource.getVersion(hostname, username, password, mountPt);
            // The version is recorded before the mount check, so a result that reports a missing
            // mount point still carries the version.
            result.setVcVersion(fullVersion);
        	if (OpenStackVmSource.checkMountExists(hostname, mountPt) == false) {
                result.setTestErrorMessage("Mount point [" + mountPt + "] does not exist");
        		return result;
        	}
        } catch (Exception e) {
            // Rethrown unchanged so runPingTest can still recognize an AuthorizationException and
            // retry.
            throw e;
        }
        return result;
    }
}
