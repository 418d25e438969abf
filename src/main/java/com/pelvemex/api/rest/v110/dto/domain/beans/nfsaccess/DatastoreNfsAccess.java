/*
 * Describes one NFS access rule as XML attributes: a client IP range, a vmstore IP range, and
 * whether access is allowed. isEqual compares two rules field by field. Nothing here checks that
 * the low and high bounds are ordered or well formed.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Information about whether access to a particular datastore client is allowed or not.
 */
@XmlRootElement
public class DatastoreNfsAccess extends PelvemexObject {

    private String clientIpLow;
    private String clientIpHigh;
    private String vmstoreIpLow;
    private String vmstoreIpHigh;
    private boolean isAllowed;

    @XmlAttribute
    public String getClientIpLow() {
        return clientIpLow;
    }

    public void setClientIpLow(String clientIpLow) {
        this.clientIpLow = clientIpLow;
    }

    @XmlAttribute
    public String getClientIpHigh() {
        return clientIpHigh;
    }

    public void setClientIpHigh(String clientIpHigh) {
        this.clientIpHigh = clientIpHigh;
    }

    @XmlAttribute
    public String getVmstoreIpLow() {
        return vmstoreIpLow;
    }

    public void setVmstoreIpLow(String vmstoreIpLow) {
        this.vmstoreIpLow = vmstoreIpLow;
    }

    @XmlAttribute
    public String getVmstoreIpHigh() {
        return vmstoreIpHigh;
    }

    public void setVmstoreIpHigh(String vmstoreIpHigh) {
        this.vmstoreIpHigh = vmstoreIpHigh;
    }

    @XmlAttribute
    public boolean getIsAllowed() {
        return isAllowed;
    }

    public void setIsAllowed(boolean allow) {
        this.isAllowed = allow;
    }

    /**
     * Returns false for a null argument. It calls equals on this object's four IP fields, so a
     * null field on this side throws NullPointerException, while a null field on the other side
     * just makes the result false.
     */
    public boolean isEqual(DatastoreNfsAccess other) {
        if (other == null) {
            return false;
        }
        return this.clientIpLow.equals(other.clientIpLow) && this.clientIpHigh.equals(other.clientIpHigh)
                && this.vmstoreIpLow.equals(other.vmstoreIpLow) && this.vmstoreIpHigh.equals(other.vmstoreIpHigh) && this.isAllowed == other.isAllowed;
    }
}
