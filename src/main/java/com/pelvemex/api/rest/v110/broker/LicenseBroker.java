/*
 * Declares listing, saving and deleting License objects; deletion is keyed by a license key
 * String, while saving takes and returns a License.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.License;

import java.util.List;

public interface LicenseBroker {

    public List<License> getLicenseList() throws PelvemexException;

    public License saveLicense(License newLicense) throws PelvemexException;

    public void deleteLicense(String licenseKey) throws PelvemexException;

}
