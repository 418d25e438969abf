/*
 * Persisted form of one NFS access rule: a client IP range, a vmstore IP range, an allow flag and
 * an optional submount, held as strings and a boolean with getters and setters. The XStream alias
 * makes the XML element name "DatastoreNfsAccess" rather than the fully qualified class name.
 */
package com.pelvemex.nfsaccess.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

@XStreamAlias("DatastoreNfsAccess")
public class DatastoreNfsAccess {

    /**
     * Each low/high pair is stored as given, and nothing here parses the strings or checks that
     * low is not above high.
     */
    private String clientIpLow;
    private String clientIpHigh;
    private String vmstoreIpLow;
    private String vmstoreIpHigh;
    private boolean isAllowed;
    private String submount;

    public String getClientIpLow() {
        return clientIpLow;
    }

    public void setClientIpLow(final String clientIpLow) {
        this.clientIpLow = clientIpLow;
    }

    public String getClientIpHigh() {
        return clientIpHigh;
    }

    public void setClientIpHigh(final String clientIpHigh) {
        this.clientIpHigh = clientIpHigh;
    }

    public String getVmstoreIpLow() {
        return vmstoreIpLow;
    }

    public void setVmstoreIpLow(final String vmstoreIpLow) {
        this.vmstoreIpLow = vmstoreIpLow;
    }

    public String getVmstoreIpHigh() {
        return vmstoreIpHigh;
    }

    public void setVmstoreIpHigh(final String vmstoreIpHigh) {
        this.vmstoreIpHigh = vmstoreIpHigh;
    }

    public boolean getIsAllowed() {
        return isAllowed;
    }

    public void setIsAllowed(final boolean allow) {
        this.isAllowed = allow;
    }

    public String getSubmount() {
        return submount;
    }

    public void setSubmount(final String submount) {
        this.submount = submount;
    }

    /**
     * Compares all six fields, with submount going through Objects.equals so that two null
     * submounts match. This is not an equals override, so collections still compare these objects
     * by identity.
     */
    public boolean isEqual(DatastoreNfsAccess other) {
        if (other == null) {
            return false;
        }
        return clientIpLow.equals(other.clientIpLow) && clientIpHigh.equals(other.clientIpHigh) &&
                vmstoreIpLow.equals(other.vmstoreIpLow) && vmstoreIpHigh.equals(other.vmstoreIpHigh) &&
                isAllowed == other.isAllowed && Objects.equals(submount, other.submount);
    }
}
