/*
 * Tests connectivity and credentials for a list of vCenter servers and records one result per
 * host. runTest walks the configured list, decrypts each stored password and calls
 * pingVcenterServer. That method opens a session on the server's /sdk endpoint, reads the root
 * folder name and about info, optionally gathers the user's role and privilege names through
 * buildUserPrivileges, and logs out in a finally block once a session exists. Failures in the
 * connection steps become a text message on the result instead of an exception, and a null or
 * empty message means success. Results collect in a map keyed by host, which getResults exposes
 * read-only.
 */
package com.pelvemex.virtualization.impl.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Util;
import com.pelvemex.util.crypt.JceEncryption;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.Permission;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for testing whether the user's VCenter can be communicated with.
 */
public class TestVcenterServer {
    /**
     * Empty by default, so runTest on an instance built with no arguments records nothing.
     */
    private List<VcenterConfigSo> vCenters = new ArrayList<VcenterConfigSo>();
    /**
     * A host listed twice keeps only the result of its last test, because put overwrites the
     * earlier entry.
     */
    private Map<String, TestVcenterServerResult> results = new HashMap<String, TestVcenterServerResult>();
    /**
     * Key passed to the crashpoint manager's exceptionPoint call just before each real connection.
     */
    private static String EXCEPTION_POINT = "com.pelvemex.virtualization.impl.vmware.pingException";

    public TestVcenterServer() {
    }

    /**
     * The tests run inside the constructor, so building the object makes the network calls and
     * getResults is already filled when it returns.
     */
    public TestVcenterServer(List<VcenterConfigSo> vCenters) {
        this.vCenters = vCenters;
        runTest();
    }

    /**
     * Read-only view over the live map, so later runTest calls change what an earlier caller sees.
     */
    public Map<String, TestVcenterServerResult> getResults() {
        return Collections.unmodifiableMap(results);
    }

    @VisibleForTesting
    public void runTest() {
        for (VcenterConfigSo vcenter : vCenters) {
            TestVcenterServerResult testResult;

            // Stays null when decryption throws, because the exception is dropped; the blank check
            // below then uses the stored value as is.
            String decryptedPassword = null;
            try {
                decryptedPassword = JceEncryption.decrypt(vcenter.password);
            } catch (final GeneralSecurityException | IOException ex) {
            }

            if (StringUtils.isBlank(decryptedPassword)) {
                testResult = pingVcenterServer(vcenter.host, vcenter.username, vcenter.password, false);
            } else {
                testResult = pingVcenterServer(vcenter.host, vcenter.username, decryptedPassword, false);
            }
            // On failure, retry with the password as it was sent, in case it was already clear text.
            if (StringUtils.isEmpty(testResult.testErrorMessage)) {
                results.put(vcenter.host, testResult);
            } else {
                testResult = pingVcenterServer(vcenter.host, vcenter.username, vcenter.password, false);
                results.put(vcenter.host, testResult);
            }
        }
    }

