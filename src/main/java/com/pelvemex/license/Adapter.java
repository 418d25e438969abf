/*
 * Converts internal License records into v110 REST DTO licenses, either one at a time or as a
 * list. The list method calls the one-argument adaptLicense for each element. That method creates
 * an empty DTO and passes it to the two-argument overload, which does all the field copying.
 */
package com.pelvemex.license;

import com.pelvemex.api.rest.v110.dto.Uuid;

import java.util.ArrayList;
import java.util.List;

public class Adapter {

    public static List<com.pelvemex.api.rest.v110.dto.domain.License> adaptLicenseList(List<License> licenseList) {
        // Stays null unless there is at least one element, so null or empty input gives null
        // rather than an empty list.
        List<com.pelvemex.api.rest.v110.dto.domain.License> result = null;

        if (licenseList != null && !licenseList.isEmpty()) {
            result = new ArrayList<com.pelvemex.api.rest.v110.dto.domain.License>();

            for (License license : licenseList) {
                // A null element adds a null entry, because adaptLicense returns null for it.
                result.add(adaptLicense(license));
            }
        }

        return result;
    }

    public static com.pelvemex.api.rest.v110.dto.domain.License adaptLicense(License license) {
        com.pelvemex.api.rest.v110.dto.domain.License licenseEntity = null;
        if (license != null) {
            licenseEntity = new com.pelvemex.api.rest.v110.dto.domain.License();
            adaptLicense(license, licenseEntity);
        }
        return licenseEntity;
    }

    /**
     * The caller supplies licenseEntity, and it must be non-null whenever license is non-null.
     */
    public static void adaptLicense(License license, com.pelvemex.api.rest.v110.dto.domain.License licenseEntity) {
        if (license != null) {
            licenseEntity.setUuid(new Uuid(license.getId()));
            licenseEntity.setKey(license.getLicenseKey());
            licenseEntity.setIsEval(license.isEval());
            licenseEntity.setExpirationTime(license.getExiparationTime());
            try {
                // If getType throws IllegalArgumentException for the stored string, the feature
                // becomes UNKNOWN and the rest of the copy goes ahead.
                licenseEntity.setFeature(com.pelvemex.api.rest.v110.dto.domain.License.LicenseFeatureType.getType(
                        license.getLicenseFeature()));
            } catch (IllegalArgumentException exception) {
                licenseEntity.setFeature(com.pelvemex.api.rest.v110.dto.domain.License.LicenseFeatureType.UNKNOWN);
            }
            try {
                // The model uses the same fallback: an IllegalArgumentException from getType gives
                // UNKNOWN.
                licenseEntity.setModel(com.pelvemex.api.rest.v110.dto.domain.License.LicenseModelType.getType(
                        license.getLicenseModel()));
            } catch (IllegalArgumentException exception) {
                licenseEntity.setModel(com.pelvemex.api.rest.v110.dto.domain.License.LicenseModelType.UNKNOWN);
            }
            licenseEntity.setDescription(license.getDescription());
        }
    }
}
