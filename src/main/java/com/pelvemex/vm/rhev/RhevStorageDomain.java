/*
 * Holds one storage domain's identity, address, mount path and format details and exposes them
 * through the Datastore interface. Each constructor resolves the domain's address once to decide
 * whether the domain is served from this appliance. It also derives a shortened local path from
 * the mount path, and the disk path helpers build on that shortened path. The second constructor
 * takes the oVirt SDK enum types and stores their string values, so both constructors leave
 * version and type as plain strings for the support checks.
 */
package com.pelvemex.vm.rhev;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.util.DepthAwareGsonTypeAdapterFactory;
import com.pelvemex.util.SkipPasswordsSerializationStrategy;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.vm.Datastore;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.ovirt.engine.sdk4.types.StorageDomainType;
import org.ovirt.engine.sdk4.types.StorageFormat;

/**
 * Represents a storage domain.
 */
public class RhevStorageDomain implements Datastore {
    // Logger.
	private static Logger logger = Logger.getLogger("rhev");
	/**
	 * The NFS export prefix that the second constructor strips from a domain's path. "/pelvemex" is
	 * 7 characters, the same count the first constructor uses.
	 */
	private static String PELVEMEX_NFS_EXPORT = "/pelvemex";

	private String id;
	private String name;
	private String addr;
	private String path;

	private String pelvemexLocalPath;

	private String version;
	private String type;
	private String datacenterid;
	private boolean onAppliance;

	public RhevStorageDomain(String id, String name, String addr, String path, String type, String version, String dcid,  
				DatastoreIpAddressProvider ipAddressProvider){
		this.id = id;
		this.name = name;
		this.addr = addr;
		this.path = path;
		try {
			// Resolves the name with a blocking lookup; a name that cannot be resolved lands in
			// the catch block and the domain counts as not on the appliance.
			InetAddress inetAddr = InetAddress.getByName(addr);
			String domainIp = inetAddr.getHostAddress();
			assert domainIp != null : "RhevStorageDomain::domainIp is null";
			// Membership is an exact match of the address string returned by getHostAddress
			// against the provider's collection.
			onAppliance = ipAddressProvider.getIpAddresses().contains(domainIp);
		} catch (UnknownHostException e) {
			logger.error("Could not find the host address for name=" + name + " addr=" + addr);
			onAppliance = false;
		}

		// Drops the first 7 characters, for example "/pelvemex/sd1" becomes "/sd1" and "/pelvemex"
		// becomes "".
		int index = path.length() >= 7 ? 7 : -1;
		if (index >= 0){
			pelvemexLocalPath = path.substring(index);
		}
		this.version = version;
		this.type = type;
		this.datacenterid = dcid;
	}

	public RhevStorageDomain(String id, String name, String addr, String path, StorageDomainType type, StorageFormat version, 
				String dcid, DatastoreIpAddressProvider ipAddressProvider){
		this.id = id;
		this.name = name;
		this.addr = addr;
		this.path = path;
		try {
			InetAddress inetAddr = InetAddress.getByName(addr);
			String domainIp = inetAddr.getHostAddress();
			assert domainIp != null : "RhevStorageDomain::domainIp is null";
			onAppliance = ipAddressProvider.getIpAddresses().contains(domainIp);
		} catch (UnknownHostException e) {
			logger.error("Could not find the host address for name=" + name + " addr=" + addr);
			onAppliance = false;
		}

		// Only the prefix's length is used and its characters are not compared, so any path at
		// least that long loses that many leading characters. For example "/pelvemex/sd1" becomes
		// "/sd1", "/pelvemex" becomes "", and a shorter path leaves pelvemexLocalPath null.
		int index = (path.length() >= PELVEMEX_NFS_EXPORT.length() ? PELVEMEX_NFS_EXPORT.length() : -1);
		if (index >= 0){
			pelvemexLocalPath = path.substring(index);
		}
		// Either enum may be null; the matching field then stays null and the support checks
		// report false for it.
		if (null != version) this.version = version.value();
		if (null != type) this.type = type.value();
		this.datacenterid = dcid;
	}

	@Override
	public String getId(){
		return id;
	}

	@Override
	public Boolean isAccessible(){
		return true;
	}

	@Override
	public String getDatastoreUrl(){
		return null;
	}

	@Override
	public Datastore.DatastoreType getDatastoreType(){
		return null;
	}

	@Override
	public String getIpAddress(){
		return addr;
	}

	@Override
	public String getName(){
		return name;
	}

	@Override
	public String getMountDirectory(){
		return path;
	}

	@Override
	public String getRelativeMountDirectory(){
		return pelvemexLocalPath;
	}

	public String version(){
		return version;
	}

	public String type(){
		return type;
	}

	public String datacenterId(){
		return datacenterid;
	}

	/**
	 * A domain with a null version or type is unsupported, because equalsIgnoreCase(null) returns
	 * false.
	 */
	public boolean supported(){
		return (isVersionSupported() && isTypeSupported());
	}

	@Override
	public boolean isOnAppliance() {
		return onAppliance;
	}

	/**
	 * Get the metadata file path for a given disk ID
	 * diskId -- disk ID
	 */
	public String getDiskMetadataFilePath(final String diskId, String imageId){
	    // For example, disk "d1" and image "i1" on domain "abc" with local path "/sd1" give
	    // "sd1/abc/images/d1/i1.meta".
	    final String path = getDiskFilePath(diskId, imageId);
	    return path + ".meta";
	}

	public String getDiskDirectory(String diskId){
		// Keeps the leading slash of the local path, for example "/sd1/abc/images/d1"; with an
		// empty local path the result starts with "/" and the domain id.
		return (pelvemexLocalPath + "/" + this.id + "/images/" + diskId);
	}


	/**
	 * Get the data file path for a given disk ID
	 * diskId -- disk ID
	 */
	public String getDiskFilePath(String diskId, String imageId){
	    // Build the full path and return it without the leading slash.
	    final String full_path = getDiskDirectory(diskId) + "/" + imageId;
	    // Removes the first character, which is the slash when the local path is empty or starts
	    // with "/", so "/abc/images/d1/i1" becomes "abc/images/d1/i1".
	    return full_path.substring(1);
	}

	public boolean isVersionSupported(){
		return("v3".equalsIgnoreCase(version) || 
				"v4".equalsIgnoreCase(version) ||
				"v5".equalsIgnoreCase(version));
	}

	public boolean isTypeSupported(){
		return("data".equalsIgnoreCase(type));
	}

	@Override
	public String toString(){
		// A new Gson is built on every call; the static logger and export prefix are left out
		// because Gson skips static fields by default.
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(new DepthAwareGsonTypeAdapterFactory(3))
				    .addSerializationExclusionStrategy(new SkipPasswordsSerializationStrategy()).create();
		return gson.toJson(this);
	}

}
