/*
 * Converts internal License model objects into the v310 REST License DTO. The list method maps
 * each element through the single-object method, which allocates a DTO and delegates to the
 * two-argument overload that fills it in place. Feature, model and activation-state lookups fall
 * back to UNKNOWN when they throw. The trial summary holds the minutes left until expiration,
 * measured against the current clock, with the stored trial length as fallback.
 */
package com.pelvemex.license.v310;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.domain.LicenseActivationState;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.TrialPeriodSummary;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.license.License;

import java.util.ArrayList;
import java.util.List;

public class Adapter {

    /**
     * adaptLicenseList: Adapt to API specific entity
     *
     * @param licenseList list of License model objects
     * @return the List of API specific License Entity
     */
    public static List<com.pelvemex.api.rest.v310.dto.domain.License> adaptLicenseList(List<License> licenseList)
    {
        List<com.pelvemex.api.rest.v310.dto.domain.License> result = new ArrayList<>();
        // A null or empty input yields an empty, non-null list.
        if (licenseList != null && !licenseList.isEmpty()) {
            for (License license : licenseList) {
                // A null element is added as a null entry, because adaptLicense returns null for
                // it.
                result.add(adaptLicense(license));
            }
        }
        return result;
    }

    /**
     * adaptLicense: Adapt to API specific entity
     * Adapt the License to com.pelvemex.api.rest.v310.dto.domain.License entity
     *
     * @param license License Model object
     * @return the API specific License Entity
     */
    public static com.pelvemex.api.rest.v310.dto.domain.License adaptLicense(License license)
    {
        com.pelvemex.api.rest.v310.dto.domain.License licenseEntity = null;
        // Returns null for a null license instead of an empty DTO.
        if (license != null) {
            licenseEntity = new com.pelvemex.api.rest.v310.dto.domain.License();
            adaptLicense(license, licenseEntity);
        }
        return licenseEntity;
    }


    /**
     * adapt License Entity.
     *
     * @param license
     * @param licenseEntity
     */
    public static void adaptLicense(License license, com.pelvemex.api.rest.v310.dto.domain.License licenseEntity)
    {
        // With a null license the passed entity is left unchanged.
        if (license != null)
        {
            licenseEntity.setUuid(new Uuid(license.getId(), ManagedEntity.EntityTypeCode.LICENSE));
            licenseEntity.setKey(license.getLicenseKey());
            licenseEntity.setIsEval(license.isEval());

            // Only IllegalArgumentException falls back to UNKNOWN here; any other exception from
            // this lookup propagates to the caller, unlike the model and state lookups below.
            try {
                licenseEntity.setFeature(com.pelvemex.api.rest.v310.dto.domain.License.LicenseFeatureType
                        .getType(license.getLicenseFeature()));
            } catch (IllegalArgumentException e) {
                licenseEntity.setFeature(com.pelvemex.api.rest.v310.dto.domain.License.LicenseFeatureType.UNKNOWN);
            }

            try {
                licenseEntity.setModel(com.pelvemex.api.rest.v310.dto.domain.License.LicenseModelType
                        .getType(license.getLicenseModel()));
            } catch (IllegalArgumentException e) {
                licenseEntity.setModel(com.pelvemex.api.rest.v310.dto.domain.License.LicenseModelType.UNKNOWN);
            } catch (Exception e) {
                licenseEntity.setModel(com.pelvemex.api.rest.v310.dto.domain.License.LicenseModelType.UNKNOWN);
            }

            try {
                licenseEntity.setState(LicenseActivationState.getActivationStatusFromName(license.getLicenseState()));
            } catch (IllegalArgumentException e) {
                licenseEntity.setState(LicenseActivationState.UNKNOWN);
            } catch (Exception e) {
                licenseEntity.setState(LicenseActivationState.UNKNOWN);
            }

           licenseEntity.setDescription(license.getDescription());
            TrialPeriodSummary trialPeriodSummary = new TrialPeriodSummary();

            try {
                // Milliseconds to expiration divided by 60,000 and truncated toward zero: expiring
                // 90.5 minutes from now gives 90, and a past expiration gives a negative count. A
                // null expiration time throws and takes the fallback below.
                long timeRemainingInMinutes =(long) (license.getExiparationTime().getTime() - System.currentTimeMillis())/(60 * 1000);
                trialPeriodSummary.setEvalRemainingMinutes(timeRemainingInMinutes);
            } catch (Exception e) {
                trialPeriodSummary.setEvalRemainingMinutes(license.getTrialPeriodInMinutes());
            }

            licenseEntity.setTrialPeriod(trialPeriodSummary);
            licenseEntity.setLicenseActivationDate(license.getActivationTime());
        }
    }
}
