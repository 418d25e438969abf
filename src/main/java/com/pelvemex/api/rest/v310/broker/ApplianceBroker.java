package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.Appliance;
import com.pelvemex.api.rest.v310.dto.domain.beans.ApplianceAllowSnapshotIncompleteVm;
import com.pelvemex.api.rest.v310.dto.domain.beans.Certificate;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.AddShelfConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceCapacityErrorInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDateTime;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDescriptions;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDns;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceEmail;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceStagingAreaInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSupport;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.KeyServer;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.Shelf;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.Temperature;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.RbacTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpUser;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The interface defining methods for the appliance resources.
 */
public interface ApplianceBroker {

    /**
     * Gets the appliance RBAC external configuration.
     *
     * A valid string representing the RBAC external configuration is returned if the request succeeds. An error message is returned if the request fails.
     */
    public RbacExternalConfig getRbacExternalConfig(String applianceId) throws PelvemexException;

    /**
     * Updates the appliance RBAC external configuration.
     *
     * A valid string representing the RBAC external configuration is accepted. An error message is returned if the JSON string is invalid or null.
     * Response on success: It returns the configuration string on success
     */
    public void setRbacExternalConfig(RbacExternalConfig externalConfig, String applianceId) throws PelvemexException;

    /**
     * Tests the appliance RBAC external configuration.
     *
     * A valid string representing the RBAC external configuration is accepted. An error message is returned if the JSON string is invalid or null.
     */
    public List<RbacTestResult> testRbacExternalConfig(RbacExternalConfig externalConfig, String applianceId ) throws PelvemexException;

    /**
     * Gets a collection of appliance certificates.
     *
     * An array containing all configured appliance certificates is returned, or an empty array if no certificates are configured Note: just returns certificate names and conversation id. You will
     * need to call Get Certificate to get each individual certificate.
     */
    public Collection<Certificate> getCertificates(String applianceId) throws ResourceNotFoundException;

    /**
     * Gets a specific appliance certificate.
     *
     * A Certificate object corresponding to the specified certificate ID is returned. Returns the public certificate and extracted fields such as the issuer etc.
     */
    public Collection<Certificate> getCertificate(String certificateId, final String applianceId) throws ResourceNotFoundException;

    /**
     * Client-side bulk import of Appliance certificates.
     *
     * A valid Certificate JSON Certificate object is accepted. If certificate already exists, 409 is returned If certificate is invalid, 400 is returned.
     *
     * @throws PelvemexException
     */
    public void addCertificate(boolean signed, String content, String applianceId) throws PelvemexException;

    /**
     * Delete a specific appliance certificate.
     *
     * The certificate ID (name) of an existing certificate is accepted.
     *
     * @throws ResourceNotFoundException An error message is returned if the certificate does not exist or is null, the error string is returned.
     */
    public void deleteCertificate(String certificateId, String applianceId) throws ResourceNotFoundException;

    /**
     * Generates a new self-signed certificate.
     *
     * A valid X.509 self-signed certificate in PEM format is returned upon success. Any active certificate will be retired and will not be used by any currently active TLS sessions bound by it.
     */
    public void generateCertificate(String applianceId) throws PelvemexException;

    /**
     * Initiates a pending appliance software upgrade.
     *
     * No response is returned. Any errors will be returned as a string.
     *
     * applianceId Id of the appliance.
     *
     * @throws PelvemexException
     */
    public void startUpgrade(String applianceId) throws PelvemexException;

    /**
     * Creates or updates an SNMP target which matches the specified (destination IP, port).
     *
     * A valid JSONString representing the Target is accepted. Returns a status code of 200 on success. An error message is returned if the JSONINPUTNULL is invalid or null, or if any integer values
     * are out of positive range
     *
     * @throws PelvemexException
     */
    public void updateSnmpTarget(ApplianceSnmpTarget target, String applianceId) throws PelvemexException;

    /**
     * Updates a specific SNMP user in the configuration.
     *
     * A valid SNMP user JSON string is accepted. Returns a status code of 200 on success.
     *
     * @throws PelvemexException
     */
    public void updateSnmpUser(ApplianceSnmpUser user, String applianceId) throws PelvemexException;

    /**
     * Removes a specified target from the configuration.
     *
     * The snmpTargetId must match one of the the existing targets in the configuration list. If this is not the case, a HTTP_NOT_FOUND (404) is returned, along with a message that the target was not
     * found.
     *
     * @throws PelvemexException
     */
    public void deleteTrapTarget(String snmpTargetId, String applianceId) throws PelvemexException;

