package com.pelvemex.api.rest.v.dto.domain;

import com.pelvemex.api.rest.Constants;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is the class used in /info REST API.  It provides (mostly static) information
 * about the version specifics of the API that are supported by the product.
 * The Jersey framework will convert this in xml format to return to the client.
 *
 */
@XmlRootElement
final public class RestApi extends PelvemexObject {

    /**
     *The "preferredVersion" specifies the preferred version that is to be used,
        if the web client does not identify a version in response to the web interface "/info".
    */
 	private String preferredVersion; // current preferred version which should be default if REST request does not specify version
 		// Notes: the REST APIs/interfaces must provide a means to communicate its preferredVersion
 	
 	private Set<String> supportedVersionSet = new HashSet<String>();
/*
     * The "supportedVersionSet" specifies the REST API versions that are implemented by
    *  the web interface.
    *  Web clients issue the  "/info" api call to get the versions of the
    * REST API and also the "preferredVersion"
 	*/
 	private String productName = System.getProperty("pelvemex.product.name", "Pelvemex VMstore"); // Pelvemex VMstore

	private static Logger restApiLogger = Logger.getLogger("api");
     
 	// The following code block ensures that the Version enum map is populated when this class is loaded.
 	static {
		// Version.identifyVersion reads definedVersions, and this is the only call that fills it,
		// so the map is ready once this class is loaded.
		Version.populateVersionMap();
 	}

 	
	public RestApi () {

		// pull the list of supported versions from system property or init param

		String supportedVersionsForImplClient = Constants.getPropertyOrForceDefaultIfBlank("supported.api.versions", "*");
		// These track the highest recognised configured version: latestVersion is the enum and
		// latestMinorVersion is the configured string as written, e.g. IID310 and "v310.1".
		Version latestVersion = null;
		String latestMinorVersion = null;
		String safeApiVersion = Constants.getPropertyOrForceDefaultIfBlank("default.client.api.version", "v310.1");
		
		// "*" adds nothing here, which leaves the set empty and selects the defaults branch below.
		if (supportedVersionsForImplClient.equals("*")==false) {
			// remove whitespace and split on commas into server versions
			supportedVersionsForImplClient = supportedVersionsForImplClient.replaceAll("\\s+", "");
			String [] supportedVersions = supportedVersionsForImplClient.split(",");
		
			// iterate through all versions specified in parameter and store the internal and external versions
			for (String supportedVersionStr : supportedVersions) {
				// Matching ignores everything from the first dot, so "v310.1" and "v310" both
				// resolve to IID310. Empty entries such as those from ",," match nothing and are
				// only logged.
				Version v = Version.identifyVersionFromExternalId(supportedVersionStr);
				if (v==null) {
					RestApi.restApiLogger.error("RestApi: Unable to identify specified version " + supportedVersionStr + " from web.xml");
				}
				else {
					// The configured string is stored as written, so "v310" and "v310.1" can both
					// be present.
					supportedVersionSet.add(supportedVersionStr);
					// The strict comparison means that among equal internal ids, the first string
					// listed stays the latest.
					if (latestVersion==null || v.getInternalId()>latestVersion.getInternalId() ) {
						latestVersion = v;
						latestMinorVersion = supportedVersionStr;
					}
				}
			}
				
			// public expectation to have NA supported (but not preferred)
			if (supportedVersionSet.contains(Version.IID0.getExternalId())==false) {
				// NA is added after the loop, so it never becomes latestVersion.
				supportedVersionSet.add(Version.IID0.getExternalId());
			}
		}
		
		// No recognised version was configured, either because "*" was given or every entry was unrecognised.
		if (latestVersion==null) {
			// use safe defaults
			supportedVersionSet.add(Version.IID0.getExternalId());
			supportedVersionSet.add(Version.IID110.getExternalId());
			supportedVersionSet.add(Version.IID300.getExternalId());
			latestVersion = Version.IID310;
			latestMinorVersion=safeApiVersion;

			// The default string is taken as written, e.g. "v310.1", and added to the set so it is
			// reported as supported.
			preferredVersion = safeApiVersion;
			supportedVersionSet.add(preferredVersion);

		} else {
			
			// pull preferred version
			String preferredVersionForImplClient = Constants.getPropertyOrForceDefaultIfBlank("preferred.api.version", safeApiVersion);
			// The trimmed value is only used for matching; the else branch stores the untrimmed
			// property string.
			Version prefSpecifiedVersion = Version.identifyVersionFromExternalId(preferredVersionForImplClient.trim());
			if (prefSpecifiedVersion==null) {
				RestApi.restApiLogger.error("RestApi: Unable to identify specified preferred version " + preferredVersionForImplClient + " from web.xml.  Will use the latest version " + latestMinorVersion + " as the preferred version.");
				preferredVersion = latestMinorVersion;
			} 
			else if (prefSpecifiedVersion.internalId>latestVersion.internalId) {
				RestApi.restApiLogger.warn("RestApi: Specified preferred version " + prefSpecifiedVersion.getExternalId() + " is later than any of the specified supported versions: ["+ StringUtils.join(supportedVersionSet, ",") +"]. Will default preferred version to " + latestMinorVersion);
				preferredVersion = latestMinorVersion;
			}
			else preferredVersion = preferredVersionForImplClient;
		}
		
	}
	

