/*
 * Parses a UNC path of the form \\host\share\file into a Datastore describing the share. The
 * \\host\share root becomes id, name, mount directory and datacenter id, the host part becomes the
 * address, and the rest becomes a forward-slash relative file path. Equality and hashing use only
 * id, name, address and root path, so two files on the same share give equal objects.
 */
package com.pelvemex.vm.hyperv;

import com.google.gson.Gson;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * HyperV shares
 */

public class HyperVShare implements Datastore {
	/**
	 * Each pattern expects a leading double backslash. uncSharePattern captures \\host\share,
	 * uncShareNamePattern the share, uncFilePattern everything after the share, uncHostPattern the
	 * host, and domainPattern the host up to its first dot.
	 */
	private static final Pattern uncSharePattern = Pattern.compile("(\\\\\\\\[^\\\\]+\\\\[^\\\\]+)");
	private static final Pattern uncShareNamePattern = Pattern.compile("\\\\\\\\[^\\\\]+\\\\([^\\\\]+)");
	private static final Pattern uncFilePattern = Pattern.compile("\\\\\\\\[^\\\\]+\\\\[^\\\\]+\\\\(.+)");
	private static final Pattern uncHostPattern = Pattern.compile("\\\\\\\\([^\\\\]+)\\\\[^\\\\]+");
	private static final Pattern domainPattern = Pattern.compile("\\\\\\\\([^\\\\^\\.]+)\\.");
	private String id;
	private String name;
	private String addr;
	private String path;
	private String filePath;
	private String datacenterid;
	private String shareName;

	public HyperVShare(String uncPath) {
		// For \\h1.dom\s1\d\a.vhdx, path, id, name and datacenterid become \\h1.dom\s1, addr
		// becomes h1.dom, shareName becomes s1 and filePath becomes d/a.vhdx.
		String shareHostPath = WMIWrapper.findMatch(uncSharePattern, uncPath);
		String shareAddress = WMIWrapper.findMatch(uncHostPattern, uncPath);

		this.path = shareHostPath;
		this.filePath = WMIWrapper.findMatch(uncFilePattern, uncPath);
		if (filePath != null) {
			filePath = filePath.replaceAll("\\\\", "/");
		}
		this.shareName = WMIWrapper.findMatch(uncShareNamePattern, uncPath);
		this.id = WMIWrapper.findMatch(uncSharePattern, uncPath);
		this.name = shareHostPath;
		this.addr = shareAddress;
		this.datacenterid = this.id;

	}

	// Strips the domain suffix from the host part of a UNC path.
	public static String getShortDomainName(String uncPath) {
		// Rewrites only when the host contains a dot. The replacement keeps \\host and drops
		// everything from the first dot to the next backslash, so \\h1.dom\s1 becomes \\h1\s1.
		if (null != WMIWrapper.findMatch(domainPattern, uncPath)) {
			uncPath = uncPath.replaceFirst("(\\\\\\\\[^\\\\^\\.]+)\\.[^\\\\]+", "$1");
		}
		return uncPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public DatastoreType getDatastoreType() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDatastoreUrl() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean isAccessible() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIpAddress() {
		return addr;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMountDirectory() {
		return path;
	}

	@Override
	public String getRelativeMountDirectory() {
		return path;
	}

	public String getRelativeFilePath() {
		return filePath;
	}

	public String getShareName() {
		return shareName;
	}

	public String version() {
		return "null";
	}

	public String type() {
		return "Hyper-V";
	}

	public String datacenterId() {
		return datacenterid;
	}

	public boolean supported() {
		// Both checks return true unconditionally, so every share is reported as supported.
		return isVersionSupported() && isTypeSupported();
	}

	@Override
	public boolean isOnAppliance() {
		return true;
	}

	public boolean isVersionSupported() {
		return true;
	}

	public boolean isTypeSupported() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if ((obj instanceof HyperVShare) == false) {
			return false;
		}
		HyperVShare fs = (HyperVShare) obj;
		return new EqualsBuilder().append(id, fs.id).append(name, fs.name).append(addr, fs.addr).append(path, fs.path)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(id).append(name).append(addr).append(path).toHashCode();
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

}