    /**
     * Initiates an SNMP Trap Test to all the configured targets.
     *
     * A valid JSONString representing the Snmp DTO is accepted. If the DTO has at least one target that is valid, then a trap is sent to that target. If no valid targets can be found, a 400 bad
     * request is returned
     *
     * @throws PelvemexException
     */
    public void testSNMP(ApplianceSnmp snmp, String applianceId) throws PelvemexException;

    /**
     * Initiates a syslog forwarding test to all configure targets.
     *
     * A valid JSONString representing the Syslog forwarding DTO is accepted. If the DTO has at least one target that is valid, then a test message is sent to that target. If no valid targets can be
     * found, a 400 bad request is returned
     *
     * @throws PelvemexException
     */
    public void testSyslogForwarding(ApplianceSyslogForwarding forwarding, String applianceId) throws PelvemexException;

    /**
     * Updates the SNMP configuration.
     *
     * Returns a status code of 200 on success. An error message is returned If the configuration is invalid or null.
     *
     * @throws PelvemexException
     *
     */
    public void updateSnmpConfig(ApplianceSnmp snmpConfig, String applianceId) throws PelvemexException;

    /**
     * Searches the configured appliances using the given query parameters.
     */
    public List<Appliance> searchPlatforms(MultivaluedMap<String, String> queryParams);

    /**
     * Takes the shared Uuid type, not a String like the other lookups. Unlike getPlatforms, no
     * checked exception is declared, so callers are not made to catch PelvemexException.
     */
    public Appliance getPlatform(Uuid platformId);

    /**
     * The names of the properties to update are passed as a Set, so any duplicates collapse before
     * the call.
     */
    public void updatePlatform(Appliance platform, Set<String> propertiesToBeUpdated, String applianceId) throws PelvemexException;

    /**
     * Gets all of the configured appliances.
     */
    public List<Appliance> getPlatforms(PageFilterSpec filterSpec, String applianceId) throws PelvemexException;

    /**
     * Gets the default platform for this appliance. If the default platform is ambiguous, return null.
     *
     * A valid version of Platform DTO is returned.
     *
     * @throws PelvemexException
     *
     */
    public Appliance getDefaultPlatform(PageFilterSpec filterSpec) throws PelvemexException;

    /**
     * Gets the appliance information.
     *
     * A valid version of appliance info DTO is returned, including uptimemsec, hostname, version, nodecnt.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceInfo getInfo(String applianceId) throws PelvemexException;

    /**
     * Gets status information for an appliance.
     *
     * @param applianceId UUID of the appliance
     *
     * @return A valid version of appliance operational info DTO is returned, including hostname, softwareversion softwareversion object includes lastupdatetime, type , version_string, versionnumber id service address, monitor port, appliance type, and current uptime.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceOperationalInfo getOperationalInfo(String applianceId) throws PelvemexException;

    /**
     * Gets customization info about an appliance.
     *
     * @param applianceId UUID of the appliance
     *
     * @return A valid version of appliance customization info DTO is returned, including branding information.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceCustomizationInfo getApplianceCustomizationInfo(String applianceId) throws PelvemexException;

    /**
     * Gets a collection of appliance disk properties. A valid version of the disk DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public List<ApplianceDisk> getDisks(String applianceId) throws PelvemexException;

    /**
     * Gets a collection of appliance controller properties.
     *
     * A valid version of the controller DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public List<ApplianceController> getControllers(String applianceId) throws PelvemexException;

    /**
     * Gets a collection of appliance ip properties.
     *
     * A valid version of the ip DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public List<ApplianceIp> getConfigIps(String applianceId) throws PelvemexException;

    /**
     * Overload of getConfigIps(String) with an extra boolean all flag. The one-argument form takes
     * no such flag.
     */
    public List<ApplianceIp> getConfigIps(String applianceId, boolean all) throws PelvemexException;

    /**
     * Gets a structure containing a list of temperature data points from sensors on an appliance.
     *
     * A valid version of list of maps containing temperature entries is returned. Units are in celsius.
     */
    public List<Temperature> getApplianceTemperatures(String applianceId) throws PelvemexException;

    /**
     * Gets health data points from various components on an appliance.
     *
     * Returns a valid list of maps containing health metrics from appliance components.
     */
    public List<ApplianceComponent> getApplianceComponents() throws PelvemexException;

