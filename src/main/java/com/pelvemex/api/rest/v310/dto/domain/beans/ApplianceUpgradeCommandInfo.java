package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.EnumSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Class defining the upgrade state of a Software Package on all appliances identified through an upgrade job.
 */
@TgcOnly
@XmlType
public class ApplianceUpgradeCommandInfo extends PelvemexObject
{
    private ApplianceUpgradeCommandState state;
    private String softwareUuid;
    private String detailedMessage;
    private boolean isInProgress;

    /**
     * An enumerated type defining the multi-appliance upgrade command state.
     */
    public enum ApplianceUpgradeCommandState
    {
        // Initial upgrade state.
        SOFTWARE_ALREADY_INSTALLED("Software is installed"),

        // Upgrade submitted state.
        SUBMITTED_FOR_UPGRADE("Submitted for upgrade"),

        // Validation running state.
        VALIDATING_VMSTORE_STATE("Validating VMstore states"),
        VALIDATION_SUCCESSFUL("Validation Successful"),
        VALIDATION_FAILED("Validation Failed"),

        // Uploading RPM to VMstore states.
        UPLOADING_RPM_TO_VMSTORE("Uploading Pelvemex OS in progress"),
        UPLOADING_RPM_TO_VMSTORE_COMPLETED("Upload completed"),
        UPLOADING_RPM_TO_VMSTORE_FAILED("Upload failed"),

        // Upgrading VMstore state.
        UPGRADING_VMSTORE_STARTED("Upgrade started"),
        UPGRADING_VMSTORE_IN_PROGRESS("Upgrade in progress"),

        // Outcomes of the last upgrade request.
        LAST_UPGRADE_FAILED("Upgrade failed"),
        LAST_UPGRADE_CANCELLED("Upgrade cancelled by TGC due to multi VMstore upgrade errors"),
        LAST_UPGRADE_REJECTED("Upgrade request rejected by TGC due to multi VMstore upgrade errors"),
        LAST_UPGRADE_ABORTED("Upgrade request aborted due to TGC crash or restart"),

        // Verification states.
        VERIFYING_UPLOAD("Verifying the uploaded Pelvemex OS"),
        VERIFYING_UPGRADE("Verifying upgrade"),

        // In queue for the upgrade.
        QUEUED_FOR_UPGRADE("In queue for upgrade"),

        // Successful upgrade state.
        UPGRADE_WAS_SUCCESSFUL("Upgrade is successful");

        private final String displayState;

        /**
         * Each constant carries a human-readable label, returned by getDisplayState.
         */
        private ApplianceUpgradeCommandState(String displayState)
        {
            this.displayState = displayState;
        }

        public String getDisplayState()
        {
            return displayState;
        }

        /**
         * Matching ignores case, so "queued_for_upgrade" gives QUEUED_FOR_UPGRADE. A null or
         * unknown name never throws and gives SOFTWARE_ALREADY_INSTALLED instead.
         */
        public static ApplianceUpgradeCommandState getUpgradeCommandStateByName(String state)
        {
            for (ApplianceUpgradeCommandState apusc : ApplianceUpgradeCommandState.values())
            {
                if (apusc.name().equalsIgnoreCase(state))
                {
                    return apusc;
                }
            }
            // Default state if the name does not match any known state.
            return SOFTWARE_ALREADY_INSTALLED;
        }

        /**
         * Builds a new set on each call, so a caller may change the result without affecting later
         * calls. This set alone decides the in-progress flag in setState.
         */
        public static EnumSet<ApplianceUpgradeCommandState> getInProgressStates()
        {
            return EnumSet.of(QUEUED_FOR_UPGRADE, SUBMITTED_FOR_UPGRADE, UPGRADING_VMSTORE_IN_PROGRESS, UPGRADING_VMSTORE_STARTED, UPLOADING_RPM_TO_VMSTORE,
                    UPLOADING_RPM_TO_VMSTORE_COMPLETED, VALIDATING_VMSTORE_STATE, VALIDATION_SUCCESSFUL, VERIFYING_UPGRADE, VERIFYING_UPLOAD);
        }

        /**
         * Every state outside the in-progress set counts as finished. That covers
         * SOFTWARE_ALREADY_INSTALLED, the failed and LAST_UPGRADE_* states and
         * UPGRADE_WAS_SUCCESSFUL. A new constant is therefore finished unless it is also added to
         * getInProgressStates.
         */
        public static EnumSet<ApplianceUpgradeCommandState> getFinishedStates()
        {
            return EnumSet.complementOf(getInProgressStates());
        }
    }

    public ApplianceUpgradeCommandInfo()
    {
    }

    /**
     * Returns the upgrade state of the software upgrade on an appliance.
     */
    @XmlAttribute
    public ApplianceUpgradeCommandState getState()
    {
        return state;
    }

    public void setState(ApplianceUpgradeCommandState state)
    {
        this.state = state;
        // Keeps isInProgress in step with the state. A null state gives false, since
        // EnumSet.contains(null) returns false.
        this.isInProgress = ApplianceUpgradeCommandState.getInProgressStates().contains(state);
    }

    /**
     * Returns the unique identifier of the 'Software RPM'.
     */
    @XmlAttribute
    public String getSoftwareUuid()
    {
        return softwareUuid;
    }

    public void setSoftwareUuid(String softwareUuid)
    {
        this.softwareUuid = softwareUuid;
    }

    /**
     * Returns the detailed message associated with the state.
     * For example: In case of validation failure, this may explain the reason for failure.
     */
    @XmlAttribute
    public String getDetailedMessage()
    {
        return detailedMessage;
    }

    public void setDetailedMessage(String detailedMessage)
    {
        this.detailedMessage = detailedMessage;
    }

    /**
     * Returns if the software upgrade is already in progress.
     */
    public boolean isInProgress()
    {
        return isInProgress;
    }

    /**
     * Overrides the flag derived in setState until setState is called again.
     */
    public void setInProgress(boolean isInProgress)
    {
        this.isInProgress = isInProgress;
    }

    @Override
    public String toString()
    {
        return Util.toString(this);
    }
}
