package com.pelvemex.util.vmware;

/**
 * Abstraction for retrieving vCenter credentials.
 */
public interface VCenterCredentialsProvider {

    /**
     * Used to exchange data with the vCenter.
     *
     * @return Hostname
     */
    public String getVCenterHostname();

    /**
     * Used to exchange data with the vCenter.
     *
     * @return Username
     */
    public String getVCenterUsername();

    /**
     * Used to exchange data with the vCenter.
     *
     * @return Password
     */
    public String getVCenterPassword();

    /**
     * @return The unique identifier for the vCenter
     */
    public String getVCenterUuid();
}
