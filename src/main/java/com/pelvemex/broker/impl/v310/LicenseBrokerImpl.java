/*
 * Serves license requests from the LicenseManager singleton and uses the v310 Adapter to turn
 * internal licenses into API License objects. Listing returns the manager's list, and
 * getEvalLicenseList passes true to it. Saving and activation persist or activate a license, adapt
 * it, and write an add-license audit record when the adapted result is non-null. Deletion looks
 * the license up first, so the audit record can name its key and feature. Bulk save, summary and
 * downloadable-URL requests are rejected with NotSupportedByApiServerException.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.exception.NotSupportedByApiServerException;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.broker.LicenseBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.PelvemexRuntimeException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.LicenseDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.LicenseSummary;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.license.v310.Adapter;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Log;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LicenseBrokerImpl implements LicenseBroker
{
    @Override
    public List<License> getLicenseList() throws PelvemexException {
        List<com.pelvemex.license.License> licenseList = LicenseManager.getInstance().getLicenseList();
        List<License> entityList = Adapter.adaptLicenseList(licenseList);
        return entityList;
    }

    @Override
    public List<License> getEvalLicenseList() throws PelvemexException {
        List<com.pelvemex.license.License> licenseList = LicenseManager.getInstance().getLicenseList(true);
        List<License> entityList = Adapter.adaptLicenseList(licenseList);
        return entityList;
    }

    @Override
    public License saveLicense(License entity) throws PelvemexException {
        if (entity != null)
        {
            // Leading and trailing whitespace is stripped from the key before the license is
            // persisted. A null entity skips this step and is passed as it is to the License
            // constructor.
            entity.setKey(StringUtils.strip(entity.getKey()));
        }
        com.pelvemex.license.License license = new com.pelvemex.license.License(entity);
        try
        {
            license = LicenseManager.getInstance().persistLicense(license);
        }
        catch (PelvemexException e)
        {
            throw e;
        }
        catch (Exception e) {
            throw new PelvemexException("Error saving license: " + e.getMessage());
        }
        License result = Adapter.adaptLicense(license);
        // The audit record is written only when the adapter returns a license. The user name comes
        // from DefaultPelvemexSystemCredentialsProvider.
        if (result != null) {
            Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
            Log.log(Log.Message.USER_ACTION_ADD_LICENSE, credentialsProvider.getUsername(), result.getKey());
        }

        return result;
    }

    @Override
    public List<License> saveLicenses(String licenses) throws PelvemexException {
        // Always throws; this broker does not save several licenses at once.
        throw new NotSupportedByApiServerException();
    }

    @Override
    public License activateEvalLicense(String licenseFeature) throws PelvemexException, ValidationException {

        com.pelvemex.license.License license = null;
        try
        {
            license = LicenseManager.getInstance().activateEvalLicenseForFeature(licenseFeature);
        }
        catch (ValidationException e)
        {
            throw e;
        }
        catch (PelvemexException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PelvemexException("Error activating evaluation license : " + Util.getMessage(e));
        }

        // As in saveLicense, the audit record is written only for a non-null adapted result, and
        // it names the license key.
        License result = Adapter.adaptLicense(license);
        if (result != null) {
            Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
            Log.log(Log.Message.USER_ACTION_ADD_LICENSE, credentialsProvider.getUsername(), result.getKey());
        }
        return result;
    }

    @Override
    public void deleteLicense(String licenseId) throws PelvemexException {

        // The lookup runs before the delete, so the key and feature are still available for the
        // audit record afterwards.
        com.pelvemex.license.License license = LicenseManager.getInstance().getLicense(licenseId);
        String licenseKey = "unknown";
        String feature = "unknown";
        if ( license != null ) {
            licenseKey = license.getLicenseKey();
            feature = license.getLicenseFeature();
            try {
                LicenseManager.getInstance().deleteLicense(licenseId);
                Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
                // The record is logged only after deleteLicense returns, so a failed delete writes
                // no audit record.
                Log.log(Log.Message.USER_ACTION_REMOVE_LICENSE, credentialsProvider.getUsername(), licenseKey, feature);
            }
            catch (PelvemexException e) {
                throw e;
            }
            catch (Exception e) {
                throw new PelvemexException("Error deleting license: " + e.getMessage());
            }
        } else {
            // A missing id throws the unchecked PelvemexRuntimeException, not PelvemexException.
            throw new PelvemexRuntimeException("Lincense Not Found: " + licenseId);
        }

    }

    @Override
    public LicenseSummary getLicenseSummary() throws PelvemexException {
        throw new NotSupportedByApiServerException();
    }

    @Override
    public String createLicenseListDownloadableUrl(LicenseDownloadableReportFilter filter) throws PelvemexException {
        throw new NotSupportedByApiServerException();
    }

}
