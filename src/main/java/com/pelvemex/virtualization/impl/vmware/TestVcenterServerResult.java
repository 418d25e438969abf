/*
 * Plain holder for the outcome of one server test: the host and user tried, server details read on
 * success, an error message whose null or empty value marks success, and a privilege list. The
 * fields are package-private, so TestVcenterServer writes some of them directly instead of through
 * the setters.
 */
package com.pelvemex.virtualization.impl.vmware;

import com.pelvemex.vm.hyperv.model.HyperVConfig;
import com.pelvemex.vm.xenserver.model.XenServerManagerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Result wrapper for test vcenter server
 */
public class TestVcenterServerResult {
    String hostname;
    String username;
    String vcFullname;
    String vcVersion;
    String vcRootFolder;
    /**
     * Null or empty means the test passed; any text is the reason it failed.
     */
    String testErrorMessage;
    /**
     * Starts as an empty list, so getUserPrivileges returns a list, not null, unless
     * setUserPrivileges was given null.
     */
    List<String> userPrivileges = new ArrayList<String>();
    XenServerManagerConfig xenConfig;
    HyperVConfig hyperVConfig;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getVcFullname() {
        return vcFullname;
    }

    public void setVcFullname(String vcFullname) {
        this.vcFullname = vcFullname;
    }

    public String getVcVersion() {
        return vcVersion;
    }

    public void setVcVersion(String vcVersion) {
        this.vcVersion = vcVersion;
    }

    public String getVcRootFolder() {
        return vcRootFolder;
    }

    public void setVcRootFolder(String vcRootFolder) {
        this.vcRootFolder = vcRootFolder;
    }

    public String getTestErrorMessage() {
        return testErrorMessage;
    }

    public void setTestErrorMessage(String testErrorMessage) {
        this.testErrorMessage = testErrorMessage;
    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes this result.
     */
    public List<String> getUserPrivileges() {
        return userPrivileges;
    }

    /**
     * Replaces the list instance rather than copying its elements.
     */
    public void setUserPrivileges(List<String> userPrivileges) {
        this.userPrivileges = userPrivileges;
    }

    public XenServerManagerConfig getXenConfig() {
        return xenConfig;
    }

    public void setXenConfig(XenServerManagerConfig xenConfig) {
        this.xenConfig = xenConfig;
    }

    public HyperVConfig getHyperVConfig() {
        return hyperVConfig;
    }

    public void setHyperVConfig(HyperVConfig hypervConfig) {
        this.hyperVConfig = hypervConfig;
    }

    @Override
    public String toString() {
        return "TestVcenterServerResult [hostname=" + hostname + ", username=" + username + ", vcFullname=" + vcFullname
                + ", vcVersion=" + vcVersion + ", vcRootFolder=" + vcRootFolder + ", testErrorMessage="
                + testErrorMessage + ", userPrivileges=" + userPrivileges + ", xenConfig=" + xenConfig
                + ", hyperVConfig=" + hyperVConfig + "]";
    }

    /**
     * Builds a new object field by field without calling Object.clone; strings are immutable, but
     * the copy and the original hold the same privilege list and config objects, so adding a
     * privilege to one shows up in both.
     */
    @Override
    public TestVcenterServerResult clone() {
        TestVcenterServerResult result = new TestVcenterServerResult();
        result.hostname = this.hostname;
        result.username = this.username;
        result.vcFullname = this.vcFullname;
        result.vcVersion = this.vcVersion;
        result.vcRootFolder = this.vcRootFolder;
        result.testErrorMessage = this.testErrorMessage;
        result.userPrivileges = this.userPrivileges;
        result.xenConfig = this.xenConfig;
        result.hyperVConfig = this.hyperVConfig;

        return result;
    }
}
