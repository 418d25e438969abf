/*
 * Holds product details for a host: identity, vendor, name, full version string and parsed
 * Version, change set, host version and time zone, plus an exception field. Each property has a
 * getter, a setter and an isSet check that is true when the field is non-null.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.util.PelvemexException;

public class ProductInfo {

    protected String instanceId;
    protected String vendor;
    protected Version version;
    protected String fullVersion;
    protected String name;
    protected String changeSet;
    protected String hyperVHostVersion;
    protected String timeZone;
    /**
     * ex has no accessor here; subclasses or code in the same package reach it directly.
     */
    protected PelvemexException ex;

    public ProductInfo() {
    }

    /**
     * Copies the field values one by one. The Version is the same object as in the source, so
     * changing it through one instance shows in the other.
     */
    public ProductInfo(ProductInfo copy) {
        this.instanceId = copy.instanceId;
        this.vendor = copy.vendor;
        this.version = copy.version;
        this.fullVersion = copy.fullVersion;
        this.name = copy.name;
        this.changeSet = copy.changeSet;
        this.hyperVHostVersion = copy.hyperVHostVersion;
        this.timeZone = copy.timeZone;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String value) {
        this.instanceId = value;
    }

    /**
     * An empty string still counts as set; only null reads as unset, and the same holds for every
     * isSet check below.
     */
    public boolean isSetInstanceId() {
        return this.instanceId != null;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String value) {
        this.vendor = value;
    }

    public boolean isSetVendor() {
        return this.vendor != null;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version value) {
        this.version = value;
    }

    /**
     * This checks the parsed Version object, independently of fullVersion, which has its own
     * check.
     */
    public boolean isSetVersion() {
        return this.version != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public boolean isSetName() {
        return this.name != null;
    }

    public String getFullVersion() {
        return fullVersion;
    }

    public void setFullVersion(String value) {
        this.fullVersion = value;
    }

    public boolean isSetFullVersion() {
        return this.fullVersion != null;
    }

    public String getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(String value) {
        this.changeSet = value;
    }

    public boolean isSetChangeSet() {
        return this.changeSet != null;
    }

    public String getHyperVHostVersion() {
        return hyperVHostVersion;
    }

    public void setHyperVHostVersion(String value) {
        this.hyperVHostVersion = value;
    }

    public boolean isSetHyperVHostVersion() {
        return this.hyperVHostVersion != null;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String value) {
        this.timeZone = value;
    }

    public boolean isSetTimeZone() {
        return this.timeZone != null;
    }
}
