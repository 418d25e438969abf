/*
 * Checks connectivity for a batch of XenServer entries and returns one result for each key.
 * runPingTest first loads all stored hypervisor configurations and indexes the XenServer ones by
 * manager ID; if that load fails, the failure is kept as a message rather than thrown. Each entry
 * is then tested either by host, by discovering the server with the supplied credentials, or by
 * ID, by re-testing the stored configuration, where supplied credentials can override the stored
 * ones. Any failure becomes the result's error message, and results are keyed by host or by ID to
 * match how the entry was tested.
 */
package com.pelvemex.vm.xenserver;

import com.google.common.collect.Maps;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.Log;
import com.pelvemex.util.crypt.JceEncryption;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.xenserver.exceptions.XenServerCredentialException;
import com.pelvemex.vm.xenserver.exceptions.XenServerException;
import com.pelvemex.vm.xenserver.info.XenServerHost;
import com.pelvemex.vm.xenserver.model.XenServerManagerConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tests connectivity to a list of XenServers. Each entry is identified either by its host
 * (a new XenServer) or by the ID of an existing XenServer hypervisor configuration.
 */
public class TestXenServer {
    private static final Logger logger = XenServerConstants.getLogger();
    private XenServerCitrixVmSourceHelper helper = new XenServerCitrixVmSourceHelper();
    /**
     * The constructor stores the caller's list itself, so the entries tested are whatever that
     * list holds when runPingTest runs.
     */
    private List<VcenterConfigSo> xenServerList = new ArrayList<>();

    public TestXenServer(List<VcenterConfigSo> xenServerList) {
        this.xenServerList = xenServerList;
    }

    public Map<String, TestVcenterServerResult> runPingTest() {
        Map<String, TestVcenterServerResult> results = Maps.newHashMap();
        Map<String, VcenterConfigSo> existingXenServerConfigMap = Maps.newHashMap();
        // Stays null when the stored configurations load. If set, it is reported only for ID-based
        // entries, because host-based entries never consult the stored configurations.
        String readingExisitingConfigError = null;
        try {
            List<VcenterConfigSo> existingConfigs = new GetVcenterConfig().execute();
            for (VcenterConfigSo existingConfig : existingConfigs) {
                HypervisorType type = HypervisorType.fromString(existingConfig.hypervisorType);
                if (HypervisorType.XENSERVER == type) {
                    // If two stored configurations share an ID, the later one replaces the earlier
                    // one in the map.
                    existingXenServerConfigMap.put(existingConfig.hypervisorManagerId, existingConfig);
                }
            }
        } catch (PersistenceException e1) {
            readingExisitingConfigError = "Reading existing hypervisor configuration failed:" + e1.getMessage();
        }

        for (VcenterConfigSo xenServer : xenServerList) {
            TestVcenterServerResult result = new TestVcenterServerResult();

            XenServerManagerConfig newXenConfig = null;
            String testErrorMessage = null;

            // An entry with neither a host nor an ID keeps this default, so its result is stored
            // under its blank or null host. Several such entries therefore overwrite one another.
            boolean hostAsKey = true;
            try {
                // When both a host and an ID are present, the host branch wins and the stored
                // configuration is ignored.
                if (StringUtils.isNotBlank(xenServer.host)) {
                    hostAsKey = true;
                    result.setHostname(xenServer.host);
                    result.setUsername(xenServer.username);

                    newXenConfig = helper.discoverXenServerConfigurations(xenServer.host, xenServer.username,
                            xenServer.password);
                } else if (StringUtils.isNotBlank(xenServer.hypervisorManagerId)) {
                    hostAsKey = false;
                    VcenterConfigSo existingXenServerConfig = existingXenServerConfigMap.get(xenServer.hypervisorManagerId);
                    if (existingXenServerConfig == null) {
                        // A missing ID is blamed on the failed load when there was one, because a
                        // not-found message would then be misleading.
                        if (StringUtils.isNotBlank(readingExisitingConfigError)) {
                            testErrorMessage = readingExisitingConfigError;
                        } else {
                            String message = "Can't find existing XenServer hypervisor configruation with ID '%s'";
                            testErrorMessage = String.format(message, xenServer.hypervisorManagerId);
                        }
                    } else {
                        String username = existingXenServerConfig.username;
                        String password = existingXenServerConfig.password;
                        result.setUsername(existingXenServerConfig.username);

                        XenServerManagerConfig oldXenConfig = existingXenServerConfig.xenConfig;
                        // Supplied credentials replace the stored ones only when both the username
                        // and the password are non-blank. A username given alone keeps the stored
                        // pair.
                        if (StringUtils.isNotBlank(xenServer.username) && StringUtils.isNotBlank(xenServer.password)) {
                            result.setUsername(xenServer.username);
                            username = xenServer.username;
                            password = xenServer.password;
                        }
                        // Any XenServerCredentialException raised inside leads to one retry with
                        // the password unchanged. That covers a decryption failure and a
                        // credential error from the test with the decrypted password. A failure of
                        // the retry itself is not caught here.
                        try {
                            String decryptPassword;
                            try {
                                decryptPassword = JceEncryption.decrypt(password);
                                newXenConfig = helper.testXenServerConfigurations(oldXenConfig, username, decryptPassword);
                            } catch (GeneralSecurityException | IOException ex) {
                                logger.debug("Decrypt password failed: " + Log.backtrace(ex));
                                throw new XenServerCredentialException("Decrypt password failed.", ex);
                            }
                        } catch (XenServerCredentialException e) {
                            // Retry with the password as given, in case it was not encrypted.
                            newXenConfig = helper.testXenServerConfigurations(oldXenConfig, username, password);
                        }
                    }
                } else {
                    testErrorMessage = "HypervisorManagerId is missing.";
                }
            } catch (XenServerException e) {
                String message = String.format("Test XenServer {ConfigID: %s host:%s} failed: %s", xenServer.hypervisorManagerId, xenServer.host,
                        Log.backtrace(e));
                logger.debug(message);
                testErrorMessage = e.getMessage();
            }

            // newXenConfig stays null when the entry failed or was rejected, and then only the
            // error message and the username are filled in.
            if (newXenConfig != null) {
                result.setXenConfig(newXenConfig);
                result.setVcFullname(newXenConfig.getName());

                XenServerHost masterHost = newXenConfig.getMasterHost();
                // The version comes from the master host only, and is left unset when the
                // configuration has no master.
                if (masterHost != null) {
                    result.setVcVersion(masterHost.getVersion());
                }
            }

            // A null message here means the test succeeded.
            result.setTestErrorMessage(testErrorMessage);

            // An entry tested by host is keyed by host, and one tested by ID is keyed by ID. Two
            // entries with the same key keep only the last result.
            if (hostAsKey) {
                results.put(xenServer.host, result);
            } else {
                results.put(xenServer.hypervisorManagerId, result);
            }
        }

        return results;
    }
}
