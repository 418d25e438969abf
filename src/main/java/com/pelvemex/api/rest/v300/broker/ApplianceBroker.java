package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDateTime;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSupport;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v110.dto.domain.beans.Certificate;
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
import com.pelvemex.api.rest.v300.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v300.dto.domain.Appliance;
import com.pelvemex.api.rest.v300.dto.domain.beans.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.RbacTestResult;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Most methods here declare PelvemexException, but the certificate methods and several platform
 * lookups declare no checked exception.
 */
public interface ApplianceBroker {

    RbacExternalConfig getRbacExternalConfig() throws PelvemexException;

    /**
     * Invoked for admin to configure external auth settings
     *
     * @param rbacExtConfig
     * @throws PelvemexException
     */
    void setRbacExternalConfig(RbacExternalConfig rbacExtConfig) throws PelvemexException;

    /**
     * Invoked by admin to test external auth configuration.
     *
     * @param rbacExtConfig - desired configuration
     * @return List of errors if any. Will return empty list if all test pass
     */
    List<RbacTestResult> testRbacExternalConfig(RbacExternalConfig rbacExtConfig) throws PelvemexException;

    Collection<Certificate> getCertificates();

    /**
     * Returns a collection even though the lookup is by a single id.
     */
    Collection<Certificate> getCertificate(String certId);

    void addCertificate(boolean signed, String content) throws PelvemexException;

    /**
     * Declares no checked exception, unlike addCertificate.
     */
    void deleteCertificate(String certId);

    /**
     * Start the upgrade.
     */
    void startUpgrade() throws PelvemexException;

    void updateSnmpUser(ApplianceSnmpUser snmpUser) throws PelvemexException;

    void updateSnmpTarget(ApplianceSnmpTarget snmpTarget) throws PelvemexException;

    /**
     * SNMP trap targets are keyed by id here and in getSnmpTarget, while SNMP users are keyed by
     * name.
     */
    void deleteTrapTarget(String id) throws PelvemexException;

    /**
     * This returns nothing, so a failed test reaches the caller only as a thrown PelvemexException.
     */
    void testSNMP(ApplianceSnmp snmp) throws PelvemexException;

    /**
     * This returns nothing, so a failed test reaches the caller only as a thrown PelvemexException.
     */
    void testSyslogForwarding(ApplianceSyslogForwarding syslogForwarding) throws PelvemexException;

    void updateSnmpConfig(ApplianceSnmp snmp) throws PelvemexException;

    /**
     * fieldSet is a Set, so a field name listed twice counts once.
     */
    void updatePlatform(Appliance appliance, Set<String> fieldSet) throws PelvemexException;

    /**
     * The public abstract modifiers on these platform methods are implicit in an interface, and
     * removing them changes nothing.
     */
    public abstract Appliance getPlatform(Uuid uuid);

    public abstract List<Appliance> getAllApplianceList();

    /**
     * The query parameters are a multimap, so one key may carry several values. This method
     * declares no checked exception.
     */
    public abstract List<Appliance> searchPlatforms(MultivaluedMap<String, String> queryParams);

    public abstract List<Appliance> getPlatforms(PageFilterSpec pageFilterSpec) throws PelvemexException;

    public abstract Appliance getDefaultPlatform(PageFilterSpec pageFilterSpec) throws PelvemexException;

    /**
     * getInfo and getOperationalInfo take the appliance uuid, while the other getters take no
     * arguments.
     */
    ApplianceInfo getInfo(String uuid) throws PelvemexException;

    ApplianceOperationalInfo getOperationalInfo(String uuid) throws PelvemexException;

    ApplianceCustomizationInfo getApplianceCustomizationInfo() throws PelvemexException;

    List<ApplianceDisk> getDisks() throws PelvemexException;

    List<ApplianceController> getControllers() throws PelvemexException;

    /**
     * This takes an Appliance and also returns an Appliance.
     */
    Appliance getConfigIps(Appliance appliance) throws PelvemexException;

    ApplianceUpgradeInfo getUpgradeInfo() throws PelvemexException;

    ApplianceLacp getLacpConfiguration() throws PelvemexException;

    ApplianceIpmi getIpmiConfiguration() throws PelvemexException;

    ApplianceSyslogForwarding getSyslogForwardingConfig() throws PelvemexException;

    ApplianceFailedComponents getFailedComponents() throws PelvemexException;

    /**
     * @return the SNMP configuration
     * @throws PelvemexException
     */
    ApplianceSnmp getSnmpConfiguration() throws PelvemexException;

    /**
     * @return All SNMP users
     * @throws PelvemexException
     */
    List<ApplianceSnmpUser> getSnmpUsers() throws PelvemexException;

    /**
     * @param name User name
     * @throws PelvemexException
     */
    ApplianceSnmpUser getSnmpUser(String name) throws PelvemexException;

    /**
     * @param name User name
     */
    void deleteSnmpUser(String name) throws PelvemexException;

    /**
     * @return All SNMP targets
     * @throws PelvemexException
     */
    List<ApplianceSnmpTarget> getSnmpTargets() throws PelvemexException;

    ApplianceSnmpTarget getSnmpTarget(String id) throws PelvemexException;

    ApplianceDns getDnsConfiguration() throws PelvemexException;

    ApplianceDateTime getDateTimeConfiguration() throws PelvemexException;

    ApplianceSupport getAutoSupportConfiguration() throws PelvemexException;

    ApplianceEmail getEmailConfiguration() throws PelvemexException;

    ApplianceAlertCounts getAlertCounts() throws PelvemexException;

    ApplianceMaintenanceMode getMaintenanceMode() throws PelvemexException;

    List<String> getTimezones() throws PelvemexException;

    /**
     * This returns nothing, so a failed test reaches the caller only as a thrown PelvemexException.
     */
    void testAlertEmail(ApplianceEmail email) throws PelvemexException;

}