    /**
     * Gets descriptive information about an appliance.
     *
     * A valid version of descriptions DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceDescriptions getDescriptions() throws PelvemexException;

    /**
     * Gets the upgrade status for the appliance.
     *
     * A valid version of upgrade status DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceUpgradeInfo getUpgradeInfo(String applianceId) throws PelvemexException;

    /**
     * Gets the lacp configuration.
     *
     * A valid version of the lacp configuration DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceLacp getLacpConfiguration(String applianceId) throws PelvemexException;

    /**
     * Gets the ipmi settings for the appliance.
     *
     * A valid version of the determine ipmi settings DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceIpmi getIpmiConfiguration(String applianceId) throws PelvemexException;

    /**
     * Gets the currently configured syslog forwarding target configuration. The returned configuration DTO will contain an empty syslog config list if none are found.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceSyslogForwarding getSyslogForwardingConfig(String applianceId) throws PelvemexException;

    /**
     * Gets a list of the failed appliance components.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceFailedComponents getFailedComponents(String applianceId) throws PelvemexException;

    /**
     * Gets the currently configured SNMP target configuration, including both enabled and disabled targets.
     *
     * Valid version of snmp dtos will be returned
     *
     * @throws PelvemexException
     *
     */
    public ApplianceSnmp getSnmpConfiguration(String applianceId) throws PelvemexException;

    /**
     * Gets the currently configured SNMP user configuration, including both enabled and disabled targets.
     *
     * Valid version of snmp user will be returned
     *
     * @throws PelvemexException
     *
     */
    public List<ApplianceSnmpUser> getSnmpUsers(String applianceId) throws PelvemexException;

    /**
     * Gets info for a specific SNMP user.
     *
     * Valid version of snmp user will be returned
     *
     * @throws PelvemexException
     *
     */
    public ApplianceSnmpUser getSnmpUser(String username, String applianceId) throws PelvemexException;

    /**
     * Removes an SNMP user, identified by its user name.
     *
     * Valid status code will be returned on success
     *
     * @throws PelvemexException
     *
     */
    public void deleteSnmpUser(String username, String applianceId) throws PelvemexException;

    /**
     * Gets the currently configured SNMP Target configuration, including both enabled and disabled targets.
     *
     * Valid version of snmp dtos will be returned
     *
     * @throws PelvemexException
     *
     */
    public List<ApplianceSnmpTarget> getSnmpTargets(String applianceId) throws PelvemexException;

    /**
     * Gets info for a single configured SNMP Target configuration based on its target id
     *
     * @throws PelvemexException
     *
     */
    public ApplianceSnmpTarget getSnmpTarget(String snmpTargetId, String applianceId) throws PelvemexException;

    /**
     * Gets the dns configuration for an appliance.
     *
     * A valid version of the dns configuration DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceDns getDnsConfiguration(String applianceId) throws PelvemexException;

    /**
     * Gets the date configuration for an appliance.
     *
     * A valid version of the date configuration DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceDateTime getDateTimeConfiguration(String applianceId) throws PelvemexException;

    /**
     * Gets the auto-support configuration for an appliance.
     *
     * A valid version of the auto-support DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceSupport getAutoSupportConfiguration(String applianceId) throws PelvemexException;

    /**
     * Gets the e-mail alert configuration for an appliance.
     *
     * A valid version of the email DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceEmail getEmailConfiguration(String applianceId) throws PelvemexException;

    /**
     * Gets the alert counts.
     *
     * A valid version of the alert counts DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceAlertCounts getAlertCounts(String applianceId) throws PelvemexException;

    /**
     * Gets the maintenance mode.
     *
     * A valid version of the maintenance mode DTO will be returned.
     *
     * @throws PelvemexException
     *
     */
    public ApplianceMaintenanceMode getMaintenanceMode(String applianceId) throws PelvemexException;

    /**
     * Get the encryption state for a platform
     *
     * @param applianceId
     * @param refresh
     * @throws PelvemexException
     */
    public ApplianceDiskEncryptionInfo getDiskEncryptionInfo(String applianceId, boolean refresh) throws PelvemexException;

    /**
     * Set encryption state for a platform
     *
     * @param enabled - enable/disable
     * @param applianceId
     * @throws PelvemexException
     */
    public ApplianceDiskEncryptionResult setDiskEncryptionEnabled(boolean enabled, String applianceId, KeyServer keyServer) throws PelvemexException;

    /**
     * Rotate key
     *
     * @param applianceId
     * @throws PelvemexException
     */
    public void rotateEncryptionKey(String applianceId) throws PelvemexException;

    /**
     * Lists the available timezones in the system.
     *
     * A valid list of all available timezone id will be returned.
     *
     * @throws PelvemexException
     *
     */
    public List<String> getTimezones(String applianceId) throws PelvemexException;

