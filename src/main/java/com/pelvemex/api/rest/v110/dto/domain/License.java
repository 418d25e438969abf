package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root element for one license. Each getter is written as an XML attribute, and enums are
 * written by their constant name.
 */
@XmlRootElement
public class License extends ManagedEntity {
	private String key;
	private LicenseFeatureType feature;
	private LicenseModelType model;
	private Date expirationTime;
	private boolean isEval;
	private String description;

	@XmlEnum(String.class)
	public enum LicenseFeatureType {
		UNKNOWN(0, "UNKNOWN"),
		REPL(1, "REPL"),
		VMS(2, "VMS");

		private int typeCode;
		private String typeName;

		private LicenseFeatureType(int value, String matcherValue) {
			typeCode = value;
			typeName = matcherValue;
		}

		/**
		 * Matches case-insensitively on the constant name or the type name, so "unknown" returns
		 * UNKNOWN here even though isValidLicenseType rejects it. A null argument throws
		 * NullPointerException, not IllegalArgumentException.
		 */
		public static LicenseFeatureType getType(String matcherValue) throws IllegalArgumentException {
			for (LicenseFeatureType f : LicenseFeatureType.values()) {
				if (matcherValue.equalsIgnoreCase(f.name()) || matcherValue.equalsIgnoreCase(f.typeName)) {
					return f;
				}
			}
			// Names such as "vms1" or "VMSa" fall back to VMS. Plain "vms" has already matched in
			// the loop above.
			if (isValidVMStoreFeatureType(matcherValue)) {
				return VMS;
			}
			throw new IllegalArgumentException("License feature '" + matcherValue + "' does not match available features.");
		}

		/**
		 * Codes run from 0 to 2. Any other value throws IllegalArgumentException.
		 */
		public static LicenseFeatureType getTypeByCode(int code) {
			for (LicenseFeatureType t : LicenseFeatureType.values()) {
				if (t.typeCode == code) {
					return t;
				}
			}
			throw new IllegalArgumentException("Unrecognized license feature type");
		}

		public static boolean isValidLicenseType(String licenseTypeName) {
			for (LicenseFeatureType t: LicenseFeatureType.values()) {
				if (t != LicenseFeatureType.UNKNOWN &&
						(t.name().equalsIgnoreCase(licenseTypeName) || t.typeName.equalsIgnoreCase(licenseTypeName))) {
					return true;
				}
			}
			return isValidVMStoreFeatureType(licenseTypeName);
		}

		/**
		 * Verify that a license feature name is a member of the VMS family of features.
		 *
		 * @param featureName the name of the license feature to verify.
		 * @return true if this is a member of the VMS family, false otherwise.
		 */
		public static boolean isValidVMStoreFeatureType(String featureName) {
			if (featureName == null) {
				return false;
			}
			// Builds "^vms[a-z0-9]$", which after lowercasing allows exactly "vms" plus one letter
			// or digit. "VMS7" passes, while "vms" and "vms12" do not.
			String pattern = "^" + VMS.name().toLowerCase() + "[a-z0-9]$";
			return featureName.toLowerCase().matches(pattern);
		}
	}

	@XmlEnum(String.class)
	public enum LicenseModelType {
		UNKNOWN("unknown", "UNKNOWN"),
		EVAL("eval", "EV"),
		T440("T440", "T440"),
		T445("T445", "T445"),
		T540("T540", "T540"),
		T620("T620", "T620"),
		T650("T650", "T650"),
		T820("T820", "T820"),
		T850("T850", "T850"),
		T880("T880", "T880"),
		TGCS("Pelvemex Global Center Standard", "TGCS"), // standard license
		TGCE("Pelvemex Global Center Enterprise", "TGCE"),
		TGCP("Pelvemex Global Center Plus", "TGCP");

		private String displayName;
		private String typeName;

		private LicenseModelType(String longName, String shortName) {
			displayName = longName;
			typeName = shortName;
		}

		/**
		 * Also compares the long display name, which isValidLicenseType does not. Null input
		 * throws NullPointerException.
		 */
		public static LicenseModelType getType(String matcherValue) {
			for (LicenseModelType m : LicenseModelType.values()) {
				if (matcherValue.equalsIgnoreCase(m.name()) || matcherValue.equalsIgnoreCase(m.typeName) ||
						matcherValue.equalsIgnoreCase(m.displayName)) {
					return m;
				}

				// This prefix test is case-sensitive and runs after each entry is compared. Once
				// UNKNOWN has been checked, any value starting with "EV" returns EVAL before T440
				// and the later models are tried. "ev9" does not hit it and throws.
				if (matcherValue.startsWith(LicenseModelType.EVAL.typeName)) {
					return LicenseModelType.EVAL;
				}
			}
			throw new IllegalArgumentException("License model '" + matcherValue + "' does not match available models");
		}

		public String getTypeName() {
			return typeName;
		}

		/**
		 * Uses name or typename
		 *
		 * @return true if the name matches one of the available license types
		 */
		public static boolean isValidLicenseType(String licenseTypeName) {
			for (LicenseModelType t: LicenseModelType.values()) {
				if (t != LicenseModelType.UNKNOWN &&
						(t.name().equalsIgnoreCase(licenseTypeName)
								|| t.typeName.equalsIgnoreCase(licenseTypeName))) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Checks to see if the provided license model is a TGC license model
		 *
		 * @param licenseModel the license model to check
		 * @return true if the model is TGCE, TGCS or TGCP, false otherwise
		 */
		public static boolean isTGCModelType(String licenseModel) {
			// Compares against constant names only, so a display name such as "Pelvemex Global
			// Center Plus" returns false.
			if (licenseModel == null) {
				return false;
			}
			if (licenseModel.equalsIgnoreCase(TGCE.name()) ||
					licenseModel.equalsIgnoreCase(TGCS.name()) ||
					licenseModel.equalsIgnoreCase(TGCP.name())) {
				return true;
			}
			return false;
		}
	}

	@XmlAttribute
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute
	public LicenseFeatureType getFeature() {
		return feature;
	}

	public void setFeature(LicenseFeatureType feature) {
		this.feature = feature;
	}

	@XmlAttribute
	public LicenseModelType getModel() {
		return model;
	}

	public void setModel(LicenseModelType licenseType) {
		this.model = licenseType;
	}

	@XmlAttribute
	public Date getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Date expirationTime) {
		this.expirationTime = expirationTime;
	}

	@XmlAttribute
	public boolean getIsEval() {
		return isEval;
	}

	public void setIsEval(boolean isEval) {
		this.isEval = isEval;
	}

	@XmlAttribute
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
