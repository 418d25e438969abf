/*
 * Serves license requests by delegating to the LicenseManager singleton and converting between the
 * REST License DTO and the internal license model through Adapter. Listing and single-entity
 * lookup both read the full license list. Saving converts the DTO in and the persisted result back
 * out. Deletion looks the license up first so the log entry can name its key and feature. Failures
 * other than PelvemexException are rewrapped with only their message.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.License;
import com.pelvemex.api.rest.v300.broker.LicenseBroker;
import com.pelvemex.license.Adapter;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.util.Log;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;

/**
 * Implementation of all Licenses related operation in the rest APIs.
 */
public class LicenseBrokerImpl extends BaseManagedEntityBroker<License> implements LicenseBroker {

    protected static Logger logger = Logger.getLogger("api");
    static com.pelvemex.broker.impl.v110.LicenseBrokerImpl v110Broker = new com.pelvemex.broker.impl.v110.LicenseBrokerImpl();

    @Override
    public List<License> getLicenseList() throws PelvemexException {
        List<com.pelvemex.license.License> licenseList = LicenseManager.getInstance().getLicenseList();
        List<License> entityList = Adapter.adaptLicenseList(licenseList);
        return entityList;
    }

    @Override
    public License saveLicense(License entity) throws PelvemexException {
        com.pelvemex.license.License license = new com.pelvemex.license.License(entity);
        try {
            // The reply is adapted from the license that persistLicense returns, not from the one
            // built from the request DTO.
            license = LicenseManager.getInstance().persistLicense(license);
        } catch (PelvemexException e) {
            throw e;
        } catch (Exception e) {
            // Only the message text of other exceptions is carried into the new PelvemexException.
            throw new PelvemexException("Error saving license: " + e.getMessage());
        }

        return Adapter.adaptLicense(license);
    }

    @Override
    public void deleteLicense(String licenseId) throws PelvemexException {
        try {
            com.pelvemex.license.License license = LicenseManager.getInstance().getLicense(licenseId);

            // The "unknown" defaults keep the log entry complete when no license matches the id;
            // deletion is still attempted in that case.
            String licenseKey = "unknown";
            String feature = "unknown";
            if (license != null) {
                licenseKey = license.getLicenseKey();
                feature = license.getLicenseFeature();
            }

            LicenseManager.getInstance().deleteLicense(licenseId);

            // Logged only after deleteLicense returns, so a failed deletion produces no removal
            // entry.
            Log.log(Log.Message.USER_ACTION_REMOVE_LICENSE,
                    new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser(), licenseKey, feature});
        } catch (PelvemexException e) {
            // This rethrow keeps a PelvemexException from being wrapped by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new PelvemexException("Error deleting license: " + e.getMessage());
        }
    }

    @Override
    public License getManagedEntity(Uuid meUuid) throws PelvemexException {

        List<License> licenseList = getLicenseList();

        for (License entity : licenseList) {
            // Matches by string form rather than Uuid.equals in a linear scan over the full list,
            // returning the first hit; a null meUuid throws NullPointerException here.
            if (entity.getUuid().toString().equals(meUuid.toString())) {
                return entity;
            }
        }

        // Null, not an exception, signals that no license has this UUID.
        return null;
    }

    @Override
    public List<License> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        // Returns null for any query parameters rather than a list.
        return null;
    }
}
