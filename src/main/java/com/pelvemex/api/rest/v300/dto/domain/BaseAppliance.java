/*
 * Holds the configuration shared by the appliance kinds: IP settings, a local password, email,
 * LACP, IPMI, support, date-time, DNS, SNMP, syslog forwarding, alert counts and external RBAC
 * settings, each bound for XML through its getter. The IP list must be created by initialize or
 * supplied through setConfigIps before entries are added or removed. A nested enum maps one-letter
 * appliance type codes to class names. A static accessor caches the node returned by
 * identifyLocalNode.
 */
package com.pelvemex.api.rest.v300.dto.domain;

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
	 * Each constant's XML value equals its code, and getClassName gives the fully qualified class
	 * name tied to that type.
	 */
	@XmlEnum(String.class)
	public enum ApplianceType {
		@XmlEnumValue("P")
		PLATFORM("P", "com.pelvemex.sm.common.domain.Platform"),
		@XmlEnumValue("T")
		PELVEMEX_CENTER("T", "com.pelvemex.tc.domain.PelvemexCenter");

		private String etCode;
		private String className;

		private ApplianceType(String c, String cn) {
			etCode = c;
			className = cn;
		}

		public String value() {
			return etCode;
		}

		public String getClassName() {
			return className;
		}

		/**
		 * Matches codes exactly and with case: "P" gives PLATFORM and "T" gives PELVEMEX_CENTER;
		 * null, "p" or any other text throws IllegalArgumentException.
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
			} else {
				throw new IllegalArgumentException("Node type code is null");
			}
		}
	}

	private List<ApplianceIp> configIps;
	private String localPassword;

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

	/**
	 * Shared by every instance and filled lazily by getLocalNode.
	 */
	private static BaseAppliance localNode = null;

	public BaseAppliance() {
	}

	protected BaseAppliance(Uuid nodeUuid) {
		super(nodeUuid);
	}

	/**
	 * Replaces any existing list with a new empty one, so calling it after entries were added
	 * drops them.
	 */
	@Override
	protected void initialize() {
		configIps = new ArrayList<>();
	}

	/**
	 * Appends the single entry to whatever list is current; if the list is still null this fails
	 * with NullPointerException.
	 */
	public void addIpConfig(ApplianceIp ipc) {
		List<? extends ApplianceIp> ipList = Collections.singletonList(ipc);
		configIps.addAll(ipList);
	}

	/**
	 * Removes the first entry equal to the argument; if none matches the list is unchanged.
	 */
	protected void removeIpConfig(ApplianceIp ipc) {
		configIps.remove(ipc);
	}

	/**
	 * Keeps the caller's list itself, so later addIpConfig and removeIpConfig calls change that
	 * same list, and a null list makes them throw.
	 */
	public void setConfigIps(List<ApplianceIp> ipcList) {
		configIps = ipcList;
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
		return this.emailConfig;
	}

	@XmlElement
	public ApplianceLacp getLacpConfig() {
		return this.lacpConfig;
	}

	@XmlElement
	public ApplianceIpmi getIpmiConfig() {
		return this.ipmiConfig;
	}

	@XmlElement
	public ApplianceSupport getSupportConfig() {
		return this.supportConfig;
	}

	@XmlElement
	public ApplianceDateTime getDateTimeConfig() {
		return this.dateTimeConfig;
	}

	@XmlElement
	public ApplianceDns getDnsConfig() {
		return this.dnsConfig;
	}

	@XmlElement(name = "snmpConfig")
	public ApplianceSnmp getSnmpConfig() {
		return this.snmpConfig;
	}

	public void setSnmpConfig(ApplianceSnmp snmpConfig) {
		this.snmpConfig = snmpConfig;
	}

	private static BaseAppliance identifyLocalNode() {
		return null;
	}

	/**
	 * Caches only a non-null result; since identifyLocalNode returns null, every call tries again
	 * and returns null.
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
