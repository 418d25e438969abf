/*
 * Holds a four-part dotted version number whose parts setFullVersion parses into integer fields,
 * and which isVersionAtLeast compares with a given version. The part setters do not touch
 * fullVersion, so the string and the fields match only when the fields are set through
 * setFullVersion.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Version number in major.minor.build.revision form.
 */
public class Version
{
    private static final Logger logger = Logger.getLogger("hyperv");

    protected Integer major = 0;

    protected Integer minor = 0;

    protected Integer build = 0;

    protected Integer revision = 0;

    protected String  fullVersion = "0.0.0.0";

    public Integer getMajor() {
        return this.major;
    }

    public void setMajor(Integer value) {
        this.major = value;
    }

    public Integer getMinor() {
        return this.minor;
    }

    public void setMinor(Integer value) {
        this.minor = value;
    }

    public Integer getBuild() {
        return this.build;
    }

    public void setBuild(Integer value) {
        this.build = value;
    }

    public Integer getRevision() {
        return this.revision;
    }

    public void setRevision(Integer value) {
        this.revision = value;
    }

    public String getFullVersion() {
        return this.fullVersion;
    }

    public void setFullVersion(String value) {
        if (StringUtils.isBlank(value)) {
            fullVersion = "0.0.0.0";
        } else {
            fullVersion = value;
        }
        String[] parts = fullVersion.split("\\.");
        // Only the first four parts are read: "10.0.16299.503.7" keeps 10, 0, 16299 and 503.
        try {
            setMajor(Integer.parseInt(parts[0]));
            setMinor(Integer.parseInt(parts[1]));
            setBuild(Integer.parseInt(parts[2]));
            setRevision(Integer.parseInt(parts[3]));
        } catch (NumberFormatException ex) {
            logger.error("Bad version format");
            setMajor(0);
            setMinor(0);
            setBuild(0);
            setRevision(0);
        } catch (ArrayIndexOutOfBoundsException ex) {
            logger.error("Bad version format");
            setMajor(0);
            setMinor(0);
            setBuild(0);
            setRevision(0);
        }
    }
    
    /**
     * Compares part by part from major down; the first unequal part decides, and an exact match
     * returns true. For 10.0.16299.503 against 10.0.17000.0, build 16299 is less than 17000, so
     * the result is false.
     */
    public boolean isVersionAtLeast(int major, int minor, int build, int revision) {
        final int[] numbers = {major, minor, build, revision};
        final int[] version = {0, 0, 0, 0};
        if (getMajor() != null) { version[0] = getMajor(); }
        if (getMinor() != null) { version[1] = getMinor(); }
        if (getBuild() != null) { version[2] = getBuild(); }
        if (getRevision() != null) { version[3] = getRevision(); }
        for (int i = 0; i < numbers.length; i++) {
            if (version[i] > numbers[i]) { return true; }
            if (version[i] < numbers[i]) { return false; }
        }
        return true;
    }
}