    /**
     * Initiate an email test by sending an email using the specified configuration.
     *
     * @throws PelvemexException
     *
     */
    public String testAlertEmail(ApplianceEmail emailConfig, String applianceId) throws PelvemexException;

    /**
     * Initiate a reboot of an appliance.
     *
     * A status code of 200 is returned on success.
     *
     * @throws PelvemexException
     *
     */
    public void rebootAppliance(String applianceId) throws PelvemexException;

    /**
     * Initiate a shutdown of an appliance.
     *
     * A status code of 200 is returned on success.
     *
     * @throws PelvemexException
     */
    public void shutdownAppliance(String applianceId) throws PelvemexException;

    /**
     * Initiate a fail over of an appliance.
     *
     * A status code of 200 is returned on success.
     *
     * @throws PelvemexException
     *
     */
    public void failOver(String applianceId) throws PelvemexException;

    /**
     * Gets the allow snapshot incomplete vm flag.
     *
     * @throws PelvemexException
     */
    public ApplianceAllowSnapshotIncompleteVm getAllowSnapshotIncompleteVm(String applianceId) throws PelvemexException;

    /**
     * Gets the enable_apm flag for an appliance.
     *
     * @throws PelvemexException
     */
    public boolean getEnableApm(String applianceId) throws PelvemexException;

    /**
     * Gets the appliance https protocols. Supported protocols are furnished in an ordered list, (most secure to least).
     *
     * @return A valid list of protocol strings will be returned.
     *
     * @throws PelvemexException
     */
    public List<String> getHttpsProtocols(String applianceId) throws PelvemexException;

    /**
     * Allow the web UI to request a restart of the webserver (done whenever request ssl configuration change have been made).
     *
     * @throws PelvemexException
     */
    public void restartWebServer(String applianceId) throws PelvemexException;

    /**
     * Ping the Pelvemex Product Specialist server to test communication through firewall, using the configured autosupport destination.
     *
     * @throws PelvemexException
     */
    public String pingTpsServer(ApplianceSupport autoSupportDTO, String applianceId) throws PelvemexException;

    /**
     * Ping a specified number of times to test the network connection.
     *
     * @throws PelvemexException
     */
    public PingTestResult testPing(PingTestRequest request, String applianceId) throws PelvemexException;

    /**
     * Get shelves connected to the array.
     * @throws PelvemexException
     */
    public List<Shelf> getApplianceShelves(String applianceId) throws PelvemexException;

    /**
     * add a new shelf
     * @param shelfConfig
     * @param applianceId
     * @throws PelvemexException
     */
    public void addShelf(AddShelfConfig shelfConfig, String applianceId) throws PelvemexException;

    /**
     * expand the capacity of the appliance
     * @param applianceId
     * @throws PelvemexException
     */
    public ApplianceCapacityErrorInfo expandCapacity(String applianceId) throws PelvemexException;

    /**
     * Takes the same KeyServer argument as setDiskEncryptionEnabled and returns the same result
     * type, so callers can handle both results the same way.
     */
    public ApplianceDiskEncryptionResult testDiskEncryption(String applianceId, KeyServer keyServer) throws PelvemexException;

    /**
     * Returns the staging area details for one appliance, given by applianceId.
     */
    public ApplianceStagingAreaInfo getStagingAreaInfo(String applianceId) throws PelvemexException;

    /**
     * Takes a list of vmstore appliance uuids and returns a list of Task objects rather than void.
     */
    List<Task> cancelVMstoreUpgrades(String applianceId, List<String> applianceUuids) throws PelvemexException;

    /**
     * Every vmstore in the list is given the same staged software. The result is a list of Task
     * objects.
     */
    List<Task> upgradeVMstores(String applianceId, String softwareUuid, List<String> applianceUuids) throws PelvemexException;

    /**
     * Overload that also takes a list of appliance uuids for the given software.
     */
    Response deleteStagingAreaSoftware(String applianceId, String softwareUuid, List<String> applianceUuids) throws PelvemexException;

    /**
     * Overload with no appliance list. Only the software uuid is passed.
     */
    Response deleteStagingAreaSoftware(String applianceId, String softwareUuid) throws PelvemexException;

	/**
	 * FileSystemInfo is written fully qualified because it is not imported in this file.
	 */
	public com.pelvemex.api.rest.v310.dto.domain.beans.filesystem.FileSystemInfo getFileDirInfo(
			String applianceId, String directory) throws PelvemexException;
}
