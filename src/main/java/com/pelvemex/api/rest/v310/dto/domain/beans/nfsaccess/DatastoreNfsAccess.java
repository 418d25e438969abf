/*
 * Describes one NFS access rule for a datastore: a client IP range, a vmstore IP range, whether
 * access is allowed, and an optional submount. The range bounds and the flag are XML attributes,
 * while submount has no JAXB annotation here. isEqual compares two rules field by field.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DatastoreNfsAccess extends PelvemexObject {
    private String clientIpLow;
    private String clientIpHigh;
    private String vmstoreIpLow;
    private String vmstoreIpHigh;
    private boolean isAllowed;
    private String submount;

    @XmlAttribute
    public String getClientIpLow() { return clientIpLow; }

    public void setClientIpLow(final String clientIpLow) { this.clientIpLow = clientIpLow; }

    @XmlAttribute
    public String getClientIpHigh() { return clientIpHigh; }

    public void setClientIpHigh(final String clientIpHigh) { this.clientIpHigh = clientIpHigh; }

    @XmlAttribute
    public String getVmstoreIpLow() { return vmstoreIpLow; }

    public void setVmstoreIpLow(final String vmstoreIpLow) { this.vmstoreIpLow = vmstoreIpLow; }

    @XmlAttribute
    public String getVmstoreIpHigh() { return vmstoreIpHigh; }

    public void setVmstoreIpHigh(final String vmstoreIpHigh) { this.vmstoreIpHigh = vmstoreIpHigh; }

    @XmlAttribute
    public boolean getIsAllowed() { return this.isAllowed; }

    public void setIsAllowed(boolean allow) { this.isAllowed = allow; }

    public String getSubmount() { return submount; }

    public void setSubmount(final String subMount) { submount = subMount; }

    /**
     * Calls equals on this object's four IP strings, so each must be non-null here or a
     * NullPointerException is thrown; the other rule's values may be null and then simply fail to
     * match. Submount goes through Objects.equals, so two null submounts count as equal, and a
     * null argument returns false before any field is read.
     */
    public boolean isEqual(final DatastoreNfsAccess other) {
        if (other == null) {
            return false;
        }
        return clientIpLow.equals(other.clientIpLow) &&
               clientIpHigh.equals(other.clientIpHigh) &&
               vmstoreIpLow.equals(other.vmstoreIpLow) &&
               vmstoreIpHigh.equals(other.vmstoreIpHigh) &&
               isAllowed == other.isAllowed &&
               Objects.equals(submount, other.submount);
    }

}
