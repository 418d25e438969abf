package com.pelvemex.api.rest.v310.dto.domain.beans.svg;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines the rules used to populate a ServiceGroup with members.
 *
 */
@XmlType
public class ServiceGroupRules extends PelvemexObject {

    /**
     * Lists are stored and returned as given, with no copy, so changing one after this object is
     * used as a map or set key changes its hash.
     */
    private List<String> namePatterns;
    private List<String> hypervisorPaths;
    private String submount;
    private String vmstorePelvemexUuid;
    private String vmstoreHostname;
    private boolean alwaysForceServiceGroupPolicy = false;

    /**
     * The Pelvemex UUID of the vmstore
     */
    @TgcOnly
    @XmlElement
    public String getVmstorePelvemexUuid() {
        return vmstorePelvemexUuid;
    }

    public void setVmstorePelvemexUuid(String vmstoreUuid) {
        vmstorePelvemexUuid = vmstoreUuid;
    }

    /**
     * Indicates whether the service group rules are overridden when datastore SG Rules needs to be specified
     */
    @TgcOnly
    @XmlAttribute
    public boolean isAlwaysForceServiceGroupPolicy() {
        return alwaysForceServiceGroupPolicy;
    }

    public void setAlwaysForceServiceGroupPolicy(boolean alwaysForceServiceGroupPolicy) {
        this.alwaysForceServiceGroupPolicy = alwaysForceServiceGroupPolicy;
    }

    /**
     * The hostname of the vmstore
     */
    @TgcOnly
    @XmlElement
    public String getVmstoreHostname() {
        return vmstoreHostname;
    }

    public void setVmstoreHostname(String vmstoreHostname) {
        this.vmstoreHostname = vmstoreHostname;
    }

    /**
     * Returns the list of name patterns used.
     */
    @XmlElement(name = "namePatterns")
    public List<String> getNamePatterns() {
        return namePatterns;
    }

    public void setNamePatterns(List<String> namePatterns) {
        this.namePatterns = namePatterns;
    }

    /**
     * Returns the list of hypervisor virtual center paths used.
     * A virtual machine is added to the service group if running under any of its hypervisor paths.
     */
    @XmlElement(name = "hypervisorPaths")
    public List<String> getHypervisorPaths() {
        return hypervisorPaths;
    }

    public void setHypervisorPaths(List<String> hypervisorPaths) {
        this.hypervisorPaths = hypervisorPaths;
    }

    /**
     * Returns the submount used.
     * A virtual machine is added to the service group if it is in the specified submount.
     */
    @XmlElement
    public String getSubmount() {
        return submount;
    }

    public void setSubmount(String submount) {
        this.submount = submount;
    }

    /**
     * Compares only the six fields declared here and never calls super.equals; the getClass check
     * means a subclass instance never equals a ServiceGroupRules.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ServiceGroupRules that = (ServiceGroupRules) o;

        // Lists compare element by element in order, so the same patterns in a different order are
        // not equal.
        if (namePatterns != null ? !namePatterns.equals(that.namePatterns) : that.namePatterns != null) {
            return false;
        }
        if (hypervisorPaths != null ? !hypervisorPaths.equals(that.hypervisorPaths) : that.hypervisorPaths != null) {
            return false;
        }
        if (submount != null ? !submount.equals(that.submount) : that.submount != null) {
            return false;
        }
        if (vmstorePelvemexUuid != null ? !vmstorePelvemexUuid.equals(that.vmstorePelvemexUuid) : that.vmstorePelvemexUuid != null) {
            return false;
        }
        if (vmstoreHostname != null ? !vmstoreHostname.equals(that.vmstoreHostname) : that.vmstoreHostname != null) {
            return false;
        }
        if (alwaysForceServiceGroupPolicy != that.alwaysForceServiceGroupPolicy) {
            return false;
        }
        return true;
    }

    /**
     * Uses exactly the fields equals compares, so equal rules hash alike. With every field null
     * and the flag false the result is 0; with only the flag true it is 1.
     */
    @Override
    public int hashCode() {
        int result = namePatterns != null ? namePatterns.hashCode() : 0;
        result = 31 * result + (hypervisorPaths != null ? hypervisorPaths.hashCode() : 0);
        result = 31 * result + (submount != null ? submount.hashCode() : 0);
        result = 31 * result + (vmstorePelvemexUuid != null ? vmstorePelvemexUuid.hashCode() : 0);
        result = 31 * result + (vmstoreHostname != null ? vmstoreHostname.hashCode() : 0);
        result = 31 * result + (alwaysForceServiceGroupPolicy ? 1 : 0);
        return result;
    }
}