    /**
     * Hostname and username are set on every result; the error message stays null on success, and
     * privileges are filled only when returnPrivileges is true.
     */
    public TestVcenterServerResult pingVcenterServer(final String hostname, final String username, final String password, final boolean returnPrivileges) {
        TestVcenterServerResult result = new TestVcenterServerResult();

        result.setHostname(hostname);
        result.setUsername(username);

        // Check if ping localhypervisor
        boolean mockHypervisorEnabled = Constants.getAsBoolean("pelvemex.vm.localhypervisor.enable", Boolean.FALSE);

        // The mock path needs both the config flag and a case-insensitive host match; it opens no
        // connection and compares the credentials against fixed values.
        if (mockHypervisorEnabled && hostname.equalsIgnoreCase("localhypervisor")) {
            StringBuffer sb = new StringBuffer();
            if (!username.equals("admin")) {
                sb.append("Incorrect user name.");
            }

            if (!password.equals("pelvemex99")) {
                sb.append("Incorrect password.");
            }

            // Both messages are joined with no separator, so a wrong user and a wrong password
            // give "Incorrect user name.Incorrect password."; no mismatch sets the message to
            // null, which marks success.
            if (sb.length() > 0) {
                result.setTestErrorMessage(sb.toString());
            } else {
                result.setTestErrorMessage(null);
            }

            return result;
        }

        // The host string is inserted unchanged between the https scheme and the /sdk path.
        String urlStr = "https://" + hostname + "/sdk";

        try {
            Integer connectTimeout = Constants.getAsInt("vc.timeout.connect");
            Integer readTimeout = Constants.getAsInt("vc.timeout.read");

            final String namespace = " xmlns=\"urn:vim25\">";

            // Called before any session exists, so an exception thrown here skips logout and is
            // turned into an error message by the catch blocks below.
            CrashpointManagerImpl.getInstance().exceptionPoint(EXCEPTION_POINT);

            final ServiceInstance si = new ServiceInstance(
                    new URL(urlStr), username, password, true, namespace, connectTimeout, readTimeout
            );

            // The inner try makes logout run even when reading the about info or the privileges
            // throws; that exception still reaches the outer handlers.
            try {
                Folder rootFolder = si.getRootFolder();
                String folderName = (rootFolder != null) ? rootFolder.getName() : "null";

                result.vcRootFolder = folderName;

                AboutInfo aboutInfo = si.getAboutInfo();

                result.setVcFullname(aboutInfo.getFullName());
                result.setVcVersion(aboutInfo.getVersion());

                if (returnPrivileges) {
                    List<String> assignedPrivileges = buildUserPrivileges(si, username);
                    result.userPrivileges.clear();
                    result.userPrivileges.addAll(assignedPrivileges);
                }
            } finally {
                // An exception thrown by logout itself is also caught by the outer handlers and
                // turns the result into a failure.
                si.getServerConnection().logout();
            }
        } catch (final MalformedURLException ex) {
            String msg = "Malformed URL: " + urlStr;
            result.testErrorMessage = msg;
        } catch (final InvalidLogin ex) {
            String msg = "Invalid login: Check your username and password";
            result.testErrorMessage = msg;
        } catch (final java.rmi.RemoteException ex) {
            // The server text goes through the sensitive-information cleanser before it is stored;
            // if the result is empty, a fixed message is used instead.
            String msg = Util.cleanseSensitiveInformation(ex.getMessage(), Util.MessageType.XmlMessage);

            result.testErrorMessage = StringUtils.isEmpty(msg) ? "Remote Exception while communicating with vCenter" : msg;
        } catch (Throwable ex) {
            String msg = Util.cleanseSensitiveInformation(ex.getMessage(), Util.MessageType.XmlMessage);

            result.testErrorMessage = StringUtils.isEmpty(msg) ? "Unknown error occurred while communicating with vCenter" : msg;
        }

        return result;
    }

    /**
     * Collects role ids from every permission whose principal matches the user, then for each
     * matching role in the server's role list emits a roleName- entry followed by that role's
     * privilege ids. Example: a permission on role 5, where role 5 is named Admin with privileges
     * System.View and VirtualMachine.Interact, gives [roleName-Admin, System.View,
     * VirtualMachine.Interact]. Null arrays from the server give an empty list.
     */
    private List<String> buildUserPrivileges(final ServiceInstance si, final String username) throws RuntimeFault, RemoteException {
        List<String> assignedPrivileges = new ArrayList<String>();

        final AuthorizationRole[] roles = si.getAuthorizationManager().getRoleList();
        final Permission[] permissions = si.getAuthorizationManager().retrieveAllPermissions();
        List<Integer> userRoleIds = new ArrayList<Integer>();
        // A permission names a domain user DOMAIN\login, while the login may be given as login@domain.
        int at = username.lastIndexOf('@');
        // lastIndexOf splits at the final @, so ops@lab becomes lab\ops; at > 0 leaves names with
        // no @, or with @ only at the start, unchanged.
        String domainLogin = at > 0 ? username.substring(at + 1) + "\\" + username.substring(0, at) : username;

        if (permissions != null) {
            for (final Permission permission : permissions) {
                // Matching ignores case; a role id found in several permissions is added several
                // times, but the role is still emitted once because the role list is walked only
                // once.
                if (username.equalsIgnoreCase(permission.getPrincipal()) || domainLogin.equalsIgnoreCase(permission.getPrincipal())) {
                    userRoleIds.add(permission.getRoleId());
                }
            }
        }

        if (roles != null) {
            for (final AuthorizationRole role : roles) {
                // Skip the roles that are not in any of the user's permissions
                if (role == null || !userRoleIds.contains(role.getRoleId())) {
                    continue;
                }

                // Output follows the order of the server's role list, and a privilege held by two
                // roles appears once for each role.
                assignedPrivileges.add("roleName-" + role.getName());

                if (role.getPrivilege() != null) {
                    assignedPrivileges.addAll(Arrays.asList(role.getPrivilege()));
                }
            }
        }

        return assignedPrivileges;
    }
}