	@XmlElement(name = "preferredVersion")
	public String getPreferredVersionString() {
		// The preferredVersion field resolved by the constructor is reported.
		return preferredVersion;
	}
	
 	@XmlTransient
 	@Undocumented
	public String getPreferredVersionEnumLabel () {

		// A stored value like "v310.1" fails the label match and resolves through the external-id
		// step.
		return Version.identifyVersionEnum(preferredVersion).name();
	}

 	@XmlTransient
 	@Undocumented
	public List<Version> getSupportedVersions () {
    	// The order follows HashSet iteration and is unspecified. NA maps to IID0, so IID0 appears
    	// here, unlike in getSupportedVersionSet.
    	List<Version> supportedVersions = new ArrayList<Version>();
    	for (String version: supportedVersionSet) {
        	try {
        		supportedVersions.add( Version.identifyVersionEnum(version));
        	} catch (IllegalArgumentException ignored) {
        		// Ignore bogus values of version property
        	}
    	}
    	return supportedVersions;
    }
 	
 	@XmlTransient
 	@Undocumented
 	public Version getPreferredVersion() {
 		Version version = null;
 		if (preferredVersion != null && !preferredVersion.isEmpty()) {
			try {
 				version = Version.identifyVersionFromExternalId(preferredVersion);
			} catch (IllegalArgumentException ignored) {
				// Ignore bogus values of version property
			}
		}
 		return version;
 	}
	
	@XmlElement
	public String getProductName() {
		return productName;
	}
	
	@XmlElement (required = false)
	@Undocumented
	public String getCommonApiResponseProviderName() {
		return "com.pelvemex.api.rest.ResponseProviderImpl";
	}

	// the element name is given explicitly as 'supportedVersionSet'
	@XmlElement(name = "supportedVersionSet")
	public List<String> getSupportedVersionSet(){
		List<String> supportedVersionResult = new ArrayList<String>(supportedVersionSet);
		// This removes a single entry, and the remaining order is unspecified.
		supportedVersionResult.remove(Version.IID0.getExternalId()); // NA is not reported to clients
		return supportedVersionResult;
	}
	

	@Override
	public String toString() {
		return
				"[preferredVersion=" + preferredVersion +
                ", supportedVersionSet=" + supportedVersionSet +
				", productName=" + productName +
				"]";
	}


	// ================================================================================
	//
    @XmlType
	/**
	 *   Versions of the REST API.  
	 *   Note: assume that RestApi Version is equivalent to  package name.
		 */
	public enum Version {
		// Whenever a new version is added, the preferred version need to be updated.
		// The Version.identifyVersion() method uses the version while trying to parse the package name, the format is "com.pelvemex.api.rest." + version segment.
		IID0 (0, "NA", "2.0", null, "com.pelvemex.api.rest.v"),
		/**
		 * Internal ids must be unique because definedVersions is keyed by them. They must also
		 * equal the number in the package segment, e.g. v310 gives 310, and grow with newer
		 * versions, since the constructor picks the largest.
		 */
		IID110 (110, "v110", "2.1.1.1", "/api/v110", "com.pelvemex.api.rest.v110"),
		IID300 (300, "v300", "3.0", "/api/v300", "com.pelvemex.api.rest.v300"),
		IID310 (310, "v310", "3.1", "/api/v310", "com.pelvemex.api.rest.v310");

