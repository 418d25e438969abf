/*
 * Carries external authentication settings (ADS or LDAP) as an XML-bound object, with nested
 * AdsConfig and LdapConfig beans, a username and password, a DNS domain and a discovery flag.
 * Equality and hashing cover every field except the password. The string form is JSON built by
 * Gson from a copy whose password is blanked, so toString output does not carry the real password.
 */
package com.pelvemex.api.rest.v300.dto;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.AdsConfig;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.LdapConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
public class RbacExternalConfig extends PelvemexObject {

	@XmlEnum(String.class)
	public enum AuthConfigType {
		NONE,
		ADS,
		LDAP,
		TEST
	}
	
	@XmlEnum(String.class)
	public enum LdapSchemaType {
		NONE,
		RFC2307,
		ADS,
		FREEIPA
	}
	
	@XmlEnum(String.class)
	public enum LdapTls {
		NONE,
		DISABLED,
		PREFERRED,
		REQUIRED
	}

	private String username;
	private String password;
	private boolean attemptDiscovery;
	private String dnsDomain;
	private AuthConfigType type;
	private AdsConfig adsConfig;
	private LdapConfig ldapConfig;

	@XmlAttribute
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The password goes out in full as an XML attribute; only toString masks it.
	 */
	@XmlAttribute
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlAttribute
	public boolean isAttemptDiscovery() {
		return attemptDiscovery;
	}

	public void setAttemptDiscovery(boolean attemptDiscovery) {
		this.attemptDiscovery = attemptDiscovery;
	}

	@XmlAttribute
	public String getDnsDomain() {
		return dnsDomain;
	}

	public void setDnsDomain(String dnsDomain) {
		this.dnsDomain = dnsDomain;
	}

	@XmlAttribute
	public AuthConfigType getType() {
		return type;
	}

	public void setType(AuthConfigType type) {
		this.type = type;
	}

	@XmlElement
	public AdsConfig getAdsConfig() {
		return adsConfig;
	}

	public void setAdsConfig(AdsConfig adsConfig) {
		this.adsConfig = adsConfig;
	}

	@XmlElement
	public LdapConfig getLdapConfig() {
		return ldapConfig;
	}

	public void setLdapConfig(LdapConfig ldapConfig) {
		this.ldapConfig = ldapConfig;
	}

	/**
	 * Compares the nested configs, domain, type, discovery flag and username; the password is left
	 * out, so two configs that differ only in password are equal.
	 */
	@Override
	public boolean equals(Object config)
	{
		if (config == null)
		{
			return false;
		}

		if (config == this)
		{
			return true;
		}

		if (!(config instanceof RbacExternalConfig)) {
			return false;
		}

		RbacExternalConfig rhs = (RbacExternalConfig) config;

		return new EqualsBuilder()
				.append(this.getAdsConfig(), rhs.getAdsConfig())
				.append(this.getDnsDomain(), rhs.getDnsDomain())
				.append(this.getLdapConfig(), rhs.getLdapConfig())
				.append(this.getType(), rhs.getType())
				.append(this.isAttemptDiscovery(), rhs.isAttemptDiscovery())
				.append(this.getUsername(), rhs.getUsername())
				.isEquals();
	}

	/**
	 * Uses the same six fields as equals, so equal objects get equal hash codes.
	 */
	@Override
	public int hashCode()
	{
		return new HashCodeBuilder()
				.append(this.getAdsConfig())
				.append(this.getDnsDomain())
				.append(this.getLdapConfig())
				.append(this.getType())
				.append(this.isAttemptDiscovery())
				.append(this.getUsername())
				.toHashCode();
	}

	/**
	 * Copies every field except the password into a new object, sets that copy's password to an
	 * empty string and serialises the copy, leaving this object untouched; the nested configs are
	 * shared with the copy, not cloned.
	 */
	@Override
	public String toString() {
		RbacExternalConfig config = new RbacExternalConfig();
		config.setAdsConfig(getAdsConfig());
		config.setAttemptDiscovery(isAttemptDiscovery());
		config.setDnsDomain(getDnsDomain());
		config.setLdapConfig(getLdapConfig());
		
		config.setPassword("");		// Set the password to 'blank' to avoid message leak
		
		config.setType(getType());
		config.setUsername(getUsername());
		return new Gson().toJson(config);
	}

}
