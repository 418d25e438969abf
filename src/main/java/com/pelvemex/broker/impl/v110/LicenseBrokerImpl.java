/*
 * Connects the REST License DTO to LicenseManager's own license model, converting in both
 * directions through Adapter. Listing adapts the manager's whole list. Saving builds a model from
 * the DTO, persists it and returns the adapted stored copy. Deleting first reads the key and
 * feature so the audit log can name them. A PelvemexException is rethrown as is, while any other
 * exception is wrapped with its message text only.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.LicenseBroker;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.License;
import com.pelvemex.license.Adapter;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Log;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public class LicenseBrokerImpl extends BaseManagedEntityBroker<License> implements LicenseBroker {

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
			// The persisted license replaces the local one, so the returned DTO reflects what the
			// manager stored, not just the input.
			license = LicenseManager.getInstance().persistLicense(license);
			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			Log.log(Log.Message.USER_ACTION_ADD_LICENSE, credentialsProvider.getUsername(), entity.getKey());
		} catch (PelvemexException e) {
			throw e;
		} catch (Exception e) {
			// Only the message text is carried over; the original exception is not attached as a
			// cause.
			throw new PelvemexException("Error saving license: " + e.getMessage());
		}
		return Adapter.adaptLicense(license);
	}

	@Override
	public void deleteLicense(String licenseId) throws PelvemexException {
		try {
			com.pelvemex.license.License license = LicenseManager.getInstance().getLicense(licenseId);
			// If no license has this id, the log records "unknown" for key and feature, and
			// deleteLicense is still called.
			String licenseKey = "unknown";
			String feature = "unknown";
			
			if (license != null) {
				licenseKey = license.getLicenseKey();
				feature = license.getLicenseFeature();
			}
			// The lookup must come before the delete, because the key and feature are needed for
			// the audit log after the record is gone.
			LicenseManager.getInstance().deleteLicense(licenseId);
			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			Log.log(Log.Message.USER_ACTION_REMOVE_LICENSE, credentialsProvider.getUsername(), licenseKey, feature);
		} catch (PelvemexException e) {
			throw e;
		} catch (Exception e) {
			throw new PelvemexException("Error deleting license: " + e.getMessage());
		}
	}

	@Override
	public License getManagedEntity(Uuid meUuid) throws PelvemexException {
		// Finds the entity with a linear scan of the full adapted list, comparing uuids by their
		// string form. It returns null when none matches.
		List<License> licenseList = getLicenseList();
		for (License entity : licenseList) {
			if (entity.getUuid().toString().equals(meUuid.toString())) {
				return entity;
			}
		}
		return null;
	}

	@Override
	public List<License> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
		return null;
	}

}