		private static Map<Integer, Version> definedVersions;	
		private int internalId;
		private String externalId;
		private String introducingPelvemexOsVersion;
		private String loginUrl;
		private String packageName;
		
		private static final String REST_API_PKG = "com.pelvemex.api.rest";
		private static final String BROKER_IMPL_PKG = "com.pelvemex.broker.impl";
		
		Version(int id, String ver, String tOs, String login, String pkgName) {
			internalId = id;
			externalId = ver;
			introducingPelvemexOsVersion = tOs;
			loginUrl = login; 
			packageName = pkgName;
		}

		@XmlAttribute
		public int getInternalId() {
			return internalId;
		}

		@XmlAttribute
		public String getExternalId() {
			return externalId;
		}

		@XmlAttribute
		public String getLoginUrl() {
			return loginUrl;
		}
		
		@XmlAttribute
		public String getResourcePkgName() {
			return packageName + ".resource";
		}
		
		public String getDtoPkgName() {
			return packageName + ".dto";
		}
		
		public String getFilterPkgName() {
			return packageName + ".filter";
		}
		
		@XmlAttribute
		public String getIntroducingPelvemexOsVersion() {
			return introducingPelvemexOsVersion;
		}
		
		private static void populateVersionMap(){
			definedVersions = new HashMap<Integer, Version>();
			Version[] defVers = Version.class.getEnumConstants();
			for (Version v : defVers) {
				definedVersions.put(v.internalId, v);
			}
		}
		
		/**
		 * The lookup order is the label ("IID310"), then the external id ("v310.2"), then a
		 * package or class name. The result is null if nothing matches.
		 */
		public static Version identifyVersionEnum(String arg) {
			Version result = identifyVersionFromEnumLabel(arg); // the enum label is matched first
			if (result==null) result = identifyVersionFromExternalId(arg);
			if (result==null) result = identifyVersion(arg); // must be able to handle fully qualified package names
			return result;
		}
		
		public static Version identifyVersionFromEnumLabel(String enumLabel) {
			Version versionMatchingEnumLabel = null;
			for (Version version : values()) {
				if (version.name().equals(enumLabel)) {
					return version;
				}
			}
			return versionMatchingEnumLabel;
		}
		
		public static Version identifyVersionFromExternalId(String externalId){
			// ignore last portion of version string as in: v110.1 !== v110
			int genVersionPos = externalId.indexOf(".");
			String choppedExternalId = (genVersionPos==-1)?externalId:externalId.substring(0, genVersionPos);

			Version versionMatchingExternalID = null;
			for (Version version : values()) {
				if (version.getExternalId().equals(choppedExternalId)) {
					return version;
				}
			}
			return versionMatchingExternalID;
		}

		/**
		 * Any segment matching v<digits> is tried and the last accepted one wins.
		 * "com.pelvemex.api.rest.v310.resource.X" gives IID310.
		 * "com.pelvemex.api.rest.v.resource.ApiResource" has no such segment and gives null, as does
		 * an undefined number like v999.
		 */
		public static Version identifyVersion(String fullClassName) {
			Version result = null;
			String errorMsg =  "Failed attemp to identify API Version on " + fullClassName;

			if (!StringUtils.isEmpty(fullClassName)) {
				String[] folderNames = fullClassName.split("\\.");
				for (String fn : folderNames) {
					if (fn.matches("v[0-9]+")) {
						try {
							int internalVersionId;
							// Digits too large for an int throw here; they are logged at debug and
							// the segment is skipped.
							internalVersionId = Integer.parseInt(fn.substring(1));
							if (fullClassName.startsWith(Version.REST_API_PKG + "." + fn) 
								|| fullClassName.startsWith(Version.BROKER_IMPL_PKG) ) {
									result = definedVersions.get(internalVersionId);
							}
						} catch (NumberFormatException nfe) {
							RestApi.restApiLogger.debug(errorMsg + " (" + nfe.toString() + ")");
						}
					}
				}
			} else {
				RestApi.restApiLogger.debug(errorMsg);

			}
			return result;
		}
	}
}
