/*
 * Declares what an appliance broker must offer: Appliance lookup, search, listing and a default, a
 * field-restricted Appliance update, argument-free reads of hardware, upgrade, network, SNMP, DNS,
 * date-time, support, email, alert-count and timezone data, SNMP configuration, user and target
 * maintenance, an upgrade start, and test calls for SNMP, syslog forwarding and alert email. Reads
 * and writes share bean types, so the ApplianceSnmp that getSnmpConfiguration returns is the same
 * type that updateSnmpConfig and testSNMP accept.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.Appliance;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDateTime;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSupport;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpUser;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Lookups by UUID or query declare no checked exception, while the configuration, hardware and
 * test methods may throw PelvemexException.
 */
public interface ApplianceBroker {

    /**
     * Takes the Uuid type rather than a String, as getDatastore in DatastoreBroker also does.
     */
    public Appliance getPlatform(Uuid uuid);

    /**
     * Filters arrive as a MultivaluedMap, so one query key can carry several values; the result is
     * an unpaged List, unlike the PageFilterSpec methods.
     */
    public List<Appliance> searchPlatforms(MultivaluedMap<String, String> queryParams);

    /**
     * Unlike getPlatform and searchPlatforms, this may throw PelvemexException.
     */
    public List<Appliance> getPlatforms(PageFilterSpec pageFilterParams) throws PelvemexException;

    /**
     * Takes the same PageFilterSpec input as getPlatforms but yields a single Appliance instead of
     * a list.
     */
    public Appliance getDefaultPlatform(PageFilterSpec pageFilterParams) throws PelvemexException;

    /**
     * The fields Set names which properties of the given Appliance the update covers; the same
     * object-plus-field-set pattern recurs in the datastore, VM and VM store brokers.
     */
    public void updatePlatform(Appliance appliance, Set<String> fields) throws PelvemexException;

    /**
     * These reads take no arguments, so none of them can select among several Appliances the way
     * getPlatform does.
     */
    public ApplianceInfo getInfo() throws PelvemexException;

    public ApplianceOperationalInfo getOperationalInfo() throws PelvemexException;

    public ApplianceCustomizationInfo getApplianceCustomizationInfo() throws PelvemexException;

    public List<ApplianceDisk> getDisks() throws PelvemexException;

    public List<ApplianceController> getControllers() throws PelvemexException;

    /**
     * Takes and returns an Appliance; the signature alone does not say whether the result is the
     * argument itself or a new object.
     */
    public Appliance getConfigIps(Appliance appliance) throws PelvemexException;

    public ApplianceUpgradeInfo getUpgradeInfo() throws PelvemexException;

    /**
     * Returns nothing, so a failed start shows up only as a thrown PelvemexException.
     */
    public void startUpgrade() throws PelvemexException;

    public ApplianceLacp getLacpConfiguration() throws PelvemexException;

    // IPMI

    public ApplianceIpmi getIpmiConfiguration() throws PelvemexException;

    // Syslog Forwarding

    public ApplianceSyslogForwarding getSyslogForwardingConfig() throws PelvemexException;

    // Appliance Failure

    public ApplianceFailedComponents getFailedComponents() throws PelvemexException;

    // SNMP

    public ApplianceSnmp getSnmpConfiguration() throws PelvemexException;

    /**
     * Replaces the SNMP configuration with a whole ApplianceSnmp object rather than a field set,
     * unlike updatePlatform.
     */
    public void updateSnmpConfig(ApplianceSnmp snmpConfig) throws PelvemexException;

    public List<ApplianceSnmpUser> getSnmpUsers() throws PelvemexException;

    /**
     * SNMP users are addressed by name for get and delete, while updateSnmpUser takes the whole
     * ApplianceSnmpUser.
     */
    public ApplianceSnmpUser getSnmpUser(String snmpUserName) throws PelvemexException;

    public void updateSnmpUser(ApplianceSnmpUser snmpUser) throws PelvemexException;

    public void deleteSnmpUser(String snmpUserName) throws PelvemexException;

    public List<ApplianceSnmpTarget> getSnmpTargets() throws PelvemexException;

    /**
     * SNMP targets are looked up by id, and deleteTrapTarget removes one by the same id.
     */
    public ApplianceSnmpTarget getSnmpTarget(String snmpTargetId) throws PelvemexException;

    /**
     * Update takes the whole target object, whereas removal goes through deleteTrapTarget with the
     * target id String.
     */
    public void updateSnmpTarget(ApplianceSnmpTarget snmpTarget) throws PelvemexException;

    public void deleteTrapTarget(String snmpTargetId) throws PelvemexException;

    /**
     * Takes an ApplianceSnmp argument instead of reading a stored one and returns nothing, so a
     * failed test surfaces only as PelvemexException.
     */
    public void testSNMP(ApplianceSnmp snmpConfig) throws PelvemexException;

    // Syslog Forwarding

    public void testSyslogForwarding(ApplianceSyslogForwarding syslogForwarding) throws PelvemexException;

    // DNS

    public ApplianceDns getDnsConfiguration() throws PelvemexException;

    // DateTime

    public ApplianceDateTime getDateTimeConfiguration() throws PelvemexException;

    // AutoSupport

    public ApplianceSupport getAutoSupportConfiguration() throws PelvemexException;

    // Appliance Email

    public ApplianceEmail getEmailConfiguration() throws PelvemexException;

    // Appliance Alerts Counts

    public ApplianceAlertCounts getAlertCounts() throws PelvemexException;

    // Appliance Timezones

    public List<String> getTimezones() throws PelvemexException;

    // Test Email

    public void testAlertEmail(ApplianceEmail email) throws PelvemexException;

}
