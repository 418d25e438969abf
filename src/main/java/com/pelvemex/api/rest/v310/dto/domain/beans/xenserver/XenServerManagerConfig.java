/*
 * Describes one XenServer manager, either a standalone server or a pool, for JAXB. Its name, UUID
 * and pool flag become XML attributes, and each host becomes a repeated "hosts" element.
 * getMasterHost is derived from the host list and marked transient, so it is never written to XML.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.xenserver;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * XenServer manager configuration bean. Captures information about a XenServer
 * setup (either standalone or pool).
 */
@XmlRootElement
public class XenServerManagerConfig extends PelvemexObject {
    /**
     * XenServer manager name.
     */
    private String name;

    /**
     * XenServer manager UUID.
     */
    private String uuid;

    /**
     * Type of XenServer manager.
     */
    private boolean isPool;

    /**
     * List of hosts connected to XenServer manager.
     */
    private List<XenServerHost> hosts;

    /**
     * Constructor.
     */
    public XenServerManagerConfig() {
        super();
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    @XmlAttribute
    public boolean getIsPool() {
        return isPool;
    }

    public void setIsPool(final boolean isPool) {
        this.isPool = isPool;
    }

    @XmlElement(name = "hosts")
    public List<XenServerHost> getHosts() {
        return hosts;
    }

    public void setHosts(final List<XenServerHost> hosts) {
        this.hosts = hosts;
    }

    @XmlTransient
    public XenServerHost getMasterHost() {
        // With no host list set, the lookup returns null instead of failing.
        if (hosts == null) {
            return null;
        }
        for (XenServerHost host : hosts) {
            // The first host in list order that reports itself as master wins, so later hosts are
            // never checked; if none does, null is returned.
            if (host.getIsMaster()) {
                return host;
            }
        }

        return null;
    }
}
