/*
 * Abstract JAXB type holding the configuration shared by appliance kinds: a list of IP settings, a
 * local password, and email, LACP, IPMI, support, date/time, DNS, SNMP, syslog forwarding, alert
 * count and external RBAC settings. ApplianceType maps one-letter codes to the two appliance
 * kinds, each with a stored class name. initialize creates the IP list that addIpConfig and
 * removeIpConfig work on, so it must run before either is used unless setConfigIps has supplied a
 * list. Apart from that list, every member is a getter/setter pair, with validation annotations on
 * the IP list and email settings.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.v310.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDateTime;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDns;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceEmail;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSupport;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * This class contains the basic information of a platform configuration
 */
@XmlType
public abstract class BaseAppliance extends ManagedEntity {
    /**
     * Unlike the Alert enums, each constant here carries an XmlEnumValue, so the XML holds the
     * codes "P" and "T" rather than the constant names.
     */
    @XmlEnum(String.class)
    public enum ApplianceType {
        @XmlEnumValue("P")
        PLATFORM("P", "com.pelvemex.sm.common.domain.Platform"), @XmlEnumValue("T")
        PELVEMEX_CENTER("T", "com.pelvemex.tc.domain.PelvemexCenter"),
        ;

        private String etCode;
        /**
         * Holds a fully qualified class name as text for each kind, and getClassName returns it
         * unchanged.
         */
        private String className;
        ApplianceType(String c, String cn) {
            this.etCode = c;
            this.className = cn;
        }

        public String value() {
            return etCode;
        }

        public String getClassName() {
            return className;
        }

        /**
         * The match on the one-letter code is exact and case-sensitive: "P" gives PLATFORM, "T"
         * gives PELVEMEX_CENTER, and "p" or any other string throws. A null code throws before any
         * comparison is made.
         */
        public static ApplianceType getType(String c) {
            if (null == c) {
                throw new IllegalArgumentException("Node type code is null");
            }
            if (c.equals(PLATFORM.value())) {
                return PLATFORM;
            } else if (c.equals(PELVEMEX_CENTER.value())) {
                return PELVEMEX_CENTER;
            } else {
                throw new IllegalArgumentException("Unregnozied node type code");
            }
        }
    }

    /**
     * Bean Validation rejects a list of more than 235 entries when the object is validated, and a
     * null list passes this check.
     */
    @Size(min = 0, max = 235)
    private List<ApplianceIp> configIps;

    @AuditLogExclude
    private String localPassword;

    /**
     * Validation cascades into the email settings, so their own constraints are checked along with
     * this object.
     */
    @Valid
    private ApplianceEmail emailConfig;

    private ApplianceLacp lacpConfig;

    private ApplianceIpmi ipmiConfig;

    private ApplianceSupport supportConfig;

    private ApplianceDateTime dateTimeConfig;

    private ApplianceDns dnsConfig;

    private ApplianceSnmp snmpConfig;

    private ApplianceSyslogForwarding syslogForwarding;

    private ApplianceAlertCounts alertCounts;

    private RbacExternalConfig rbacExternalConfig;

    public BaseAppliance() {
    }

    protected BaseAppliance(Uuid nodeUuid) {
        super(nodeUuid);
    }

    @Override
    protected void initialize() {
        // This is the only place in this class that creates the list, and addIpConfig and
        // removeIpConfig use it without a null check.
        configIps = new ArrayList<>();
    }

    public void addIpConfig(ApplianceIp ipc) {
        // Wrapping the single entry in a list and calling addAll appends exactly one element, the
        // same as add. A null ipc is appended as a null entry.
        List<? extends ApplianceIp> ipList = Collections.singletonList(ipc);
        // This changes whatever list is held, including one supplied through setConfigIps, so the
        // caller who passed that list sees the new entry too.
        configIps.addAll(ipList);
    }

    protected void removeIpConfig(ApplianceIp ipc) {
        // List.remove(Object) removes only the first entry equal to ipc under its equals method.
        // If no entry matches, the list is left unchanged.
        configIps.remove(ipc);
    }

    public void setConfigIps(List<ApplianceIp> ipcList) {
        // The caller's list object is stored itself, replacing the one created by initialize.
        this.configIps = ipcList;
    }

    /**
     * @return the configIps
     */
    @XmlElement(name = "configIps")
    public List<ApplianceIp> getConfigIps() {
        return configIps;
    }

    public void setEmailConfig(ApplianceEmail email) {
        this.emailConfig = email;
    }

    public void setLacpConfig(ApplianceLacp lacp) {
        this.lacpConfig = lacp;
    }

    public void setIpmiConfig(ApplianceIpmi ipmiConfig) {
        this.ipmiConfig = ipmiConfig;
    }

    public void setSupportConfig(ApplianceSupport asSettings) {
        this.supportConfig = asSettings;
    }

    public void setDateTimeConfig(ApplianceDateTime dtSettings) {
        this.dateTimeConfig = dtSettings;
    }

    public void setDnsConfig(ApplianceDns dnsSettings) {
        this.dnsConfig = dnsSettings;
    }

    @XmlAttribute
    public String getLocalPassword() {
        return localPassword;
    }

    public void setLocalPassword(String value) {
        this.localPassword = value;
    }

    @XmlElement
    public ApplianceEmail getEmailConfig() {
        return emailConfig;
    }

    @XmlElement
    public ApplianceLacp getLacpConfig() {
        return lacpConfig;
    }

    @XmlElement
    public ApplianceIpmi getIpmiConfig() {
        return ipmiConfig;
    }

    @XmlElement
    public ApplianceSupport getSupportConfig() {
        return supportConfig;
    }

    @XmlElement
    public ApplianceDateTime getDateTimeConfig() {
        return dateTimeConfig;
    }

    @XmlElement
    public ApplianceDns getDnsConfig() {
        return dnsConfig;
    }

    @XmlElement(name = "snmpConfig")
    public ApplianceSnmp getSnmpConfig() {
        return snmpConfig;
    }

    public void setSnmpConfig(ApplianceSnmp snmpConfig) {
        this.snmpConfig = snmpConfig;
    }

    private static BaseAppliance localNode;

    private static BaseAppliance identifyLocalNode() {
        return null;
    }

    // Lazily resolves and caches the local node
    public static final BaseAppliance getLocalNode() {
        if (localNode == null) {
            localNode = identifyLocalNode();
        }
        return localNode;
    }

    @XmlElement
    public ApplianceSyslogForwarding getSyslogForwarding() {
        return syslogForwarding;
    }

    public void setSyslogForwarding(ApplianceSyslogForwarding syslogForwarding) {
        this.syslogForwarding = syslogForwarding;
    }

    @XmlElement
    public ApplianceAlertCounts getAlertCounts() {
        return alertCounts;
    }

    public void setAlertCounts(ApplianceAlertCounts alertCounts) {
        this.alertCounts = alertCounts;
    }

    @XmlElement
    public RbacExternalConfig getRbacExternalConfig() {
        return rbacExternalConfig;
    }

    public void setRbacExternalConfig(RbacExternalConfig config) {
        this.rbacExternalConfig = config;
    }
}
