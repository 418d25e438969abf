/*
 * Holds a license record that XStream serializes under the alias License and that inherits id and
 * timestamps from Updatable. It can be built from either a v110 or a v310 REST DTO. Both
 * constructors store the DTO's feature and model enums by name(), so they become plain strings.
 * Adapter converts back the other way, to v110 only, and reads the fields through these getters.
 */
package com.pelvemex.license;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.Date;

@XStreamAlias("License")
public class License extends Updatable {
    private static final long serialVersionUID = 1L;

    private String licenseFeature;
    private String licenseModel;
    /**
     * The field keeps this spelling, and Adapter reads it through getExiparationTime.
     */
    private Date exiparationTime;
    /**
     * Neither constructor sets this, so it is only filled through setActivationTime.
     */
    private Date activationTime;
    private boolean eval;
    private String licenseKey;
    private String description;

    /**
     * Only the v310 constructor or the setter fills this, using the state's toString().
     */
    private String licenseState;
    /**
     * Stays 0 when the v310 DTO has no trial period or the v110 constructor is used.
     */
    private long trialPeriodInMinutes;

    /**
     * The DTO's uuid value goes into the inherited id. Feature and model are kept null when the
     * DTO leaves them unset, and expiration time is copied as is.
     */
    public License(com.pelvemex.api.rest.v110.dto.domain.License entity) {
        if (entity.getUuid() != null) {
            this.id = entity.getUuid().getValue();
        }

        if (entity.getFeature() != null) {
            this.licenseFeature = entity.getFeature().name();
        }

        if (entity.getModel() != null) {
            this.licenseModel = entity.getModel().name();
        }

        this.exiparationTime = entity.getExpirationTime();
        // getIsEval() is assigned to a primitive boolean.
        this.eval = entity.getIsEval();
        this.licenseKey = entity.getKey();
        this.description = entity.getDescription();
    }

    /**
     * Unlike the v110 constructor, this one never sets exiparationTime. It takes state and the
     * remaining trial minutes from the DTO instead.
     */
    public License(com.pelvemex.api.rest.v310.dto.domain.License entity) {
        if (entity.getUuid() != null) {
            this.id = entity.getUuid().getValue();
        }

        if (entity.getFeature() != null) {
            this.licenseFeature = entity.getFeature().name();
        }

        if (entity.getModel() != null) {
            this.licenseModel = entity.getModel().name();
        }

        this.eval = entity.getIsEval();
        this.licenseKey = entity.getKey();
        this.description = entity.getDescription();

        if (entity.getState() != null) {
            this.licenseState = entity.getState().toString();
        }

        if (entity.getTrialPeriod() != null) {
            // The remaining minutes of the trial are stored, not the full trial length.
            this.trialPeriodInMinutes = entity.getTrialPeriod().getEvalRemainingMinutes();
        }
    }

    public String getLicenseFeature() {
        return licenseFeature;
    }

    public void setLicenseFeature(String licenseFeature) {
        this.licenseFeature = licenseFeature;
    }

    public String getLicenseModel() {
        return licenseModel;
    }

    public void setLicenseModel(String licenseModel) {
        this.licenseModel = licenseModel;
    }

    public Date getExiparationTime() {
        return exiparationTime;
    }

    public void setExiparationTime(Date exiparationTime) {
        this.exiparationTime = exiparationTime;
    }

    public boolean isEval() {
        return eval;
    }

    public void setEval(boolean eval) {
        this.eval = eval;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLicenseState() {
        return licenseState;
    }

    public void setLicenseState(String licenseState) {
        this.licenseState = licenseState;
    }

    public long getTrialPeriodInMinutes() {
        return trialPeriodInMinutes;
    }

    public void setTrialPeriodInMinutes(long trialPeriodInMinutes) {
        this.trialPeriodInMinutes = trialPeriodInMinutes;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }
}
