package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.hyperv.HyperVConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.xenserver.XenServerManagerConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Hypervisor Manager Config.
 *
 * @pelvemex.api.description Hypervisor Manager Config
 */
@XmlRootElement
public class HypervisorManagerConfig extends PelvemexObject {
    private String host;
    private String username;

    // Excluded from audit logging so that the password is not logged.
    @AuditLogExclude
    private transient String password;

    private HypervisorType hypervisorType;
    private String hypervisorManagerId;
    private String hypervisorManagerPingStatus;
    private String mountPoint;
    private String region;
    /**
     * Null until their setters are called. The setters take a primitive boolean, so once set a
     * flag cannot return to null. Callers unboxing the getters must allow for null.
     */
    private Boolean isInActiveDirectory = null;
    private Boolean isCurrentlyConfigured = null;
    private Boolean isDelegated = null;
    // Xen Mgr related parameters
    private XenServerManagerConfig xenConfig = null;
    private HyperVConfig hyperVConfig = null;

    public HypervisorManagerConfig() {
    }

    /**
     * Copy constructor that ignores immutable or read-only attributes, such as: hypervisorManagerId
     * hypervisorManagerPingStatus
     */
    public HypervisorManagerConfig(HypervisorManagerConfig c) {
        // Copies only host, credentials, type, mount point and region. The ID, ping status, the
        // three flags and the Xen and Hyper-V configs start as null in the copy.
        this.host = c.host;
        this.username = c.username;
        this.password = c.password;
        this.hypervisorType = c.hypervisorType;
        this.hypervisorManagerPingStatus = null;
        this.mountPoint = c.mountPoint;
        this.region = c.region;
    }

    /**
     * Ping status always starts null; it is filled in only through its setter.
     */
    public HypervisorManagerConfig(String hypervisorManagerId, String host, String username, String password,
            HypervisorType hypervisorType, String mountPt, String region) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.hypervisorType = hypervisorType;
        this.hypervisorManagerId = hypervisorManagerId;
        this.hypervisorManagerPingStatus = null;
        this.mountPoint = mountPt;
        this.region = region;
    }

    /**
     * Same as the seven-argument form, with mount point and region left null.
     */
    public HypervisorManagerConfig(String hypervisorManagerId, String host, String username, String password,
            HypervisorType hypervisorType) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.hypervisorType = hypervisorType;
        this.hypervisorManagerId = hypervisorManagerId;
        this.hypervisorManagerPingStatus = null;
        this.mountPoint = null;
        this.region = null;
    }

    /**
     * The hostname or IP address of the hypervisor host.
     */
    @XmlAttribute
    public String getHost() {
        return host;
    }

    /**
     * The hostname or IP address of the hypervisor host.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The username used by the vmstore to contact the hypervisor host.
     */
    @XmlAttribute
    public String getUsername() {
        return username;
    }

    /**
     * The username used by the vmstore to contact the Hypervisor host.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The password used by the vmstore to contact the hypervisor host.
     */
    @Undocumented
    @XmlAttribute
    public String getPassword() {
        // The transient modifier affects only Java serialization; this getter still returns the
        // password to any caller.
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The hypervisor type.
     */
    @XmlAttribute
    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    /**
     * The hypervisor type.
     */
    public void setHypervisorType(HypervisorType hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    /**
     * Flag whether the contact points for this Hypervisor Manager are in Active Directory.
     */
    @XmlAttribute
    public Boolean getIsInActiveDirectory() {
        return this.isInActiveDirectory;
    }

    /**
     * Flag whether the contact points for this Hypervisor Manager are in Active Directory.
     */
    public void setIsInActiveDirectory(boolean isInActiveDirectory) {
        this.isInActiveDirectory = isInActiveDirectory;
    }

    /**
     * Flag indicating whether the Hypervisor Manager is currently configured on a vmstore.
     */
    @XmlAttribute
    public Boolean getIsCurrentlyConfigured() {
        return this.isCurrentlyConfigured;
    }

    /**
     * Flag indicating whether the Hypervisor Manager is currently configured on a vmstore.
     */
    public void setIsCurrentlyConfigured(boolean isCurrentlyConfigured) {
        this.isCurrentlyConfigured = isCurrentlyConfigured;
    }

    /**
     * Flag whether the contact points for this Hypervisor Manager are managed by a delegated vmstore.
     */
    @XmlAttribute
    public Boolean getIsDelegated() {
        return this.isDelegated;
    }

    /**
     * Flag whether the contact points for this Hypervisor Manager are managed by a delegated vmstore.
     */
    public void setIsDelegated(boolean isDelegated) {
        this.isDelegated = isDelegated;
    }

    /**
     * Fill in any null or empty attributes that were omitted from in this HypervisorManagerConfig.
     */
    public void fillMissingValues(HypervisorManagerConfig source) {
        // A null source leaves this object unchanged.
        if (source == null) {
            return;
        }

        // Host, username and password count as missing when null or empty; the type counts as
        // missing only when null. Other fields are never filled, and a missing source value is
        // copied as it is.
        if ((this.host == null) || this.host.isEmpty()) {
            this.host = source.host;
        }
        if ((this.username == null) || this.username.isEmpty()) {
            this.username = source.username;
        }
        if ((this.password == null) || this.password.isEmpty()) {
            this.password = source.password;
        }
        if (this.hypervisorType == null) {
            this.hypervisorType = source.hypervisorType;
        }
    }

    /**
     * Overloads rather than overrides equals(Object), so calls through equals(Object), such as
     * those made by collections, never reach this method. hashCode is not overridden in this
     * class. Two configs match on case-insensitive host and the same type, and other fields are
     * ignored. this.host must not be null.
     */
    public boolean equals(HypervisorManagerConfig hypervisorConfig) {
        if (hypervisorConfig == null) {
            return false;
        }

        return this.host.equalsIgnoreCase(hypervisorConfig.host)
                && (this.hypervisorType == hypervisorConfig.hypervisorType);
    }

    /**
     * Hypervisor Manager UUID.
     * <p/>
     * Identify an existing hypervisor manager by UUID.
     */
    @XmlAttribute
    public String getHypervisorManagerId() {
        return hypervisorManagerId;
    }

    /**
     * Hypervisor manager ID.
     */
    public void setHypervisorManagerId(String hypervisorManagerId) {
        this.hypervisorManagerId = hypervisorManagerId;
    }

    /**
     * The result of the latest ping of the hypervisor.
     */
    @XmlAttribute
    public String gethypervisorManagerPingStatus() {
        return hypervisorManagerPingStatus;
    }

    /**
     * The result of the latest ping of the hypervisor.
     */
    public void setHypervisorManagerPingStatus(String hypervisorManagerPingStatus) {
        this.hypervisorManagerPingStatus = hypervisorManagerPingStatus;
    }

    @XmlAttribute
    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    /**
     * The hypervisor manager region.
     */
    @XmlAttribute
    public String getRegion() {
        return region;
    }

    /**
     * The hypervisor manager region.
     */
    public void setRegion(String region) {
        this.region = region;
    }

    @XmlElement
    public XenServerManagerConfig getXenConfig() {
        return xenConfig;
    }

    /**
     * The XenServer manager config.
     */
    public void setXenConfig(XenServerManagerConfig xenConfig) {
        this.xenConfig = xenConfig;
    }

    @XmlElement
    public HyperVConfig getHyperVConfig() {
        return hyperVConfig;
    }

    /**
     * The Hyper-V manager config.
     */
    public void setHyperVConfig(HyperVConfig hyperVConfig) {
        this.hyperVConfig = hyperVConfig;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
