/*
 * Declares listing, saving and deleting licenses, each of which can fail with PelvemexException.
 */
package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.License;

import java.util.List;

public interface LicenseBroker {

    List<License> getLicenseList() throws PelvemexException;

    License saveLicense(License license) throws PelvemexException;

    /**
     * Deletion is keyed by the license key string.
     */
    public void deleteLicense(String licenseKey) throws PelvemexException;
}
