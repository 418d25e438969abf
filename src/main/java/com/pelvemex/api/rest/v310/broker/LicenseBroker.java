/*
 * Declares license operations: listing, saving, activating an evaluation license, deleting,
 * summarising and building a download URL. All of them declare PelvemexException.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.LicenseDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.LicenseSummary;

import java.util.List;

import javax.validation.ValidationException;

public interface LicenseBroker {
    List<License> getLicenseList() throws PelvemexException;

    List<License> getEvalLicenseList() throws PelvemexException;

    License saveLicense(License license) throws PelvemexException;

    /**
     * Takes all licenses as one String and returns the list of saved License objects.
     */
    List<License> saveLicenses(String licenses) throws PelvemexException;

    /**
     * The ValidationException here is the javax.validation one, not a project dto class.
     */
    License activateEvalLicense(String evalClassName) throws PelvemexException, ValidationException;

    void deleteLicense(String licenseUuid) throws PelvemexException;

    LicenseSummary getLicenseSummary() throws PelvemexException;

    /**
     * Returns the URL for the license summary download
     */
    String createLicenseListDownloadableUrl(LicenseDownloadableReportFilter pageFilterSpec) throws PelvemexException;
}
