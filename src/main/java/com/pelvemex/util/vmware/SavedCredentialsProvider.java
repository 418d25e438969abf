/*
 * Supplies the vCenter hostname, username, password and UUID by reading the matching fields of a
 * saved VcenterConfigSo on each call, so later changes to that object show through.
 */
package com.pelvemex.util.vmware;

import com.pelvemex.platform.dataTransfer.VcenterConfigSo;

/**
 * Implements VCenterCredentialsProvider using the saved vCenter configuration.
 */
public class SavedCredentialsProvider implements VCenterCredentialsProvider {

    /**
     * Held by reference and read at every getter call; no copy is taken.
     */
    VcenterConfigSo vcenter;

    public SavedCredentialsProvider(VcenterConfigSo vcenter) {
        this.vcenter = vcenter;
    }

    @Override
    public String getVCenterHostname() {
        return vcenter.host;
    }

    @Override
    public String getVCenterUsername() {
        return vcenter.username;
    }

    @Override
    public String getVCenterPassword() {
        return vcenter.password;
    }

    @Override
    public String getVCenterUuid() {
        return vcenter.hypervisorManagerUuid;
    }
}
