/*
 * Declares the appliance-wide settings service, extending ManagementService and EventSubscriber,
 * with getters and setters for syslog forwarding, the maintenance window, the
 * snapshot-incomplete-VM and APM flags, the user agreement and the allowed HTTPS protocols. Each
 * of these setters declares ApplianceConfigException, and none of the getters declares a checked
 * exception. It also exposes the initialized PlatformInfo and an urgent message string.
 */
package com.pelvemex.platform.config;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.config.model.ApplianceMaintenanceConfig;
import com.pelvemex.platform.config.model.ApplianceUserAgreementConfig;
import com.pelvemex.sm.common.management.ManagementService;

import java.util.Date;
import java.util.Set;

public interface ApplianceManager extends ManagementService, EventSubscriber {

    public SyslogForwardingConfiguration getSyslogForwardingConfig();

    public void updateSyslogForwardingConfig(SyslogForwardingConfiguration syslogConfig)
            throws ApplianceConfigException;

    public void setMaintenanceConfig(ApplianceMaintenanceConfig config) throws ApplianceConfigException;

    public ApplianceMaintenanceConfig getMaintenanceConfig();

    /**
     * Takes the instant to check as a parameter, so a caller can ask about any time, not only the
     * present one.
     */
    public boolean isInMaintenanceMode(Date checkTime);

    public boolean getAllowSnapshotIncompleteVm();

    public void setAllowSnapshotIncompleteVm(boolean aivEnabled) throws ApplianceConfigException;

    public boolean getEnableApm();

    public void setEnableApm(boolean apmEnabled) throws ApplianceConfigException;

    public void setUserAgreement(ApplianceUserAgreementConfig config) throws ApplianceConfigException;

    public ApplianceUserAgreementConfig getUserAgreement();

    public String getUrgentMessage();

    public PlatformInfo getInitializedPlatformInfo();

    public Set<String> getHttpsProtocols();

    public void setHttpsProtocols(Set<String> protocols) throws ApplianceConfigException;

    /**
     * Declares the REST DTO PelvemexException instead of the ApplianceConfigException used by the
     * setters above.
     */
    public void resendAdminPasswordAsync(final boolean isCredentialsSyncRequired) throws com.pelvemex.api.rest.v110.dto.PelvemexException;
}
