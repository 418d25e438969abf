/*
 * Holds the configuration shared by platform and center nodes and maps it to XML for subclasses
 * such as Appliance. This covers IP addresses, email, LACP, IPMI, support, time, DNS, SNMP, syslog
 * forwarding, alert counts and external RBAC settings. The nested ApplianceType enum turns
 * one-letter node codes into types. The IP list is the only field with helper methods; initialize
 * creates it, so a subclass must run initialize before calling addIpConfig or removeIpConfig. A
 * class-wide static slot holds the local node, filled lazily through getLocalNode.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDateTime;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSupport;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v300.dto.RbacExternalConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

public abstract class BaseAppliance extends ManagedEntity {

    /**
     * Null until initialize or setConfigIps runs; setConfigIps keeps the list it is given, so
     * later adds also change the caller's list.
     */
    private List<ApplianceIp> configIps;

    private String             localPassword;
    private ApplianceEmail     emailConfig;
    private ApplianceLacp      lacpConfig;
    private ApplianceIpmi      ipmiConfig;
    private ApplianceSupport   supportConfig;
    private ApplianceDateTime  dateTimeConfig;
    private ApplianceDns       dnsConfig;
    private ApplianceSnmp      snmpConfig;

    private ApplianceSyslogForwarding  syslogForwarding;
    private ApplianceAlertCounts alertCounts;

    private RbacExternalConfig rbacExternalConfig;

    /**
     * Type class codes for VMS system nodes
     *
     */
    @XmlEnum(String.class)
    public static enum ApplianceType {
        /**
         * The XmlEnumValue letters are what appear in XML, and they match the codes returned by
         * value().
         */
        @XmlEnumValue("P")
        PLATFORM("P", "com.pelvemex.sm.common.domain.Platform"),

        @XmlEnumValue("T")
        PELVEMEX_CENTER("T", "com.pelvemex.tc.domain.PelvemexCenter");

        private String etCode;
        /**
         * Fully qualified class name stored for each type; within this class only getClassName
         * reads it.
         */
        private String className;

        private ApplianceType(String c, String cn) {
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
         * Matching is exact and case-sensitive, so "P" gives PLATFORM and "t" throws; a null code
         * throws with a different message than an unknown code.
         */
        public static ApplianceType getType(String code) {
            if (code != null) {
                if (code.equals(PLATFORM.value())) {
                    return PLATFORM;
                } else if (code.equals(PELVEMEX_CENTER.value())) {
                    return PELVEMEX_CENTER;
                } else {
                    throw new IllegalArgumentException("Unregnozied node type code");
                }
            }
            throw new IllegalArgumentException("Node type code is null");
        }
    }

    // Place holder for the local node (Platform or Pelvemex Center) object.
    private static BaseAppliance localNode;

    public BaseAppliance() {
    }

    protected BaseAppliance(Uuid uuid) {
        super(uuid);
    }

    @Override
    protected void initialize() {
        // Replaces any existing list with a new empty one, so calling it again drops IPs added
        // earlier.
        this.configIps = new ArrayList<ApplianceIp>();
    }

    /**
     * Adds exactly one element through a single-item list; a null ipc is added as a null entry,
     * and a null configIps throws NullPointerException.
     */
    public void addIpConfig(ApplianceIp ipc) {
        List<? extends ApplianceIp> ipList = Collections.singletonList(ipc);
        this.configIps.addAll(ipList);
    }

    /**
     * Removes the first entry equal to ipc according to ApplianceIp.equals, and does nothing when
     * none matches.
     */
    protected void removeIpConfig(ApplianceIp ipc) {
        this.configIps.remove(ipc);
    }

    public void setConfigIps(List<ApplianceIp> ipcList) {
        this.configIps = ipcList;
    }

    @XmlElementWrapper(name = "configIps")
    @XmlElement(name = "configIp")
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

    /**
     * The explicit name is the same one JAXB would derive from the getter.
     */
    @XmlElement(name = "snmpConfig")
    public ApplianceSnmp getSnmpConfig() {
        return snmpConfig;
    }

    public void setSnmpConfig(ApplianceSnmp snmpConfig) {
        this.snmpConfig = snmpConfig;
    }

    // Local node lookup is not implemented; always yields null.
    private static BaseAppliance identifyLocalNode() {
        return null;
    }

    /**
     * Stores the lookup result in the shared static field; because a null result is not kept, each
     * call runs the lookup again until it returns an object.
     */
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
